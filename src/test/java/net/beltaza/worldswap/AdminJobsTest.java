package net.beltaza.worldswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The admin's commands, typed at the console or by an op. */
class AdminJobsTest extends ServerTestBase {

    private String console() {
        String out = joined(server.consoleMessages());
        server.consoleMessages().clear();
        return out;
    }

    @Test
    void addmapRegistersAMapAndRefusesBadOnes() throws Exception {
        start(null, null);
        // The world folder must exist first; addmap refuses a world it cannot find, as the last
        // case shows.
        server.makeWorldFolder("delta");
        server.console("arena addmap Delta delta");
        assertTrue(console().contains("Map Delta added (world delta)"));
        // Map keys are stored lower-cased: 'Delta' is saved under maps.delta.
        assertEquals("delta", mapsFile().getString("maps.delta.world"));
        assertNotNull(Bukkit.getWorld("delta"));
        // Afterwards the new map is loaded and is the current one.
        assertEquals("delta", plugin.rotation().view().current());
        // 'bad!' breaks the name rule, 'DELTA' clashes with 'delta' despite the case, and
        // 'nowhere' has no world folder.
        server.console("arena addmap bad! delta");
        assertTrue(console().contains("A map name is 1 to 32"));
        server.console("arena addmap DELTA delta");
        assertTrue(console().contains("There is already a map delta"));
        server.console("arena addmap omega nowhere");
        assertTrue(console().contains("The world nowhere could not be found"));
        // A failed addmap leaves no world folder behind.
        assertFalse(new File(folder, "nowhere").exists());
    }

    @Test
    void setspawnAndClearspawnsEditTheLandingPoints() throws Exception {
        start();
        StandInPlayer op = server.join("Olga", "beta");
        op.setOp(true);
        op.teleport(new Location(Bukkit.getWorld("beta"), 1.5, 65, -2.25, 90, 0));
        op.command("arena setspawn beta");
        // The new spawn is appended after the fixture's existing one and written with yaw and
        // pitch, decimals kept.
        assertEquals(List.of("20 70 20", "1.5 65 -2.25 90 0"), mapsFile().getStringList("maps.beta.spawns"));
        // Olga stands in beta, so a spawn for alpha is refused.
        op.command("arena setspawn alpha");
        assertTrue(joined(op.received()).contains("Stand in alpha to set a spawn for Alpha"));
        server.console("arena clearspawns beta");
        assertEquals(List.of(), mapsFile().getStringList("maps.beta.spawns"));
        // clearspawns empties both the file and the loaded map.
        assertEquals(0, plugin.map("beta").spawns.size());
    }

    @Test
    void setlobbyStoresWhereTheAdminStands() throws Exception {
        // The lobby line is removed from the fixture, so the plugin starts without a lobby.
        start(MAPS.replace("lobby: world 100 64 100 0 0\n", ""), null);
        assertNull(plugin.lobby());
        StandInPlayer op = server.join("Olga");
        op.setOp(true);
        op.teleport(new Location(Bukkit.getWorld("world"), 5, 64, 5, 0, 0));
        op.command("arena setlobby");
        // Stored as world, x, y, z, yaw, pitch.
        assertEquals("world 5 64 5 0 0", mapsFile().getString("lobby"));
        assertNotNull(plugin.lobby());
        assertTrue(joined(op.received()).contains("Lobby set in world (5, 64, 5)"));
    }

    @Test
    void removemapNeedsConfirmAndSparesMapsInUse() throws Exception {
        start();
        // alpha is current, so it is refused even with confirm.
        server.console("arena removemap alpha confirm");
        assertTrue(console().contains("is the current map or on the ballot"));
        // Without confirm, nothing is removed and only a hint is printed.
        server.console("arena removemap beta");
        assertTrue(console().contains("Type /arena removemap beta confirm"));
        assertNotNull(plugin.map("beta"));
        server.console("arena removemap beta confirm");
        assertNull(plugin.map("beta"));
        assertNull(mapsFile().getConfigurationSection("maps.beta"));
    }

    @Test
    void mapsListsEveryMapWithItsState() throws Exception {
        // A map whose world folder doesn't exist is still listed and marked missing, making four
        // maps.
        start(MAPS + "  ghost: {world: ghost}\n", null);
        server.console("arena maps");
        String out = console();
        assertTrue(out.contains("Maps (4):"), out);
        assertTrue(out.contains("Alpha (current, alpha, world alpha"), out);
        assertTrue(out.contains("Beta (beta, world beta, 1 spawns, loaded)"), out);
        assertTrue(out.contains("ghost (ghost, world ghost, 0 spawns, missing)"), out);
    }

