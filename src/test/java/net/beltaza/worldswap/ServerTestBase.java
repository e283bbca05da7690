/*
 * Shared set-up for the server tests. start() writes maps.yml and settings.yml into the plugin
 * folder under a temporary directory and makes the map world folders once. It then starts the
 * StandInServer and points the plugin's clock at the field now. Tests move time with seconds(),
 * which advances now and runs twenty ticks per second. stopServer runs after every test.
 */
package net.beltaza.worldswap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Starts the stand-in server with the plugin, three map worlds and a lobby; the plugin's clock is ours. */
abstract class ServerTestBase {

    /**
     * Three maps, each with one spawn, and a lobby in the main world at 100 64 100. Tests edit
     * this text with replace, so its exact lines matter.
     */
    static final String MAPS = """
        lobby: world 100 64 100 0 0
        maps:
          alpha: {name: '&aAlpha', world: alpha, spawns: ['10 70 10']}
          beta: {name: '&bBeta', world: beta, spawns: ['20 70 20']}
          gamma: {name: '&cGamma', world: gamma, spawns: ['30 70 30']}
        """;

    @TempDir
    File folder;
    StandInServer server;
    WorldSwapPlugin plugin;
    /**
     * Time as the plugin sees it. Tests may set it directly, and seconds() advances it.
     */
    long now = System.currentTimeMillis();

    /** Starts with {@code maps} as maps.yml (null: none) and {@code settings} lines as settings.yml. */
    void start(String maps, String settings) throws IOException {
        File data = new File(folder, "plugins/SKWorldSwap");
        new File(data, "lang/EN").mkdirs();
        if (maps != null) Files.writeString(new File(data, "maps.yml").toPath(), maps);
        if (settings != null) Files.writeString(new File(data, "lang/EN/settings.yml").toPath(), settings);
        // The world folders, each with an empty level.dat, are made only while no server has been
        // started in this test.
        if (server == null) {
            for (String world : List.of("alpha", "beta", "gamma")) {
                new File(folder, world).mkdirs();
                Files.writeString(new File(folder, world + "/level.dat").toPath(), "");
            }
        }
        // start() does not stop an earlier server, so tests that restart call server.stop() first.
        server = StandInServer.start(folder, true);
        plugin = (WorldSwapPlugin) server.plugin("SKWorldSwap");
        // Replaced after start returns, so from here on the plugin reads now.
        plugin.clock = () -> now;
    }

    void start() throws IOException {
        start(MAPS, null);
    }

    /** Lets {@code seconds} pass, a timer run each. */
    void seconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Each loop adds 1000 ms and runs 20 ticks, one second at 20 ticks per second, so a
            // per-second timer fires once per loop.
            now += 1000;
            server.tick(20);
        }
    }

    /** A player who has joined the server and typed {@code /arena join}, arrived on the map. */
    StandInPlayer onMap(String name) {
        StandInPlayer player = server.join(name);
        player.command("arena join");
        server.tick(3);
        return player;
    }

    YamlConfiguration mapsFile() {
        return YamlConfiguration.loadConfiguration(new File(folder, "plugins/SKWorldSwap/maps.yml"));
    }

    static String joined(List<String> lines) {
        return String.join("\n", lines);
    }

    @AfterEach
    void stopServer() {
        // server is null when a test already stopped it and cleared the field.
        if (server != null) server.stop();
    }
}
