/*
 * Checks the Text helper on fixed strings: apply fills %key% tokens from a map, chat turns & and
 * &# codes into section-sign colours, and strip removes those colours from raw or translated text.
 */
package net.beltaza.worldswap.lib.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TextTest {

    @Test
    void applyFillsKnownTokensAndKeepsUnknownOnes() {
        // Only "%m%" is a token in "%m%m", so it becomes "2" and the trailing letter stays, giving
        // "2m".
        assertEquals("2m 5s", Text.apply("%m%m %s%s", Map.of("m", "2", "s", "5")));
        assertEquals("1d 2h", Text.apply("%d%d %h%h", Map.of("d", "1", "h", "2")));
        assertEquals("Arena has %vault_eco% - 100% of %x", Text.apply("%map% has %vault_eco% - 100% of %x", Map.of("map", "Arena")));
        assertEquals("", Text.apply(null, Map.of()));
    }

    @Test
    void chatTurnsAmpersandAndHexCodesIntoColoursAndStripRemovesThem() {
        String name = Text.chat("&#FFD900Arena &aon");
        // A &# code becomes §x plus § before each of its six hex digits; lower-casing lets the
        // check ignore digit case.
        assertTrue(name.toLowerCase().startsWith("\u00A7x\u00A7f\u00A7f\u00A7d\u00A79\u00A70\u00A70arena"), name);
        assertTrue(name.endsWith("\u00A7aon"), name);
        assertEquals("Arena on", Text.strip(name));
        assertEquals("Arena on", Text.strip("&#FFD900Arena &aon"));
    }
}
