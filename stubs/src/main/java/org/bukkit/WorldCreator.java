// Stand-in for the Paper server API (not the real server): what to load or create.
package org.bukkit;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;

    /**
     * Bukkit's constructor rejects a null name; this one keeps it.
     */
    public WorldCreator(String name) { this.name = name; }
    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public WorldCreator environment(World.Environment env) { this.environment = env; return this; }
}
