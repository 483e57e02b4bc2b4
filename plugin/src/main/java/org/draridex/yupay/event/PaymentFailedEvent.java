/*
 * Reports an order that failed to start or show, holding the player, order id, reason text and pay
 * method, all set once and read through getters.
 */
package org.draridex.yupay.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when an order could not be started or shown. Always asynchronous: PaymentProcessor fires
 * it from an async task.
 */
public class PaymentFailedEvent extends Event {

    /**
     * A static handler list shared by every instance and returned by both handler methods.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerUuid;
    private final String playerName;
    private final String orderId;
    private final String reason;
    private final String payMethod;

    public PaymentFailedEvent(UUID playerUuid, String playerName, String orderId, String reason, String payMethod) {
        // Always async, so Bukkit rejects firing it from the main thread, and callers must fire it
        // from a background task.
        super(true);
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.orderId = orderId;
        this.reason = reason;
        this.payMethod = payMethod;
    }

    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getOrderId() { return orderId; }
    public String getReason() { return reason; }
    public String getPayMethod() { return payMethod; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
