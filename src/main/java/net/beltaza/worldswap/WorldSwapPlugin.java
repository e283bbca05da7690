/*
 * Runs a rotating arena of maps: a once-a-second timer opens a vote when the next vote time
 * passes, sends reminders, closes the vote, then swaps the current map and moves players between
 * the lobby, the old map and the new one. The decision state lives in Rotation, which this class
 * reads through view() snapshots and changes through startVote, cast, finish, cancel and force.
 * Maps and the lobby come from maps.yml and are replaced as whole values on reload or edit.
 * Settings are cached in volatile fields by applySettings, and player work is handed to the
 * player's own thread through Scheduler.
 */
package net.beltaza.worldswap;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.beltaza.worldswap.lib.config.ConfigFile;
import net.beltaza.worldswap.lib.gui.Menu;
import net.beltaza.worldswap.lib.gui.MenuListener;
import net.beltaza.worldswap.lib.gui.Menus;
import net.beltaza.worldswap.lib.item.Items;
import net.beltaza.worldswap.lib.platform.Players;
import net.beltaza.worldswap.lib.platform.Scheduler;
import net.beltaza.worldswap.lib.platform.Teleports;
import net.beltaza.worldswap.lib.sound.Sounds;
import net.beltaza.worldswap.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * The arena controller: commands, the vote timer, map swaps, the update timer and everything that
 * touches the outside world (worlds, players, sound, commands, kits).
 * <p>
 * {@code Rotation} decides, {@code ArenaMap} reads the maps, {@code StateFile} keeps the rotation
 * across restarts. This class glues them together.
 */
public final class WorldSwapPlugin extends WorldSwapBase implements CommandExecutor, TabCompleter, Listener {

    /**
     * Shared by shuffling the vote options, by rotation.finish when it has to pick by chance, and
     * by ArenaMap.landing for the spawn point.
     */
    private final Random random = new Random();

    /**
     * Keyed by map id; map() lowercases its argument before the lookup, so only lowercase keys can
     * be found. The field is swapped for a freshly read map on every read of maps.yml, never
     * edited in place.
     */
    private volatile Map<String, ArenaMap> maps = Map.of();
    /**
     * The lobby as stored in maps.yml: a world name, whitespace, then the text Spawn.parse reads.
     * Empty means unset; both assignments turn a null into "".
     */
    private volatile String lobby = "";
    private volatile MenuFile menu;
    private volatile TimeText timeText;
    private volatile Sounds sounds;
    /**
     * Every time reading in this class goes through now(), so replacing this supplier changes the
     * clock for the timer, the vote, the double phase and the protection alike.
     */
    volatile LongSupplier clock = System::currentTimeMillis;

    /**
     * Created in start(); stateFile must exist first because Rotation is built on it.
     */
    private Rotation rotation;
    private StateFile stateFile;
    /**
     * The running once-a-second timer; startTicker cancels the old one before making a new one, so
     * a reload never leaves two timers.
     */
    private Scheduler.Task ticker;

    // Who is on which world right now - so the menu can show player counts without scanning the
    // worlds' player lists.
    private final Map<UUID, String> worldOf = new ConcurrentHashMap<>();

    // Where a player died, kept between the death and the respawn.
    private final Map<UUID, String> diedIn = new ConcurrentHashMap<>();

    // Settings, cached from the config.
    private volatile long interval = 3_600_000L;
    /**
     * Passed to rotation.restore; applySettings keeps it at least 5 seconds.
     */
    private volatile long catchUp = 60_000L;
    private volatile long voteMillis = 60_000L;
    private volatile int optionCount = 3;
    private volatile boolean includeCurrent;
    private volatile boolean randomWithoutVotes = true;
    private volatile boolean allowChange = true;
    private volatile boolean lobbyDuringVote = true;
    /**
     * Handed to rotation.dueReminders on every tick of a running vote; applySettings keeps only
     * positive values.
     */
    private volatile List<Integer> reminders = List.of(30, 10);
    private volatile boolean chatButtons = true;
    private volatile boolean bringBack = true;
    private volatile boolean moveRemaining = true;
    private volatile boolean clearOnJoin;
    private volatile boolean clearEffects;
    private volatile boolean heal = true;
    private volatile GameMode joinMode;
    private volatile List<ItemStack> joinItems = List.of();
    private volatile boolean clearOnLeave;
    private volatile boolean staleToLobby = true;
    /**
     * After applySettings this is always one of arena, lobby or default.
     */
    private volatile String respawnWhere = "arena";
    private volatile boolean respawnKit = true;
    /**
     * Makes the missing-lobby warning appear once per startup or reload; reload() sets it back to
     * false.
     */
    private volatile boolean warnedNoLobby;
    /**
     * Serializes editMaps, so two setup commands cannot interleave their read, change and write of
     * maps.yml.
     */
    private final Object fileLock = new Object();

    // Spawn protection.
    private volatile long protectionMillis = 5_000L;
    private volatile boolean protectAfterSwap = true;
    private volatile boolean protectAfterJoin = true;
    private volatile boolean protectAfterRespawn = true;
    private volatile boolean protectionEndsOnAttack = true;
    /**
     * Player id to the absolute millisecond the grace period ends. Entries are removed with
     * remove(id, until) where a concurrent rewrite is possible, so a newer deadline is not dropped
     * by an old one.
     */
    private final Map<UUID, Long> protectedUntil = new ConcurrentHashMap<>();

    // Double kill rewards.
    private volatile boolean doubleEnabled;
    private volatile long doubleMillis = 300_000L;
    private volatile double doubleFactor = 2.0;
    /**
     * Changed only by tickDouble; read by multiplierNow, the placeholders and info.
     */
    private volatile boolean doubleOn;

    @Override
    protected void start() {
        // The order matters: applySettings fills maps before loadWorlds walks them, and restore
        // below needs both the maps and firstMap().
        stateFile = new StateFile(this);
        rotation = new Rotation(stateFile);
        applySettings();
        loadWorlds();

        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        getServer().getPluginManager().registerEvents(this, this);

        PluginCommand command = getCommand("arena");
        if (command == null) {
            getLogger().warning("Command /arena is missing from plugin.yml.");
        } else {
            command.setExecutor(this);
            command.setTabCompleter(this);
            // A plugin with the same command can load first (then /arena reaches ITS plugin).
            // Speak up, because /arena simply does nothing for this plugin then.
            PluginCommand owner = getServer().getPluginCommand("arena");
            if (owner != null && !owns(owner)) {
                getLogger().warning("/arena belongs to " + owner.getPlugin().getName() + " on this server - it registered the same command and loaded first. Use /worldswap or /skworldswap:arena, which always reach this plugin.");
            }
        }

        // PlaceholderAPI is only touched when it is installed, so the server runs without it.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // A blank alias counts as registered; a refused one is reported below.
            boolean main = WorldSwapPlaceholders.register(this, "skworldswap");
            String aliasName = config().yaml().getString("placeholders.alias", "arenaswap");
            // A blank alias is treated as success without registering anything; otherwise it is
            // trimmed and lowercased before registration.
            boolean alias = aliasName == null || aliasName.isBlank()
                    || WorldSwapPlaceholders.register(this, aliasName.trim().toLowerCase(Locale.ROOT));
            // The success line prints the alias trimmed but in its configured case, while the
            // registered identifier is lowercase.
            if (main) {
                getLogger().info("PlaceholderAPI hooked: %skworldswap_...%"
                        + (aliasName != null && !aliasName.isBlank() ? " and %" + aliasName.trim() + "_...%" : "") + " are available.");
            }
            if (!main || !alias) getLogger().warning("PlaceholderAPI refused an expansion - another plugin may use the same name.");
        }

        // Restore AFTER the maps are read, so the restored state can be checked against them.
        long now = now();
        // Restores the stored rotation against the ids now in maps.yml, with firstMap() as the
        // fallback current map (null when there are no maps); the returned line is only logged
        // when maps exist.
        String announcement = rotation.restore(stateFile.read(), maps.keySet(), firstMap(), now, interval, catchUp, 5_000L);
        if (maps.isEmpty()) {
            getLogger().info("No map in maps.yml yet - stand in a map world and type /arena addmap <name>.");
        } else {
            getLogger().info(announcement);
        }

