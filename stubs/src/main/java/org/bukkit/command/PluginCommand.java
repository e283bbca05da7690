// Stand-in for the Paper server API (not the real server): a command declared in a plugin.yml.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, List<String> aliases, String permission, Plugin plugin) {
        super(name, usage, aliases, permission);
        this.plugin = plugin;
        this.executor = plugin instanceof CommandExecutor e ? e : null;
        this.completer = plugin instanceof TabCompleter t ? t : null;
    }

    public Plugin getPlugin() { return plugin; }
    public CommandExecutor getExecutor() { return executor; }
    /**
     * Null leaves no executor; Bukkit's setExecutor falls back to the owning plugin.
     */
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
