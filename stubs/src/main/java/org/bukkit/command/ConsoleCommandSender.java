// Stand-in for the Paper server API (not the real server): the console.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
