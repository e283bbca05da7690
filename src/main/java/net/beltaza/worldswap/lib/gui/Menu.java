/*
 * Shows one player a chest menu that acts as its own inventory holder. open() clamps the row
 * count, builds the inventory with this object as holder and a coloured, placeholder-filled title,
 * lets the subclass draw, then shows it. MenuListener finds a menu through that holder, checks
 * isOwnedBy against its own plugin and passes clicks to onClick. refresh and clickedTopInventory
 * rely on open having run first, because the inventory stays null until then.
 */
package net.beltaza.worldswap.lib.gui;

import net.beltaza.worldswap.lib.platform.Scheduler;
import net.beltaza.worldswap.lib.text.Placeholders;
import net.beltaza.worldswap.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A chest menu for one player. The subclass says what it shows ({@link #draw}) and what a click
 * does ({@link #onClick}); {@link MenuListener} hands the clicks over.
 */
public abstract class Menu implements InventoryHolder {

    /** The player looking at the menu. */
    protected final Player viewer;

    /** The plugin the menu belongs to - the one whose jar holds the subclass. */
    private final Plugin plugin;

    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
        // Resolved from the runtime class, so a subclass in another plugin's jar belongs to that
        // plugin and not to the one holding this class.
        this.plugin = JavaPlugin.getProvidingPlugin(getClass());
    }

    /** The raw title, before colours and PlaceholderAPI. */
    protected abstract String title();

    /** Rows of nine slots, 1 to 6. */
    protected abstract int rows();

    /** Fills {@link #getInventory()}. */
    protected abstract void draw();

    /** A click while this menu is open; the click itself is already cancelled. */
    protected abstract void onClick(InventoryClickEvent event);

    /** Builds the inventory, draws it and shows it to the viewer. */
    public void open() {
        // Clamped to 1..6 rows: rows() of 0 gives 9 slots, and 8 gives 54.
        int rows = Math.max(1, Math.min(6, rows()));
        inventory = Bukkit.createInventory(this, rows * 9, Text.chat(Placeholders.imMenue(title())));
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws the open menu again. */
    public void refresh() {
        // Before open() there is no inventory, and draw() is skipped.
        if (inventory != null) draw();
    }

    @Override public Inventory getInventory() {
        return inventory;
    }

    public boolean isOwnedBy(Plugin owner) {
        return plugin.equals(owner);
    }

    /**
     * An icon to look at, not to take: every click in a menu is cancelled by {@link MenuListener},
     * so the item is handed back as it is.
     */
    protected ItemStack displayOnly(ItemStack item) {
        return item;
    }

    /** True when the click hit the menu, not the player's own inventory below it. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return inventory != null && event.getClickedInventory() == inventory;
    }

    /** Runs {@code task} a tick later on the viewer's thread - nothing if he has gone. */
    protected void spaeter(Runnable task) {
        try {
            // atEntity throws when the viewer is gone; that case is swallowed, so the task never
            // runs.
            Scheduler.atEntity(plugin, viewer, task);
        } catch (RuntimeException gone) {
            // Left the server - nothing to do for him.
        }
    }
}
