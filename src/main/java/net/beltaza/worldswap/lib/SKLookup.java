package net.beltaza.worldswap.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Small plugin-manager helpers. */
public final class SKLookup {

    private SKLookup() {
    }

    /** The plugin with this name, or null. */
    public static Plugin find(String name) {
        // Null when no plugin of that name is registered; whether it is enabled is not checked.
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
