/*
 * Closes matching open menus for every online player: inline on Paper, and on each player's entity
 * thread on Folia.
 */
package net.beltaza.worldswap.lib.gui;

import java.util.List;
import java.util.function.Predicate;

import net.beltaza.worldswap.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Open menus across all players. */
public final class Menus {

    private Menus() {
    }

    /** Closes every open menu whose holder matches {@code which}. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        // Iterates over a copy, so players closing inventories or leaving during the loop cannot
        // disturb it.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
            // Inventories without a holder never match.
            if (holder == null || !which.test(holder)) continue;
            if (!Scheduler.folia()) {
                // Paper: commands and the disable run on the main thread, so close at once.
                player.closeInventory();
                continue;
            }
            // On Folia the close comes a tick later on the player's thread. If the player has
            // left, atEntity throws and the error is ignored.
            try {
                Scheduler.atEntity(plugin, player, player::closeInventory);
            } catch (RuntimeException gone) {
                // Left already - his menu went with him.
            }
        }
    }
}
