/*
 * Tests saving and restoring the rotation through StateFile. A Rotation writes its state, a new
 * StateFile reads it back as a Snapshot, and restore rebuilds the vote from the maps that still
 * exist and the time given. startStopped leaves a plugin folder with the server stopped, so the
 * StateFile objects made here are the only writers.
 */
package net.beltaza.worldswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class StateFileTest extends ServerTestBase {

    /** The plugin gives the folder; stopped first, so its own state writes are done. */
    private void startStopped() throws Exception {
        start();
        server.stop();
        server = null;
    }

    @Test
    void aRestartInTheMiddleOfAVoteContinuesIt() throws Exception {
        startStopped();
        UUID ann = UUID.randomUUID();
        StateFile file = new StateFile(plugin);
        Rotation before = new Rotation(file);
        before.replaceCurrent("alpha");
        // The vote ends at 10_000, with one vote for gamma and one moved player.
        before.startVote(List.of("beta", "gamma"), 10_000);
        before.cast(ann, "gamma", true);
        before.markMoved(ann);
        // shutdown runs before the next read, so the stored state holds these changes.
        file.shutdown();

        StateFile.Snapshot snapshot = new StateFile(plugin).read();
        StateFile again = new StateFile(plugin);
        Rotation after = new Rotation(again);
        // gamma left maps.yml: its vote goes with it; the rest of the vote runs until its stored end.
        after.restore(snapshot, Set.of("alpha", "beta"), "alpha", 2_000, 60_000, 5_000, 5_000);
        Rotation.View view = after.view();
        assertTrue(view.voting());
        assertEquals("alpha", view.current());
        assertEquals(List.of("beta"), view.options());
        assertEquals(Map.of(), view.votes());
        assertEquals(10_000, view.voteEndsAt());
        // The moved players survived the restart, and cancel still hands them back.
        assertEquals(Set.of(ann), after.cancel(8_000, 1_000));
        again.shutdown();
    }

    @Test
    void freshOverdueAndUnreadableStatesAreScheduled() throws Exception {
        startStopped();
        StateFile file = new StateFile(plugin);
        Rotation rotation = new Rotation(file);
        // Without a snapshot, the next vote is one interval after now: 1_000 plus 60_000 gives
        // 61_000.
        rotation.restore(null, Set.of("alpha"), "alpha", 1_000, 60_000, 5_000, 5_000);
        assertEquals(61_000, rotation.view().nextVoteAt());
        // Its current map is gone and its next vote at 500 is already past.
        StateFile.Snapshot overdue = new StateFile.Snapshot("gone", 500, false, 0, List.of(), Map.of(), Set.of());
        rotation.restore(overdue, Set.of("alpha"), "alpha", 1_000, 60_000, 5_000, 5_000);
        // The overdue vote is set 5_000 after now, giving 6_000, and current falls back to alpha,
        // the given default.
        assertEquals(6_000, rotation.view().nextVoteAt());
        assertEquals("alpha", rotation.view().current());
        assertFalse(rotation.view().voting());
        file.shutdown();

        File state = new File(folder, "plugins/SKWorldSwap/data/worldswap-state.yml");
        // An unclosed sequence makes the file unreadable, so read returns null rather than a
        // partial snapshot.
        Files.writeString(state.toPath(), "current: [");
        assertNull(new StateFile(plugin).read());
    }

    @Test
    void theRotationSurvivesARestartInTheMiddleOfAVote() throws Exception {
        start();
        StandInPlayer bob = server.join("Bob");
        server.console("arena startvote");
        bob.command("arena vote beta");
        server.stop();
        // Passing null maps keeps the maps.yml written before, and the saved vote, with its one
        // cast vote, is loaded again.
        start(null, null);
        Rotation.View view = plugin.rotation().view();
        assertTrue(view.voting());
        assertEquals("beta", view.votes().get(bob.getUniqueId()));
        assertTrue(joined(server.log()).contains("The vote that was running continues: 1 vote(s)"));
    }
}
