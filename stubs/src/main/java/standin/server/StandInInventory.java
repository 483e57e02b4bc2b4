// Stand-in server: a player's 36-slot inventory.
package standin.server;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInInventory implements PlayerInventory {
    private static final int MAX_STACK = 64;
    private final ItemStack[] slots = new ItemStack[36];
    private int heldSlot;

    @Override
    public synchronized int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int s = 0; s < slots.length && left > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(items[i]) && slots[s].getAmount() < MAX_STACK) {
                    int move = Math.min(left, MAX_STACK - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + move);
                    left -= move;
                }
            }
            for (int s = 0; s < slots.length && left > 0; s++) {
                if (slots[s] == null) {
                    ItemStack stack = items[i].clone();
                    stack.setAmount(Math.min(left, MAX_STACK));
                    slots[s] = stack;
                    left -= stack.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized void remove(ItemStack item) {
        for (int s = 0; s < slots.length; s++) {
            if (slots[s] != null && slots[s].equals(item)) {
                slots[s] = null;
            }
        }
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
