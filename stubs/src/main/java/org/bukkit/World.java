// Stand-in for the Bukkit API (org.bukkit.World): the plug-in calls no member of it (it passes a world to createMap).
package org.bukkit;

public interface World {
}
