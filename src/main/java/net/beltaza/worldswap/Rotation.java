package net.beltaza.worldswap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The rotation state - which map plays, who voted for what, when the next
 * vote starts - on one lock. Other threads read [view], an immutable
 * snapshot that never blocks. Every change writes [StateFile], so a restart
 * arrives at the same state, even in the middle of a vote.
 */
final class Rotation {

    /** What became of a cast. */
    enum Cast {
        /** No vote is running. */
        NOT_VOTING,
        /** The map is not a candidate of the running vote. */
        NOT_AN_OPTION,
        /** The player already voted and may not change the vote. */
        LOCKED,
        /** That already is this player's vote. */
        SAME,
        /** The vote moved. */
        CHANGED,
        /** The vote was filed. */
        OK
    }

    /** What one round decided. */
    record Result(String winner, String old, Map<String, Integer> counts,
            int total, boolean byChance, Set<UUID> moved) {
    }

    /**
     * One frozen snapshot of the rotation for readers.
     *
     * @param leading      the option with the most votes; null when none has any
     * @param leadingVotes how many have voted for it
     * @param total        how many have voted in total
     * @param votes        each voter's option
     */
    record View(String current, boolean voting, long nextVoteAt, long voteEndsAt,
                List<String> options, Map<String, Integer> counts, String leading,
                int leadingVotes, int total, Map<UUID, String> votes) {
    }

    /** Where every change of the state is written. */
    private final StateFile file;

    // The authoritative state - lock before touching.
    private String current = "";
    /**
     * Long.MAX_VALUE means no vote is scheduled; it holds while a vote runs and is written out as
     * 0.
     */
    private long nextVoteAt = Long.MAX_VALUE;
    private boolean voting;
    private long voteEndsAt;
    private List<String> options = List.of();
    /**
     * Only holds votes for current options; insertion order is kept for the snapshot.
     */
    private final Map<UUID, String> votes = new LinkedHashMap<>();
    /**
     * Handed back by finish, cancel and force so the caller can deal with those players.
     */
    private final Set<UUID> moved = new HashSet<>();
    /** The reminder thresholds already announced in this vote - one ping each. */
    private final Set<Integer> reminded = new HashSet<>();

    /** The latest published snapshot. */
    private volatile View view = new View("", false, Long.MAX_VALUE, 0L,
        List.of(), Map.of(), null, 0, 0, Map.of());

    /** @param file where the state survives the next restart */
    Rotation(StateFile file) {
        this.file = file;
    }

    /** @return the current snapshot - never torn, reachable from any thread */
    View view() {
        return view;
    }

    /**
     * Applies what [StateFile] read, or starts fresh. Only known maps may
     * be current or be voted for.
     *
     * @param snapshot the file's state; null on a fresh start
     * @param known    the maps to play
     * @param fallback the map to play when the stored one is gone
     * @param now      the restore time
     * @param delay    the wait until the first vote of a fresh rotation
     * @param andNow   the wait until the next vote when the stored one is overdue
     * @param grace    the least time a vote that was running still runs
     * @return a log line saying what was done with the stored rotation
     */
    synchronized String restore(StateFile.Snapshot snapshot, Set<String> known, String fallback,
            long now, long delay, long andNow, long grace) {
        String log;
        if (snapshot == null) {
            current = fallback == null ? "" : fallback;
            nextVoteAt = now + delay;
            log = "Rotation starts fresh on '" + current + "'.";
        } else {
            // A stored map that is no longer known falls back, and so does an empty one.
            current = known.contains(snapshot.current()) ? snapshot.current() : (fallback == null ? "" : fallback);
            List<String> legible = new ArrayList<>();
            for (String option : snapshot.options()) {
                if (known.contains(option)) {
                    legible.add(option);
                }
            }
            // A stored vote whose options have all gone is dropped, and the rotation is scheduled
            // as if none was running.
            voting = snapshot.voting() && !legible.isEmpty();
            if (voting) {
                options = List.copyOf(legible);
                votes.clear();
                // Votes for options that were removed are discarded.
                snapshot.votes().forEach((voter, map) -> {
                    if (options.contains(map)) {
                        votes.put(voter, map);
                    }
                });
                moved.clear();
                moved.addAll(snapshot.moved());
                // A vote that was running stays running for the rest of
                // its time - but at least `grace`.
                voteEndsAt = Math.max(snapshot.voteEndsAt(), now + grace);
                nextVoteAt = Long.MAX_VALUE;
                log = "The vote that was running continues: " + votes.size() + " vote(s) on "
                    + options + ", it ends in " + Math.max(0, (voteEndsAt - now) / 1000L) + "s.";
            } else {
                long next = snapshot.nextVoteAt();
                // No stored time starts the normal delay; a time already
                // passed waits `andNow`.
                nextVoteAt = next <= 0 ? now + delay : (next <= now ? now + andNow : next);
                log = "Rotation continues on '" + current + "', next vote in "
                    + Math.max(0, (nextVoteAt - now) / 1000L) + "s.";
            }
            // Only noted when a map was stored and it was swapped for the fallback.
            if (!snapshot.current().isEmpty() && !current.equals(snapshot.current())) {
                log += " (The stored map '" + snapshot.current() + "' is not in maps.yml any more.)";
            }
        }
        // Even a fresh start publishes a view and writes the file.
        changed();
        return log;
    }

