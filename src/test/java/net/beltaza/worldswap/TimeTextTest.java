/*
 * Checks that TimeText turns seconds into text using the pattern of the largest non-zero unit. It
 * has built-in patterns when no section is given and takes per-key overrides from a section.
 */
package net.beltaza.worldswap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class TimeTextTest {

    @Test
    void usesThePatternOfTheLargestUnitThatIsNotZero() {
        TimeText text = new TimeText(null, null);
        // 90_061 s is 1 day, 1 hour, 1 minute and 1 second, and the day pattern shows only days
        // and hours.
        assertEquals("1d 1h", text.format(90_061));
        assertEquals("1h 0m", text.format(3_600));
        assertEquals("2m 5s", text.format(125));
        assertEquals("59s", text.format(59));
        // Negative input prints as 0s.
        assertEquals("0s", text.format(-5));
        // brief keeps only the largest unit, so 125 s gives 2m.
        assertEquals("2m", text.brief(125));
    }

    @Test
    void configuredPatternsOfferPaddedValuesAndMissingKeysKeepDefaults() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString("full:\n  minutes: '%mm%:%ss%'\n");
        TimeText text = new TimeText(yaml.getConfigurationSection("full"), null);
        // %mm% and %ss% are zero-padded, so 125 s gives 02:05. The seconds pattern was not
        // configured and keeps its default.
        assertEquals("02:05", text.format(125));
        assertEquals("7s", text.format(7));
    }
}
