// Stand-in for the Paper server API (not the real server): a few potion effect types.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness");
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("resistance");
    public static final PotionEffectType STRENGTH = new PotionEffectType("strength");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("invisibility");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("fire_resistance");
    public static final PotionEffectType ABSORPTION = new PotionEffectType("absorption");

    private final String key;

    private PotionEffectType(String key) { this.key = key; }

    /**
     * Gives the upper-cased key, such as SLOWNESS, where Bukkit's getName gives legacy names such
     * as SLOW.
     */
    public String getName() { return key.toUpperCase(java.util.Locale.ROOT); }
    @Override public String toString() { return "minecraft:" + key; }
}
