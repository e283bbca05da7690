// Stand-in for the Paper server API (not the real server): a player who may be offline.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    boolean isOp();
}
