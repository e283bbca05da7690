// Stand-in for the Paper server API (not the real server): what shot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
