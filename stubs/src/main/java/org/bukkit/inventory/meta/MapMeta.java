// Stand-in for the Bukkit API (org.bukkit.inventory.meta.MapMeta): only the members this plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    MapView getMapView();

    void setMapView(MapView map);

    @Override
    MapMeta clone();
}
