// Stand-in for PlaceholderAPI (not the real plugin): fills placeholders of the registered expansions.
package me.clip.placeholderapi;

import java.util.Locale;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    /** Replaces each %identifier_params% whose expansion answers; other text stays as it is. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderAPIPlugin api = PlaceholderAPIPlugin.running();
        if (text == null || api == null) return text;
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf('%', i);
            int close = open < 0 ? -1 : text.indexOf('%', open + 1);
            if (close < 0) { out.append(text, i, text.length()); break; }
            out.append(text, i, open);
            String token = text.substring(open + 1, close);
            int underscore = token.indexOf('_');
            if (underscore <= 0) { out.append('%'); i = open + 1; continue; }
            PlaceholderExpansion expansion = api.expansion(token.substring(0, underscore).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, token.substring(underscore + 1));
            out.append(value == null ? text.substring(open, close + 1) : value);
            i = close + 1;
        }
        return out.toString();
    }
}
