// Stand-in for the Paper server API (not the real server): a chest or player inventory and the view of it.
package standin;

import java.util.*;
import org.bukkit.inventory.*;

public class StandInInventory implements PlayerInventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final String title;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        if (size <= 0 || size > 54 || (size % 9 != 0 && size != 36)) throw new IllegalArgumentException("Inventory size must be a multiple of 9 up to 54, not " + size);
        this.holder = holder; this.items = new ItemStack[size]; this.title = title == null ? "" : title;
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    /**
     * The stack is kept as given, not copied, so later changes to it show in the slot; the real
     * server stores a copy of the stack it is handed.
     */
    @Override public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() ? null : item; }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public boolean contains(org.bukkit.Material m) { return Arrays.stream(items).anyMatch(i -> i != null && i.getType() == m); }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            int amount = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int s = 0; s < items.length && amount > 0; s++) {
                if (items[s] == null || !items[s].isSimilar(item) || items[s].getAmount() >= max) continue;
                int moved = Math.min(amount, max - items[s].getAmount());
                items[s].setAmount(items[s].getAmount() + moved);
                amount -= moved;
            }
            for (int s = 0; s < items.length && amount > 0; s++) {
                if (items[s] != null) continue;
                items[s] = item.clone();
                items[s].setAmount(Math.min(amount, max));
                amount -= items[s].getAmount();
            }
            if (amount > 0) { ItemStack rest = item.clone(); rest.setAmount(amount); left.put(i, rest); }
        }
        return left;
    }

    /** One line per non-empty slot. */
    String describe(String indent) {
        StringBuilder b = new StringBuilder();
        for (int s = 0; s < items.length; s++) if (items[s] != null) b.append('\n').append(indent).append("slot ").append(s).append(": ").append(items[s]);
        return b.toString();
    }

    /** A top inventory over the player's own. */
    public record View(Inventory getTopInventory, Inventory getBottomInventory, String getTitle) implements InventoryView {
    }
}
