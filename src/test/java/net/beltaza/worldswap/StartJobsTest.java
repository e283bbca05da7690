/*
 * Covers the first start. The plugin writes config.yml and the English settings and loads only map
 * worlds whose folders exist. It logs the fresh rotation and the ready summary, and stays enabled
 * when another plugin's start throws. That other plugin, Failing, is packed into its own jar
 * before the server starts.
 */
package net.beltaza.worldswap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** The first start, in its own JVM: ConfigFile reads the language (and writes config.yml) once per process. */
class StartJobsTest extends ServerTestBase {

    /** A module whose start throws; the server loads it from its own jar. */
    public static final class Failing extends WorldSwapBase {
        /**
         * Throwing here makes the server log the startup failure and leave Failing disabled.
         */
        @Override protected void start() {
            throw new IllegalStateException("broken on purpose");
        }
    }

    @Test
    void theFirstStartWritesItsFilesLoadsTheMapWorldsAndIsReady() throws Exception {
        new File(folder, "plugins").mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, "plugins/Failing.jar")))) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            // The plugin.yml gives only name, version and main, naming the nested class as main.
            jar.write(("name: Failing\nversion: '1'\nmain: " + Failing.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // ghost has no world folder, so its world must neither load nor be created, yet the ready
        // line still counts 2 maps.
        start("maps:\n  alpha: {world: alpha}\n  ghost: {world: ghost}\n", null);
        File data = new File(folder, "plugins/SKWorldSwap");
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "lang/EN/settings.yml").isFile());
        assertNotNull(Bukkit.getWorld("alpha"));
        assertNull(Bukkit.getWorld("ghost"));
        assertFalse(new File(folder, "ghost").exists());
        String log = joined(server.log());
        assertTrue(log.contains("Rotation starts fresh on 'alpha'."), log);
        // maps.yml has no lobby, so the summary says no lobby set, and the interval is the default
        // 60 minutes.
        assertTrue(log.contains("SKWorldSwap ready - 2 map(s), current: alpha, vote every 60 min, no lobby set."), log);
        assertTrue(plugin.isEnabled());
        // The failure message points at the failing plugin's own folder, not at SKWorldSwap's.
        assertTrue(log.contains("Startup failed - check plugins/Failing/lang/EN/settings.yml"), log);
        assertFalse(server.plugin("Failing").isEnabled());
    }
}
