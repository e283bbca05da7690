/*
 * Passes menu text through PlaceholderAPI only when that plugin is enabled and the owning plugin's
 * config.yml turns it on. The switch is cached together with the file's modification time and
 * length. config.yml is parsed again only after it changes, not for every line drawn. Otherwise
 * the same string comes back.
 */
package net.beltaza.worldswap.lib.text;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Menu text for PlaceholderAPI - when it is installed and {@code config.yml} says
 * {@code menus.placeholderapi: true}. Otherwise the text comes back unchanged.
 */
public final class Placeholders {

    /** The toggle as last read, with the file's time and size then. */
    private record Schalter(long stand, long laenge, boolean an) {
    }

    /** Read again only when config.yml changes, not for every menu line. */
    private static volatile Schalter schalter = new Schalter(-1, -1, false);

    private Placeholders() {
    }

    /** One line, after our own tokens are filled. */
    public static String imMenue(String text) {
        // Lines without a percent sign have nothing for PlaceholderAPI.
        if (text == null || text.indexOf('%') < 0 || !aktiv()) return text;
        // With a null player, only placeholders that need no player are filled.
        return PlaceholderAPI.setPlaceholders(null, text);
    }

    /** Every line of a lore. */
    public static List<String> imMenue(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(imMenue(line));
        return out;
    }

    private static boolean aktiv() {
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (papi == null || !papi.isEnabled()) return false;
        // The providing plugin is the one whose jar contains this class.
        Plugin plugin = JavaPlugin.getProvidingPlugin(Placeholders.class);
        // The toggle ConfigFile writes on the first start.
        File toggle = new File(plugin.getDataFolder(), "config.yml");
        Schalter bekannt = schalter;
        // Any change to time or size triggers one fresh read; a missing file reads as 0 and 0 and
        // is cached like any other state.
        if (bekannt.stand() != toggle.lastModified() || bekannt.laenge() != toggle.length()) {
            bekannt = new Schalter(toggle.lastModified(), toggle.length(),
                    YamlConfiguration.loadConfiguration(toggle).getBoolean("menus.placeholderapi", false));
            // The whole record is published through the volatile field, so other threads see time,
            // size and flag together. Two threads may both read the file again, which only repeats
            // the work.
            schalter = bekannt;
        }
        return bekannt.an();
    }
}
