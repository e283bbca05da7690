/*
 * Builds a chest menu from the menu file's layout and fills its content slots with map icons: only
 * the current vote's options while a vote runs, otherwise every map. Each draw renders the layout
 * first and then rebuilds mapAt, the slot-to-map index that onClick uses to tell map slots from
 * layout slots. An icon's lore and glow depend on the voting state and on whether the viewer voted
 * for that map or it is the current one. Clicking a map casts a vote and redraws, while other
 * slots run the layout's join or close action.
 */
package net.beltaza.worldswap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.worldswap.lib.gui.Menu;
import net.beltaza.worldswap.lib.text.Placeholders;
import net.beltaza.worldswap.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Shows the maps, lets a player vote, and highlights their vote or the current map. */
final class VoteMenu extends Menu {

    private final WorldSwapPlugin plugin;
    private final MenuFile file;
    /**
     * Holds only the slots that got an icon in the last draw, so a click on a cleared or layout
     * slot finds no map here.
     */
    private final Map<Integer, ArenaMap> mapAt = new HashMap<>();

    VoteMenu(Player viewer, WorldSwapPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.file = plugin.menu();
    }

    @Override protected String title() {
        // While voting, menu.title-vote is used, falling back to the file's normal title if that
        // key is absent.
        String title = plugin.rotation().view().voting()
                ? file.yaml().getString("menu.title-vote", file.title())
                : file.title();
        return Text.apply(title, plugin.menuValues(viewer));
    }

    @Override protected int rows() {
        return file.rows();
    }

    @Override protected void draw() {
        file.config().render(getInventory(), plugin.menuValues(viewer), file.contentSymbol());
        // Cleared after the layout render, so the map icons placed below overwrite any layout item
        // in the same slots.
        mapAt.clear();

        Rotation.View view = plugin.rotation().view();

        // During voting only the vote's options are shown, otherwise every map.
        List<ArenaMap> showing = new ArrayList<>();
        if (view.voting()) {
            for (String id : view.options()) {
                ArenaMap candidate = plugin.map(id);
                // Option ids that no longer resolve to a map are dropped, which moves the later
                // options one slot forward.
                if (candidate != null) showing.add(candidate);
            }
        } else {
            showing.addAll(plugin.maps());
        }

        List<Integer> slots = file.contentSlots();
        // Maps fill content slots in list order. For example, with 5 slots and 3 maps, slots 1 to
        // 3 get icons and slots 4 and 5 are emptied. A slot outside the inventory still uses up
        // its index, so the map at that index is not shown.
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            if (slot < 0 || slot >= getInventory().getSize()) continue;
            if (i >= showing.size()) {
                getInventory().setItem(slot, null);
                continue;
            }
            ArenaMap map = showing.get(i);
            getInventory().setItem(slot, icon(map, view));
            mapAt.put(slot, map);
        }
    }

    private ItemStack icon(ArenaMap map, Rotation.View view) {
        ConfigurationSection def = file.yaml().getConfigurationSection("map");
        Map<String, String> values = plugin.mapValues(map, view, viewer);

        // A viewer with no vote gets null from the lookup, so voted is false.
        boolean voted = map.id.equals(view.votes().get(viewer.getUniqueId()));
        boolean current = map.id.equals(view.current());

        ItemStack item = new ItemStack(map.icon);
        ItemMeta meta = item.getItemMeta();
        // Without meta the bare item is returned, with no name, lore or displayOnly wrapper.
        if (meta == null) return item;

        meta.setDisplayName(Text.item(Placeholders.imMenue(
                Text.apply(def == null ? "%map%" : def.getString("name", "%map%"), values))));

        List<String> lore = new ArrayList<>();
        String which = view.voting()
                ? (voted ? "lore-voted" : "lore-vote")
                : current ? "lore-current" : "lore-idle";
        for (String raw : def == null ? List.<String>of() : def.getStringList(which)) {
            // A %description% line expands to one lore line per description line.
            if (raw.trim().equals("%description%")) {
                for (String dl : map.description) lore.add(Text.apply(dl, values));
            } else {
                lore.add(Text.apply(raw, values));
            }
        }
        meta.setLore(Text.lore(Placeholders.imMenue(lore)));

        // Glow the voted/current map so a player can see it at a glance.
        boolean highlight = view.voting() ? voted : current;
        // A missing map section still glows, because glow defaults to true.
        if (highlight && (def == null || def.getBoolean("glow", true))) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        item.setItemMeta(meta);
        return displayOnly(item);
    }

    @Override protected void onClick(InventoryClickEvent event) {
        // Clicks in the viewer's own inventory are ignored.
        if (!clickedTopInventory(event)) return;

        ArenaMap map = mapAt.get(event.getSlot());
        if (map != null) {
            if (plugin.rotation().view().voting()) {
                plugin.vote(viewer, map.id);
                spaeter(this::refresh);
            }
            // A map click outside voting does nothing and never reaches the slot actions.
            return;
        }

        // Only the actions join and close are handled, and any other action string is ignored.
        String action = file.config().actionAt(event.getSlot());
        if ("join".equals(action)) {
            spaeter(() -> {
                viewer.closeInventory();
                plugin.join(viewer, true);
            });
        } else if ("close".equals(action)) {
            spaeter(viewer::closeInventory);
        }
    }
}
