// Stand-in for the Paper server API (not the real server): a position in a world.
package org.bukkit;

/**
 * Unlike Bukkit's Location, equals and hashCode are not overridden, so equal coordinates in one
 * world still compare unequal.
 */
public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }

    @Override public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public String toString() {
        return (world == null ? "?" : world.getName()) + " " + x + " " + y + " " + z + " (yaw " + yaw + ", pitch " + pitch + ")";
    }
}
