// Stand-in for the Paper server API (not the real server): a task of a region scheduler.
package io.papermc.paper.threadedregions.scheduler;

/**
 * Paper's version also reports plugin, repeating and execution state.
 */
public interface ScheduledTask {
    CancelledState cancel();

    /** What a cancel did; only the two that the stand-in's tasks report. */
    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY }
}
