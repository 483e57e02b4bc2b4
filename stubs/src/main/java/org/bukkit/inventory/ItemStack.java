// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): only the members this plug-in calls.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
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
        return true;
    }

    public boolean isSimilar(ItemStack stack) {
        return stack != null && (stack == this || (type == stack.type && Objects.equals(meta, stack.meta)));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack && amount == ((ItemStack) obj).amount && isSimilar((ItemStack) obj);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }

    private static class MetaImpl implements ItemMeta {
        String displayName;

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String name) {
            displayName = name;
        }

        @Override
        public MetaImpl clone() {
            try {
                return (MetaImpl) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && Objects.equals(displayName, ((MetaImpl) o).displayName);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(displayName);
        }

        @Override
        public String toString() {
            return "meta{name=" + displayName + "}";
        }
    }

    private static final class MapMetaImpl extends MetaImpl implements MapMeta {
        MapView mapView;

        @Override
        public boolean hasMapView() {
            return mapView != null;
        }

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

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(mapView, ((MapMetaImpl) o).mapView);
        }

        @Override
        public int hashCode() {
            return Objects.hash(displayName, mapView);
        }

        @Override
        public String toString() {
            return "meta{name=" + displayName + ", map=" + (mapView == null ? null : mapView.getId()) + "}";
        }
    }
}
