// Stand-in for the Paper server API (not the real server): a dropped item; the plugin calls none of its members.
package org.bukkit.entity;

public interface Item extends Entity {
}
