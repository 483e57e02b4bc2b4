// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ItemMeta): only the members this plug-in calls.
package org.bukkit.inventory.meta;

public interface ItemMeta extends Cloneable {
    ItemMeta clone();
}
