// Stand-in for the Paper server API (not the real server): a world is a folder with level.dat; spawn at 0 64 0.
package standin;

import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;

public final class StandInWorld implements World {
    private final String name;
    private final Environment environment;

    StandInWorld(String name, Environment environment) {
        this.name = name; this.environment = environment;
    }

    @Override public String getName() { return name; }
    @Override public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
    @Override public Environment getEnvironment() { return environment; }

    /** Dropped items are no entities here: printed, and null for the entity. */
    @Override public Item dropItemNaturally(Location at, ItemStack item) {
        StandInServer.out("* dropped " + item + " in " + name + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
        // Paper spawns the item into the world and returns its entity; here nothing is spawned.
        return null;
    }

    @Override public String toString() { return name; }
}
