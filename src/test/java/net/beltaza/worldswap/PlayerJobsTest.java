/*
 * Drives whole player flows on the StandInServer: joining with a kit, leaving, the map menu,
 * voting by command and by click, spawn protection, kill rewards and respawning. Each test sends
 * commands or events, then calls server.tick so scheduled work runs. It calls seconds() when the
 * plugin's clock must move. Then it checks locations, health, inventories and what each player
 * received. A settings string passed to start() becomes the English settings.yml for that test.
 */
package net.beltaza.worldswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** What players do: join, leave, the menu, votes, fights, deaths. */
class PlayerJobsTest extends ServerTestBase {

    /**
     * Compares the world name and the exact coordinates. The list comparison shows all three axes
     * at once when it fails.
     */
    private static void assertAt(StandInPlayer player, String world, double x, double y, double z) {
        Location at = player.getLocation();
        assertEquals(world, at.getWorld().getName());
        assertEquals(List.of(x, y, z), List.of(at.getX(), at.getY(), at.getZ()));
    }

    /**
     * Searches everything the player received, including chat, sounds and the action bar, as one
     * joined string.
     */
    private static boolean got(StandInPlayer player, String text) {
        return joined(player.received()).contains(text);
    }

    @Test
    void joinSendsToTheMapWithTheKitAndIsRefusedDuringAVote() throws Exception {
        // The join section clears the inventory and effects, sets adventure mode, gives one named
        // sword and runs a console command with the player's name filled in.
        start(MAPS, "join:\n  clear-inventory: true\n  clear-effects: true\n  gamemode: adventure\n"
                + "  items: [{material: STONE_SWORD, name: '&fBlade'}]\n  commands: ['eco give %player% 1']\n");
        StandInPlayer pia = server.join("Pia");
        pia.getInventory().addItem(new ItemStack(Material.DIRT));
        pia.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 1));
        // The dirt, the speed effect and low health are state that the join must reset.
        pia.setHealth(4);
        pia.command("arena join");
        // Three ticks pass before the checks, as in onMap, so work scheduled after the command has
        // run.
        server.tick(3);
        assertAt(pia, "alpha", 10, 70, 10);
        // Health is back to 20 from the 4 set above.
        assertEquals(20, pia.getHealth());
        assertEquals(GameMode.ADVENTURE, pia.getGameMode());
        assertTrue(pia.getActivePotionEffects().isEmpty());
        ItemStack first = pia.getInventory().getItem(0);
        assertEquals(Material.STONE_SWORD, first.getType());
        // The & colour code in the configured name becomes the section-sign code.
        assertEquals("\u00A7fBlade", first.getItemMeta().getDisplayName());
        assertFalse(pia.getInventory().contains(Material.DIRT));
        assertTrue(got(pia, "chat: [Arena] You joined Alpha. Players: 1"), joined(pia.received()));
        assertTrue(got(pia, "sound: entity.enderman.teleport"));
        assertTrue(got(pia, "action bar: Spawn protection: 5s"));
        assertTrue(plugin.protectionLeft(pia.getUniqueId()) > 0);
        // The join command shows in the server log with a leading slash and the player's name in
        // place of %player%.
        assertTrue(joined(server.log()).contains("/eco give Pia 1"));

        // While a vote runs, a join is refused and the player stays in the main world. The reply
        // gives the vote's remaining 1m 0s.
        server.console("arena startvote");
        StandInPlayer bob = server.join("Bob");
        bob.command("arena join");
        server.tick(3);
        assertTrue(got(bob, "A vote is running - join again in 1m 0s"));
        assertEquals("world", bob.getWorld().getName());
    }

    @Test
    void leaveGoesToTheLobbyOrTheMainWorldSpawn() throws Exception {
        start();
        StandInPlayer pia = onMap("Pia");
        pia.command("arena leave");
        server.tick(3);
        // maps.yml sets a lobby, so leaving lands on its coordinates, 100 64 100.
        assertAt(pia, "world", 100, 64, 100);
        assertTrue(got(pia, "You left the arena."));

        // With the lobby line removed and maps.yml reloaded, leave falls back to the main world,
        // landing at 0.5 64 0.5.
        java.nio.file.Files.writeString(new java.io.File(folder, "plugins/SKWorldSwap/maps.yml").toPath(),
                MAPS.replace("lobby: world 100 64 100 0 0\n", ""));
        server.console("arena reload");
        StandInPlayer bob = onMap("Bob");
        bob.command("arena leave");
        server.tick(3);
        assertAt(bob, "world", 0.5, 64, 0.5);
    }

    @Test
    void theMenuShowsTheMapsAndItsButtonsWork() throws Exception {
        start();
        StandInPlayer pia = server.join("Pia");
        pia.command("arena");
        assertTrue(got(pia, "sound: block.chest.open"));
        Inventory menu = pia.getOpenInventory().getTopInventory();
        // The menu has 36 slots, and the three maps fill slots 10 to 12 in map order, so slot 13
        // is empty.
        assertEquals(36, menu.getSize());
        ItemStack alpha = menu.getItem(10);
        assertEquals(Material.GRASS_BLOCK, alpha.getType());
        assertTrue(alpha.getItemMeta().getDisplayName().endsWith("Alpha"));
        // The current map is marked by an enchantment glow and a 'Current map' lore line, and the
        // next map has no glow.
        assertTrue(alpha.getItemMeta().hasEnchants());
        assertTrue(joined(alpha.getItemMeta().getLore()).contains("Current map"));
        assertFalse(menu.getItem(11).getItemMeta().hasEnchants());
        assertNull(menu.getItem(13));

        // A click on slot 32 leaves a top inventory that is not a VoteMenu. A click on slot 30
        // then takes the player to alpha's spawn within a few ticks.
        pia.click(32);
        server.tick(2);
        assertFalse(pia.getOpenInventory().getTopInventory().getHolder() instanceof VoteMenu);
        pia.command("arena");
        pia.click(30);
        server.tick(4);
        assertAt(pia, "alpha", 10, 70, 10);

        server.console("arena startvote");
        StandInPlayer bob = server.join("Bob");
        bob.command("arena");
        // During a vote, slot 10 shows the first ballot option. Clicking it stores that vote and
        // redraws the item with a glow and a 'Your vote' line.
        String first = plugin.rotation().view().options().get(0);
        bob.click(10);
        server.tick(2);
        assertEquals(first, plugin.rotation().view().votes().get(bob.getUniqueId()));
        ItemStack voted = bob.getOpenInventory().getTopInventory().getItem(10);
        assertTrue(voted.getItemMeta().hasEnchants());
        assertTrue(joined(voted.getItemMeta().getLore()).contains("Your vote"));
    }

    @Test
    void voteCommandCastsAndExplainsRefusals() throws Exception {
        start();
        StandInPlayer pia = server.join("Pia");
        pia.command("arena vote beta");
        // With no vote running, the reply gives the time to the next one, 1h 0m.
        assertTrue(got(pia, "No vote is running. Next vote in 1h 0m"));
        server.console("arena startvote");
        pia.clearReceived();
        // In order: an unknown id lists every map, and the current map is refused as not on the
        // ballot. A first vote counts, and a repeat is reported whatever its case. A different map
        // changes the vote.
        pia.command("arena vote nope");
        pia.command("arena vote alpha");
        pia.command("arena vote beta");
        pia.command("arena vote BETA");
        pia.command("arena vote gamma");
        String out = joined(pia.received());
        assertTrue(out.contains("No map 'nope'. Maps: alpha, beta, gamma"), out);
        assertTrue(out.contains("Alpha is not on the ballot"), out);
        assertTrue(out.contains("You voted for Beta (1 votes)"), out);
        assertTrue(out.contains("You already voted for Beta"), out);
        assertTrue(out.contains("You changed your vote to Gamma"), out);
        assertTrue(out.contains("sound: entity.experience_orb.pickup"), out);
        // Only the latest vote is stored.
        assertEquals("gamma", plugin.rotation().view().votes().get(pia.getUniqueId()));

        // Without an argument the command opens the vote menu. A player without skworldswap.menu
        // gets clickable command lines instead.
        pia.command("arena vote");
        assertTrue(pia.getOpenInventory().getTopInventory().getHolder() instanceof VoteMenu);
        StandInPlayer bob = server.join("Bob");
        bob.setPermission("skworldswap.menu", false);
        bob.command("arena vote");
        assertTrue(got(bob, "-> /arena vote beta"), joined(bob.received()));
    }

    @Test
    void spawnProtectionBlocksDamageUntilItEnds() throws Exception {
        start();
        StandInPlayer pia = onMap("Pia");
        StandInPlayer carl = server.join("Carl", "alpha");
        // During protection, fall damage and another player's hit are cancelled, but void damage
        // still applies, so 20 minus 3 leaves 17.
        pia.damage(5, DamageCause.FALL);
        carl.attack(pia, 5);
        assertEquals(20, pia.getHealth());
        pia.damage(3, DamageCause.VOID);
        assertEquals(17, pia.getHealth());
        pia.clearReceived();
        // One second later the action bar counts down from 5s to 4s.
        seconds(1);
        assertTrue(got(pia, "action bar: Spawn protection: 4s"), joined(pia.received()));

        // Attacking ends the attacker's own protection, and the hit lands: 20 minus 2 leaves 18.
        pia.attack(carl, 2);
        server.tick(2);
        assertEquals(18, carl.getHealth());
        assertTrue(got(pia, "You attacked - your spawn protection has ended."));
        assertEquals(0, plugin.protectionLeft(pia.getUniqueId()));

        StandInPlayer bob = onMap("Bob");
        StandInPlayer dan = onMap("Dan");
        StandInPlayer eve = onMap("Eve");
        // Leaving the map world or dying clears protection at once, so the player who left never
        // gets the end message.
        dan.teleport(Bukkit.getWorld("world").getSpawnLocation());
        eve.damage(100, DamageCause.VOID);
        assertEquals(0, plugin.protectionLeft(dan.getUniqueId()));
        assertEquals(0, plugin.protectionLeft(eve.getUniqueId()));
        // After six seconds the 5-second protection is over. The player still on the map is told
        // and now takes fall damage.
        seconds(6);
        assertTrue(got(bob, "Your spawn protection has ended."));
        assertFalse(got(dan, "Your spawn protection has ended."));
        bob.damage(2, DamageCause.FALL);
        assertEquals(18, bob.getHealth());
    }

    @Test
    void aKillOnTheMapRunsTheRewardCommands() throws Exception {
        // The reward command gets %killer%, %amount% and %victim%, and the amount 2.5 is printed
        // as given.
        start(MAPS, "kill-rewards:\n  amount: 2.5\n  commands: ['eco give %killer% %amount% for %victim%']\n");
        StandInPlayer pia = onMap("Pia");
        StandInPlayer bob = onMap("Bob");
        StandInPlayer carl = server.join("Carl");
        StandInPlayer dan = server.join("Dan");
        // Six seconds pass first so spawn protection no longer cancels the hits.
        seconds(6);
        bob.attack(pia, 100);
        // A kill in the main world gives no reward, so nothing 'for Carl' is logged.
        dan.attack(carl, 100);
        server.tick(2);
        String log = joined(server.log());
        assertTrue(log.contains("/eco give Bob 2.5 for Pia"), log);
        assertFalse(log.contains("for Carl"), log);
    }

    @Test
    void joiningOnAnAbandonedMapOrDuringAVoteSendsToTheLobby() throws Exception {
        start();
        // Logging in on beta, which is not the current map, sends the player to the lobby.
        StandInPlayer pia = server.join("Pia", "beta");
        server.tick(3);
        assertAt(pia, "world", 100, 64, 100);

        server.console("arena startvote");
        // Logging in on the current map during a vote also sends the player to the lobby.
        // Cancelling the vote sends the player back to alpha.
        StandInPlayer bob = server.join("Bob", "alpha");
        server.tick(3);
        assertEquals("world", bob.getWorld().getName());
        server.console("arena cancelvote");
        server.tick(4);
        assertEquals("alpha", bob.getWorld().getName());

        // Quitting drops the player's protection and removes them from alpha's player count.
        assertTrue(plugin.protectionLeft(bob.getUniqueId()) > 0);
        assertEquals(1, plugin.playersIn("alpha"));
        server.quit(bob);
        assertEquals(0, plugin.protectionLeft(bob.getUniqueId()));
        assertEquals(0, plugin.playersIn("alpha"));
    }

    @Test
    void respawnAfterDyingOnTheMapFollowsTheSetting() throws Exception {
        start();
        StandInPlayer pia = onMap("Pia");
        StandInPlayer bob = server.join("Bob");
        // Protection must be over first, or the fatal fall would be cancelled.
        seconds(6);
        pia.damage(100, DamageCause.FALL);
        bob.teleport(new Location(Bukkit.getWorld("world"), 7, 64, 7));
        bob.damage(100, DamageCause.FALL);
        // A death on the map respawns on the map's spawn with fresh protection. A death in the
        // main world respawns at 0 64 0, not at the death spot.
        pia.respawn();
        bob.respawn();
        server.tick(2);
        assertAt(pia, "alpha", 10, 70, 10);
        assertTrue(plugin.protectionLeft(pia.getUniqueId()) > 0);
        assertAt(bob, "world", 0, 64, 0);

        // Setting respawn.where to lobby and reloading makes the next death on the map respawn in
        // the lobby.
        java.nio.file.Files.writeString(new java.io.File(folder, "plugins/SKWorldSwap/lang/EN/settings.yml").toPath(),
                "respawn:\n  where: lobby\n");
        server.console("arena reload");
        pia.damage(100, DamageCause.VOID);
        pia.respawn();
        assertAt(pia, "world", 100, 64, 100);
    }
}
