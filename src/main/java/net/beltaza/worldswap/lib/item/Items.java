/*
 * Builds item stacks from config values, either from single fields or from a list of maps.
 * readList pulls material, amount, name and lore out of each map and hands them to item(), which
 * does the checking. Rejected entries are dropped, so the list only holds real items. Warnings
 * name the entry by path and position, such as 'kit #2' for the second entry under 'kit'.
 */
package net.beltaza.worldswap.lib.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.worldswap.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Items written in a config file: {@code {material: STONE_SWORD, amount: 1, name: "...", lore: [...]}}. */
public final class Items {

    private Items() {
    }

    /** The items of the list at {@code path}; a bad entry is warned about and skipped. */
    public static List<ItemStack> readList(ConfigurationSection section, String path, Logger log) {
        List<ItemStack> items = new ArrayList<>();
        int index = 0;
        for (Map<?, ?> entry : section.getMapList(path)) {
            // Counted before the entry is checked, so the positions in warnings stay 1-based even
            // after skipped entries.
            index++;
            Object amount = entry.get("amount");
            List<String> lore = new ArrayList<>();
            // Lore lines of any type are turned into strings; a missing or non-list lore gives
            // none.
            if (entry.get("lore") instanceof List<?> lines) for (Object line : lines) lore.add(String.valueOf(line));
            // A missing material is passed as the text 'null'. An amount that is not a number
            // counts as 1.
            ItemStack item = item(String.valueOf(entry.get("material")),
                    amount instanceof Number number ? number.intValue() : 1,
                    entry.get("name") == null ? "" : String.valueOf(entry.get("name")), lore,
                    path + " #" + index, log);
            if (item != null) items.add(item);
        }
        return items;
    }

    /** One item, names and lore coloured; null (with a warning) when the material is no item. */
    public static ItemStack item(String material, int amount, String name, List<String> lore, String where, Logger log) {
        // matchMaterial ignores case, so 'stone_sword' works as well as 'STONE_SWORD'.
        Material type = material == null ? null : Material.matchMaterial(material.trim());
        // Blocks that have no item form, and air, cannot be an inventory icon, so they are
        // rejected.
        if (type == null || !type.isItem() || type.isAir()) {
            log.warning(where + ": '" + material + "' is not an item - skipped.");
            return null;
        }
        // Amount is clamped to 1..64: 0 gives 1, and 100 gives 64.
        ItemStack item = new ItemStack(type, Math.max(1, Math.min(64, amount)));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (name != null && !name.isEmpty()) meta.setDisplayName(Text.item(name));
            if (!lore.isEmpty()) meta.setLore(Text.lore(lore));
            item.setItemMeta(meta);
        }
        return item;
    }
}
