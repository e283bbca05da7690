// Stand-in for the Paper server API (not the real server): a subset of the materials.
package org.bukkit;

import java.util.Locale;

/**
 * Only these constants exist; other Bukkit material names give null.
 */
public enum Material {
    AIR, STONE, GRASS_BLOCK, DIRT, COBBLESTONE, OAK_PLANKS, OAK_LOG, SAND, RED_SAND, GRAVEL, SANDSTONE,
    NETHERRACK, END_STONE, SNOW_BLOCK, ICE, OBSIDIAN, GLASS, CHEST, BEACON, BARRIER, MOSS_BLOCK,
    WHITE_WOOL, RED_WOOL, BLUE_WOOL, GREEN_WOOL, YELLOW_WOOL,
    WHITE_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE,
    BLUE_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE,
    OAK_SIGN(16), WOODEN_SWORD(1), STONE_SWORD(1), IRON_SWORD(1), DIAMOND_SWORD(1), NETHERITE_SWORD(1),
    BOW(1), CROSSBOW(1), SHIELD(1), ARROW, IRON_HELMET(1), IRON_CHESTPLATE(1), IRON_LEGGINGS(1), IRON_BOOTS(1),
    COOKED_BEEF, BREAD, APPLE, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, EMERALD, DIAMOND, IRON_INGOT, GOLD_INGOT,
    COMPASS, CLOCK, PAPER, BOOK, MAP, FILLED_MAP, ENDER_PEARL(16), NETHER_STAR, EXPERIENCE_BOTTLE, TOTEM_OF_UNDYING(1),
    WATER(-1), LAVA(-1), FIRE(-1);

    private final int maxStack;

    Material() { this(64); }
    Material(int maxStack) { this.maxStack = maxStack; }

    /** "minecraft:stone", "stone" or "STONE"; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim();
        if (n.toLowerCase(Locale.ROOT).startsWith("minecraft:")) n = n.substring(10);
        // Bukkit's matchMaterial turns whitespace runs into one underscore and drops non-word
        // characters; here only single spaces are replaced.
        n = n.toUpperCase(Locale.ROOT).replace(' ', '_');
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }

    public boolean isItem() { return maxStack > 0 || this == AIR; }
    public boolean isAir() { return this == AIR; }
    public int getMaxStackSize() { return Math.max(0, maxStack); }
}
