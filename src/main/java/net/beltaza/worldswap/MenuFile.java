package net.beltaza.worldswap;

import java.util.List;

import net.beltaza.worldswap.lib.config.ConfigFile;
import net.beltaza.worldswap.lib.gui.MenuConfig;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Wrapper around a menu file that feeds the shared {@code MenuConfig}
 * with the menu's layout and keeps the content-symbol slot list around.
 *
 * <p>Read keys: {@code menu.layout} and {@code menu.content-symbol}.
 * Menu-specific buttons are read via {@link #yaml()} directly.</p>
 */
public final class MenuFile {

    private final MenuConfig config;
    private final YamlConfiguration yaml;
    private final char contentSymbol;
    private final List<Integer> contentSlots;

    /**
     * @param plugin   Owning plugin (used for loading the file + logging).
     * @param fileName File name in the plugin data folder.
     */
    public MenuFile(Plugin plugin, String fileName) {
        // The whole YAML is kept so callers can read their own buttons from it.
        this.yaml = new ConfigFile(plugin, fileName).load(true, "items").yaml();
        this.config = MenuConfig.load(yaml, "menu.layout", plugin.getLogger());
        String symbol = yaml.getString("menu.content-symbol", "o");
        // Only the first character counts; a missing or empty value falls back to 'o'.
        this.contentSymbol = (symbol == null || symbol.isEmpty()) ? 'o' : symbol.charAt(0);
        // Copied so callers cannot alter the slot list.
        this.contentSlots = List.copyOf(config.layout().slotsOf(contentSymbol));
        // The menu still loads; it simply has nowhere to put entries.
        if (this.contentSlots.isEmpty()) {
            plugin.getLogger().warning(fileName + ": the layout has no '" + contentSymbol
                + "' slots, so the list stays empty. Put the content symbol in the layout.");
        }
        // Checked after the slots are read, because it only warns and changes nothing.
        if (this.contentSymbol == config.fillerSymbol()) {
            plugin.getLogger().warning(fileName + ": menu.content-symbol is the same character as "
                + "menu.filler-symbol, so the whole background is list space.");
        }
    }

    public MenuConfig config()            { return config; }
    public List<Integer> contentSlots()   { return contentSlots; }

    /** Menu's title. */
    String title() { return config.title(); }

    /** Inventory row count derived from the layout. */
    int rows() { return config.rows(); }

    /** Content-slot symbol char (default {@code 'o'}). */
    char contentSymbol() { return contentSymbol; }

    /** Menu-specific buttons read directly from this. */
    YamlConfiguration yaml() { return yaml; }
}
