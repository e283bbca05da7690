// Stand-in for the Paper server (not the real server): worlds, players, plugins, commands, events and a tick scheduler.
package standin;

import io.papermc.paper.threadedregions.scheduler.*;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.*;
import java.util.*;
import java.util.function.*;
import java.util.logging.*;
import me.clip.placeholderapi.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;

public final class StandInServer implements Server, PluginManager, GlobalRegionScheduler {
    private final File folder;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<URLClassLoader> jarLoaders = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<String> consoleMessages = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger;
    private final Console console = new Console();
    private volatile long currentTick;
    private long taskSeq;
    private boolean stopped;

    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {
    }

    private record Found(PluginDescriptionFile description, ClassLoader loader) {
    }

    /** Loads a jar's classes parent-first, but its resources from the jar alone. */
    private static final class JarLoader extends URLClassLoader {
        JarLoader(File jar, ClassLoader parent) throws IOException { super(new URL[] {jar.toURI().toURL()}, parent); }
        @Override public URL getResource(String name) { return findResource(name); }
    }

    private final Handler logHandler = new Handler() {
        private final SimpleFormatter formatter = new SimpleFormatter();
        @Override public void publish(LogRecord r) {
            String line = "[" + r.getLevel().getName() + "] [" + r.getLoggerName() + "] " + formatter.formatMessage(r);
            log.add(line);
            out(line);
            if (r.getThrown() != null) synchronized (System.out) { r.getThrown().printStackTrace(System.out); }
        }
        @Override public void flush() { }
        @Override public void close() { }
    };

    private StandInServer(File folder) {
        this.folder = folder.toPath().toAbsolutePath().normalize().toFile();
        this.logger = newLogger("Server");
    }

    // ---------------------------------------------------------------- test-facing API

    /** Starts a server in {@code folder}: main world, plugins (PlaceholderAPI first if asked), enabled. */
    public static StandInServer start(File folder, boolean withPlaceholderApi) {
        StandInServer server = new StandInServer(folder);
        server.folder.mkdirs();
        Bukkit.setServer(server);
        server.loadWorld("world", World.Environment.NORMAL);
        server.loadPlugins(withPlaceholderApi);
        server.logger.info("Done - " + server.plugins.size() + " plugin(s), folder " + server.folder);
        return server;
    }

    public Plugin plugin(String name) { return getPlugin(name); }
    public List<String> log() { synchronized (log) { return new ArrayList<>(log); } }
    public List<String> consoleMessages() { synchronized (consoleMessages) { return new ArrayList<>(consoleMessages); } }
    public long currentTick() { return currentTick; }

