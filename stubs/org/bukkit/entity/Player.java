// Stand-in for the Paper API, which no registry here serves: only what KtLog calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.projectiles.ProjectileSource;

public interface Player extends Entity, CommandSender, ProjectileSource {
    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    boolean isOnline();

    void sendActionBar(String message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void setHealth(double health);
}
