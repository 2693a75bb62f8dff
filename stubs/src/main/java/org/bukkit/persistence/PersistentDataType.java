// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.persistence;

public final class PersistentDataType<C> {
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>(Byte.class);

    final Class<C> type;

    private PersistentDataType(Class<C> type) { this.type = type; }
}
