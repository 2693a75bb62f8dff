// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.inventory;

import org.bukkit.Location;

/** Slots of items; a container's inventory knows the container's location. */
public class Inventory {
    private final Location location;
    private final ItemStack[] contents;

    public Inventory(Location location, int size) {
        this.location = location;
        this.contents = new ItemStack[size];
    }

    public Location getLocation() { return location; }
    public int getSize() { return contents.length; }
    public ItemStack getItem(int slot) { return contents[slot]; }
    public void setItem(int slot, ItemStack item) { contents[slot] = item; }
}
