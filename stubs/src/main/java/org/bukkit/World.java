// Stand-in for the Paper server API (not the real server): a loaded world.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    Location getSpawnLocation();
    Environment getEnvironment();
    Item dropItemNaturally(Location location, ItemStack item);

    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }
}