        // Players already online (after a reload) get counted, each on their own thread.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            Scheduler.atEntity(this, player, () -> track(player));
        }

        // Started only after restore, so the first tick already sees the restored vote time.
        startTicker();

        ArenaMap current = currentMap();
        getLogger().info("SKWorldSwap ready - " + maps.size() + " map(s), current: "
                + (current == null ? "none" : current.id) + ", vote every "
                + interval / 60_000L + " min" + (lobby.isEmpty() ? ", no lobby set" : "")
                + (Scheduler.folia() ? ", running on Folia (maps must be loaded at startup)." : "."));
    }

    @Override
    protected void stop() {
        // Menus of this plugin are closed first, so no open menu is left acting on a stopped
        // plugin.
        Menus.closeAll(this, holder -> holder instanceof Menu m && m.isOwnedBy(this));
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        // Left to StateFile itself; skipped when start() never got as far as creating it.
        if (stateFile != null) stateFile.shutdown();
    }

    /**
     * Starts the once-a-second timer. Called at startup and after a /arena reload.
     */
    private void startTicker() {
        if (ticker != null) ticker.cancel();
        // 20 ticks of delay and period, once a second at the normal 20 ticks per second; now() is
        // read when each run happens, not when the timer is created.
        ticker = Scheduler.timer(this, () -> tick(now()), 20L, 20L);
    }

    // ---------------------------------------------------------------------
    //  Settings
    // ---------------------------------------------------------------------

    private void applySettings() {
        YamlConfiguration c = config().yaml();

        Sounds newSounds = new Sounds(c.getConfigurationSection("sounds"));
        sounds = newSounds;
        // The menu is held by the listener, not by an instance - so the sound has to be handed over
        // explicitly, or /arena reload would not reach open menus.
        MenuListener.useSounds(this, newSounds);

        timeText = new TimeText(c.getConfigurationSection("time-format"), c.getConfigurationSection("short-format"));

        // Each value read below is checked or clamped here, so every other method can use the
        // fields without range checks.
        double intervalMinutes = c.getDouble("rotation.interval-minutes", 60);
        // Written as !(x >= 1) so NaN also fails; isFinite catches infinity. Example: 0.5 logs the
        // warning and becomes 1, which gives 60_000 ms.
        if (!(intervalMinutes >= 1) || !Double.isFinite(intervalMinutes)) {
            getLogger().warning("rotation.interval-minutes " + c.get("rotation.interval-minutes") + " is below 1 - using 1.");
            intervalMinutes = 1;
        }
        // Minutes to milliseconds, rounded; 1.5 becomes 90_000.
        interval = Math.round(intervalMinutes * 60_000);
        // At least 5 seconds; a configured 2 becomes 5_000 ms, 60 becomes 60_000 ms.
        catchUp = Math.round(Math.max(5, c.getDouble("rotation.catch-up-seconds", 60)) * 1000);

        // Clamped to 10 through 3600 seconds before the conversion: 5 becomes 10_000 ms, 7200
        // becomes 3_600_000 ms.
        voteMillis = Math.round(Math.max(10, Math.min(3_600, c.getDouble("vote.duration-seconds", 60))) * 1000);
        // Between 1 and 28 options; 0 becomes 1, 40 becomes 28.
        optionCount = Math.max(1, Math.min(28, c.getInt("vote.options", 3)));
        includeCurrent = c.getBoolean("vote.include-current", false);
        String nobodyVoted = c.getString("vote.no-votes", "random").trim().toLowerCase(Locale.ROOT);
        if (!nobodyVoted.equals("random") && !nobodyVoted.equals("keep")) {
            getLogger().warning("vote.no-votes '" + nobodyVoted + "' is neither random nor keep - using random.");
        }
        // Only the exact word keep turns the random pick off; an unknown word has already been
        // warned about and counts as random.
        randomWithoutVotes = !nobodyVoted.equals("keep");
        allowChange = c.getBoolean("vote.allow-change", true);
        lobbyDuringVote = c.getBoolean("vote.lobby", true);
        List<Integer> kept = new ArrayList<>();
        // Zero, negative and null entries are dropped; for example 60, 0, -5, 10 keeps 60 and 10.
        for (Integer r : c.getIntegerList("vote.reminders")) if (r != null && r > 0) kept.add(r);
        reminders = List.copyOf(kept);
        chatButtons = c.getBoolean("vote.chat-buttons", true);

        bringBack = c.getBoolean("swap.bring-back", true);
        moveRemaining = c.getBoolean("swap.move-remaining", true);

        clearOnJoin = c.getBoolean("join.clear-inventory", false);
        clearEffects = c.getBoolean("join.clear-effects", false);
        heal = c.getBoolean("join.heal", true);

        // A blank value leaves joinMode null, which joinKit reads as: do not touch the game mode.
        // An unknown name is warned about and also ends as null.
        String modeName = c.getString("join.gamemode", "").trim().toUpperCase(Locale.ROOT);
        GameMode parsedMode = null;
        if (!modeName.isEmpty()) {
            try {
                parsedMode = GameMode.valueOf(modeName);
            } catch (IllegalArgumentException e) {
                getLogger().warning("join.gamemode '" + modeName + "' is not a game mode - the mode is left as it is.");
            }
        }
        joinMode = parsedMode;

        // Copied into an unmodifiable list; joinKit clones each stack before handing it out, so
        // these stay unchanged.
        joinItems = List.copyOf(Items.readList(c, "join.items", getLogger()));

        clearOnLeave = c.getBoolean("leave.clear-inventory", false);
        staleToLobby = c.getBoolean("join.send-stale-to-lobby", true);

        // The respawn rules: the map, the lobby, or whatever the server would do by default.
        String where = c.getString("respawn.where", "arena").trim().toLowerCase(Locale.ROOT);
        // Any other word is warned about and replaced, so onRespawn and afterFoliaRespawn only
        // ever compare against these three.
        if (!where.equals("arena") && !where.equals("lobby") && !where.equals("default")) {
            getLogger().warning("respawn.where '" + where + "' is not arena, lobby or default - using arena.");
            where = "arena";
        }
        respawnWhere = where;
        respawnKit = c.getBoolean("respawn.kit", true);

        // A negative or non-finite value falls back to 5 seconds; 0 is allowed and switches
        // protection off through protectionMillis.
        double protect = c.getDouble("spawn-protection.seconds", 5);
        if (!Double.isFinite(protect) || protect < 0) {
            getLogger().warning("spawn-protection.seconds " + c.get("spawn-protection.seconds") + " is not a number of seconds - using 5.");
            protect = 5;
        }
        // A disabled setting gives 0, and protect() hands out nothing when the length is 0 or
        // less.
        protectionMillis = c.getBoolean("spawn-protection.enabled", true) ? Math.round(protect * 1000) : 0L;
        // When protection is now off, existing deadlines are dropped too, so nobody keeps an old
        // grace period after a reload.
        if (protectionMillis <= 0) protectedUntil.clear();
        protectAfterSwap = c.getBoolean("spawn-protection.after-swap", true);
        protectAfterJoin = c.getBoolean("spawn-protection.after-join", true);
        protectAfterRespawn = c.getBoolean("spawn-protection.after-respawn", true);
        protectionEndsOnAttack = c.getBoolean("spawn-protection.end-on-attack", true);

        doubleEnabled = c.getBoolean("double-rewards.enabled", false);
        double doubleFor = c.getDouble("double-rewards.minutes", 5);
        if (!Double.isFinite(doubleFor) || doubleFor <= 0) {
            getLogger().warning("double-rewards.minutes " + c.get("double-rewards.minutes") + " is not above 0 - using 5.");
            doubleFor = 5;
        }
        // Minutes to milliseconds; the default 5 becomes 300_000.
        doubleMillis = Math.round(doubleFor * 60_000);
        double factor = c.getDouble("double-rewards.multiplier", 2);
        if (!Double.isFinite(factor) || factor <= 0) {
            getLogger().warning("double-rewards.multiplier " + c.get("double-rewards.multiplier") + " is not above 0 - using 2.");
            factor = 2;
        }
        doubleFactor = factor;
        // doubleDue switches on at nextVoteAt minus doubleMillis; when that is not shorter than
        // the interval, the phase is already due right after every swap. Example: a 60-minute
        // interval with 60 double minutes starts the phase at the very start of the interval.
        if (doubleEnabled && doubleMillis >= interval) {
            getLogger().warning("double-rewards.minutes (" + doubleFor + ") is not shorter than rotation.interval-minutes ("
                    + interval / 60_000.0 + ") - the double phase never ends.");
        }

        // The maps and the lobby are read from maps.yml here, the same way editMaps rereads them
        // after a change.
        YamlConfiguration mapsYaml = ConfigFile.shared(this, "maps.yml").load(false).yaml();
        maps = ArenaMap.readAll(mapsYaml, getLogger());
        String l = mapsYaml.getString("lobby", "");
        lobby = l == null ? "" : l.trim();

        // Warns only when maps exist, because without maps there is no vote to worry about yet.
        if (lobbyDuringVote && lobby.isEmpty() && !maps.isEmpty() && !warnedNoLobby) {
            warnedNoLobby = true;
            getLogger().warning("vote.lobby is on, but no lobby is set - players stay on the map during the vote. Stand where it should be and type /arena setlobby.");
        }

        // Built fresh on every apply, so a reload picks up an edited menu-vote.yml.
        menu = new MenuFile(this, "menu-vote.yml");
    }

    /**
     * Loads every known map's world at startup, so a swap does not find an unloaded world.
     */
    private void loadWorlds() {
        // maps.load-worlds is on unless switched off; when it is off, a world that is not loaded
        // is only loaded on a swap through Worlds.load in endVote or forceSwap.
        if (!config().yaml().getBoolean("maps.load-worlds", true)) return;
        for (ArenaMap map : maps.values()) {
            // Already loaded worlds are skipped, so repeated calls from reload and addMap do no
            // work for them.
            if (Bukkit.getWorld(map.world) != null) continue;
            Worlds.load(map.world, map.environment, getLogger(), "map '" + map.id + "'");
        }
    }

    /** A usable map to start on when the stored one is gone (first time, deleted map). */
    private String firstMap() {
        // The first map, in the map's iteration order, whose world Worlds.usable accepts; when
        // none is, the first id at all is returned, and null only without any map.
        for (ArenaMap map : maps.values()) if (Worlds.usable(map.world)) return map.id;
        return maps.isEmpty() ? null : maps.keySet().iterator().next();
    }

    // ---------------------------------------------------------------------
    //  Accessors
    // ---------------------------------------------------------------------

    long now() {
        return clock.getAsLong();
    }

    Rotation rotation() {
        return rotation;
    }

    MenuFile menu() {
        return menu;
    }

    Collection<ArenaMap> maps() {
        return maps.values();
    }

    ArenaMap map(String id) {
        // Null-safe and case-insensitive on the argument: map("Desert") finds the key "desert".
        return id == null ? null : maps.get(id.toLowerCase(Locale.ROOT));
    }

    ArenaMap currentMap() {
        // Null when Rotation has no current id or the id is not in maps.yml any more.
        return map(rotation.view().current());
    }

    /** A duration in seconds, in the configured format. */
    String time(long seconds) {
        return timeText.format(seconds);
    }

    void sound(Player player, String key) {
        Sounds s = sounds;
        if (s != null) s.play(player, key);
    }

    /** The lobby, or {@code null} when none is set or its world is gone. */
    Location lobby() {
        String value = lobby;
        // The first whitespace-separated word is the world name, the rest goes to Spawn.parse; a
        // value that holds only a world name gives no spawn and so null, as does a world that is
        // not loaded.
        if (value.isEmpty()) return null;
        String[] parts = value.split("\\s+", 2);
        World world = Bukkit.getWorld(parts[0]);
        ArenaMap.Spawn spawn = parts.length < 2 ? null : ArenaMap.Spawn.parse(parts[1]);
        return world == null || spawn == null ? null : spawn.at(world);
    }

    /**
     * Where {@link #toLobby} sends players: the lobby when one is set, otherwise the main world's
     * spawn - so "/arena leave" works whether or not a lobby was ever set.
     */
    private Location fallbackLobby() {
        Location set = lobby();
        if (set != null) return set;
        // The first world Bukkit lists is used; with no worlds at all the result is null and
        // toLobby reports no-lobby.
        World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        // The spawn location is cloned before add() so the world's own spawn object is not moved;
        // adding 0.5 on x and z puts the player on the middle of the block.
        return world == null ? null : world.getSpawnLocation().clone().add(0.5, 0, 0.5);
    }

    /** How many players are on this world - from the tracked map, no server scan wanted. */
    int playersIn(String world) {
        int count = 0;
        // Counts from the tracked names, so the result is only as current as the last track() call
        // for each player.
        for (String tracked : worldOf.values()) if (tracked.equals(world)) count++;
        return count;
    }

    void track(Player player) {
        World world = player.getWorld();
        // A player without a world is simply not recorded.
        if (world != null) worldOf.put(player.getUniqueId(), world.getName());
    }

    boolean isMapWorld(String world) {
        for (ArenaMap map : maps.values()) if (map.world.equals(world)) return true;
        return false;
    }

    // ---------------------------------------------------------------------
    //  Menu and placeholders
    // ---------------------------------------------------------------------

    /**
     * The message and menu tokens that do not depend on a particular map.
     */
    Map<String, String> menuValues(Player viewer) {
        // One view and one now() for all tokens, so the values in a single message agree with each
        // other.
        Rotation.View view = rotation.view();
        long now = now();
        Map<String, String> values = new HashMap<>();
        ArenaMap current = map(view.current());
        values.put("map", current == null ? text("none", Map.of()) : current.name);
        values.put("players", current == null ? "0" : String.valueOf(playersIn(current.world)));
        // During a vote the countdown is replaced by the voting-now text; vote_left shows "-"
        // outside a vote.
        values.put("untilvote", view.voting() ? text("voting-now", Map.of()) : time(untilVote(view, now)));
        values.put("vote_left", view.voting() ? time(voteLeft(view, now)) : "-");
        values.put("votes", String.valueOf(view.total()));
        ArenaMap leading = map(view.leading());
        values.put("leading", leading == null ? text("none", Map.of()) : leading.name);
        // With no viewer, as for announcements, the voted token reads as none.
        ArenaMap voted = map(viewer == null ? null : view.votes().get(viewer.getUniqueId()));
        values.put("voted", voted == null ? text("none", Map.of()) : voted.name);
        values.put("state", text(view.voting() ? "state-voting" : "state-running", Map.of()));
        values.put("multiplier", number(multiplierNow()));
        return values;
    }

    /** Tokens for a map button. */
    Map<String, String> mapValues(ArenaMap map, Rotation.View view, Player viewer) {
        Map<String, String> values = menuValues(viewer);
        values.put("map", map.name);
        values.put("id", map.id);
        values.put("world", map.world);
        values.put("map_players", String.valueOf(playersIn(map.world)));
        values.put("map_votes", String.valueOf(view.counts().getOrDefault(map.id, 0)));
        // The divisor is at least 1, so a vote with no ballots gives 0 percent instead of a
        // division by zero.
        int total = Math.max(1, view.total());
        // Integer division rounds down: 2 of 3 votes gives 200 / 3 = 66.
        values.put("percent", String.valueOf(view.counts().getOrDefault(map.id, 0) * 100 / total));
        values.put("spawns", String.valueOf(map.spawns.size()));
        return values;
    }

    /** Whole seconds until the next vote opens, rounded up. */
    private long untilVote(Rotation.View view, long now) {
        // Long.MAX_VALUE stands for no scheduled vote and gives 0, as does a running vote. Adding
        // 999 before dividing rounds up: 1500 ms left gives (1500 + 999) / 1000 = 2 seconds, and
        // an overdue time is held at 0.
        return !view.voting() && view.nextVoteAt() != Long.MAX_VALUE
                ? Math.max(0, (view.nextVoteAt() - now + 999) / 1000) : 0;
    }

    /** Whole seconds left to vote, rounded up. */
    private long voteLeft(Rotation.View view, long now) {
        // Rounded up the same way: 200 ms left reads as 1 second, not 0.
        return view.voting() ? Math.max(0, (view.voteEndsAt() - now + 999) / 1000) : 0;
    }

    /** The factor in force right now - 1 while no double phase runs. */
    double multiplierNow() {
        // Reads the flag kept by tickDouble, not doubleDue, so placeholders and rewards follow the
        // last announced phase.
        return doubleOn ? doubleFactor : 1.0;
    }

    /** Whether the double phase should run at this moment - from the measured time, not from a timer. */
    private boolean doubleDue(Rotation.View view, long now) {
        // Needs a current map; during a vote the phase is always due.
        if (!doubleEnabled || map(view.current()) == null) return false;
        if (view.voting()) return true;
        // Example: with a 5-minute phase and the next vote due at 3_600_000 ms, the phase is due
        // from 3_300_000 ms on.
        return view.nextVoteAt() != Long.MAX_VALUE && now >= view.nextVoteAt() - doubleMillis;
    }

    /** When the double phase starts next, in seconds. 0 means: it runs now. */
    private long doubleIn(Rotation.View view, long now) {
        // Only counts down while the phase is off, no vote runs and a vote is scheduled; every
        // other case gives 0. Example: the vote is due in 20 minutes and the phase lasts 5, so
        // this gives 900 seconds.
        if (!doubleOn && !view.voting() && view.nextVoteAt() != Long.MAX_VALUE) {
            return Math.max(0, (view.nextVoteAt() - doubleMillis - now + 999) / 1000);
        }
        return 0;
    }

    /** Seconds of spawn protection the player {@code id} still has, rounded up - 0 means none. */
    long protectionLeft(UUID id) {
        Long until = id == null ? null : protectedUntil.get(id);
        // Null id or no entry gives 0; otherwise the remaining time rounded up, and a passed
        // deadline not yet removed by the timer also gives 0.
        return until == null ? 0 : Math.max(0, (until - now() + 999) / 1000);
    }

    /** A number without trailing zeros - a multiplier of 2 reads "2", not "2.0". */
    static String number(double value) {
        // Rounded half-up to two decimals, then trailing zeros dropped: 2.0 gives "2", 1.5 stays
        // "1.5", 1.255 becomes "1.26".
        BigDecimal decimal = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        // stripTrailingZeros can leave a negative scale, as 100 becomes 1E+2; setting the scale
        // back to 0 keeps the plain text "100".
        return (decimal.scale() < 0 ? decimal.setScale(0) : decimal).toPlainString();
    }

    /** PlaceholderAPI values - see {@link WorldSwapPlaceholders}. */
    String placeholder(OfflinePlayer player, String identifier) {
        // The identifier is matched lowercased; any unknown name, including votes_ or players_
        // with an unknown map, returns null.
        String id = identifier.toLowerCase(Locale.ROOT);
        Rotation.View view = rotation.view();
        long now = now();
        ArenaMap current = map(view.current());
        switch (id) {
            // Display values go through Text.chat; the plain variants such as untilvote and
            // vote_left return bare numbers for other plugins to compute with.
            case "map" -> { return current == null ? Text.chat(text("none", Map.of())) : Text.chat(current.name); }
            case "map_id" -> { return current == null ? "" : current.id; }
            case "world" -> { return current == null ? "" : current.world; }
            case "players" -> { return current == null ? "0" : String.valueOf(playersIn(current.world)); }
            case "untilvote" -> { return String.valueOf(untilVote(view, now)); }
            case "untilvote_formatted" -> { return view.voting() ? Text.chat(text("voting-now", Map.of())) : Text.chat(time(untilVote(view, now))); }
            case "untilvote_short" -> { return view.voting() ? Text.chat(text("voting-now", Map.of())) : Text.chat(timeText.brief(untilVote(view, now))); }
            case "voting" -> { return String.valueOf(view.voting()); }
            case "vote_left" -> { return String.valueOf(voteLeft(view, now)); }
            case "vote_left_formatted" -> { return view.voting() ? Text.chat(time(voteLeft(view, now))) : ""; }
            case "vote_left_short" -> { return view.voting() ? Text.chat(timeText.brief(voteLeft(view, now))) : ""; }
            case "votes" -> { return String.valueOf(view.total()); }
            case "leading" -> { ArenaMap leading = map(view.leading()); return leading == null ? Text.chat(text("none", Map.of())) : Text.chat(leading.name); }
            case "leading_votes" -> { return String.valueOf(view.leadingVotes()); }
            case "options" -> {
                List<String> names = new ArrayList<>();
                for (String option : view.options()) {
                    ArenaMap m = map(option);
                    // Option names are stripped with Text.strip so the comma-joined list is plain
                    // text; an id with no map left is shown as it is.
                    names.add(m == null ? option : Text.strip(m.name));
                }
                return String.join(", ", names);
            }
            // An offline or null player gives an empty string rather than the none text.
            case "voted" -> { ArenaMap mine = map(player == null ? null : view.votes().get(player.getUniqueId())); return mine == null ? "" : Text.chat(mine.name); }
            case "state" -> { return Text.chat(text(view.voting() ? "state-voting" : "state-running", Map.of())); }
            case "lobby" -> { return String.valueOf(lobby() != null); }
            case "double" -> { return String.valueOf(doubleOn); }
            case "multiplier" -> { return number(multiplierNow()); }
            case "double_in" -> { return doubleEnabled ? String.valueOf(doubleIn(view, now)) : ""; }
            case "double_in_formatted" -> { return !doubleEnabled ? "" : doubleOn ? Text.chat(text("double-now", Map.of())) : Text.chat(time(doubleIn(view, now))); }
            case "double_in_short" -> { return !doubleEnabled ? "" : doubleOn ? Text.chat(text("double-now", Map.of())) : Text.chat(timeText.brief(doubleIn(view, now))); }
            case "protected" -> { return String.valueOf(player != null && protectionLeft(player.getUniqueId()) > 0); }
            case "protection_left" -> { return String.valueOf(player == null ? 0 : protectionLeft(player.getUniqueId())); }
            default -> {
                // Per-map tokens: votes_desert looks up map("desert") and returns its vote count,
                // 0 when it has none.
                if (id.startsWith("votes_")) {
                    ArenaMap target = map(id.substring("votes_".length()));
                    return target == null ? null : String.valueOf(view.counts().getOrDefault(target.id, 0));
                }
                // players_<id> counts the tracked players on that map's world.
                if (id.startsWith("players_")) {
                    ArenaMap target = map(id.substring("players_".length()));
                    return target == null ? null : String.valueOf(playersIn(target.world));
                }
                return null;
            }
        }
    }

    // ---------------------------------------------------------------------
    //  The timer
    // ---------------------------------------------------------------------

    /**
     * Once a second: start or end the vote when it is due, send the reminders, switch the double
     * phase and count the spawn protection down.
     */
    void tick(long now) {
        // The rotation runs first, so a vote that starts or ends in this tick is already in the
        // view that tickDouble reads.
        tickRotation(now);
        tickDouble(now);
        tickProtection(now);
    }

    private void tickRotation(long now) {
        Rotation.View view = rotation.view();

        // Outside a vote only the start time is checked; a nextVoteAt of Long.MAX_VALUE is never
        // reached, so no vote starts.
        if (!view.voting()) {
            if (now >= view.nextVoteAt()) startVote(now, null);
            return;
        }
        // However many reminders are due at once, one announcement goes out in this tick, with the
        // time left in the vote.
        if (!rotation.dueReminders(now, reminders).isEmpty()) {
            Map<String, String> values = menuValues(null);
            values.put("time", time(voteLeft(view, now)));
            announce("vote-reminder", values);
        }
        // Checked after the reminders, so a reminder due in the same tick as the end is still
        // sent.
        if (now >= view.voteEndsAt()) endVote(now, null);
    }

    /**
     * Starts and stops the double phase. The current phase is computed from the measured time
     * (see {@link #doubleDue}); announcements and commands only run when it changes.
     */
    private void tickDouble(long now) {
        Rotation.View view = rotation.view();
        boolean due = doubleDue(view, now);
        // Nothing happens while the phase stays the same; the announcement and commands run only
        // on a change.
        if (due == doubleOn) return;

        doubleOn = due;
        // The map tokens come from the current view, so an empty map id and world are passed when
        // no map is set.
        ArenaMap map = map(view.current());
        String factor = number(doubleFactor);
        Map<String, String> values = menuValues(null);
        values.put("multiplier", factor);
        values.put("time", time(untilVote(view, now)));
        announce(due ? "double-started" : "double-ended", values);
        getLogger().info(due ? "Double kill rewards on (x" + factor + ") until the map changes." : "Double kill rewards off.");

        // The start or end commands get the multiplier text and the current map's id and world as
        // tokens.
        List<String> commands = config().yaml().getStringList(due ? "double-rewards.start-commands" : "double-rewards.end-commands");
        runCommands(commands, Map.of("multiplier", factor, "map", map == null ? "" : map.id, "world", map == null ? "" : map.world));
    }

    /**
     * Counts the spawn protection down: ends the grace period once it has run out (or the player has
     * gone) and shows the player a countdown in the action bar.
     */
    private void tickProtection(long now) {
        // A quick exit on the common case of nobody being protected.
        if (protectedUntil.isEmpty()) return;
        // Iterates a copy, because entries are removed during the loop and from event handlers at
        // the same time.
        for (Map.Entry<UUID, Long> entry : List.copyOf(protectedUntil.entrySet())) {
            UUID id = entry.getKey();
            long until = entry.getValue();
            Player player = Bukkit.getPlayer(id);
            if (player == null) {
                // A player who is no longer online loses the entry; the conditional remove keeps a
                // deadline that was rewritten meanwhile.
                protectedUntil.remove(id, until);
                continue;
            }
            if (until <= now) {
                // Only the call that actually removed the entry sends protection-ended, so the
                // message is not sent twice.
                if (protectedUntil.remove(id, until)) onPlayerThread(player, () -> message(player, "protection-ended"));
                continue;
            }
            String bar = protectionBar(until - now);
            // An empty protection-bar text switches the countdown off; the action bar is sent on
            // the player's thread.
            if (!bar.isEmpty()) onPlayerThread(player, () -> Text.actionBar(player, bar));
        }
    }

    /**
     * The action-bar line for {@code remaining} milliseconds of spawn protection - empty when no
     * action bar is wanted. Rounded up to whole seconds, so "a second to go" reads "1" and not "0".
     */
    private String protectionBar(long remaining) {
        // At least 1 second and rounded up: 1200 ms gives 2, 1 ms gives 1.
        long seconds = Math.max(1, (remaining + 999) / 1000);
        return text("protection-bar", Map.of("time", time(seconds), "seconds", String.valueOf(seconds)));
    }

    /**
     * Runs {@code action} on the player's own thread; a player who has gone is skipped.
     */
    private void onPlayerThread(Player player, Runnable action) {
        // Scheduler.atEntity can throw for a player who has left; that is logged quietly and the
        // action dropped.
        try {
            Scheduler.atEntity(this, player, action);
        } catch (RuntimeException e) {
            getLogger().fine("Player gone: " + e);
        }
    }

    // ---------------------------------------------------------------------
    //  The vote
    // ---------------------------------------------------------------------

    /**
     * Draws the choices and opens the vote. {@code false} when there is nothing to vote on (a server
     * with a single map) or a vote already runs - without choices the timer waits for the next interval.
     */
    boolean startVote(long now, CommandSender by) {
        // The pool is every map with a usable world, minus the current map unless
        // vote.include-current is on.
        ArenaMap current = currentMap();
        List<ArenaMap> pool = new ArrayList<>();
        for (ArenaMap map : maps.values()) {
            if (!includeCurrent && current != null && map.id.equals(current.id)) continue;
            if (!Worlds.usable(map.world)) continue;
            pool.add(map);
        }

        // Without candidates the next try moves a whole interval ahead, so the timer does not
        // retry every second.
        if (pool.isEmpty()) {
            rotation.nextVoteAt(now + interval);
            getLogger().info("No vote: there is no other map to choose (" + maps.size()
                    + " map(s) in maps.yml, worlds must be loaded or on disk). Next try in "
                    + interval / 60_000L + " min.");
            if (by != null) message(by, "no-candidates");
            return false;
        }

        // Shuffled then cut to optionCount: with 5 candidates and 3 options, the first three after
        // the shuffle are on the ballot.
        Collections.shuffle(pool, random);
        List<String> options = new ArrayList<>();
        for (ArenaMap map : pool) {
            if (options.size() >= optionCount) break;
            options.add(map.id);
        }

        // The vote ends voteMillis after now; a false answer from Rotation is reported as
        // vote-already and nothing is announced.
        if (!rotation.startVote(options, now + voteMillis)) {
            if (by != null) message(by, "vote-already");
            return false;
        }

        Map<String, String> values = menuValues(null);
        // The full vote length in seconds, not a countdown.
        values.put("time", time(voteMillis / 1000));
        values.put("options", optionNames(options));
        announce("vote-started", values);
        getLogger().info("Vote started" + (by == null ? "" : " by " + by.getName())
                + ": " + options + ", " + voteMillis / 1000 + "s.");

        // Each online player gets the vote lines and, when on the current map, the move to the
        // lobby.
        Players.each(this, this::onVoteStart);
        // The start commands get the map that is current before the vote, or empty tokens when
        // there is none.
        runCommands(config().yaml().getStringList("vote.start-commands"),
                Map.of("map", current == null ? "" : current.id, "world", current == null ? "" : current.world));
        return true;
    }

    private String optionNames(List<String> ids) {
        List<String> names = new ArrayList<>();
        for (String id : ids) {
            ArenaMap map = map(id);
            names.add(map == null ? id : map.name);
        }
        // The separator comes from the message texts; a missing map shows its raw id.
        return String.join(text("separator", Map.of()), names);
    }

    /** Tells one player about the new vote and moves him to the lobby when he is on the map. */
    void onVoteStart(Player player) {
        // The vote lines need both permissions; the lobby move below applies to every player.
        if (player.hasPermission("skworldswap.vote") && player.hasPermission("skworldswap.notify")) sendVoteLines(player);

        ArenaMap current = currentMap();
        Location lobby = lobby();
        // The move only happens with vote.lobby on, a lobby that resolves and a current map, and
        // only for players on the current map's world.
        if (!lobbyDuringVote || lobby == null || current == null) return;
        if (!player.getWorld().getName().equals(current.world)) return;

        // The player is marked before the teleport; afterSwap and afterCancel later check the
        // moved set to decide who is brought back.
        rotation.markMoved(player.getUniqueId());
        send(player, lobby, () -> {
            leaveKit(player);
            message(player, "moved-to-lobby",
                    Map.of("time", time(voteLeft(rotation.view(), now()))));
        });
    }

    /**
     * Prints the option lines - one clickable vote line per option.
     */
    void sendVoteLines(Player player) {
        // With chat buttons off nothing is printed, including for /arena vote from a player
        // without the menu permission.
        if (!chatButtons) return;
        Rotation.View view = rotation.view();
        for (String id : view.options()) {
            ArenaMap map = map(id);
            if (map == null) continue;
            Map<String, String> values = mapValues(map, view, player);
            // Clicking the line runs /arena vote with the map's id, which reaches vote() through
            // onCommand.
            Text.sendClickable(player, prefix() + text("vote-line", values),
                    "/arena vote " + map.id, text("vote-line-hover", values));
        }
    }

    /**
     * A vote for an option - from the chat line or the menu.
     */
    void vote(Player player, String id) {
        if (!player.hasPermission("skworldswap.vote")) {
            message(player, "no-permission");
            return;
        }
        ArenaMap map = map(id);
        if (map == null) {
            message(player, "unknown-map", Map.of("name", id, "maps", String.join(", ", maps.keySet())));
            return;
        }

        // Rotation decides the outcome, with allowChange deciding whether a second choice may
        // replace the first.
        Rotation.Cast cast = rotation.cast(player.getUniqueId(), map.id, allowChange);
        // The tokens are built after the cast, so the counts and percent already include this
        // vote.
        Map<String, String> values = mapValues(map, rotation.view(), player);
        switch (cast) {
            case NOT_VOTING -> message(player, "no-vote-running",
                    Map.of("time", time(untilVote(rotation.view(), now()))));
            case NOT_AN_OPTION -> message(player, "not-an-option",
                    Map.of("map", map.name, "options", optionNames(rotation.view().options())));
            case LOCKED -> message(player, "vote-locked", values);
            case SAME -> message(player, "vote-same", values);
            case CHANGED -> {
                message(player, "vote-changed", values);
                sound(player, "vote");
            }
            case OK -> {
                message(player, "voted", values);
                sound(player, "vote");
            }
        }
    }

    /**
     * Ends the vote: draws the winner, schedules the next vote and either swaps the map
     * (including the players' moves) or stays put. {@code false} when no vote is running.
     */
    boolean endVote(long now, CommandSender by) {
        // The predicate tells Rotation which ids may win: a known map whose world is usable.
        Rotation.Result result = rotation.finish(now, interval, randomWithoutVotes, random,
                id -> map(id) != null && Worlds.usable(map(id).world));
        // A null result means no vote was running; only a command sender is told.
        if (result == null) {
            if (by != null) message(by, "no-vote-running",
                    Map.of("time", time(untilVote(rotation.view(), now))));
            return false;
        }

        ArenaMap winner = map(result.winner());
        ArenaMap old = map(result.old());
        // The world is loaded now, so a world that was not loaded at startup can still be swapped
        // to.
        World world = winner == null ? null
                : Worlds.load(winner.world, winner.environment, getLogger(), "map '" + winner.id + "'");

        if (winner == null || world == null) {
            // The chosen world has vanished between the start and the end (deleted, config broken):
            // the old map stays.
            rotation.force(result.old(), now, interval);
            getLogger().warning("The vote picked '" + result.winner() + "', but its world could not be loaded - '"
                    + result.old() + "' stays.");
            announce("swap-failed", Map.of("map", winner == null ? result.winner() : winner.name));
            // Players moved to the lobby for the vote are brought back to the map that stays.
            Players.each(this, p -> afterCancel(p, result.moved()));
            return true;
        }

        Map<String, String> values = mapValues(winner, rotation.view(), null);
        // The count and total are taken from the result, not from the view built above.
        values.put("map_votes", String.valueOf(result.counts().getOrDefault(winner.id, 0)));
        values.put("votes", String.valueOf(result.total()));
        values.put("old", old == null ? "-" : old.name);
        values.put("time", time(interval / 1000));

        // Reported before the swap and the teleports.
        String key = result.winner().equals(result.old()) ? "vote-kept"
                : result.total() == 0 ? "vote-ended-random"
                : result.byChance() ? "vote-ended-tie" : "vote-ended";
        announce(key, values);
        getLogger().info("Vote ended" + (by == null ? "" : " by " + by.getName()) + ": " + result.counts()
                + " -> '" + result.winner() + "'" + (result.byChance() ? " (by chance)" : "") + ".");

        // The world the players leave; null when there was no old map, which afterSwap then
        // ignores.
        String from = old == null ? null : old.world;
        // Swap commands run only when the map really changed.
        if (!result.winner().equals(result.old())) {
            runCommands(config().yaml().getStringList("swap.commands"),
                    Map.of("map", winner.id, "world", winner.world,
                            "old_map", old == null ? "" : old.id,
                            "old_world", from == null ? "" : from));
        }

        // Every online player is checked against the old world and the moved set.
        Players.each(this, player -> afterSwap(player, from, winner, result.moved()));
        return true;
    }

    /** What happens to one player when the map moves. */
    void afterSwap(Player player, String from, ArenaMap winner, Set<UUID> moved) {
        String world = player.getWorld().getName();
        Location lobby = lobby();
        // Worlds are compared by name; a lobby whose world is not loaded counts as not in the
        // lobby.
        boolean inLobby = lobby != null && lobby.getWorld() != null && world.equals(lobby.getWorld().getName());

        // A player moved for the vote and still in the lobby returns only with bringBack on; the
        // return also keeps him out of the old-map branch.
        if (moved.contains(player.getUniqueId()) && inLobby) {
            if (bringBack) join(player, false);
            return;
        }
        // Players still on the old world are handled only when the new map uses another world,
        // since two maps may share one world.
        if (from != null && world.equals(from) && !from.equals(winner.world)) {
            // Still on the old map: take along to the new one, or send to the lobby.
            if (moveRemaining) join(player, false);
            else toLobby(player, true);
        }
    }

    /** A vote without a swap: who was moved to the lobby for it is brought back. */
    void afterCancel(Player player, Set<UUID> moved) {
        // Only players moved for the vote come back, only with bringBack on, and only if they are
        // still in the lobby's world.
        if (!moved.contains(player.getUniqueId()) || !bringBack) return;
        Location lobby = lobby();
        if (lobby == null || lobby.getWorld() == null) return;
        if (player.getWorld().getName().equals(lobby.getWorld().getName())) join(player, false);
    }

    /**
     * Cancels the running vote and schedules the next one in a full interval.
     */
    boolean cancelVote(long now, CommandSender by) {
        // A null answer means no vote was running; the caller then tells the sender.
        Set<UUID> moved = rotation.cancel(now, interval);
        if (moved == null) return false;
        announce("vote-cancelled", menuValues(null));
        getLogger().info("Vote cancelled" + (by == null ? "" : " by " + by.getName()) + ".");
        Players.each(this, player -> afterCancel(player, moved));
        return true;
    }

    /**
     * Sets {@code map} directly as the current one - no vote, but the same consequences as a vote.
     */
    boolean forceSwap(ArenaMap map, long now, CommandSender by) {
        // The world is loaded first, so a failed load leaves the rotation untouched.
        World world = Worlds.load(map.world, map.environment, getLogger(), "map '" + map.id + "'");
        if (world == null) {
            if (by != null) message(by, "world-missing", Map.of("world", map.world));
            return false;
        }
        // Forcing returns the previous id and the players moved to the lobby, which afterSwap
        // needs like after a vote.
        Rotation.Forced forced = rotation.force(map.id, now, interval);
        Set<UUID> moved = forced.moved();
        String previous = forced.old();
        ArenaMap old = map(previous);

        Map<String, String> values = mapValues(map, rotation.view(), null);
        values.put("old", old == null ? "-" : old.name);
        values.put("time", time(interval / 1000));
        announce("swapped", values);
        getLogger().info("Map swapped to '" + map.id + "'" + (by == null ? "" : " by " + by.getName()) + ".");

        String from = old == null ? null : old.world;
        // Swapping to the map that is already current skips the swap commands but still announces
        // and moves players.
        if (!map.id.equals(previous)) {
            runCommands(config().yaml().getStringList("swap.commands"),
                    Map.of("map", map.id, "world", map.world, "old_map", old == null ? "" : old.id,
                            "old_world", from == null ? "" : from));
        }
        Players.each(this, player -> afterSwap(player, from, map, moved));
        return true;
    }

    // ---------------------------------------------------------------------
    //  Moving players
    // ---------------------------------------------------------------------

    /**
     * Sends {@code player} to the current map - at a random spawn point - with the kit and the join
     * commands. {@code fromCommand}: a manual /arena join, which is denied during the vote while
     * players wait in the lobby.
     */
    void join(Player player, boolean fromCommand) {
        // The permission is checked only for the command; swaps and returns from the lobby always
        // move the player.
        if (fromCommand && !player.hasPermission("skworldswap.join")) {
            message(player, "no-permission");
            return;
        }
        ArenaMap map = currentMap();
        if (map == null) {
            message(player, "no-map");
            return;
        }
        Rotation.View view = rotation.view();
        // A manual join is refused only while the vote sends players to the lobby and a lobby
        // exists, so players do not walk back onto the map being voted away.
        if (fromCommand && view.voting() && lobbyDuringVote && lobby() != null) {
            message(player, "join-during-vote", Map.of("time", time(voteLeft(view, now()))));
            return;
        }

        // Only a loaded world is used here; loading is left to startup, addMap and the swap paths.
        World world = Bukkit.getWorld(map.world);
        if (world == null) {
            message(player, "world-missing", Map.of("world", map.world));
            return;
        }

        // The kit, protection, message and sound wait until the teleport has arrived and then run
        // on the player's thread.
        send(player, map.landing(world, random), () -> {
            joinKit(player, map);
            // A manual join uses the after-join setting, a move caused by a swap the after-swap
            // setting.
            protect(player, fromCommand ? protectAfterJoin : protectAfterSwap);
            message(player, "joined", mapValues(map, rotation.view(), player));
            sound(player, "join");
        });
    }

    /**
     * Gives {@code player} the grace period - when {@code enabled} and protection is configured.
     */
    void protect(Player player, boolean enabled) {
        // The length is read once, so a reload at the same moment cannot mix two values.
        long millis = protectionMillis;
        if (!enabled || millis <= 0) return;
        // The deadline is absolute time; tickProtection compares it with now on each run.
        protectedUntil.put(player.getUniqueId(), now() + millis);
        // The first bar is shown at once instead of waiting up to a second for the timer.
        String bar = protectionBar(millis);
        if (!bar.isEmpty()) Text.actionBar(player, bar);
    }

    /**
     * Sends {@code player} to the lobby. {@code takeKit}: also take the map items back when
     * configured (see {@link #leaveKit}).
     */
    void toLobby(Player player, boolean takeKit) {
        // Without a set lobby the main world's spawn is used; only when there is no world at all
        // does the player get no-lobby.
        Location lobby = fallbackLobby();
        if (lobby == null) {
            message(player, "no-lobby");
            return;
        }
        send(player, lobby, () -> {
            if (takeKit) leaveKit(player);
            message(player, "left");
        });
    }

    /**
     * Teleports {@code player} to {@code destination} and runs {@code onArrival} on his own thread
     * once the teleport succeeded.
     */
    private void send(Player player, Location destination, Runnable onArrival) {
        try {
            // Two hops: the teleport starts on the player's thread, and its callback schedules
            // onArrival there again; a failed teleport only sends teleport-failed.
            Scheduler.atEntity(this, player, () -> Teleports.nach(this, player, destination, arrived -> {
                if (!arrived) {
                    message(player, "teleport-failed");
                    return;
                }
                // The player may have disconnected in the meantime - then nothing happens.
                try {
                    Scheduler.atEntity(this, player, onArrival);
                } catch (RuntimeException e) {
                    getLogger().fine("Player gone after the teleport: " + e);
                }
            }));
        } catch (RuntimeException e) {
            getLogger().fine("Player gone before the teleport: " + e);
        }
    }

    /**
     * Hands out the join kit for {@code map}: clearing, effects, healing, game mode, items and
     * the join commands.
     */
    void joinKit(Player player, ArenaMap map) {
        // The kit steps run in order: clear inventory, clear effects, heal, game mode, items, then
        // the join commands.
        if (clearOnJoin) player.getInventory().clear();

        if (clearEffects) {
            Collection<PotionEffect> active = player.getActivePotionEffects();
            // A copy of the active effects is iterated, because removing an effect changes the
            // player's collection.
            if (active != null) for (PotionEffect effect : List.copyOf(active)) player.removePotionEffect(effect.getType());
        }
        if (heal) {
            double max = player.getMaxHealth();
            // Health is only set when the maximum is above 0.
            if (max > 0) player.setHealth(max);
            player.setFoodLevel(20);
            player.setSaturation(5f);
            player.setFireTicks(0);
        }
        GameMode mode = joinMode;
        // The game mode is only changed when it differs, so a player already in it sees no change.
        if (mode != null && player.getGameMode() != mode) player.setGameMode(mode);

        // Each stack is cloned so the configured items stay unchanged; whatever does not fit in
        // the inventory is dropped at the player's feet.
        for (ItemStack item : joinItems)
            for (ItemStack leftover : player.getInventory().addItem(item.clone()).values())
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);

        List<String> commands = config().yaml().getStringList("join.commands");
        // An empty command list ends the kit early, without building the token map.
        if (commands.isEmpty()) return;
        runCommands(commands, Map.of("player", player.getName(), "uuid", player.getUniqueId().toString(),
                "map", map.id, "world", map.world));
    }

    /**
     * Clears the inventory on leaving - only when configured.
     */
    void leaveKit(Player player) {
        if (clearOnLeave) player.getInventory().clear();
    }

    /**
     * Executes commands as the console once the tokens have been substituted. The whole list
     * runs on the global thread.
     */
    private void runCommands(List<String> commands, Map<String, String> values) {
        // Tokens are filled in now, on the calling thread; only the finished lines are handed to
        // the global thread.
        if (commands.isEmpty()) return;
        List<String> resolved = new ArrayList<>();
        for (String raw : commands) {
            String command = Text.apply(raw.trim(), values);
            // One leading slash is removed, so "/say hi" and "say hi" both dispatch as "say hi";
            // lines that end up empty are dropped.
            if (command.startsWith("/")) command = command.substring(1);
            if (!command.isEmpty()) resolved.add(command);
        }

        // The whole list runs on the global thread in order.
        Scheduler.global(this, () -> {
            for (String command : resolved) {
                try {
                    // A command the server does not understand or that throws is logged, and the
                    // remaining commands still run.
                    if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                        getLogger().warning("Command was not understood: /" + command);
                    }
                } catch (RuntimeException e) {
                    getLogger().warning("Command failed: /" + command + " - " + e);
                }
            }
        });
    }

    // ---------------------------------------------------------------------
    //  Chat
    // ---------------------------------------------------------------------

    /**
     * Sends a message to everyone who may see it and puts it into the console.
     */
    void announce(String key, Map<String, String> values) {
        String message = text(key, values);
        // An empty message text switches the announcement off completely, including the console
        // line.
        if (message.isEmpty()) return;

        String line = Text.chat(prefix() + message);

        // The console gets the text without the prefix and without colour codes.
        if (config().yaml().getBoolean("announce-console", true)) getLogger().info(Text.strip(message));
        Players.each(this, player -> {
            // Only players with the notify permission see announcements.
            if (player.hasPermission("skworldswap.notify")) player.sendMessage(line);
        });
    }

    // ---------------------------------------------------------------------
    //  Game events
    // ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Every join is counted, even when the stale check below is off.
        track(player);
        if (!staleToLobby || lobby() == null) return;

        String world = player.getWorld().getName();
        ArenaMap current = currentMap();
        // A player who logs in on a map world that is no longer current is stale; so is one on the
        // current map while a vote sends players to the lobby.
        boolean abandoned = isMapWorld(world) && (current == null || !current.world.equals(world));
        boolean inVote = rotation.view().voting() && lobbyDuringVote && current != null && current.world.equals(world);
        if (abandoned || inVote) {
            // Only the vote case is marked as moved, so that player alone is brought back after
            // the vote.
            if (inVote) rotation.markMoved(player.getUniqueId());
            toLobby(player, true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // All per-player entries are dropped on quit, so the maps do not grow with players who
        // left.
        worldOf.remove(event.getPlayer().getUniqueId());
        diedIn.remove(event.getPlayer().getUniqueId());
        protectedUntil.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        track(player);
        // Leaving the current map's world ends the grace period; any world change is also counted
        // for the menu.
        if (!protectedUntil.isEmpty()) {
            ArenaMap current = currentMap();
            if (current == null || !current.world.equals(player.getWorld().getName()))
                protectedUntil.remove(player.getUniqueId());
        }
    }

    /**
     * Records where the player died, ends his protection and rewards the killer.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player dead = event.getEntity();
        String world = dead.getWorld().getName();
        // Kept so onRespawn knows the death world even though the player's world may change on
        // respawn.
        diedIn.put(dead.getUniqueId(), world);
        // Dying ends your own grace period.
        protectedUntil.remove(dead.getUniqueId());
        rewardKill(dead, dead.getKiller(), world);
        // On Folia the respawn rules are applied by polling instead of in onRespawn.
        if (Scheduler.folia()) awaitFoliaRespawn(dead, world);
    }

    /**
     * On Folia the respawn is handled here instead of in {@link #onRespawn}: checks every few ticks
     * on the player's thread until he is no longer dead, then applies the respawn rules.
     */
    private void awaitFoliaRespawn(Player dead, String oldWorld) {
        // Checks again every 5 ticks on the player's thread; a player who goes offline ends the
        // polling, one still dead schedules the next check.
        Scheduler.later(this, () -> onPlayerThread(dead, () -> {
            if (!dead.isOnline()) return;
            if (dead.isDead()) {
                awaitFoliaRespawn(dead, oldWorld);
                return;
            }
            afterFoliaRespawn(dead, oldWorld);
        }), 5);
    }

    private void afterFoliaRespawn(Player dead, String oldWorld) {
        // The death world is passed in directly, so the stored entry is only cleared.
        diedIn.remove(dead.getUniqueId());
        ArenaMap map = currentMap();
        // The same rules as onRespawn: only a death on the current map's world counts, and default
        // leaves the respawn to the server.
        if (map == null || !oldWorld.equals(map.world) || respawnWhere.equals("default")) return;

        if (respawnWhere.equals("lobby")) {
            Location lobby = lobby();
            // The lobby teleport has nothing to do on arrival.
            if (lobby != null) send(dead, lobby, () -> {});
            return;
        }

        World world = Bukkit.getWorld(map.world);
        if (world == null) return;
        // Already on the map world - no teleport.
        if (dead.getWorld().getName().equals(map.world)) return;

        // The kit and protection follow the teleport; the protection uses the after-respawn
        // setting.
        send(dead, map.landing(world, random), () -> {
            if (respawnKit) joinKit(dead, map);
            protect(dead, protectAfterRespawn);
        });
    }

    /**
     * Runs the kill reward commands for the killer - only for a kill on the current map, with the
     * current multiplier applied to the amount.
     */
    private void rewardKill(Player dead, Player killer, String world) {
        // No reward without a killer, or for killing yourself.
        if (killer == null || killer.getUniqueId().equals(dead.getUniqueId())) return;
        List<String> commands = config().yaml().getStringList("kill-rewards.commands");
        ArenaMap map = currentMap();
        // Rewards need commands and a current map, and the death must have happened on that map's
        // world.
        if (commands.isEmpty() || map == null || !map.world.equals(world)) return;

        double factor = multiplierNow();
        // The amount is multiplied by the factor in force: an amount of 10 during a x2 phase gives
        // the amount token "20". The player token is the killer's name, like killer.
        double amount = config().yaml().getDouble("kill-rewards.amount", 0.0);
        runCommands(commands, Map.of(
                "killer", killer.getName(), "player", killer.getName(), "victim", dead.getName(),
                "map", map.id, "world", map.world,
                "multiplier", number(factor), "amount", number(amount * factor)));
    }

    /**
     * Cancels damage on protected players. Void, kill and suicide damage is never cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProtectedDamage(EntityDamageEvent event) {
        // Only players are protected, and nothing is checked when nobody is protected.
        if (protectedUntil.isEmpty() || !(event.getEntity() instanceof Player player)) return;
        String cause = event.getCause().name();
        // Causes are compared by name, so void, kill and suicide damage always go through, even
        // for protected players.
        boolean selfInflicted = cause.equals("VOID") || cause.equals("KILL") || cause.equals("SUICIDE");
        if (protectionLeft(player.getUniqueId()) > 0 && !selfInflicted) {
            event.setCancelled(true);
            return;
        }
        // With end-on-attack on, onProtectedAttack deals with attackers by ending their protection
        // instead of blocking their hits.
        if (protectionEndsOnAttack) return;
        // Protection does not end on attack: a protected attacker may not deal damage either.
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            Player attacker = attacker(byEntity.getDamager());
            // A protected attacker's hit on another player is cancelled; a hit on yourself is not.
            if (attacker != null && attacker != player && protectionLeft(attacker.getUniqueId()) > 0) event.setCancelled(true);
        }
    }

    /**
     * Attacking another player ends your OWN grace period.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProtectedAttack(EntityDamageByEntityEvent event) {
        // MONITOR with ignoreCancelled only sees hits that went through, so a hit on a protected
        // player, already cancelled in onProtectedDamage, does not end the attacker's protection.
        if (protectedUntil.isEmpty() || !protectionEndsOnAttack || !(event.getEntity() instanceof Player victim)) return;
        Player attacker = attacker(event.getDamager());
        if (attacker == null || attacker == victim || protectionLeft(attacker.getUniqueId()) <= 0) return;

        // The entry is removed here rather than waiting for the timer, and the attacker is told on
        // his own thread.
        protectedUntil.remove(attacker.getUniqueId());
        onPlayerThread(attacker, () -> message(attacker, "protection-ended-attack"));
    }

    /**
     * The player behind a hit - directly, or as the shooter of a projectile.
     */
    private static Player attacker(Entity damager) {
        if (damager instanceof Player player) return player;
        // A projectile counts for the player who shot it; other shooters, such as dispensers, give
        // null.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) return shooter;
        return null;
    }

    /**
     * Sets the respawn point - when the player died in the map world, not, say, in the lobby.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // The stored death world is removed in the same step; without one the player's current
        // world is used.
        String from = diedIn.remove(player.getUniqueId());
        if (from == null) from = player.getWorld().getName();

        ArenaMap map = currentMap();
        // Only deaths on the current map's world are handled; default leaves the respawn point to
        // the server.
        if (map == null || !from.equals(map.world) || respawnWhere.equals("default")) return;

        if (respawnWhere.equals("lobby")) {
            Location lobby = lobby();
            // Without a resolvable lobby the server's respawn point stays.
            if (lobby != null) event.setRespawnLocation(lobby);
            return;
        }
        World world = Bukkit.getWorld(map.world);
        if (world == null) return;

        // The respawn point is a landing spot of the current map; protection starts at the event,
        // before the player has actually respawned.
        event.setRespawnLocation(map.landing(world, random));
        protect(player, protectAfterRespawn);
        if (!respawnKit) return;

        try {
            // The kit is scheduled on the player's thread so it is handed out after the respawn
            // event is done.
            Scheduler.atEntity(this, player, () -> joinKit(player, map));
        } catch (RuntimeException e) {
            getLogger().fine("Respawn kit skipped: " + e);
        }
    }

    // ---------------------------------------------------------------------
    //  maps.yml
    // ---------------------------------------------------------------------

    /**
     * Changes {@code maps.yml}, reloads the maps and tells the sender if the file is broken or
     * could not be written.
     */
    private boolean editMaps(CommandSender sender, Consumer<YamlConfiguration> change) {
        synchronized (fileLock) {
            File onDisk = new File(getDataFolder(), "maps.yml");
            ConfigFile.shared(this, "maps.yml").load(false);

            // A fresh document read straight from disk; a missing file gives an empty document
            // that the change then fills.
            YamlConfiguration data = new YamlConfiguration();
            try {
                if (onDisk.isFile()) data.load(onDisk);
            } catch (IOException | InvalidConfigurationException e) {
                getLogger().severe("maps.yml has a YAML error and was NOT changed: " + e.getMessage());
                message(sender, "file-broken");
                return false;
            }
            // The change edits this copy only; nothing is in memory until the write below
            // succeeds.
            change.accept(data);
            try {
                data.save(onDisk);
            } catch (IOException e) {
                getLogger().warning("Could not write maps.yml: " + e);
                message(sender, "file-broken");
                return false;
            }
            // Reloaded inside the lock, so maps and lobby in memory match the file just written.
            YamlConfiguration reread = ConfigFile.shared(this, "maps.yml").load(false).yaml();
            maps = ArenaMap.readAll(reread, getLogger());
            String l = reread.getString("lobby", "");
            lobby = l == null ? "" : l.trim();
        }
        return true;
    }

    /**
     * The path segment exactly as it appears in the file - so uppercase keys stay as they are.
     */
    private static String key(YamlConfiguration data, String id) {
        // Finds an existing key that matches ignoring case: an id of desert with a key of Desert
        // in the file gives Desert, so the write hits that entry instead of adding a second one.
        // Without a match the id is returned as given.
        var section = data.getConfigurationSection("maps");
        if (section != null) for (String key : section.getKeys(false)) if (key.equalsIgnoreCase(id)) return key;
        return id;
    }

    // ---------------------------------------------------------------------
    //  Commands
    // ---------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The subcommand is matched lowercased; no arguments at all opens the menu for players.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // One time for the whole command, so start, end and cancel use the same moment as their
        // messages.
        long now = now();

        switch (sub) {
            case "" -> {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("skworldswap.menu")) {
                        message(player, "no-permission");
                    } else {
                        sound(player, "menu-open");
                        new VoteMenu(player, this).open();
                    }
                } else {
                    usage(sender);
                }
            }
            case "join" -> {
                if (sender instanceof Player player) join(player, true);
                else message(sender, "players-only");
            }
            case "leave" -> {
                // The leave command is gated by the join permission, not a separate one.
                if (!(sender instanceof Player player)) { message(sender, "players-only"); break; }
                if (!player.hasPermission("skworldswap.join")) { message(player, "no-permission"); break; }
                toLobby(player, true);
            }
            case "vote" -> {
                if (!(sender instanceof Player player)) { message(sender, "players-only"); break; }
                if (args.length < 2) {
                    // Without a map: the menu when allowed, otherwise the vote lines.
                    if (player.hasPermission("skworldswap.menu")) new VoteMenu(player, this).open();
                    else sendVoteLines(player);
                } else {
                    vote(player, args[1]);
                }
            }
            case "info" -> info(sender);
            case "maps" -> listMaps(sender);

            case "setlobby" -> { if (allowed(sender, "skworldswap.setup")) setLobby(sender); }
            case "addmap" -> { if (allowed(sender, "skworldswap.setup")) addMap(sender, args); }
            case "setspawn" -> { if (allowed(sender, "skworldswap.setup")) setSpawn(sender, args, false); }
            case "clearspawns" -> { if (allowed(sender, "skworldswap.setup")) setSpawn(sender, args, true); }
            case "removemap" -> { if (allowed(sender, "skworldswap.setup")) removeMap(sender, args); }

            // The confirmation is sent only when the vote really started; startVote reports its
            // own refusals.
            case "startvote" -> { if (allowed(sender, "skworldswap.control") && startVote(now, sender)) message(sender, "vote-started-by"); }
            // endVote reports a missing vote to the sender by itself.
            case "endvote" -> { if (allowed(sender, "skworldswap.control")) endVote(now, sender); }
            case "cancelvote" -> {
                // cancelVote says nothing on failure, so the no-vote message is sent here.
                if (allowed(sender, "skworldswap.control") && !cancelVote(now, sender))
                    message(sender, "no-vote-running", Map.of("time", time(untilVote(rotation.view(), now))));
            }
            case "swap" -> {
                if (!allowed(sender, "skworldswap.control")) break;
                ArenaMap map = args.length < 2 ? null : map(args[1]);
                if (map == null) {
                    message(sender, "unknown-map", Map.of("name", args.length < 2 ? "" : args[1],
                            "maps", String.join(", ", maps.keySet())));
                } else {
                    // forceSwap reports a world that cannot be loaded to the sender.
                    forceSwap(map, now, sender);
                }
            }
            case "reload" -> {
                if (!allowed(sender, "skworldswap.reload")) break;
                reload();
                // The count is read after the reload, so it shows the maps now in maps.yml.
                message(sender, "reloaded", Map.of("maps", String.valueOf(maps.size())));
            }
            default -> usage(sender);
        }
        return true;
    }

    /**
     * A /arena reload - settings, maps and a new vote timer.
     */
    void reload() {
        // The config is reread first, then the settings and worlds are applied from it.
        reloadConfigFile();
        warnedNoLobby = false;
        applySettings();
        loadWorlds();
        // When the current map is gone from maps.yml, the first usable map replaces it.
        if (currentMap() == null) rotation.replaceCurrent(firstMap());

        // The interval may have shrunk: never wait longer than one new interval for the next vote.
        Rotation.View view = rotation.view();
        // Example: with 50 minutes left and an interval now of 10 minutes, the next vote moves to
        // 10 minutes from now; a longer interval leaves the schedule alone.
        if (!view.voting() && view.nextVoteAt() != Long.MAX_VALUE && view.nextVoteAt() - now() > interval)
            rotation.nextVoteAt(now() + interval);
        // The timer is restarted after the settings are in place.
        startTicker();

        // Open menus are closed, so they are rebuilt from the new menu file when opened again.
        Menus.closeAll(this, holder -> holder instanceof Menu m && m.isOwnedBy(this));
    }

    private boolean allowed(CommandSender sender, String permission) {
        // A refused sender is told no-permission here, so callers only need the boolean.
        if (sender.hasPermission(permission)) return true;
        message(sender, "no-permission");
        return false;
    }

    private void usage(CommandSender sender) {
        // Players and the console get different usage texts; setup and control lines follow by
        // permission.
        message(sender, sender instanceof Player ? "usage" : "usage-console");
        if (sender.hasPermission("skworldswap.setup"))
            message(sender, "usage-setup");
        if (sender.hasPermission("skworldswap.control"))
            message(sender, "usage-control");
    }

    private void info(CommandSender sender) {
        Rotation.View view = rotation.view();
        // The console has no viewer, so its voted token reads as none.
        Map<String, String> values = menuValues(sender instanceof Player player ? player : null);
        values.put("lobby", lobby() == null ? text("lobby-unset", Map.of()) : text("lobby-set", Map.of()));
        message(sender, "info-map", values);
        message(sender, view.voting() ? "info-voting" : "info-next", values);
        if (view.voting()) {
            // One line per option.
            for (String id : view.options()) {
                ArenaMap map = map(id);
                if (map != null) message(sender, "info-option",
                        mapValues(map, view, sender instanceof Player player ? player : null));
            }
        }
        // Either the running phase or, when enabled, no vote runs and one is scheduled, the time
        // until it starts; otherwise nothing about it.
        if (doubleOn) {
            message(sender, "info-double", values);
        } else if (doubleEnabled && !view.voting() && view.nextVoteAt() != Long.MAX_VALUE) {
            values.put("time", time(doubleIn(view, now())));
            message(sender, "info-double-next", values);
        }
        if (sender.hasPermission("skworldswap.setup")) message(sender, "info-lobby", values);
    }

    private void listMaps(CommandSender sender) {
        if (maps.isEmpty()) {
            message(sender, "no-maps");
            return;
        }
        Rotation.View view = rotation.view();
        message(sender, "maps-header", Map.of("count", String.valueOf(maps.size())));
        for (ArenaMap map : maps.values()) {
            Map<String, String> values = mapValues(map, view, sender instanceof Player player ? player : null);
            // Three states: the world is loaded, only Worlds.usable accepts it, or neither.
            values.put("loaded", text(Bukkit.getWorld(map.world) != null ? "loaded"
                    : Worlds.usable(map.world) ? "on-disk" : "missing", Map.of()));
            // The current map is listed with its own entry format.
            message(sender, map.id.equals(view.current()) ? "maps-entry-current" : "maps-entry", values);
        }
    }

    /**
     * The lobby, with the position of the spot where the command was entered.
     */
    private void setLobby(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            message(sender, "players-only");
            return;
        }
        Location at = player.getLocation();
        // Stored as the world name, a space, then Spawn.write, which is what lobby() splits and
        // parses again.
        String value = at.getWorld().getName() + " " + new ArenaMap.Spawn(at.getX(), at.getY(), at.getZ(),
                at.getYaw(), at.getPitch()).write();

        // A warning rather than a refusal: a lobby on a map world is allowed.
        if (isMapWorld(at.getWorld().getName())) message(player, "lobby-on-map");

        // A failed write has already told the sender, so nothing else happens.
        if (!editMaps(player, data -> data.set("lobby", value))) return;
        message(player, "lobby-set-done", Map.of("world", at.getWorld().getName(),
                "x", String.valueOf(at.getBlockX()), "y", String.valueOf(at.getBlockY()),
                "z", String.valueOf(at.getBlockZ())));
        sound(player, "success");
        getLogger().info(player.getName() + " set the lobby to " + value + ".");
    }

    /**
     * Registers a map. With no world given: the one the sender is standing in (only a player can do
     * that).
     */
    private void addMap(CommandSender sender, String[] args) {
        if (args.length < 2) { usage(sender); return; }
        String rawId = args[1];
        // The name is checked as typed, then lowercased for the id.
        if (!ArenaMap.validId(rawId)) {
            message(sender, "bad-name");
            return;
        }
        String id = rawId.toLowerCase(Locale.ROOT);

        // A given world name wins; without one only a player can add the world he stands in.
        String world;
        if (args.length >= 3) {
            world = args[2];
        } else if (sender instanceof Player player) {
            world = player.getWorld().getName();
        } else {
            message(sender, "usage-console");
            return;
        }
        // Ids are compared lowercased, so Desert and desert count as the same map.
        if (map(id) != null) {
            message(sender, "map-exists", Map.of("id", id));
            return;
        }
        World loaded = Bukkit.getWorld(world);
        // The world must be loaded or have a folder on disk; nothing is created.
        if (loaded == null && !Worlds.folderExists(world)) {
            message(sender, "world-missing", Map.of("world", world));
            return;
        }

        // One canonical name: the world as the server calls it (case included).
        final String realWorld = loaded == null ? world : loaded.getName();
        // The display name is a fixed colour prefix plus the name as typed with its first letter
        // uppercased: desert gives Desert after the prefix.
        String name = "&#FFD900"
                + Character.toUpperCase(rawId.charAt(0)) + rawId.substring(1);
        // A world only on disk has no environment to read and is stored as NORMAL.
        String environment = loaded == null ? "NORMAL" : loaded.getEnvironment().name();

        if (!editMaps(sender, data -> {
            // New entries use the lowercased id as key.
            String base = "maps." + id + ".";
            data.set(base + "name", name);
            data.set(base + "icon", "GRASS_BLOCK");
            data.set(base + "world", realWorld);
            // A CUSTOM environment is stored as NORMAL.
            data.set(base + "environment", environment.equals("CUSTOM") ? "NORMAL" : environment);
            data.set(base + "spawns", List.of());
            data.set(base + "description", List.of());
        })) return;
        // A world that is only on disk is loaded now, as at startup - else the map cannot be joined.
        loadWorlds();

        // The first map registered becomes the current map.
        if (currentMap() == null) rotation.replaceCurrent(id);

        message(sender, "map-added", Map.of("map", Text.chat(name), "id", id, "world", realWorld));
        getLogger().info(sender.getName() + " added map '" + id + "' (world " + realWorld + ").");
    }

    /**
     * Adds a spawn point for {@code /arena setspawn <map>} - or, with {@code reset}, removes them all.
     */
    private void setSpawn(CommandSender sender, String[] args, boolean reset) {
        ArenaMap map = args.length < 2 ? null : map(args[1]);
        if (map == null) {
            message(sender, "unknown-map", Map.of("name", args.length < 2 ? "" : args[1],
                    "maps", String.join(", ", maps.keySet())));
            return;
        }
        if (reset) {
            // Clearing writes an empty list under the file's own key for the map.
            if (editMaps(sender, data -> data.set("maps." + key(data, map.id) + ".spawns", List.of())))
                message(sender, "spawns-cleared", Map.of("map", map.name));
            return;
        }
        if (!(sender instanceof Player player)) {
            message(sender, "players-only");
            return;
        }
        Location at = player.getLocation();
        // A spawn must be set from inside the map's own world.
        if (!at.getWorld().getName().equals(map.world)) {
            message(player, "spawn-wrong-world", Map.of("map", map.name, "world", map.world));
            return;
        }
        String value = new ArenaMap.Spawn(at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()).write();
        // A one-slot array, so the lambda can hand the new spawn count back out.
        int[] count = {0};
        if (!editMaps(player, data -> {
            String path = "maps." + key(data, map.id) + ".spawns";
            // The existing spawns are copied, the new one appended and the list written back;
            // count holds the new total.
            List<String> spawns = new ArrayList<>(data.getStringList(path));
            spawns.add(value);
            count[0] = spawns.size();
            data.set(path, spawns);
        })) return;
        message(player, "spawn-added", Map.of("map", map.name, "count", String.valueOf(count[0])));
        sound(player, "success");
    }

    /**
     * Removes a map from {@code maps.yml}; the world stays. The current map and the maps on the
     * ballot cannot be removed, and removal needs a "confirm".
     */
    private void removeMap(CommandSender sender, String[] args) {
        ArenaMap map = args.length < 2 ? null : map(args[1]);
        if (map == null) {
            message(sender, "unknown-map", Map.of("name", args.length < 2 ? "" : args[1],
                    "maps", String.join(", ", maps.keySet())));
            return;
        }
        Rotation.View view = rotation.view();
        // The current map and any map on the running ballot are refused, so the vote cannot end on
        // a missing map.
        if (map.id.equals(view.current()) || view.options().contains(map.id)) {
            message(sender, "map-in-use", Map.of("map", map.name));
            return;
        }
        // Without confirm as the third word only the confirmation prompt is sent.
        if (!(args.length >= 3 && args[2].equalsIgnoreCase("confirm"))) {
            message(sender, "remove-confirm", Map.of("map", map.name, "id", map.id));
            return;
        }
        // Setting the key to null removes the whole map section from maps.yml.
        if (!editMaps(sender, data -> data.set("maps." + key(data, map.id), null))) return;
        message(sender, "map-removed", Map.of("map", map.name, "world", map.world));
        getLogger().info(sender.getName() + " removed map '" + map.id + "' from maps.yml (the world stays).");
    }

    // ---------------------------------------------------------------------
    //  Tab completion
    // ---------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // The base commands are always offered; setup, control and reload only to those
            // allowed to use them.
            List<String> all = new ArrayList<>(List.of("join", "leave", "vote", "info", "maps"));
            if (sender.hasPermission("skworldswap.setup"))
                all.addAll(List.of("setlobby", "addmap", "setspawn", "clearspawns", "removemap"));
            if (sender.hasPermission("skworldswap.control"))
                all.addAll(List.of("startvote", "endvote", "cancelvote", "swap"));
            if (sender.hasPermission("skworldswap.reload")) all.add("reload");
            return startingWith(all, args[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            // Any sender is offered the current ballot after vote.
            if (sub.equals("vote")) return startingWith(rotation.view().options(), args[1]);
            boolean setup = switch (sub) {
                case "setspawn", "clearspawns", "removemap" -> sender.hasPermission("skworldswap.setup");
                case "swap" -> sender.hasPermission("skworldswap.control");
                default -> false;
            };
            // Map ids are offered only to senders who may use the subcommand.
            if (setup) return startingWith(new ArrayList<>(maps.keySet()), args[1]);
        }
        if (args.length == 3 && sub.equals("addmap") && sender.hasPermission("skworldswap.setup")) {
            List<String> worlds = new ArrayList<>();
            // addmap's third word completes from the loaded worlds only.
            for (World world : Bukkit.getWorlds()) worlds.add(world.getName());
            return startingWith(worlds, args[2]);
        }
        if (args.length == 3 && sub.equals("removemap") && sender.hasPermission("skworldswap.setup"))
            return startingWith(List.of("confirm"), args[2]);
        return List.of();
    }

    private static List<String> startingWith(List<String> candidates, String typed) {
        String lower = typed.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        // Matching ignores case, but the candidates are returned as they are: typing DE offers
        // desert.
        for (String candidate : candidates) if (candidate.toLowerCase(Locale.ROOT).startsWith(lower)) result.add(candidate);
        return result;
    }
}
