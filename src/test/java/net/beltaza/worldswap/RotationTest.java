/*
 * Exercises Rotation on its own, backed by the StateFile of a started plugin. Times are plain
 * millisecond numbers passed to each call, so no clock is involved. Each test starts with alpha as
 * the current map, and the StateFile is shut down after each one. The tests cover casting votes,
 * finishing with counts and random draws, reminder timing, and cancelling or forcing a vote along
 * with the players who were moved.
 */
package net.beltaza.worldswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RotationTest extends ServerTestBase {

    private final UUID ann = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();
    private final UUID cid = UUID.randomUUID();
    private StateFile file;
    private Rotation rotation;

    @BeforeEach
    void rotation() throws Exception {
        start();
        file = new StateFile(plugin);
        rotation = new Rotation(file);
        rotation.replaceCurrent("alpha");
    }

    @AfterEach
    void flush() {
        file.shutdown();
    }

    @Test
    void aFiledVoteIsLockedWhenChangesAreNotAllowed() {
        // The last argument of cast decides whether a filed vote may change. With false, the
        // second cast is LOCKED and the first vote stays.
        rotation.startVote(List.of("beta", "gamma"), 60_000);
        assertEquals(Rotation.Cast.OK, rotation.cast(ann, "beta", false));
        assertEquals(Rotation.Cast.LOCKED, rotation.cast(ann, "gamma", false));
        assertEquals("beta", rotation.view().votes().get(ann));
    }

    @Test
    void finishPicksMostVotesDrawsTiesAndHandlesEmptyBallots() {
        rotation.startVote(List.of("beta", "gamma"), 60_000);
        rotation.cast(ann, "beta", true);
        rotation.cast(bob, "beta", true);
        rotation.cast(cid, "gamma", true);
        // Beta wins two votes to one without a draw, and the next vote is set 1000 after time 0.
        Rotation.Result won = rotation.finish(0, 1000, true, new Random(1), id -> true);
        assertEquals("beta", won.winner());
        assertEquals(3, won.total());
        assertFalse(won.byChance());
        assertEquals(1000, rotation.view().nextVoteAt());

        rotation.startVote(List.of("alpha", "gamma"), 60_000);
        rotation.cast(ann, "alpha", true);
        rotation.cast(bob, "gamma", true);
        // A one-to-one tie is settled by the Random, so either map may win and byChance is true.
        Rotation.Result tie = rotation.finish(0, 1000, true, new Random(), id -> true);
        assertTrue(tie.byChance());
        assertTrue(Set.of("alpha", "gamma").contains(tie.winner()));

        String before = rotation.view().current();
        rotation.startVote(List.of("beta"), 60_000);
        // With no votes and false as the third argument, the winner is the map that was current
        // before.
        assertEquals(before, rotation.finish(0, 1000, false, new Random(), id -> true).winner());
        rotation.startVote(List.of("beta", "zeta"), 60_000);
        rotation.cast(ann, "zeta", true);
        // The filter rejects zeta, so its only vote does not count and beta is drawn by chance.
        Rotation.Result drawn = rotation.finish(0, 1000, true, new Random(), id -> !id.equals("zeta"));
        assertEquals("beta", drawn.winner());
        assertTrue(drawn.byChance());
        // Finishing again with no vote running gives null.
        assertNull(rotation.finish(0, 1000, true, new Random(), id -> true));
    }

    @Test
    void remindersComeOnceEach() {
        rotation.startVote(List.of("beta"), 60_000);
        // The vote ends at 60_000, and a reminder is due once the seconds left fall to it. At
        // 20_000, 40 s are left and none is due. At 35_000, 25 s are left, so 30 is due, and at
        // 36_000 it is not repeated. At 59_000, 10 is due. At the end time itself, nothing is
        // returned.
        assertEquals(List.of(), rotation.dueReminders(20_000, List.of(30, 10)));
        assertEquals(List.of(30), rotation.dueReminders(35_000, List.of(30, 10)));
        assertEquals(List.of(), rotation.dueReminders(36_000, List.of(30, 10)));
        assertEquals(List.of(10), rotation.dueReminders(59_000, List.of(30, 10)));
        assertEquals(List.of(), rotation.dueReminders(60_000, List.of(5)));
    }

    @Test
    void cancelAndForceHandBackTheMovedPlayers() {
        // Cancelling with no vote running gives null.
        assertNull(rotation.cancel(0, 1000));
        rotation.startVote(List.of("beta"), 60_000);
        rotation.markMoved(ann);
        // cancel hands back the players marked as moved and sets the next vote 1000 after now, so
        // 5_000 becomes 6_000.
        assertEquals(Set.of(ann), rotation.cancel(5_000, 1000));
        assertFalse(rotation.view().voting());
        assertEquals(6_000, rotation.view().nextVoteAt());

        rotation.startVote(List.of("beta"), 60_000);
        rotation.markMoved(bob);
        // force makes gamma current, reports alpha as the old map and hands back the moved
        // players. With no vote running the moved set is empty.
        Rotation.Forced forced = rotation.force("gamma", 0, 1000);
        assertEquals("alpha", forced.old());
        assertEquals(Set.of(bob), forced.moved());
        assertEquals("gamma", rotation.view().current());
        assertEquals(Set.of(), rotation.force("beta", 0, 1000).moved());
    }
}
