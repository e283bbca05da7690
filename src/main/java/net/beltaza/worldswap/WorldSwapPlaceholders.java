/*
 * Registers a PlaceholderAPI expansion under an identifier chosen by the caller and passes each
 * request, with its player and placeholder text, to the plugin's placeholder method. The version
 * comes from the plugin description. Because persist returns true, PlaceholderAPI keeps the
 * expansion registered across its own reloads. register returns whether PlaceholderAPI accepted
 * the registration.
 */
package net.beltaza.worldswap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** PlaceholderAPI expansion that answers its placeholders from the plugin. */
final class WorldSwapPlaceholders extends PlaceholderExpansion {

    private final WorldSwapPlugin plugin;
    private final String identifier;

    private WorldSwapPlaceholders(WorldSwapPlugin plugin, String identifier) {
        this.plugin = plugin;
        this.identifier = identifier;
    }

    static boolean register(WorldSwapPlugin plugin, String identifier) {
        return new WorldSwapPlaceholders(plugin, identifier).register();
    }

    @Override public String getIdentifier() {
        return identifier;
    }

    @Override public String getAuthor() {
        return "Example Team";
    }

    @Override public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override public boolean persist() {
        return true;
    }

    @Override public String onRequest(OfflinePlayer player, String placeholder) {
        return plugin.placeholder(player, placeholder);
    }
}
