/*
 * Forwards inventory clicks to the Menu whose inventory is on top, but only for menus of the
 * plugin this listener was made for. Each plugin using these menus needs its own registered
 * listener. The click is cancelled before the menu sees it, and the plugin's click sound plays
 * first when one is set.
 */
package net.beltaza.worldswap.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.worldswap.lib.sound.Sounds;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;

/** Hands clicks in a plugin's menus to the menu; nothing is taken out of a menu or put into it. */
public final class MenuListener implements Listener {

    /** The click sound per plugin, replaced on every reload. */
    private static final Map<String, Sounds> SOUNDS = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** The sounds the plugin's menus play from now on. */
    public static void useSounds(Plugin plugin, Sounds sounds) {
        // Keyed by plugin name; a later call replaces the earlier Sounds.
        SOUNDS.put(plugin.getName(), sounds);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        // The top-inventory holder finds the menu even when the click lands in the bottom
        // inventory. A menu from another plugin is left to that plugin's listener.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu) || !menu.isOwnedBy(plugin)) return;
        // Every click while a menu is open is cancelled, also in the player's own inventory - a
        // shift-click there would move an item into the menu.
        event.setCancelled(true);
        Sounds sounds = SOUNDS.get(plugin.getName());
        // Sound plays only for a click on an item in the menu itself, not on empty slots or the
        // player's own inventory.
        if (sounds != null && menu.clickedTopInventory(event) && event.getCurrentItem() != null) sounds.play(menu.viewer, "click");
        menu.onClick(event);
    }
}
