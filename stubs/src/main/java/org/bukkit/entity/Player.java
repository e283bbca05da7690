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
    int getFoodLevel();
    void setFoodLevel(int food);
    void setSaturation(float saturation);
    int getFireTicks();
    void setFireTicks(int ticks);
    Player getKiller();
    void playSound(Location location, String sound, float volume, float pitch);
    Spigot spigot();

    interface Spigot {
        void sendMessage(BaseComponent... components);
        void sendMessage(ChatMessageType type, BaseComponent... components);
    }
}