    /** Swaps out the current map. */
    synchronized void replaceCurrent(String map) {
        current = map == null ? "" : map;
        changed();
    }

    /** Re-times the next vote, unless a vote is running. */
    synchronized void nextVoteAt(long deadline) {
        // While a vote runs the call is ignored; finish, cancel and force set the next time
        // themselves.
        if (!voting) {
            nextVoteAt = deadline;
            changed();
        }
    }

    /**
     * Opens a vote.
     *
     * @return false if one runs already or [candidates] is empty
     */
    synchronized boolean startVote(List<String> candidates, long end) {
        if (voting || candidates.isEmpty()) {
            return false;
        }
        voting = true;
        options = List.copyOf(candidates);
        voteEndsAt = end;
        votes.clear();
        moved.clear();
        reminded.clear();
        // No vote is scheduled while one runs; finish or cancel set the next time.
        nextVoteAt = Long.MAX_VALUE;
        changed();
        return true;
    }

    /**
     * Files [voter]'s vote for [map].
     *
     * @param allowChange whether a vote already filed may move
     */
    synchronized Cast cast(UUID voter, String map, boolean allowChange) {
        if (!voting) {
            return Cast.NOT_VOTING;
        }
        if (!options.contains(map)) {
            return Cast.NOT_AN_OPTION;
        }
        String before = votes.get(voter);
        // Checked before the lock, so repeating one's own vote reports SAME even when changes are
        // not allowed.
        if (map.equals(before)) {
            return Cast.SAME;
        }
        if (before != null && !allowChange) {
            return Cast.LOCKED;
        }
        votes.put(voter, map);
        changed();
        return before == null ? Cast.OK : Cast.CHANGED;
    }

    /** Marks [voter] as moved during the running vote. */
    synchronized void markMoved(UUID voter) {
        // A repeat mark adds nothing and so writes nothing.
        if (voting && moved.add(voter)) {
            changed();
        }
    }

    /**
     * Reminders due [now]: every threshold the remaining time has reached
     * and that was not yet announced. The remainder rounds UP to whole
     * seconds.
     */
    synchronized List<Integer> dueReminders(long now, List<Integer> thresholds) {
        List<Integer> due = new ArrayList<>();
        if (!voting) {
            return due;
        }
        // Example: 1500 ms left counts as 2s; at or past the end it is 0 or below.
        long remaining = (voteEndsAt - now + 999L) / 1000L;
        for (int threshold : thresholds) {
            // The threshold is only recorded when it is due, so several thresholds can fire in one
            // call, e.g. 60 and 30 when 25s are left.
            if (remaining <= threshold && remaining > 0 && reminded.add(threshold)) {
                due.add(threshold);
            }
        }
        return due;
    }

