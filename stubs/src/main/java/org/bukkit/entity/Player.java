// Stand-in for the Paper server API (not the real server): an online player.
package org.bukkit.entity;

import java.util.*;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.potion.*;
import org.bukkit.projectiles.*;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer, ProjectileSource {
    Collection<PotionEffect> getActivePotionEffects();
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    double getMaxHealth();
    double getHealth();
    void setHealth(double health);
    void setFoodLevel(int food);
    void setSaturation(float saturation);
    void setFireTicks(int ticks);
    Player getKiller();
    void playSound(Location location, String sound, float volume, float pitch);
    Spigot spigot();

    /** The server hands out its own subclass. */
    class Spigot {
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException(); }
        public void sendMessage(ChatMessageType type, BaseComponent... components) { throw new UnsupportedOperationException(); }
    }
}
