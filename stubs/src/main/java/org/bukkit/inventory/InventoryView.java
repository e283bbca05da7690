// Stand-in for the Paper server API (not the real server): what a player looks at: a top inventory over his own.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    String getTitle();

    /** The inventory a raw slot belongs to, or null outside both. */
    default Inventory getInventory(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < 0) return null;
        if (rawSlot < top) return getTopInventory();
        return getBottomInventory() != getTopInventory() && rawSlot < top + getBottomInventory().getSize() ? getBottomInventory() : null;
    }

    /** Raw slot to the slot of its inventory (player inventory: the 27 main slots first, then the hotbar). */
    default int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int s = rawSlot - top;
        return s < 27 ? s + 9 : s - 27;
    }
}
