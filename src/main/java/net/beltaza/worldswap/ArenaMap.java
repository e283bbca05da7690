package net.beltaza.worldswap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One rotation map: what it looks like in the vote menu, the world it
 * stands for and where a player lands in it.
 *
 * <p>Immutable once built. A map that fails validation is dropped at load
 * with a warning; the other maps survive it.</p>
 */
final class ArenaMap {

    /** The map's name, lower-cased - the key of {@code maps.<name>}. */
    final String id;

    /** Item name in the vote menu. */
    final String name;

    /** Item material in the vote menu. */
    final Material icon;

    /** The name of the world the map stands for. */
    final String world;

    /** The environment that world is expected to have. */
    final World.Environment environment;

    /** The map's landing points. */
    final List<Spawn> spawns;

    /** Item lore in the vote menu. */
    final List<String> description;

    /** A single stored landing point. */
    record Spawn(double x, double y, double z, float yaw, float pitch) {

        /**
         * Pitch and yaw are applied as stored, so a three-part line always faces yaw 0, pitch 0.
         */
        Location at(World world) {
            return new Location(world, x, y, z, yaw, pitch);
        }

        /** {@code x y z yaw pitch}, values rounded to two decimals. */
        String write() {
            return trim(x) + " " + trim(y) + " " + trim(z) + " " + trim(yaw) + " " + trim(pitch);
        }

        /** Rounds to two decimals and drops a trailing {@code .0}. */
        private static String trim(double value) {
            // Two decimals: 1.2345 becomes 1.23.
            double rounded = Math.round(value * 100.0) / 100.0;
            // A whole value is printed without its fraction, so 64.0 writes as "64".
            return rounded == Math.rint(rounded)
                ? String.valueOf((long) rounded) : String.valueOf(rounded);
        }

        /** Parses {@code x y z} or {@code x y z yaw pitch}; null on anything else. */
        static Spawn parse(String line) {
            if (line == null) {
                return null;
            }
            // Any run of spaces, commas or semicolons separates values, so "1, 2, 3" and "1 2 3"
            // both give three parts; a blank line gives one empty part and is rejected.
            String[] parts = line.trim().split("[\\s,;]+");
            // Four values are rejected rather than read as a yaw without a pitch.
            if (parts.length != 3 && parts.length != 5) {
                return null;
            }
            try {
                double x = Double.parseDouble(parts[0]);
                double y = Double.parseDouble(parts[1]);
                double z = Double.parseDouble(parts[2]);
                float yaw = parts.length == 5 ? Float.parseFloat(parts[3]) : 0f;
                float pitch = parts.length == 5 ? Float.parseFloat(parts[4]) : 0f;
                return new Spawn(x, y, z, yaw, pitch);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    private ArenaMap(String id, ConfigurationSection section, Logger log) {
        String where = "maps.yml maps." + id;
        this.id = id;
        this.name = section.getString("name", id);
        // A material that is no item cannot be shown in the menu - it falls back to grass.
        Material icon = Material.matchMaterial(section.getString("icon", "GRASS_BLOCK").trim().toUpperCase(Locale.ROOT));
        // Air and block-only materials fall back the same way an unknown name does.
        if (icon == null || !icon.isItem() || icon.isAir()) {
            log.warning(where + ".icon is not an item - using GRASS_BLOCK.");
            icon = Material.GRASS_BLOCK;
        }
        this.icon = icon;
        // With no world key the map's lower-cased id is taken as the world name.
        this.world = section.getString("world", id).trim();
        String env = section.getString("environment", "NORMAL").trim().toUpperCase(Locale.ROOT);
        World.Environment environment;
        try {
            // valueOf is case-sensitive, which is why the value was upper-cased above.
            environment = World.Environment.valueOf(env);
        } catch (IllegalArgumentException ignored) {
            log.warning(where + ".environment '" + env + "' is not NORMAL, NETHER or THE_END - using NORMAL.");
            environment = World.Environment.NORMAL;
        }
        this.environment = environment;
        List<Spawn> spawns = new ArrayList<>();
        // Bad lines are skipped one by one; a map whose lines all fail ends with no spawns and
        // lands players at the world spawn.
        for (String raw : section.getStringList("spawns")) {
            Spawn spawn = Spawn.parse(raw);
            if (spawn != null) {
                spawns.add(spawn);
            } else {
                log.warning(where + ".spawns: '" + raw + "' is not 'x y z' or 'x y z yaw pitch' - skipped.");
            }
        }
        // Copied so the map stays immutable after load.
        this.spawns = List.copyOf(spawns);
        this.description = List.copyOf(section.getStringList("description"));
    }

    /**
     * Where a player lands in this map, on [world]: a random landing point,
     * or the world's spawn when the map has none.
     */
    Location landing(World world, Random random) {
        if (spawns.isEmpty()) {
            // Half a block on x and z puts the player in the middle of the spawn block; the add
            // works on the clone, not on the Location the world returned.
            return world.getSpawnLocation().clone().add(0.5, 0.0, 0.5);
        }
        return spawns.get(random.nextInt(spawns.size())).at(world);
    }

    /** Letters, digits, {@code -} and {@code _}, 1 to 32 characters. */
    static boolean validId(String name) {
        return name != null && name.matches("[A-Za-z0-9_-]{1,32}");
    }

    /**
     * The enabled entries of {@code maps.yml}. A map with an invalid name is
     * logged and skipped. Ids are stored lower-cased.
     */
    static Map<String, ArenaMap> readAll(YamlConfiguration yaml, Logger log) {
        Map<String, ArenaMap> result = new LinkedHashMap<>();
        ConfigurationSection maps = yaml.getConfigurationSection("maps");
        if (maps == null) {
            return result;
        }
        // Only direct children are maps. The LinkedHashMap keeps them in file order.
        for (String id : maps.getKeys(false)) {
            ConfigurationSection section = maps.getConfigurationSection(id);
            // A disabled map, or a key that is not a section, is skipped without a warning.
            if (section == null || !section.getBoolean("enabled", true)) {
                continue;
            }
            if (!validId(id)) {
                log.warning("maps.yml maps." + id + ": a map name may only hold letters, digits, - and _ (at most 32) - skipped.");
                continue;
            }
            // Names differing only in case share one key: the later entry replaces the earlier one
            // but keeps its place in the order.
            String key = id.toLowerCase(Locale.ROOT);
            result.put(key, new ArenaMap(key, section, log));
        }
        return result;
    }
}
