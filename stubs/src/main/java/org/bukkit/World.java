// Stand-in for the Bukkit API (org.bukkit.World): only the members this plug-in calls.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    Item dropItem(Location location, ItemStack item);
}
