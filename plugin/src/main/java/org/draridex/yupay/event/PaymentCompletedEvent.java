/*
 * Carries one completed order to Bukkit listeners as read-only data: the constructor stores the
 * player, order, amount, pay method and reward flag, and the getters return them. Whether the
 * event is asynchronous is fixed when it is built, from the thread doing the building.
 */
package org.draridex.yupay.event;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired once per order, when a gateway's notice has turned it SUCCESS and its rewards are given.
 */
public class PaymentCompletedEvent extends Event {

    /**
     * One list for this event class, which Bukkit reaches through the static getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerUuid;
    private final String playerName;
    private final String orderId;
    private final double amount;
    private final String payMethod;
    private final boolean noReward;

    public PaymentCompletedEvent(UUID playerUuid, String playerName, String orderId, double amount, String payMethod, boolean noReward) {
        // Built off the main thread the event is async, and on the main thread it is sync, so it
        // should be fired on the thread that built it.
        super(!Bukkit.isPrimaryThread());
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.orderId = orderId;
        this.amount = amount;
        this.payMethod = payMethod;
        this.noReward = noReward;
    }

    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getOrderId() { return orderId; }
    public double getAmount() { return amount; }
    public String getPayMethod() { return payMethod; }
    public boolean isNoReward() { return noReward; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
