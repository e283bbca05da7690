// Stand-in for the Paper server API (not the real server): the item meta behind ItemStack.
package standin;

import java.util.*;
import org.bukkit.enchantments.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.*;

public final class StandInItemMeta implements ItemMeta {
    private String name;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    @Override public boolean hasDisplayName() { return name != null && !name.isEmpty(); }
    @Override public String getDisplayName() { return name == null ? "" : name; }
    @Override public void setDisplayName(String name) { this.name = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }

    @Override public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.name = name;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.enchants = new LinkedHashMap<>(enchants);
        copy.flags = EnumSet.copyOf(flags);
        return copy;
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(getDisplayName(), m.getDisplayName())
                && Objects.equals(hasLore() ? lore : null, m.hasLore() ? m.lore : null) && enchants.equals(m.enchants) && flags.equals(m.flags);
    }

    @Override public int hashCode() { return Objects.hash(getDisplayName(), enchants); }

    /**
     * A short readable summary with colour codes stripped, not the serialized map that Bukkit's
     * own item meta prints.
     */
    @Override public String toString() {
        return (hasDisplayName() ? "name \"" + StandInServer.plain(name) + "\" " : "")
                + (hasLore() ? "lore " + lore.stream().map(l -> "\"" + StandInServer.plain(l) + "\"").toList() + " " : "")
                + (hasEnchants() ? "glow " : "") + (flags.isEmpty() ? "" : "flags " + flags);
    }
}
