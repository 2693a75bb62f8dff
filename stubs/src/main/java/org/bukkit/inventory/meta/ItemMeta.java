// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.inventory.meta;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {
    private String displayName;
    private final PersistentDataContainer container;

    /** A copy of the given meta, or an empty one for null. */
    public ItemMeta(ItemMeta from) {
        displayName = from == null ? null : from.displayName;
        container = new PersistentDataContainer(from == null ? null : from.container);
    }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public PersistentDataContainer getPersistentDataContainer() { return container; }
}
