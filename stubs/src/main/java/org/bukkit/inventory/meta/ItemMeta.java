// Stand-in for the Paper server API (not the real server): an item's name, lore, enchantments and flags.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.enchantments.*;
import org.bukkit.inventory.*;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    boolean hasEnchants();
    void addItemFlags(ItemFlag... flags);
    ItemMeta clone();
}
