// Stand-in for the Paper server API (not the real server): owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
