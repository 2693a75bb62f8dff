// Stand-in for the host server API, written from the plug-in's callers.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** getItemMeta hands out a copy; only setItemMeta changes the stack's meta. */
public class ItemStack {
    private final Material type;
    private int amount = 1;
    private ItemMeta meta;

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }
    public ItemMeta getItemMeta() { return new ItemMeta(meta); }
    public void setItemMeta(ItemMeta meta) { this.meta = new ItemMeta(meta); }

    @Override
    public String toString() {
        return amount + " " + type + (meta != null && meta.getDisplayName() != null ? " '" + meta.getDisplayName() + "'" : "");
    }
}
