// Stand-in for the Bukkit API (org.bukkit.entity.Player): only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends OfflinePlayer, CommandSender {
    String getLocale();

    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    PlayerInventory getInventory();

    void updateInventory();
}
