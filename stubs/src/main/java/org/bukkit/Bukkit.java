// Stand-in for the Paper server API (not the real server): static access to the running stand-in server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.*;
import java.io.*;
import java.util.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /** Sets the server; null clears it so another one can start. */
    public static void setServer(Server s) {
        // Bukkit's own setServer throws UnsupportedOperationException once any server is set, null
        // included; this one throws IllegalStateException and lets null reset the field.
        if (s != null && server != null) throw new IllegalStateException("A server is already running - stop() it first");
        server = s;
    }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return server.createInventory(holder, size, title); }
}
