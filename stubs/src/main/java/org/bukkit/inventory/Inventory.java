// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): only the members this plug-in calls.
package org.bukkit.inventory;

public interface Inventory {
    void setItem(int index, ItemStack item);

    int firstEmpty();

    ItemStack[] getContents();
}
