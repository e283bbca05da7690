/*
 * Checks that an old settings.yml in the plugin folder moves into lang/EN. The user's comment and
 * values are kept, and the shipped keys and comments are added. The file is written before
 * start(), and the console map listing then shows the moved prefix in use.
 */
package net.beltaza.worldswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Its own JVM: ConfigFile merges a file once per process. */
class SettingsFilesJobTest extends ServerTestBase {

    @Test
    void anOldSettingsFileMovesToItsLanguageFolderAndGetsTheNewKeys() throws Exception {
        File data = new File(folder, "plugins/SKWorldSwap");
        data.mkdirs();
        // The old file has a user comment, a custom prefix and vote.options of 2.
        // vote.duration-seconds is absent, so the merge must add it with its default of 60.
        Files.writeString(new File(data, "settings.yml").toPath(), "# mine\nprefix: '&5[Mine] '\nvote:\n  options: 2\n");
        start();
        File moved = new File(data, "lang/EN/settings.yml");
        assertFalse(new File(data, "settings.yml").exists());
        String text = Files.readString(moved.toPath());
        // Both the user's comment and a shipped comment survive the merge.
        assertTrue(text.contains("# mine") && text.contains("# How long a vote runs"), text);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(moved);
        assertEquals("&5[Mine] ", yaml.getString("prefix"));
        assertEquals(2, yaml.getInt("vote.options"));
        assertEquals(60, yaml.getInt("vote.duration-seconds"));
        server.console("arena maps");
        assertTrue(server.consoleMessages().contains("[Mine] Maps (3):"), server.consoleMessages().toString());
    }
}
