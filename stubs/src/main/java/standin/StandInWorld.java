// Stand-in for the Paper server API (not the real server): a world is a folder with level.dat; spawn at 0 64 0.
package standin;

import java.util.*;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;

public final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Environment environment;

    StandInWorld(StandInServer server, String name, Environment environment) {
        this.server = server; this.name = name; this.environment = environment;
    }

    @Override public String getName() { return name; }
    @Override public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
    @Override public Environment getEnvironment() { return environment; }

    @Override public List<Player> getPlayers() {
        List<Player> here = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) here.add(p);
        return here;
    }

    @Override public void dropItemNaturally(Location at, ItemStack item) {
        StandInServer.out("* dropped " + item + " in " + name + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
    }

    @Override public String toString() { return name; }
}
