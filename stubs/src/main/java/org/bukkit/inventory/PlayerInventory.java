// Stand-in for the Bukkit API (org.bukkit.inventory.PlayerInventory): only the members this plug-in calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    int getHeldItemSlot();
}
