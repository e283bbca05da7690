package net.beltaza.worldswap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** The first start, in its own JVM: ConfigFile writes config.yml once per process. */
class StartJobsTest extends ServerTestBase {

    @Test
    void theFirstStartWritesItsFilesLoadsTheMapWorldsAndIsReady() throws Exception {
        start("maps:\n  alpha: {world: alpha}\n  ghost: {world: ghost}\n", null);
        File data = new File(folder, "plugins/SKWorldSwap");
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "lang/EN/settings.yml").isFile());
        assertNotNull(Bukkit.getWorld("alpha"));
        assertNull(Bukkit.getWorld("ghost"));
        assertFalse(new File(folder, "ghost").exists());
        String log = joined(server.log());
        assertTrue(log.contains("Rotation starts fresh on 'alpha'."), log);
        assertTrue(log.contains("SKWorldSwap ready - 2 map(s), current: alpha, vote every 60 min, no lobby set."), log);
        assertTrue(plugin.isEnabled());
    }
}
