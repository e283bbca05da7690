// Stand-in for the Paper server API (not the real server): slots of items.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    void clear();
    InventoryHolder getHolder();
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    boolean contains(org.bukkit.Material material);
}
