// Stand-in for the Paper server API (not the real server): a few enchantments.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3);
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5);
    public static final Enchantment PROTECTION = new Enchantment("protection", 4);
    public static final Enchantment POWER = new Enchantment("power", 5);
    public static final Enchantment MENDING = new Enchantment("mending", 1);

    private final String key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) { this.key = key; this.maxLevel = maxLevel; }

    public int getMaxLevel() { return maxLevel; }
    @Override public String toString() { return "minecraft:" + key; }
}
