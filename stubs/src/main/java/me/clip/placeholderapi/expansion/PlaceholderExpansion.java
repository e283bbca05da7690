// Stand-in for PlaceholderAPI (not the real plugin): an expansion answers %identifier_params%.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** False when PlaceholderAPI is not running or the identifier is taken (case-insensitive). */
    public boolean register() {
        PlaceholderAPIPlugin api = PlaceholderAPIPlugin.running();
        return api != null && api.register(this);
    }
}
