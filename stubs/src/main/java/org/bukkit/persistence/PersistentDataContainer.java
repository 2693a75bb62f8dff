// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<String, Object> values = new HashMap<>();

    /** A copy of the given container, or an empty one for null. */
    public PersistentDataContainer(PersistentDataContainer from) {
        if (from != null) values.putAll(from.values);
    }

    public <C> void set(NamespacedKey key, PersistentDataType<C> type, C value) { values.put(key.toString(), value); }

    public <C> C getOrDefault(NamespacedKey key, PersistentDataType<C> type, C fallback) {
        Object value = values.get(key.toString());
        return type.type.isInstance(value) ? type.type.cast(value) : fallback;
    }
}
