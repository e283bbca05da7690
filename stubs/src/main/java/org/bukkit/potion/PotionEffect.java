// Stand-in for the Paper server API (not the real server): an active potion effect.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this.type = type; this.duration = duration; this.amplifier = amplifier; }

    public PotionEffectType getType() { return type; }
    @Override public String toString() { return type.getName() + " " + (amplifier + 1) + " (" + duration + " ticks)"; }
}
