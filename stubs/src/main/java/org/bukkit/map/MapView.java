// Stand-in for the Bukkit API (org.bukkit.map.MapView): only the members this plug-in calls.
package org.bukkit.map;

import java.util.List;

import org.bukkit.World;

public interface MapView {
    int getId();

    boolean isVirtual();

    World getWorld();

    void setWorld(World world);

    List<MapRenderer> getRenderers();

    void addRenderer(MapRenderer renderer);

    boolean removeRenderer(MapRenderer renderer);
}
