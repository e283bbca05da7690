// Stand-in for the Paper server API (not the real server): who runs a command.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String node);
    String getName();
    boolean isOp();
}
