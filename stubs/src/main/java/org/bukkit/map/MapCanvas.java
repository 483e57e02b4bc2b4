// Stand-in for the Bukkit API (org.bukkit.map.MapCanvas): only the members this plug-in calls.
package org.bukkit.map;

public interface MapCanvas {
    void setPixel(int x, int y, byte color);
}
