// Stand-in for the Bukkit API (org.bukkit.Location): the plug-in only passes a player's location on (to playSound).
package org.bukkit;

public class Location {
    public Location(World world, double x, double y, double z) {
    }
}
