// Stand-in for the Paper server API (not the real server): a player's 36 slots (0-8 hotbar).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
