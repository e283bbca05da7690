// Stand-in for the Paper server API (not the real server): tasks that follow one entity.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/**
 * Paper's version also has execute, runDelayed and runAtFixedRate.
 */
public interface EntityScheduler {
    /** Next tick; null when the entity is retired (a player who left). retired runs instead if he leaves before. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