    public boolean console(String line) { return dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line); }

    /** The online player with this name (any case), or null. */
    public StandInPlayer player(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }

    public StandInPlayer join(String name) { return join(name, null); }

    /** Joins in {@code world} (loaded first if its folder exists), or else at the main world's spawn. */
    public StandInPlayer join(String name, String world) {
        if (player(name) != null) throw new IllegalStateException(name + " is online already");
        World in = null;
        if (world != null) {
            in = getWorld(world);
            if (in == null && !new File(new File(folder, world), "level.dat").isFile()) throw new IllegalArgumentException("No world folder " + world);
            if (in == null) in = loadWorld(world, World.Environment.NORMAL);
        }
        StandInPlayer player = new StandInPlayer(this, name, (in != null ? in : getWorlds().get(0)).getSpawnLocation());
        online.put(name.toLowerCase(Locale.ROOT), player);
        out("* " + name + " joined in " + player.getLocation());
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandInPlayer player) { quit(player.getName()); }

    public void quit(String name) {
        StandInPlayer player = player(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.online = false;
        online.remove(name.toLowerCase(Locale.ROOT));
        out("* " + name + " left");
    }

    /** A world folder with level.dat, not loaded. */
    public File makeWorldFolder(String name) {
        File dir = new File(folder, name);
        dir.mkdirs();
        try {
            new File(dir, "level.dat").createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return dir;
    }

    /** Runs {@code ticks} server ticks on the calling thread. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tickOnce();
    }

    /** True while a one-shot task is due this tick or the next (the console then waits before the next line). */
    public boolean busy() {
        synchronized (tasks) {
            for (Task t : tasks) if (t.period == 0 && !t.cancelled && t.due <= currentTick + 1) return true;
        }
        return false;
    }

    /** Disables all plugins (last loaded first) and frees Bukkit for the next server. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
        for (URLClassLoader l : jarLoaders) try { l.close(); } catch (IOException ignored) { }
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        logger.info("Stopped.");
    }

    // ---------------------------------------------------------------- output

    public static void out(String line) {
        synchronized (System.out) { System.out.println(line); }
    }

    /** Text without section-sign colour codes (hex colours included). */
    public static String plain(String text) {
        return text == null ? "" : text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }

    private Logger newLogger(String name) {
        Logger l = new Logger(name, null) { };
        l.setUseParentHandlers(false);
        l.addHandler(logHandler);
        return l;
    }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) {
            consoleMessages.add(plain(message));
            out("[console] " + plain(message));
        }
        /**
         * The console holds every permission here; on the real server it is only an operator, so a
         * permission whose plugin.yml default is false is refused to it.
         */
        @Override public boolean hasPermission(String node) { return true; }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
    }

    // ---------------------------------------------------------------- worlds and players

    private StandInWorld loadWorld(String name, World.Environment environment) {
        File dir = new File(folder, name);
        if (!new File(dir, "level.dat").isFile()) {
            logger.info("Creating world \"" + name + "\"");
            makeWorldFolder(name);
        }
        logger.info("Preparing level \"" + name + "\" (" + environment + ")");
        StandInWorld world = new StandInWorld(name, environment);
        worlds.put(name.toLowerCase(Locale.ROOT), world);
        return world;
    }

    @Override public World createWorld(WorldCreator creator) {
        World loaded = getWorld(creator.name());
        return loaded != null ? loaded : loadWorld(creator.name(), creator.environment());
    }

    @Override public World getWorld(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }
    @Override public List<World> getWorlds() { return List.copyOf(worlds.values()); }
    @Override public File getWorldContainer() { return folder; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    @Override public Player getPlayer(UUID id) {
        for (StandInPlayer p : online.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public Inventory createInventory(InventoryHolder holder, int size, String title) { return new StandInInventory(holder, size, title); }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return this; }

    /** Set for him, else the plugin.yml default (true, false, op, not op), else op only. */
    boolean hasPermission(StandInPlayer player, String node) {
        // Child permissions from plugin.yml are not followed, so granting a parent grants nothing
        // more; the real server passes a parent's value on to its children.
        String key = node.toLowerCase(Locale.ROOT);
        Boolean set = player.permissions.get(key);
        if (set != null) return set;
        for (JavaPlugin p : plugins) {
            for (Map.Entry<String, Map<String, Object>> perm : p.getDescription().getPermissions().entrySet()) {
                if (!perm.getKey().equalsIgnoreCase(key)) continue;
                String def = String.valueOf(perm.getValue().getOrDefault("default", "op")).toLowerCase(Locale.ROOT);
                return switch (def) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op", "!op" -> !player.isOp();
                    default -> player.isOp();
                };
            }
        }
        return player.isOp();
    }

    // ---------------------------------------------------------------- plugins

    private void loadPlugins(boolean withPlaceholderApi) {
        List<Found> found = new ArrayList<>();
        ClassLoader own = getClass().getClassLoader();
        if (withPlaceholderApi) found.add(new Found(new PluginDescriptionFile(new ByteArrayInputStream(PlaceholderAPIPlugin.PLUGIN_YML.getBytes(StandardCharsets.UTF_8))), own));
        try {
            Enumeration<URL> onClassPath = own.getResources("plugin.yml");
            while (onClassPath.hasMoreElements()) {
                try (InputStream in = onClassPath.nextElement().openStream()) { found.add(new Found(new PluginDescriptionFile(in), own)); }
            }
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Could not read a plugin.yml on the class path", e);
        }
        File[] jars = new File(folder, "plugins").listFiles((dir, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    JarLoader loader = new JarLoader(jar, own);
                    jarLoaders.add(loader);
                    URL yml = loader.findResource("plugin.yml");
                    if (yml == null) { logger.severe("Could not load " + jar + ": no plugin.yml"); continue; }
                    try (InputStream in = yml.openStream()) { found.add(new Found(new PluginDescriptionFile(in), loader)); }
                } catch (IOException | RuntimeException e) {
                    logger.log(Level.SEVERE, "Could not load " + jar, e);
                }
            }
        }
        // A plugin loads after the plugins it soft-depends on that are present; a second plugin of the same name is skipped.
        Map<String, Found> left = new LinkedHashMap<>();
        for (Found f : found) if (left.putIfAbsent(f.description.getName(), f) != null) logger.severe("Ambiguous plugin name " + f.description.getName());
        while (!left.isEmpty()) {
            // Only softdepend orders the loading; depend and loadbefore are ignored, so a plugin
            // whose required plugin is missing still loads and is enabled, where the real server
            // refuses to load it.
            Found f = left.values().stream().filter(c -> c.description.getSoftDepend().stream().noneMatch(n -> !n.equals(c.description.getName()) && left.containsKey(n)))
                    .findFirst().orElse(left.values().iterator().next());
            left.remove(f.description.getName());
            try {
                JavaPlugin plugin = Class.forName(f.description.getMain(), true, f.loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                plugin.init(this, f.description, new File(new File(folder, "plugins"), f.description.getName()), f.loader, newLogger(f.description.getName()));
                plugin.getLogger().info("Loading server plugin " + plugin);
                plugins.add(plugin);
                registerCommands(plugin);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                logger.log(Level.SEVERE, "Could not load plugin " + f.description.getName() + " (main " + f.description.getMain() + ")", e);
            }
        }
        for (JavaPlugin plugin : List.copyOf(plugins)) {
            plugin.getLogger().info("Enabling " + plugin);
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin + " (Is it up to date?)", e);
                disablePlugin(plugin);
            }
        }
    }

    private void registerCommands(JavaPlugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        plugin.getDescription().getCommands().forEach((name, c) -> {
            Object permission = c.get("permission");
            PluginCommand command = new PluginCommand(name.toLowerCase(Locale.ROOT), c.get("usage") == null ? "" : String.valueOf(c.get("usage")),
                    PluginDescriptionFile.list(c.get("aliases")), permission == null ? null : String.valueOf(permission), plugin);
            List<String> labels = new ArrayList<>(List.of(command.getName()));
            for (String alias : command.getAliases()) labels.add(alias.toLowerCase(Locale.ROOT));
            for (String label : labels) {
                commands.putIfAbsent(label, command);
                commands.put(prefix + label, command);
            }
        });
    }

    @Override public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin jp)) return;
        plugin.getLogger().info("Disabling " + plugin);
        try {
            jp.setEnabled(false);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin, e);
        }
        synchronized (tasks) { for (Task t : tasks) if (t.plugin == plugin) t.cancelled = true; tasks.removeIf(t -> t.cancelled); }
        synchronized (handlers) { handlers.removeIf(r -> r.plugin == plugin); }
    }

    // ---------------------------------------------------------------- commands

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        if (words.length == 0 || words[0].isEmpty()) return false;
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command == null) {
            if (builtIn(sender, label, args)) return true;
            sender.sendMessage("Unknown command. Type /help for help.");
            return false;
        }
        Plugin owner = command.getPlugin();
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner + " - plugin is disabled.");
            return true;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        boolean done;
        try {
            done = command.getExecutor() != null && command.getExecutor().onCommand(sender, command, label, args);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin " + owner, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return true;
        }
        if (!done && !command.getUsage().isEmpty()) for (String line : command.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return true;
    }

    /** The server's own commands: op <player> and give <player> <item> [amount]. */
    private boolean builtIn(CommandSender sender, String label, String[] args) {
        if (!sender.isOp() || args.length < 1 || !Set.of("op", "give").contains(label)) return false;
        StandInPlayer target = player(args[0]);
        if (target == null) { sender.sendMessage("No player was found"); return true; }
        if (label.equals("op")) {
            target.setOp(true);
            sender.sendMessage("Made " + target.getName() + " a server operator");
            return true;
        }
        Material material = args.length < 2 ? null : Material.matchMaterial(args[1]);
        if (material == null || !material.isItem() || material.isAir()) { sender.sendMessage("Unknown item '" + (args.length < 2 ? "" : args[1]) + "'"); return true; }
        int amount;
        try { amount = args.length > 2 ? Integer.parseInt(args[2]) : 1; } catch (NumberFormatException e) { sender.sendMessage("Invalid integer '" + args[2] + "'"); return true; }
        for (ItemStack rest : target.getInventory().addItem(new ItemStack(material, amount)).values()) target.getWorld().dropItemNaturally(target.getLocation(), rest);
        sender.sendMessage("Gave " + amount + " [" + material + "] to " + target.getName());
        return true;
    }

    /** Completions for a partial command line; a trailing space means an empty last argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (space < 0) return commands.keySet().stream().filter(k -> k.startsWith(line.toLowerCase(Locale.ROOT))).sorted().toList();
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) return List.of();
        String[] args = line.substring(space + 1).split(" ", -1);
        List<String> result = null;
        if (command.getTabCompleter() != null && command.getPlugin().isEnabled()) {
            try {
                result = command.getTabCompleter().onTabComplete(sender, command, label, args);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, e);
            }
        }
        if (result != null) return result;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return online.values().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    // ---------------------------------------------------------------- events

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // An IllegalStateException is thrown here, where the real server throws
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        synchronized (handlers) {
            for (Method m : methods) {
                EventHandler eh = m.getAnnotation(EventHandler.class);
                if (eh == null || m.isBridge() || m.isSynthetic()) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    plugin.getLogger().severe("Attempted to register an invalid EventHandler method signature \"" + m + "\"");
                    continue;
                }
                m.setAccessible(true);
                handlers.add(new Registration(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
            }
            handlers.sort(Comparator.comparing(Registration::priority));
        }
    }

    /**
     * Events are passed on from any thread; the real server refuses a synchronous event called off
     * the main thread and an asynchronous one called on it.
     */
    @Override public void callEvent(Event event) {
        List<Registration> list;
        synchronized (handlers) { list = new ArrayList<>(handlers); }
        for (Registration r : list) {
            if (!r.type.isInstance(event) || !r.plugin.isEnabled()) continue;
            if (r.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin, e.getCause());
            } catch (IllegalAccessException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin, e);
            }
        }
    }

    // ---------------------------------------------------------------- scheduler

    private final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final long period, seq;
        final StandInPlayer entity;
        final Runnable retired;
        volatile long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long due, long period, StandInPlayer entity, Runnable retired) {
            this.plugin = plugin; this.body = body; this.due = due; this.period = period; this.entity = entity; this.retired = retired; this.seq = taskSeq++;
        }

        @Override public CancelledState cancel() {
            // A one-shot task that has already run and been removed still reports
            // CANCELLED_BY_CALLER; the real scheduler reports ALREADY_EXECUTED for it.
            CancelledState state = cancelled ? CancelledState.CANCELLED_ALREADY : CancelledState.CANCELLED_BY_CALLER;
            cancelled = true;
            return state;
        }
    }

    Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, StandInPlayer entity, Runnable retired) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin);
        if (delay < 1 || period < 0) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        synchronized (tasks) {
            Task t = new Task(plugin, body, currentTick + delay, period, entity, retired);
            tasks.add(t);
            return t;
        }
    }

    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, task, 1, 0, null, null); }
    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) { return schedule(plugin, task, delayTicks, 0, null, null); }

    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        return schedule(plugin, task, initialDelayTicks, periodTicks, null, null);
    }

    private void tickOnce() {
        long now = ++currentTick;
        List<Task> due;
        synchronized (tasks) {
            due = tasks.stream().filter(t -> t.due <= now).sorted(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.seq)).toList();
        }
        for (Task t : due) {
            // The retired callback runs only when the task comes due after its player quit; the
            // real entity scheduler runs it when the entity is removed.
            boolean gone = t.entity != null && !t.entity.online;
            if (!t.cancelled && !gone) {
                try {
                    t.body.accept(t);
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "Task of " + t.plugin + " threw an exception", e);
                }
            } else if (gone && !t.cancelled && t.retired != null) {
                t.retired.run();
            }
            synchronized (tasks) {
                if (t.period > 0 && !t.cancelled && !gone) t.due += t.period;
                else tasks.remove(t);
            }
        }
    }
}
