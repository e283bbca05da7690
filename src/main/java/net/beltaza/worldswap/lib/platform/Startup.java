/*
 * Logs one startup line with the plugin name, its declared version, and whether Scheduler detected
 * Folia or Paper.
 */
package net.beltaza.worldswap.lib.platform;

import org.bukkit.plugin.Plugin;

/** Meldet einen fertigen Start. */
public final class Startup {

    private Startup() {
    }

    /** One log line: the plugin, its version and the platform it runs on. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion()
                + " enabled on " + (Scheduler.folia() ? "Folia" : "Paper") + ".");
    }
}
