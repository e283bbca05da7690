// Stand-in for the Paper server API (not the real server): base of all events.
package org.bukkit.event;

/**
 * Unlike Bukkit's Event, subclasses need no getHandlers method and there is no async flag.
 */
public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
