// Stand-in for PlaceholderAPI (not the real plugin): the plugin that holds the expansions and the /papi command.
package me.clip.placeholderapi;

import java.util.*;
import java.util.concurrent.*;
import me.clip.placeholderapi.expansion.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    public static final String PLUGIN_YML = "name: PlaceholderAPI\nmain: " + PlaceholderAPIPlugin.class.getName()
            + "\nversion: 2.11.6-standin\ncommands:\n  papi:\n    aliases: [placeholderapi]\n    usage: /papi parse <player|--null|me> <text>\n"
            + "    permission: placeholderapi.admin\npermissions:\n  placeholderapi.admin:\n    default: op\n";

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The enabled PlaceholderAPI of the running server, or null. */
    public static PlaceholderAPIPlugin running() {
        Plugin p = Bukkit.getServer() == null ? null : Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return p instanceof PlaceholderAPIPlugin api && api.isEnabled() ? api : null;
    }

    public boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier() == null ? "" : expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (id.isEmpty() || expansions.putIfAbsent(id, expansion) != null) return false;
        getLogger().info("Successfully registered internal expansion: " + id + " [" + expansion.getVersion() + "]");
        return true;
    }

    PlaceholderExpansion expansion(String identifier) { return expansions.get(identifier); }

    /**
     * Knows only the parse subcommand; PlaceholderAPI's /papi also lists, reloads and manages
     * expansions.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) return false;
        OfflinePlayer target = null;
        if (args[1].equalsIgnoreCase("me") && sender instanceof Player p) target = p;
        else if (!args[1].equals("--null")) {
            // Matches only online players by name, ignoring case; PlaceholderAPI also accepts an
            // offline player who has joined before.
            for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().equalsIgnoreCase(args[1])) target = p;
            if (target == null) { sender.sendMessage("Failed to find player: " + args[1]); return true; }
        }
        sender.sendMessage(PlaceholderAPI.setPlaceholders(target, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
