// Stand-in for the Paper server API (not the real server): a stack of one material.
package org.bukkit.inventory;

import java.util.*;
import org.bukkit.*;
import org.bukkit.inventory.meta.*;
import standin.*;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.equals(new StandInItemMeta()); }

    /** A copy of the meta; null for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new StandInItemMeta() : meta.clone(); }

    /**
     * Always returns true and keeps any meta, whereas Bukkit returns false when the meta does not
     * fit the material.
     */
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); return true; }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(metaOrEmpty(), other.metaOrEmpty());
    }

    private ItemMeta metaOrEmpty() { return meta == null ? new StandInItemMeta() : meta; }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && isSimilar(s) && amount == s.amount; }
    /**
     * Meta is left out of the hash, unlike Bukkit's ItemStack, which mixes it in.
     */
    @Override public int hashCode() { return Objects.hash(type, amount); }
    @Override public String toString() { return type + " x" + amount + (hasItemMeta() ? " " + meta : ""); }
}
