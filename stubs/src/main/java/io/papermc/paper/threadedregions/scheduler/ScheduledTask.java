// Stand-in for the Paper server API (not the real server): a task of a region scheduler.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();
    void cancel();
    boolean isCancelled();
}
