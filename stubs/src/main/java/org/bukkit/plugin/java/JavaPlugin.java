// Stand-in for the Paper server API (not the real server): the base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.plugin.*;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private volatile boolean enabled;

    /** Stand-in hook: called by the server right after it made the instance. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader, Logger logger) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.loader = loader; this.logger = logger;
    }

    /** Stand-in hook: switches the plugin on or off, calling onEnable/onDisable. */
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    @Override public final String getName() { return description.getName(); }
    @Override public final Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public void onEnable() { }
    @Override public void onDisable() { }
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return null; }

    @Override public final InputStream getResource(String path) {
        URL url = loader.getResource(path.replace('\\', '/'));
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override public final void saveResource(String path, boolean replace) {
        String clean = path.replace('\\', '/');
        while (clean.startsWith("/")) clean = clean.substring(1);
        File out = new File(dataFolder, clean);
        try (InputStream in = getResource(clean)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + clean + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    /** The command of this plugin by name or alias, also when another plugin took the plain name. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) command = server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + alias);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** The plugin whose class loader loaded the class; among plugins sharing a loader, the one whose main package holds it. */
    public static JavaPlugin getProvidingPlugin(Class<?> type) {
        // Bukkit takes the plugin straight from the class's own PluginClassLoader, whereas here it
        // is searched by comparing loaders across all registered plugins. A class whose loader
        // belongs to no registered plugin ends in IllegalArgumentException.
        List<JavaPlugin> candidates = new ArrayList<>();
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) if (p instanceof JavaPlugin jp && jp.loader == type.getClassLoader()) candidates.add(jp);
        if (candidates.size() == 1) return candidates.get(0);
        JavaPlugin best = null;
        int bestLength = -1;
        for (JavaPlugin jp : candidates) {
            String main = jp.description.getMain();
            String pkg = main.substring(0, main.lastIndexOf('.') + 1);
            if (type.getName().startsWith(pkg) && pkg.length() > bestLength) { best = jp; bestLength = pkg.length(); }
        }
        if (best == null) throw new IllegalArgumentException(type + " is not provided by a plugin");
        return best;
    }

    @Override public String toString() { return getName() + " v" + description.getVersion(); }
}
