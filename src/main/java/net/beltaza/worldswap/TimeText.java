package net.beltaza.worldswap;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.worldswap.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Formats durations with a full pattern set and a short pattern set.
 *
 * <p>Exactly one pattern is used: the one of the largest unit that is not
 * zero (days, hours, minutes, otherwise seconds).</p>
 */
final class TimeText {

    /** The days, hours, minutes, seconds patterns - full form and short form. */
    private final String[] full = new String[4];

    /**
     * Same index order as full: 0 days, 1 hours, 2 minutes, 3 seconds.
     */
    private final String[] shortForm = new String[4];

    /**
     * @param longPattern  the section with the full patterns
     * @param shortPattern the section with the short patterns
     */
    TimeText(ConfigurationSection longPattern, ConfigurationSection shortPattern) {
        full[0] = read(longPattern, "days", "%d%d %h%h");
        full[1] = read(longPattern, "hours", "%h%h %m%m");
        full[2] = read(longPattern, "minutes", "%m%m %s%s");
        full[3] = read(longPattern, "seconds", "%s%s");
        shortForm[0] = read(shortPattern, "days", "%d%d");
        shortForm[1] = read(shortPattern, "hours", "%h%h");
        shortForm[2] = read(shortPattern, "minutes", "%m%m");
        shortForm[3] = read(shortPattern, "seconds", "%s%s");
    }

    /** A missing section or key keeps its default. */
    private static String read(ConfigurationSection section, String key, String fallback) {
        String value = section == null ? null : section.getString(key, fallback);
        // Covers a null section and a key set to null.
        return value == null ? fallback : value;
    }

    /** A duration in seconds, in the full form. */
    String format(long totalSeconds) {
        return fill(full, totalSeconds);
    }

    /** A duration in seconds, in the short form. */
    String brief(long totalSeconds) {
        return fill(shortForm, totalSeconds);
    }

    private static String fill(String[] sections, long totalSeconds) {
        // Negative durations show as zero.
        long seconds = Math.max(0, totalSeconds);
        // Example: 90061 seconds are 1 day, 1 hour, 1 minute, 1 second.
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;

        // Zero or under a minute uses the seconds pattern.
        String pattern = days > 0 ? sections[0]
            : hours > 0 ? sections[1] : minutes > 0 ? sections[2] : sections[3];
        // Each unit is offered both plain and two-digit, under its own key.
        Map<String, String> values = new HashMap<>(12);
        values.put("d", String.valueOf(days));
        values.put("h", String.valueOf(hours));
        values.put("m", String.valueOf(minutes));
        values.put("s", String.valueOf(secs));
        values.put("dd", pad(days));
        values.put("hh", pad(hours));
        values.put("mm", pad(minutes));
        values.put("ss", pad(secs));
        return Text.apply(pattern, values);
    }

    /** Two digits with a leading zero below ten. */
    private static String pad(long value) {
        // 5 gives "05"; values of 100 or more stay as they are.
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
