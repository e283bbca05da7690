// Stand-in for the Paper server API (not the real server): an online player, driven by tests or the console.
package standin;

import io.papermc.paper.threadedregions.scheduler.*;
import java.util.*;
import java.util.concurrent.*;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.*;
import net.md_5.bungee.api.chat.hover.content.*;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.potion.*;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    /**
     * Only the 36 storage slots exist here, so getSize gives 36; a real player's inventory reports
     * 41, counting armour and the off hand.
     */
    private final StandInInventory inventory = new StandInInventory(this, 36, "Inventory");
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    volatile boolean online = true;
    private Location location;
    private double health = 20, maxHealth = 20;
    private int food = 20, fireTicks;
    private float saturation = 5;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op, dead;
    private StandInPlayer killer;
    private InventoryView openView;
    private ItemStack cursor;

    StandInPlayer(StandInServer server, String name, Location at) {
        this.server = server; this.name = name; this.location = at.clone();
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    // --- what the player receives
    private void receive(String entry, String extra) {
        received.add(entry);
        StandInServer.out("[" + name + "] " + entry + extra);
    }

    public List<String> received() { synchronized (received) { return new ArrayList<>(received); } }
    public void clearReceived() { received.clear(); }

    @Override public void sendMessage(String message) { receive("chat: " + StandInServer.plain(message), ""); }

    @Override public void playSound(Location at, String sound, float volume, float pitch) { receive("sound: " + sound, " " + volume + " " + pitch); }

    @Override public Spigot spigot() {
        return new Spigot() {
            @Override public void sendMessage(BaseComponent... components) { sendMessage(ChatMessageType.CHAT, components); }
            @Override public void sendMessage(ChatMessageType type, BaseComponent... components) { components(type, components); }
        };
    }

    private void components(ChatMessageType type, BaseComponent... components) {
        StringBuilder text = new StringBuilder();
        String[] clickHover = new String[2];
        for (BaseComponent c : components) { text.append(c.toPlainText()); events(c, clickHover); }
        String plain = StandInServer.plain(text.toString());
        if (type == ChatMessageType.ACTION_BAR) receive("action bar: " + plain, "");
        else if (clickHover[0] != null) receive("click: " + plain + " -> " + clickHover[0], clickHover[1] == null ? "" : " (hover: " + clickHover[1] + ")");
        else receive("chat: " + plain, "");
    }

    /** The first click command and hover text in the component tree. */
    private static void events(BaseComponent c, String[] clickHover) {
        if (clickHover[0] == null && c.getClickEvent() != null) clickHover[0] = c.getClickEvent().getValue();
        if (clickHover[1] == null && c.getHoverEvent() != null) {
            StringBuilder hover = new StringBuilder();
            for (Content content : c.getHoverEvent().getContents()) {
                if (!(content instanceof Text t)) continue;
                Object v = t.getValue();
                if (v instanceof BaseComponent[] parts) for (BaseComponent p : parts) hover.append(p.toPlainText());
                else if (v instanceof BaseComponent part) hover.append(part.toPlainText());
                else hover.append(v);
            }
            clickHover[1] = StandInServer.plain(hover.toString());
        }
        if (c.getExtra() != null) for (BaseComponent child : c.getExtra()) events(child, clickHover);
    }

    // --- identity and state
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(java.util.Locale.ROOT), value); }
    @Override public boolean hasPermission(String node) { return server.hasPermission(this, node); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public boolean isDead() { return dead; }
    @Override public double getMaxHealth() { return maxHealth; }
    @Override public double getHealth() { return health; }
    @Override public void setHealth(double h) {
        if (h < 0 || h > maxHealth) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + ", not " + h);
        // Health 0 is only stored: the player is not marked dead and no death event fires, whereas
        // the real server kills a player whose health is set to 0.
        health = h;
    }
    @Override public void setFoodLevel(int food) { this.food = food; }
    @Override public void setSaturation(float saturation) { this.saturation = saturation; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public Player getKiller() { return killer; }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }
    @Override public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public PlayerInventory getInventory() { return inventory; }

    @Override public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> online ? server.schedule(plugin, task, 1, 0, this, retired) : null;
    }

    // --- movement
    @Override public boolean teleport(Location to) {
        // No PlayerTeleportEvent fires, so handlers can neither cancel nor redirect the move; the
        // real server fires one before moving the player.
        if (!online || dead || to == null || to.getWorld() == null) return false;
        World from = getWorld();
        if (openView != null) closeInventory();
        location = to.clone();
        StandInServer.out("* " + name + " is now in " + location);
        if (from != to.getWorld()) server.callEvent(new PlayerChangedWorldEvent(this));
        return true;
    }

    /**
     * The future is already complete when returned; on the real server it completes later, once
     * the target chunk is ready.
     */
    @Override public CompletableFuture<Boolean> teleportAsync(Location to) { return CompletableFuture.completedFuture(teleport(to)); }

    // --- inventories
    @Override public InventoryView getOpenInventory() { return openView != null ? openView : new StandInInventory.View(inventory, inventory, "Inventory"); }

    /**
     * No InventoryOpenEvent fires, and an earlier view is replaced without being closed; the real
     * server closes the previous view and fires the open event first.
     */
    @Override public InventoryView openInventory(Inventory top) {
        openView = new StandInInventory.View(top, inventory, top instanceof StandInInventory s ? s.title : "");
        StandInServer.out("* " + name + " opened \"" + StandInServer.plain(openView.getTitle()) + "\"");
        return openView;
    }

    @Override public void closeInventory() {
        // Closing fires no InventoryCloseEvent here; the real server fires one for the view it
        // closes.
        if (openView == null) return;
        StandInServer.out("* " + name + " closed \"" + StandInServer.plain(openView.getTitle()) + "\"");
        openView = null;
    }

    /** Clicks a raw slot of the open view; an uncancelled click takes the item onto the cursor. */
    public void click(int rawSlot) {
        InventoryView view = getOpenInventory();
        StandInServer.out("* " + name + " clicks slot " + rawSlot + " of \"" + StandInServer.plain(view.getTitle()) + "\"");
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        server.callEvent(event);
        Inventory clicked = event.getClickedInventory();
        if (event.isCancelled() || clicked == null || clicked.getItem(event.getSlot()) == null) return;
        cursor = clicked.getItem(event.getSlot());
        clicked.setItem(event.getSlot(), null);
        StandInServer.out("* " + name + " took " + cursor + " out of slot " + rawSlot);
    }

    // --- damage, death, respawn
    public void damage(double amount, DamageCause cause) { hurt(null, amount, cause); }

    public void attack(StandInPlayer victim, double amount) { victim.hurt(this, amount, DamageCause.ENTITY_ATTACK); }

    void hurt(StandInPlayer by, double amount, DamageCause cause) {
        if (!online || dead) return;
        EntityDamageEvent event = by == null ? new EntityDamageEvent(this, cause, amount) : new EntityDamageByEntityEvent(by, this, cause, amount);
        server.callEvent(event);
        String what = event.getDamage() + " damage (" + cause + (by == null ? "" : " by " + by.name) + ")";
        if (event.isCancelled()) { StandInServer.out("* " + name + ": " + what + " cancelled"); return; }
        if (by != null) killer = by;
        health = Math.max(0, health - event.getDamage());
        StandInServer.out("* " + name + " took " + what + ", health " + health + "/" + maxHealth);
        if (health > 0) return;
        dead = true;
        closeInventory();
        server.callEvent(new PlayerDeathEvent(this));
        // The inventory is emptied without dropping anything, whatever handlers did to the death
        // event; the real server drops the event's drops unless the event keeps the inventory.
        inventory.clear();
        effects.clear();
        fireTicks = 0;
        StandInServer.out("* " + name + " died" + (killer == null ? "" : ", killed by " + killer.name));
    }

    /** Respawn at the main world's spawn unless a handler sets another place. */
    public void respawn() {
        if (!online || !dead) return;
        // The default here is always the main world's spawn; the real server starts from the
        // player's bed or respawn anchor when one is set.
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, server.getWorlds().get(0).getSpawnLocation());
        server.callEvent(event);
        dead = false; health = maxHealth; food = 20; killer = null;
        StandInServer.out("* " + name + " respawns");
        teleport(event.getRespawnLocation());
    }

    // --- test and console helpers
    public boolean command(String line) { return server.dispatchCommand(this, line.startsWith("/") ? line.substring(1) : line); }
    public List<String> tabComplete(String line) { return server.tabComplete(this, line.startsWith("/") ? line.substring(1) : line); }

    public String describe() {
        StringBuilder b = new StringBuilder(name + " (" + (online ? "online" : "offline") + (op ? ", op" : "") + (dead ? ", dead" : "") + ") in " + location);
        b.append("\n  health ").append(health).append('/').append(maxHealth).append(", food ").append(food).append(", saturation ").append(saturation)
                .append(", fire ").append(fireTicks).append(", game mode ").append(gameMode);
        b.append("\n  effects: ").append(effects.values());
        b.append("\n  inventory:").append(inventory.describe("    "));
        if (openView != null) b.append("\n  open menu \"").append(StandInServer.plain(openView.getTitle())).append("\" (").append(openView.getTopInventory().getSize())
                .append(" slots):").append(openView.getTopInventory() instanceof StandInInventory s ? s.describe("    ") : "");
        if (cursor != null) b.append("\n  cursor: ").append(cursor);
        return b.toString();
    }

    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
