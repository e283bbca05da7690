// Stand-in for the Paper server API (not the real server): a loaded world.
package org.bukkit;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    Location getSpawnLocation();
    Environment getEnvironment();
    List<Player> getPlayers();
    void dropItemNaturally(Location location, ItemStack item);

    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }
}
