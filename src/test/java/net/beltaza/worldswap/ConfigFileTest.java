/*
 * Checks that config.yml's language picks the lang folder. A settings file with a YAML error is
 * reported and never overwritten, even on reload. Once it parses again, it is merged. The files
 * are written before start(), so the plugin finds them on its first read.
 */
package net.beltaza.worldswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Its own JVM: the language is read once per process. */
class ConfigFileTest extends ServerTestBase {

    @Test
    void theLanguageComesFromConfigAndABrokenFileIsNeverWritten() throws Exception {
        File data = new File(folder, "plugins/SKWorldSwap");
        new File(data, "lang/DE").mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(), "language: de\n");
        File broken = new File(data, "lang/DE/settings.yml");
        // An unclosed flow sequence makes this file a YAML syntax error.
        Files.writeString(broken.toPath(), "prefix: [\n");
        start();
        String log = joined(server.log());
        assertTrue(log.contains("lang/DE/settings.yml has a YAML error and was NOT loaded"), log);
        assertTrue(log.contains("No DE translation shipped with this plugin - using English."), log);
        assertTrue(new File(data, "lang/DE/menu-vote.yml").isFile());
        // The reload must leave the broken file exactly as written.
        server.console("arena reload");
        assertEquals("prefix: [\n", Files.readString(broken.toPath()));
        server.console("arena maps");
        // The listing uses the [Arena] prefix because the broken file's prefix was never loaded.
        assertTrue(server.consoleMessages().contains("[Arena] Maps (3):"), server.consoleMessages().toString());
        Files.writeString(broken.toPath(), "prefix: '&5[Fixed] '\n");
        // After the file parses again, load(true) adds the missing keys to it, so
        // vote.duration-seconds appears with 60.
        plugin.config().load(true);
        assertEquals(60, YamlConfiguration.loadConfiguration(broken).getInt("vote.duration-seconds"));
    }
}
