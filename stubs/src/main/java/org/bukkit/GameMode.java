// Stand-in for the Paper server API (not the real server): game modes.
package org.bukkit;

/**
 * Lacks Bukkit's getValue and getByValue.
 */
public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
