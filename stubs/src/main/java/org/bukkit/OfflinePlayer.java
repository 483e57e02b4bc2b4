// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): only the members this plug-in calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    Player getPlayer();

    boolean isOnline();
}
