/*
 * Hands listeners a newly created order: who pays, the amount and method, the order id, the
 * provider's QR content and the reward flag, all set once in the constructor.
 */
package org.draridex.yupay.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired on the main thread once the provider has created the order and returned its QR content.
 */
public class PaymentOrderCreatedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerUuid;
    private final String playerName;
    private final double amount;
    private final String payMethod;
    private final String orderId;
    /**
     * Kept exactly as the provider returned it, for listeners that want to show or log the code.
     */
    private final String qrContent;
    private final boolean noReward;

    /**
     * There is no super call with a flag, so Event's default applies and the event is synchronous;
     * it must be fired from the main thread.
     */
    public PaymentOrderCreatedEvent(UUID playerUuid, String playerName, double amount, String payMethod, String orderId, String qrContent, boolean noReward) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.amount = amount;
        this.payMethod = payMethod;
        this.orderId = orderId;
        this.qrContent = qrContent;
        this.noReward = noReward;
    }

    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public double getAmount() { return amount; }
    public String getPayMethod() { return payMethod; }
    public String getOrderId() { return orderId; }
    public String getQrContent() { return qrContent; }
    public boolean isNoReward() { return noReward; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
