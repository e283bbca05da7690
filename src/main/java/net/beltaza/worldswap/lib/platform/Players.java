/*
 * Runs an action for every online player, scheduling each call on that player's own entity thread
 * for the next tick.
 */
package net.beltaza.worldswap.lib.platform;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Work for every online player. */
public final class Players {

    private Players() {
    }

    /** Runs {@code action} for every online player, each on his own thread. */
    public static void each(Plugin plugin, Consumer<Player> action) {
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            try {
                // A player who has left only makes atEntity throw for him; the loop goes on for
                // the rest.
                Scheduler.atEntity(plugin, player, () -> action.accept(player));
            } catch (RuntimeException gone) {
                // Left in the meantime - the others still get theirs.
            }
        }
    }
}
