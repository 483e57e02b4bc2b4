/*
 * Puts the QR map in a player's main hand and records, per order id, which player and map id it
 * belongs to, copying the order's map id into the core's map as well. release removes that record
 * and deletes every filled map with that id from the player's inventory. A payment failure, a
 * player quitting, shutdown and a new binding for the same player all go through release. The
 * locks map is concurrent because onPaymentFailed reads it off the main thread, while inventories
 * are changed on the main thread.
 */
package app.command;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.event.PaymentFailedEvent;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 地图二维码锁：把二维码地图放到玩家主手并与订单绑定（原手持物品移到空槽位），
 * 订单完成、失败或玩家退出时收回地图。背包已满且手持物品时不发放地图（调用方回退为链接）。
 */
public final class LockManager implements Listener {

    /** 一个已绑定的地图 */
    private static final class MapLock {
        final UUID player;
        final int mapId;

        MapLock(UUID player, int mapId) {
            this.player = player;
            this.mapId = mapId;
        }
    }

    private final Yupay plugin;
    private final YuPayCore core;
    /**
     * Keyed by order id; a player has at most one entry because bindMap releases that player's
     * earlier orders first.
     */
    private final Map<String, MapLock> locks = new ConcurrentHashMap<>();

    LockManager(Yupay plugin, YuPayCore core) {
        this.plugin = plugin;
        this.core = core;
    }

    /**
     * 主线程调用。原手持物品移到空槽位；没有空槽位时不发放。
     *
     * @return 地图已交给玩家并绑定订单时为 true
     */
    public boolean bindMap(Player player, String orderId, ItemStack map, int mapId) {
        if (player == null || !player.isOnline() || map == null) {
            return false;
        }
        // 每个玩家同时只持有一张二维码地图
        for (Map.Entry<String, MapLock> entry : new ArrayList<>(locks.entrySet())) {
            if (entry.getValue().player.equals(player.getUniqueId())) {
                release(entry.getKey());
            }
        }
        PlayerInventory inventory = player.getInventory();
        int slot = inventory.getHeldItemSlot();
        ItemStack held = inventory.getItemInMainHand();
        // An empty hand needs no room, so the map goes straight into the held slot; otherwise the
        // held item moves to the first empty slot.
        if (held != null && held.getType() != Material.AIR) {
            int free = inventory.firstEmpty();
            // A full inventory returns false before the hand is touched, although the player's
            // earlier map has already been released above.
            if (free < 0) {
                return false;
            }
            inventory.setItem(free, held);
        }
        inventory.setItem(slot, map);
        player.updateInventory();
        locks.put(orderId, new MapLock(player.getUniqueId(), mapId));
        // The core's order-to-map-id entry is written with the lock and removed by release, so
        // both stay in step.
        core.getOrderMapIdMap().put(orderId, mapId);
        return true;
    }

    /**
     * 释放订单绑定的地图（主线程），没有绑定时什么也不做
     */
    public void release(String orderId) {
        MapLock lock = locks.remove(orderId);
        // Removing the core's entry before the null check clears it even when the order had no
        // lock.
        core.getOrderMapIdMap().remove(orderId);
        if (lock == null) {
            return;
        }
        Player player = Bukkit.getPlayer(lock.player);
        // An offline player is skipped, so no map is taken back, but the lock is already gone.
        if (player == null) {
            return;
        }
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        // Every slot with a filled map of this id is cleared, so a copy moved to another slot is
        // removed too.
        for (int i = 0; i < contents.length; i++) {
            if (isMap(contents[i], lock.mapId)) {
                inventory.setItem(i, null);
            }
        }
        player.updateInventory();
    }

    private static boolean isMap(ItemStack item, int mapId) {
        if (item == null || item.getType() != Material.FILLED_MAP) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        // Only the map view id is compared, so any filled map showing the same view counts as this
        // order's map.
        return meta instanceof MapMeta && ((MapMeta) meta).getMapView() != null
                && ((MapMeta) meta).getMapView().getId() == mapId;
    }

    /** 收回所有已发放的地图 */
    public void shutdown() {
        // Copies the keys because release removes each one from the map.
        for (String orderId : new ArrayList<>(locks.keySet())) {
            release(orderId);
        }
    }

    @EventHandler
    public void onPaymentFailed(PaymentFailedEvent event) {
        // 异步事件：回到主线程操作背包
        String orderId = event.getOrderId();
        // The check runs on the event's thread; only orders with a lock schedule a task, and
        // release does nothing if the lock is gone by then.
        if (locks.containsKey(orderId)) {
            Bukkit.getScheduler().runTask(plugin, () -> release(orderId));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Every order bound to the quitting player is released, iterating a copy since release
        // removes entries.
        for (Map.Entry<String, MapLock> entry : new ArrayList<>(locks.entrySet())) {
            if (entry.getValue().player.equals(uuid)) {
                release(entry.getKey());
            }
        }
    }
}
