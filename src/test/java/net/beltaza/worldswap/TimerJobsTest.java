/*
 * Runs the clock-driven jobs end to end. The interval timer starts a vote, moves map players to
 * the lobby, sends a reminder and ends the vote with a swap. With only one map, no vote ever
 * starts. The double-rewards phase begins before a vote and ends with it. Tests set now to a
 * scheduled time, or shortly before it, and then call seconds() so the timer sees it.
 */
package net.beltaza.worldswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** What the server's clock sets off. */
class TimerJobsTest extends ServerTestBase {

    @Test
    void theTimerRunsAVoteAndSwapsTheMap() throws Exception {
        start(MAPS, "swap:\n  commands: ['eco swap %old_map% %map%']\n");
        StandInPlayer pia = onMap("Pia");
        StandInPlayer bob = server.join("Bob");
        // Setting now to the scheduled time and passing one second lets the timer start the vote.
        now = plugin.rotation().view().nextVoteAt();
        seconds(1);
        server.tick(3);
        assertTrue(plugin.rotation().view().voting());
        String out = joined(bob.received());
        assertTrue(out.contains("A map vote has started!"), out);
        assertTrue(out.contains("-> /arena vote beta") && out.contains("-> /arena vote gamma"), out);
        // The player on the map waits in the lobby while the vote runs.
        assertEquals("world", pia.getWorld().getName());
        assertTrue(joined(pia.received()).contains("You are in the lobby while the vote runs"));

        bob.command("arena vote gamma");
        // Thirty seconds in, the reminder names the leader and its vote count.
        seconds(30);
        server.tick(3);
        assertTrue(joined(bob.received()).contains("The vote ends in 30s - leading: Gamma (1 votes cast)"));
        seconds(30);
        // At 60 seconds the vote ends and gamma wins. The waiting map player goes to gamma, the
        // main-world voter stays, and the swap command gets the old and new map ids.
        server.tick(4);
        assertFalse(plugin.rotation().view().voting());
        assertEquals("gamma", plugin.rotation().view().current());
        assertTrue(joined(bob.received()).contains("The vote is over: Gamma wins with 1 of 1 votes."));
        assertEquals("gamma", pia.getWorld().getName());
        assertEquals("world", bob.getWorld().getName());
        assertTrue(joined(server.log()).contains("/eco swap alpha gamma"));
    }

    @Test
    void noVoteStartsWithoutAnotherMap() throws Exception {
        start("maps:\n  alpha: {world: alpha}\n", null);
        // With only alpha there is nothing to vote on, so the timer pushes the next vote later
        // instead.
        long next = plugin.rotation().view().nextVoteAt();
        now = next;
        seconds(1);
        assertFalse(plugin.rotation().view().voting());
        assertTrue(plugin.rotation().view().nextVoteAt() > next);
    }

    @Test
    void theDoublePhaseRunsBeforeAndDuringTheVote() throws Exception {
        start(MAPS, "double-rewards:\n  enabled: true\n  start-commands: ['eco double %multiplier%']\n"
                + "  end-commands: ['eco single %map%']\n");
        StandInPlayer bob = server.join("Bob");
        // Four minutes before the vote, the double phase starts and %multiplier% is filled with 2.
        now = plugin.rotation().view().nextVoteAt() - 4 * 60_000;
        seconds(1);
        server.tick(2);
        assertTrue(joined(bob.received()).contains("Double kill rewards: x2 until the map changes!"));
        assertEquals(2.0, plugin.multiplierNow());
        assertTrue(joined(server.log()).contains("/eco double 2"));

        // The phase lasts into the vote. After endvote, the multiplier is back to 1 and the end
        // commands run.
        now += 4 * 60_000;
        seconds(1);
        assertTrue(plugin.rotation().view().voting());
        assertEquals(2.0, plugin.multiplierNow());
        server.console("arena endvote");
        seconds(1);
        server.tick(2);
        assertEquals(1.0, plugin.multiplierNow());
        assertTrue(joined(bob.received()).contains("Double kill rewards are over."));
        assertTrue(joined(server.log()).contains("/eco single "));
    }
}