    /**
     * Closes the vote and draws the successor.
     *
     * @param poolOverride when no vote was cast, whether to draw a random
     *                     playable option instead of keeping the current map
     * @param playable     which of the candidates can be played
     * @return the result - or null if no vote ran
     */
    synchronized Result finish(long now, long cooldown, boolean poolOverride, Random random, Predicate<String> playable) {
        if (!voting) {
            return null;
        }
        // Votes for anything outside the options are not counted.
        Map<String, Integer> counts = counts();
        int total = 0;
        for (int count : counts.values()) {
            total += count;
        }

        List<String> eligible = new ArrayList<>();
        for (String option : options) {
            if (playable.test(option)) {
                eligible.add(option);
            }
        }
        String old = current;
        String winner = old;
        boolean byChance = false;

        // With no playable option the current map stays and nothing is by chance.
        if (!eligible.isEmpty()) {
            // Starting below zero makes the first eligible option a leader even without votes.
            int most = -1;
            List<String> leaders = new ArrayList<>();
            for (String option : eligible) {
                int votesHere = counts.getOrDefault(option, 0);
                if (votesHere > most) {
                    most = votesHere;
                    leaders.clear();
                    leaders.add(option);
                } else if (votesHere == most) {
                    leaders.add(option);
                }
            }
            // A tie among the top options is drawn at random. With no votes at all, poolOverride
            // draws from every eligible option, otherwise the current map stays.
            if (most > 0) {
                winner = leaders.get(random.nextInt(leaders.size()));
                byChance = leaders.size() > 1;
            } else if (poolOverride) {
                winner = eligible.get(random.nextInt(eligible.size()));
                byChance = true;
            }
        }

        // Copied before the set is cleared below.
        Set<UUID> movers = Set.copyOf(moved);
        current = winner;
        voting = false;
        options = List.of();
        votes.clear();
        moved.clear();
        reminded.clear();
        nextVoteAt = now + cooldown;
        changed();
        return new Result(winner, old, counts, total, byChance, movers);
    }

    /**
     * Ends the vote without deciding it; the next vote is due after the
     * cooldown.
     *
     * @return the players marked as moved - or null when no vote ran
     */
    synchronized Set<UUID> cancel(long now, long cooldown) {
        if (!voting) {
            return null;
        }
        Set<UUID> movers = Set.copyOf(moved);
        voting = false;
        options = List.of();
        votes.clear();
        moved.clear();
        reminded.clear();
        nextVoteAt = now + cooldown;
        changed();
        return movers;
    }

    /** What [force] replaced - the previous map, and who was marked as moved. */
    record Forced(String old, Set<UUID> moved) {
    }

    /**
     * Sets the map directly, cancels a running vote and times the next
     * vote after the cooldown.
     */
    synchronized Forced force(String map, long now, long cooldown) {
        String old = current;
        // Players marked in a vote that is not running are not returned.
        Set<UUID> movers = voting ? Set.copyOf(moved) : Set.of();
        current = map;
        voting = false;
        options = List.of();
        votes.clear();
        moved.clear();
        reminded.clear();
        nextVoteAt = now + cooldown;
        changed();
        return new Forced(old, movers);
    }

    /** The votes per option, in option order. */
    private Map<String, Integer> counts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String option : options) {
            counts.put(option, 0);
        }
        for (String map : votes.values()) {
            // computeIfPresent ignores votes for maps that are not options.
            counts.computeIfPresent(map, (k, v) -> v + 1);
        }
        return counts;
    }

    /**
     * Publishes a new [view] from the current state and writes it to
     * [StateFile] - on every state change.
     */
    private void changed() {
        // Outside a vote there are no counts, so the view shows no leader and a total of 0.
        Map<String, Integer> counts = voting ? counts() : Map.of();
        String leading = null;
        int leadingVotes = 0;
        int total = 0;
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            total += count.getValue();
            // Strictly greater, so a tie goes to the earlier option and zero votes leave leading
            // null.
            if (count.getValue() > leadingVotes) {
                leadingVotes = count.getValue();
                leading = count.getKey();
            }
        }
        // Ordered copies so a published view never changes with later state.
        view = new View(current, voting, nextVoteAt,
            voteEndsAt, options, Collections.unmodifiableMap(new LinkedHashMap<>(counts)), leading,
            leadingVotes, total, Collections.unmodifiableMap(new LinkedHashMap<>(votes)));
        // Runs under the lock on every change; the write itself is queued and does not block here.
        file.write(new StateFile.Snapshot(current,
            nextVoteAt == Long.MAX_VALUE ? 0 : nextVoteAt, voting, voteEndsAt, options,
            Collections.unmodifiableMap(new LinkedHashMap<>(votes)), Set.copyOf(moved)));
    }
}
