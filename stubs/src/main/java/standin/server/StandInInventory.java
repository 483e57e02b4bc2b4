// Stand-in server: a player's 36-slot inventory.
package standin.server;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInInventory implements PlayerInventory {
    /**
     * Holds only the 36 storage slots; Bukkit's player inventory also has armour and off-hand
     * slots, so any index from 36 up throws here.
     */
    private final ItemStack[] slots = new ItemStack[36];
    private int heldSlot;

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    @Override
    public synchronized int firstEmpty() {
        for (int s = 0; s < slots.length; s++) {
            if (slots[s] == null) {
                return s;
            }
        }
        return -1;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public synchronized ItemStack getItemInMainHand() {
        ItemStack item = slots[heldSlot];
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public synchronized void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public synchronized int getHeldItemSlot() {
        return heldSlot;
    }
}
