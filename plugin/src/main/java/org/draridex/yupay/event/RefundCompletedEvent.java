/*
 * Describes one finished refund: who performed it, the order, the refunded and original amounts,
 * the affected player and a redeem flag, all final and exposed by getters.
 */
package org.draridex.yupay.event;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a refund went through at the provider and was recorded. Refunds run in async tasks,
 * so the event is asynchronous whenever it is built off the main thread.
 */
public class RefundCompletedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * The operator's UUID and name are separate fields, so listeners get both without a lookup.
     */
    private final UUID operator;
    private final String operatorName;
    private final String orderId;
    private final double refundAmount;
    /**
     * Kept beside refundAmount so a partial refund shows, for example 10 refunded of an original
     * 30.
     */
    private final double originalAmount;
    private final UUID player;
    private final String playerName;
    private final boolean redeem;

    public RefundCompletedEvent(UUID operator, String operatorName, String orderId, double refundAmount, double originalAmount, UUID player, String playerName, boolean redeem) {
        // A thread check at build time decides sync or async, so one constructor serves both the
        // main thread and refund tasks.
        super(!Bukkit.isPrimaryThread());
        this.operator = operator;
        this.operatorName = operatorName;
        this.orderId = orderId;
        this.refundAmount = refundAmount;
        this.originalAmount = originalAmount;
        this.player = player;
        this.playerName = playerName;
        this.redeem = redeem;
    }

    public UUID getOperator() { return operator; }
    public String getOperatorName() { return operatorName; }
    public String getOrderId() { return orderId; }
    public double getRefundAmount() { return refundAmount; }
    public double getOriginalAmount() { return originalAmount; }
    public UUID getPlayer() { return player; }
    public String getPlayerName() { return playerName; }
    public boolean isRedeem() { return redeem; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
