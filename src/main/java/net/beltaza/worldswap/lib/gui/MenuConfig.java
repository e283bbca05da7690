/*
 * Turns one menu section of a YAML file into a layout of at most six nine-symbol rows, a title and
 * a filler symbol. It also renders the matching buttons from the items section into an inventory.
 * load reads the keys beside the layout path, pads or cuts rows, and warns through the given
 * logger instead of failing. render and actionAt both map a slot to its symbol through
 * Layout.symbolAt and then to items.<symbol>. The button drawn in a slot and the action reported
 * for it therefore always come from the same section.
 */
package net.beltaza.worldswap.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.worldswap.lib.item.Items;
import net.beltaza.worldswap.lib.text.Placeholders;
import net.beltaza.worldswap.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A menu file's shape: the layout (rows of nine symbols), its title, and one button per symbol
 * under {@code items}. The keys beside the layout: {@code title} and {@code filler-symbol}.
 */
public final class MenuConfig {

    /** Rows of exactly nine symbols. */
    public record Layout(List<String> rows) {

        /** The slots that hold {@code symbol}, in reading order. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            // Scans every slot of every row, so a symbol used twice yields both slots, lowest
            // first.
            for (int slot = 0; slot < rows.size() * 9; slot++) if (symbolAt(slot) == symbol) slots.add(slot);
            return slots;
        }

        char symbolAt(int slot) {
            int row = slot / 9;
            // Slot 20 gives row 2, column 2. A negative slot or one past the last row reads as a
            // space.
            return slot < 0 || row >= rows.size() ? ' ' : rows.get(row).charAt(slot % 9);
        }
    }

    private final Layout layout;
    private final char filler;
    private final String title;
    private final ConfigurationSection items;
    private final Logger log;

    private MenuConfig(Layout layout, char filler, String title, ConfigurationSection items, Logger log) {
        this.layout = layout;
        this.filler = filler;
        this.title = title;
        this.items = items;
        this.log = log;
    }

    /** Reads the layout at {@code layoutPath} and the keys beside it. */
    public static MenuConfig load(YamlConfiguration yaml, String layoutPath, Logger log) {
        // The sibling keys share the layout's parent path. For 'menus.vote.layout' the base is
        // 'menus.vote.', and for a top-level 'layout' it is empty.
        int dot = layoutPath.lastIndexOf('.');
        String base = dot < 0 ? "" : layoutPath.substring(0, dot + 1);
        String symbol = yaml.getString(base + "filler-symbol", "#");
        // An empty or null string falls back to '#'; a longer one uses only its first character.
        char filler = symbol == null || symbol.isEmpty() ? '#' : symbol.charAt(0);

        List<String> rows = new ArrayList<>();
        for (String raw : yaml.getStringList(layoutPath)) {
            // The check comes before adding, so exactly six rows are kept and the warning fires
            // once.
            if (rows.size() == 6) {
                log.warning(layoutPath + " has more than 6 rows - the rest is cut off.");
                break;
            }
            if (raw.length() != 9) log.warning(layoutPath + ": '" + raw + "' is not 9 symbols long - padded or cut.");
            // Padding uses the filler symbol: with the default filler, 'AB' becomes 'AB#######'.
            StringBuilder row = new StringBuilder(raw.length() > 9 ? raw.substring(0, 9) : raw);
            while (row.length() < 9) row.append(filler);
            rows.add(row.toString());
        }
        // A missing key and an empty list both end here, so the layout always has at least one
        // row.
        if (rows.isEmpty()) {
            log.warning(layoutPath + " is missing or empty - the menu is one row of filler.");
            rows.add(String.valueOf(filler).repeat(9));
        }
        String title = yaml.getString(base + "title", "");
        // items is read from the root and not from base, so every menu in the file shares one
        // items section. The rows are stored as an unmodifiable copy.
        return new MenuConfig(new Layout(List.copyOf(rows)), filler, title == null ? "" : title,
                yaml.getConfigurationSection("items"), log);
    }

    public Layout layout()    { return layout; }
    public char fillerSymbol() { return filler; }
    public String title()      { return title; }
    public int rows()          { return layout.rows().size(); }

    /** Puts the buttons into {@code inventory}; the content slots are left to the menu. */
    public void render(Inventory inventory, Map<String, String> values, char contentSymbol) {
        // Loops over the inventory's size rather than the layout's; symbolAt covers any slot
        // beyond the rows.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            char symbol = layout.symbolAt(slot);
            // Content slots are never touched here and keep what the menu put there. Every other
            // slot is overwritten, and a symbol without a button sets that slot to null.
            if (symbol != contentSymbol) inventory.setItem(slot, button(symbol, values));
        }
    }

    /** The {@code action} of the button in {@code slot}, lower-cased; empty for none. */
    public String actionAt(int slot) {
        ConfigurationSection button = section(layout.symbolAt(slot));
        // Lower-cased with Locale.ROOT, so 'Vote' and 'vote' give the same action on any server
        // locale.
        return button == null ? "" : button.getString("action", "").trim().toLowerCase(Locale.ROOT);
    }

    private ConfigurationSection section(char symbol) {
        return items == null ? null : items.getConfigurationSection(String.valueOf(symbol));
    }

    /** The button for {@code symbol}, or null when the file has none. */
    private ItemStack button(char symbol, Map<String, String> values) {
        ConfigurationSection button = section(symbol);
        if (button == null) return null;
        List<String> lore = new ArrayList<>();
        for (String line : button.getStringList("lore")) lore.add(Text.apply(line, values));
        // Our tokens are filled before PlaceholderAPI sees the text. Material defaults to STONE
        // and amount to 1, and 'items.<symbol>' names the entry in any warning Items logs.
        return Items.item(button.getString("material", "STONE"), button.getInt("amount", 1),
                Placeholders.imMenue(Text.apply(button.getString("name", ""), values)),
                Placeholders.imMenue(lore), "items." + symbol, log);
    }
}
