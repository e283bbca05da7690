package net.beltaza.worldswap;

import java.io.File;
import java.util.Locale;
import java.util.logging.Logger;

import net.beltaza.worldswap.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;

/**
 * Laedt Welten, die auf der Platte liegen.
 *
 * <p>Eine fehlende Welt wird nie angelegt. Auf Folia wird eine nicht geladene Welt
 * zur Laufzeit nicht nachgeladen.
 */
final class Worlds {

    private Worlds() {
    }

    /** True when a folder for this world is present on disk, including a nested dimension folder. */
    static boolean folderExists(String name) {
        File container = Bukkit.getWorldContainer();
        // A top-level world counts only when its level.dat is a file.
        if (new File(new File(container, name), "level.dat").isFile()) return true;
        // Also accept a dimension stored under the main world's folder.
        String parent = Bukkit.getWorlds().isEmpty() ? "world" : Bukkit.getWorlds().get(0).getName();
        File nested = new File(container, parent + File.separator + "dimensions"
                + File.separator + "minecraft" + File.separator + name.toLowerCase(Locale.ROOT));
        // A nested dimension counts once its region folder exists.
        return new File(nested, "region").isDirectory();
    }

    static World load(String name, World.Environment environment, Logger log, String forWhat) {
        World loaded = Bukkit.getWorld(name);
        // A world that is already loaded is returned even if its environment differs from the one
        // given.
        if (loaded != null) return loaded;

        // Folia is checked before the disk, so on Folia a world that is on disk but not loaded
        // still gives null.
        if (Scheduler.folia()) {
            log.warning("World '" + name + "' (" + forWhat + ") is not loaded, and Folia cannot load a "
                    + "world while running - load it at startup (bukkit.yml worlds or Multiverse).");
            return null;
        }
        // Checking the folder first means createWorld is reached only for an existing world and
        // never generates a new one.
        if (!folderExists(name)) {
            log.warning("World '" + name + "' (" + forWhat + ") is not loaded and is not on disk "
                    + "(neither " + name + "/level.dat nor <main world>/dimensions/minecraft/"
                    + name + "/) - this map stays out of the vote. SKWorldSwap never creates a world.");
            return null;
        }
        try {
            log.info("Loading world '" + name + "' for " + forWhat + " ...");
            return Bukkit.createWorld(new WorldCreator(name).environment(environment));
        } catch (RuntimeException e) {
            log.warning("World '" + name + "' could not be loaded: " + e);
            return null;
        }
    }

    /** Loaded already, or loadable from disk (not on Folia). */
    static boolean usable(String world) {
        // Same conditions as load() without trying it, so true does not promise that the load
        // succeeds.
        return Bukkit.getWorld(world) != null || (!Scheduler.folia() && folderExists(world));
    }
}
