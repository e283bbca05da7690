// Stand-in for the Paper server API (not the real server): a click in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.event.*;
import org.bukkit.inventory.*;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private boolean cancelled;

    /**
     * Built from a view and a raw slot only, without the slot type, click type and action that
     * Bukkit's constructor takes.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot) { this.view = view; this.rawSlot = rawSlot; }

    public InventoryView getView() { return view; }
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }
    public int getSlot() { return view.convertSlot(rawSlot); }
    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
