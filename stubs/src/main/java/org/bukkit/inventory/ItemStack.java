// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): only the members this plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** A copy of the item's meta (a MapMeta for a filled map), or null for air, like Bukkit. */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        if (type == Material.AIR) {
            return null;
        }
        return type == Material.FILLED_MAP ? new MapMetaImpl() : new MetaImpl();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        // Always true here, unlike Bukkit, which returns false when the meta cannot be applied to
        // the item's type.
        return true;
    }

    private static class MetaImpl implements ItemMeta {
        @Override
        public MetaImpl clone() {
            try {
                return (MetaImpl) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static final class MapMetaImpl extends MetaImpl implements MapMeta {
        MapView mapView;

        @Override
        public MapView getMapView() {
            return mapView;
        }

        @Override
        public void setMapView(MapView map) {
            mapView = map;
        }

        @Override
        public MapMetaImpl clone() {
            return (MapMetaImpl) super.clone();
        }
    }
}
