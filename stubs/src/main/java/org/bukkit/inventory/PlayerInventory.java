// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(null, 36); }

    /** Puts each item in the first empty slot and hands back, by argument index, what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        items:
        for (int i = 0; i < items.length; i++) {
            for (int slot = 0; slot < getSize(); slot++) {
                if (getItem(slot) == null) { setItem(slot, items[i]); continue items; }
            }
            left.put(i, items[i]);
        }
        return left;
    }
}