    @Test
    void infoShowsTheMapAndTheVote() throws Exception {
        start();
        server.console("arena info");
        String out = console();
        assertTrue(out.contains("Map: Alpha | Players: 0 | running"), out);
        // With no vote running, info shows the time to the next one; after startvote it shows the
        // time left and the candidates Beta and Gamma.
        assertTrue(out.contains("Next vote in 1h 0m"), out);
        assertTrue(out.contains("Lobby: set"), out);
        server.console("arena startvote");
        server.console("arena info");
        out = console();
        assertTrue(out.contains("Vote: 1m 0s left, 0 votes"), out);
        assertTrue(out.contains("- Beta (0 votes)") && out.contains("- Gamma (0 votes)"), out);
    }

    @Test
    void controlCommandsStartEndCancelAndSwap() throws Exception {
        start();
        // cancelvote without a vote and a second startvote are both refused with a message.
        server.console("arena cancelvote");
        assertTrue(console().contains("No vote is running"));
        server.console("arena startvote");
        assertTrue(console().contains("Vote started."));
        server.console("arena startvote");
        assertTrue(console().contains("A vote is already running."));
        server.console("arena cancelvote");
        assertFalse(plugin.rotation().view().voting());
        server.console("arena startvote");
        // endvote closes the vote and swaps maps; with no votes cast, either candidate is
        // accepted.
        server.console("arena endvote");
        assertFalse(plugin.rotation().view().voting());
        assertTrue(List.of("beta", "gamma").contains(plugin.rotation().view().current()));
        // swap changes to a named map directly; an unknown name is refused.
        server.console("arena swap alpha");
        assertEquals("alpha", plugin.rotation().view().current());
        server.console("arena swap nope");
        assertTrue(console().contains("No map 'nope'"));
    }

    @Test
    void reloadReadsSettingsAndMapsAgainAndClosesMenus() throws Exception {
        start();
        StandInPlayer player = server.join("Pia");
        // 'arena' alone opens the vote menu for a player.
        player.command("arena");
        assertTrue(player.getOpenInventory().getTopInventory().getHolder() instanceof VoteMenu);
        File maps = new File(folder, "plugins/SKWorldSwap/maps.yml");
        // A map delta that shares beta's world is inserted before gamma, so reload must find four
        // maps.
        Files.writeString(maps.toPath(), MAPS.replace("  gamma:", "  delta: {world: beta}\n  gamma:"));
        server.console("arena reload");
        assertTrue(console().contains("Reloaded - 4 map(s)."));
        assertNotNull(plugin.map("delta"));
        // reload also closes the open VoteMenu.
        assertFalse(player.getOpenInventory().getTopInventory().getHolder() instanceof VoteMenu);
    }

    @Test
    void usageTabCompletionAndPermissionsFollowTheSender() throws Exception {
        start();
        StandInPlayer pia = server.join("Pia");
        // An unknown subcommand prints a usage line that lists only the commands Pia may use.
        pia.command("arena nonsense");
        String out = joined(pia.received());
        assertTrue(out.contains("/arena menu, /arena join"), out);
        assertFalse(out.contains("setlobby") || out.contains("startvote"), out);
        // A plain player's completion offers only the player commands, in this order.
        assertEquals(List.of("join", "leave", "vote", "info", "maps"), pia.tabComplete("arena "));
        pia.command("arena startvote");
        assertTrue(joined(pia.received()).contains("You don't have permission"));
        assertFalse(plugin.rotation().view().voting());

        // skworldswap.control unlocks the vote and swap commands but not setup ones like setlobby;
        // removemap stays out of the completion.
        pia.setPermission("skworldswap.control", true);
        pia.clearReceived();
        pia.command("arena help");
        out = joined(pia.received());
        assertTrue(out.contains("startvote") && !out.contains("setlobby"), out);
        assertEquals(List.of("swap"), pia.tabComplete("arena sw"));
        // Map names complete by prefix.
        assertEquals(List.of("beta"), pia.tabComplete("arena swap b"));
        assertEquals(List.of(), pia.tabComplete("arena removemap b"));

        StandInPlayer olga = server.join("Olga");
        olga.setOp(true);
        assertTrue(olga.tabComplete("arena ").containsAll(List.of("setlobby", "removemap", "startvote", "reload")));
        // An op sees every subcommand, and confirm is offered after a map name for removemap.
        assertEquals(List.of("confirm"), olga.tabComplete("arena removemap beta c"));
        // The addmap world argument offers world folder names such as world and alpha.
        assertTrue(olga.tabComplete("arena addmap x ").containsAll(List.of("world", "alpha")));
    }
}
