// Stand-in for the Paper server API (not the real server): an entity in a world.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.*;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.*;

public interface Entity {
    World getWorld();
    Location getLocation();
    UUID getUniqueId();
    String getName();
    boolean isDead();
    EntityScheduler getScheduler();
    boolean teleport(Location to);
    CompletableFuture<Boolean> teleportAsync(Location to);
}
