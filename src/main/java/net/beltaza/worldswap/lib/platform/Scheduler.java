/*
 * Wraps the global region scheduler and the per-entity scheduler that Paper and Folia both
 * provide, so scheduling needs no platform branch. Global tasks carry server-wide work. atEntity
 * puts work on the thread that owns an entity and turns a vanished entity into an exception, which
 * Menu, Menus and Players catch. folia() is the one switch callers use where behaviour must
 * differ, such as closing inventories inline on Paper.
 */
package net.beltaza.worldswap.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Tasks on Paper and Folia alike, through the region schedulers both of them have: the global
 * thread for the server's own work, an entity's thread for work on that entity.
 */
public final class Scheduler {

    /** Checked once; Folia ships this class, Paper does not. */
    private static final boolean FOLIA = detectFolia();

    private Scheduler() {
    }

    private static boolean detectFolia() {
        try {
            // The class lookup decides the platform once, when the class loads.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** A scheduled task that can be stopped. */
    public static final class Task {

        /**
         * Only cancel is exposed to callers.
         */
        private final ScheduledTask task;

        private Task(ScheduledTask task) {
            this.task = task;
        }

        public void cancel() {
            task.cancel();
        }
    }

    /** True on Folia - worlds can then only be loaded at startup. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs {@code task} on the global thread after {@code delayTicks}, then every {@code periodTicks}. */
    public static Task timer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // The region scheduler wants at least one tick of delay.
        return new Task(Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(),
                Math.max(1, delayTicks), Math.max(1, periodTicks)));
    }

    /** Runs {@code task} on the global thread, on the next tick. */
    public static void global(Plugin plugin, Runnable task) {
        Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
    }

    /** Runs {@code task} on the global thread after {@code ticks}. */
    public static void later(Plugin plugin, Runnable task, long ticks) {
        // A delay of 0 or less becomes one tick.
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1, ticks));
    }

    /**
     * Runs {@code task} on the entity's own thread, on the next tick.
     *
     * @throws IllegalStateException when the entity is gone (a player who left)
     */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        // The entity scheduler returns null instead of a task when the entity is retired, such as
        // a player who logged out. The null retired callback means nothing runs in that case.
        if (entity.getScheduler().run(plugin, t -> task.run(), null) == null) {
            throw new IllegalStateException(entity.getName() + " is no longer there");
        }
    }
}
