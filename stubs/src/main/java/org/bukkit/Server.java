// Stand-in for the Paper server API (not the real server): the server the plugin talks to.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.*;
import java.io.*;
import java.util.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;

/**
 * Bukkit's Server declares far more methods than these.
 */
public interface Server {
    PluginManager getPluginManager();
    PluginCommand getPluginCommand(String name);
    World getWorld(String name);
    List<World> getWorlds();
    File getWorldContainer();
    World createWorld(WorldCreator creator);
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
    GlobalRegionScheduler getGlobalRegionScheduler();
    Inventory createInventory(InventoryHolder holder, int size, String title);
}
