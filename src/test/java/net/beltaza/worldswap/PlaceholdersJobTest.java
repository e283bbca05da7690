/*
 * Starts the server with a map description that holds a placeholder. It then parses placeholders
 * through the console under both the skworldswap and arenaswap prefixes. Last, it checks that the
 * menu lore shows the filled-in value.
 */
package net.beltaza.worldswap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** PlaceholderAPI: the plugin's placeholders, its alias, and menu text handed over. */
class PlaceholdersJobTest extends ServerTestBase {

    @Test
    void placeholdersAnswerUnderBothNamesAndReachTheMenu() throws Exception {
        start(MAPS.replace("spawns: ['10 70 10']", "spawns: ['10 70 10'], description: ['Online: %skworldswap_players%']"), null);
        StandInPlayer pia = onMap("Pia");
        server.console("papi parse Pia %skworldswap_map% %arenaswap_map_id% %skworldswap_players_beta% %skworldswap_untilvote_short% %skworldswap_protected% %arenaswap_nope%");
        String out = joined(server.consoleMessages());
        // In order: the current map's name, its id, 0 players on beta, 1h until the vote in brief
        // form, and protection on. The unknown key stays as typed.
        assertTrue(out.contains("Alpha alpha 0 1h true %arenaswap_nope%"), out);
        pia.command("arena");
        // Slot 10 holds alpha, the map the one player stands on, so its lore counts 1.
        String lore = joined(pia.getOpenInventory().getTopInventory().getItem(10).getItemMeta().getLore());
        assertTrue(lore.contains("Online: 1"), lore);
    }
}
