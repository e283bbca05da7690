/*
 * Unit checks of ArenaMap parsing that need no server. Spawn.parse turns one spawn line into
 * coordinates, and write prints them back. readAll reads the maps section of a YAML document and
 * keeps only usable, enabled maps, keyed by lower-cased id. Values that are bad or missing fall
 * back to defaults.
 */
package net.beltaza.worldswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ArenaMapTest {

    @Test
    void spawnLinesParseAndWriteRounded() {
        // Commas and semicolons count as separators like spaces, and three numbers give a yaw and
        // pitch of 0.
        assertEquals(new ArenaMap.Spawn(1, 2, 3, 0, 0), ArenaMap.Spawn.parse("1, 2; 3"));
        assertEquals(new ArenaMap.Spawn(1, 2, 3, 90, -10), ArenaMap.Spawn.parse(" 1 2 3 90 -10 "));
        // Four numbers, a non-number or an empty line each yield null, never a partial spawn.
        assertNull(ArenaMap.Spawn.parse("1 2 3 90"));
        assertNull(ArenaMap.Spawn.parse("1 two 3"));
        assertNull(ArenaMap.Spawn.parse(""));
        // write rounds to two decimals and drops a trailing .0, so 1.2345 becomes 1.23 and 64.0
        // becomes 64.
        assertEquals("1.23 64 -0.5 90 0", new ArenaMap.Spawn(1.2345, 64.0, -0.5, 90f, 0f).write());
    }

    @Test
    void readAllSkipsBadAndDisabledMapsAndFallsBack() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(String.join("\n",
            "maps:",
            "  Desert:",
            "    icon: water",
            "    environment: moon",
            "    spawns: ['1 2 3', 'bad']",
            "  'bad name!': {world: x}",
            "  off: {enabled: false}",
            "  nether: {icon: netherrack, world: ' hell ', environment: nether, description: [a, b]}",
            ""));
        Map<String, ArenaMap> maps = ArenaMap.readAll(yaml, Logger.getLogger("test"));
        // Keys keep the file's order, and 'Desert' is lower-cased to desert. 'bad name!' and the
        // map with enabled false are left out.
        assertEquals(List.of("desert", "nether"), List.copyOf(maps.keySet()));
        ArenaMap desert = maps.get("desert");
        // An icon of water falls back to GRASS_BLOCK and environment moon falls back to NORMAL.
        // World and name default to the id, and the 'bad' spawn line is skipped.
        assertEquals(Material.GRASS_BLOCK, desert.icon);
        assertEquals(World.Environment.NORMAL, desert.environment);
        assertEquals("desert", desert.world);
        assertEquals("desert", desert.name);
        assertEquals(1, desert.spawns.size());
        ArenaMap nether = maps.get("nether");
        assertEquals(Material.NETHERRACK, nether.icon);
        // The world name is trimmed of its spaces.
        assertEquals("hell", nether.world);
        assertEquals(World.Environment.NETHER, nether.environment);
        assertEquals(List.of("a", "b"), nether.description);
    }
}
