package net.beltaza.worldswap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Carries the rotation's state onto and off the disk. Writes run on one
 * worker thread; a shutdown waits for the last one.
 */
final class StateFile {

    /** What survives a restart: the rotation and a vote that is running. */
    record Snapshot(String current, long nextVoteAt, boolean voting, long voteEndsAt,
                    List<String> options, Map<UUID, String> votes, Set<UUID> moved) {
    }

    private final Plugin plugin;
    private final File file;

    /** One thread, queued in order - the last write is the newest state. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
        run -> new Thread(run, "SKWorldSwap-State"));

    /** @param plugin the owning plugin - gives the data folder and the logger */
    StateFile(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/worldswap-state.yml");
    }

    /**
     * @return what was last written, or null for a fresh start - an
     * unreadable file is treated as a fresh start, with a warning
     */
    Snapshot read() {
        if (!file.isFile()) {
            return null;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("data/worldswap-state.yml could not be read ("
                + e.getMessage() + ") - the rotation starts fresh. The file is replaced on the next change.");
            return null;
        }
        Map<UUID, String> votes = new LinkedHashMap<>();
        ConfigurationSection bag = yaml.getConfigurationSection("vote.votes");
        if (bag != null) {
            for (String key : bag.getKeys(false)) {
                UUID id = uuid(key);
                String map = bag.getString(key, "");
                if (id != null && map != null && !map.isEmpty()) {
                    votes.put(id, map.toLowerCase(Locale.ROOT));
                }
            }
        }
        Set<UUID> moved = new HashSet<>();
        for (String raw : yaml.getStringList("vote.moved")) {
            UUID id = uuid(raw);
            if (id != null) {
                moved.add(id);
            }
        }
        List<String> options = new ArrayList<>();
        for (String option : yaml.getStringList("vote.options")) {
            options.add(option.toLowerCase(Locale.ROOT));
        }
        return new Snapshot(yaml.getString("current", ""),
            yaml.getLong("next-vote-at", 0L),
            yaml.getBoolean("vote.running", false),
            yaml.getLong("vote.ends-at", 0L),
            List.copyOf(options), Collections.unmodifiableMap(votes), Set.copyOf(moved));
    }

    /** A UUID parse that returns null instead of throwing. */
    private static UUID uuid(String raw) {
        try {
            return UUID.fromString(raw.trim());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Saves asynchronously, off the calling thread. */
    void write(Snapshot snapshot) {
        try {
            worker.execute(() -> save(snapshot));
        } catch (RejectedExecutionException ignored) {
            // Shutting down: persist synchronously so the last change is not lost.
            save(snapshot);
        }
    }

    /** The save itself - also run directly by [write] once the worker is shut down. */
    private void save(Snapshot snapshot) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
            "Written by SKWorldSwap - the rotation as it stands. A restart in the middle of a vote",
            "continues from here. Do not edit while the server runs; delete it to start fresh."));
        yaml.set("current", snapshot.current() == null ? "" : snapshot.current());
        yaml.set("next-vote-at", snapshot.nextVoteAt());
        yaml.set("vote.running", snapshot.voting());
        yaml.set("vote.ends-at", snapshot.voteEndsAt());
        yaml.set("vote.options", snapshot.options());
        Map<String, String> votes = new LinkedHashMap<>();
        snapshot.votes().forEach((player, map) -> votes.put(player.toString(), map));
        yaml.createSection("vote.votes", votes);
        List<String> moved = new ArrayList<>();
        for (UUID player : snapshot.moved()) {
            moved.add(player.toString());
        }
        yaml.set("vote.moved", moved);
        try {
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write data/worldswap-state.yml: " + e);
        }
    }

    /** Waits up to 5 seconds for the last write. */
    void shutdown() {
        worker.shutdown();
        try {
            if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("data/worldswap-state.yml did not finish writing within 5s.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
