/*
 * Teleports a player with teleportAsync and reports the outcome to a callback. The callback runs
 * on whichever thread completes the future.
 */
package net.beltaza.worldswap.lib.platform;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Teleports that work on Folia too: always asynchronous. */
public final class Teleports {

    private Teleports() {
    }

    /** Teleports {@code player}, then tells {@code arrived} whether he got there. */
    public static void nach(Plugin plugin, Player player, Location to, Consumer<Boolean> arrived) {
        player.teleportAsync(to).whenComplete((ok, error) -> {
            if (error != null) plugin.getLogger().warning("Teleport of " + player.getName() + " failed: " + error);
            // False both when the teleport throws and when it completes but is refused; only the
            // exception is logged.
            arrived.accept(error == null && Boolean.TRUE.equals(ok));
        });
    }
}
