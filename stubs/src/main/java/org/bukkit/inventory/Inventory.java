// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): only the members this plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    void remove(ItemStack item);

    int firstEmpty();

    ItemStack[] getContents();
}
