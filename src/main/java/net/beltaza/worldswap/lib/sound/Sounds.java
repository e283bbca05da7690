/*
 * Parses a config section of sound lines once into name, volume and pitch, then plays them by key
 * to a single player. Blank lines are left out of the map, so they stay silent.
 */
package net.beltaza.worldswap.lib.sound;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** The plugin's sounds, each written {@code "<sound> [volume] [pitch]"}; an empty one is silent. */
public final class Sounds {

    private record Klang(String sound, float volume, float pitch) {
    }

    private final Map<String, Klang> sounds = new HashMap<>();

    public Sounds(ConfigurationSection section) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            String raw = section.getString(key, "");
            if (raw == null || raw.isBlank()) continue;
            // Splits on any whitespace. 'ui.button.click 0.5 2' gives volume 0.5 and pitch 2;
            // 'ui.button.click' alone plays at 1 and 1.
            String[] parts = raw.trim().split("\\s+");
            // Extra words after the pitch are ignored; only the sound name is lower-cased.
            sounds.put(key, new Klang(parts[0].toLowerCase(Locale.ROOT), number(parts, 1), number(parts, 2)));
        }
    }

    /** Volume and pitch default to 1 when missing or not a number. */
    private static float number(String[] parts, int index) {
        try {
            return parts.length > index ? Float.parseFloat(parts[index]) : 1f;
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    /** Plays the sound {@code key} to the player alone; nothing for an unknown or silent key. */
    public void play(Player player, String key) {
        Klang klang = sounds.get(key);
        // Played at the player's own location, to him only.
        if (klang != null) player.playSound(player.getLocation(), klang.sound, klang.volume, klang.pitch);
    }
}
