/*
 * Lets listeners rewrite or veto a payment before its order is made. The payer is fixed, while the
 * amount, method, order id, reward flag and output mode each have a setter. Cancelling sets a
 * flag, and a reason is set separately and is optional.
 */
package org.draridex.yupay.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired on the calling thread before an order exists. Listeners may change the amount, pay method,
 * order id, reward flag and output mode, or cancel the payment with a reason.
 */
public class PrePaymentEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * The only field without a setter.
     */
    private final Player player;
    private double amount;
    private String payMethod;
    private String orderId;
    private boolean noReward;
    private String outputMode;
    /**
     * Starts false, and only setCancelled changes it.
     */
    private boolean cancelled;
    /**
     * Null until a listener sets one; setting a reason on its own does not cancel the payment.
     */
    private String cancelReason;

    /**
     * Synchronous, because Event's default constructor is used.
     */
    public PrePaymentEvent(Player player, double amount, String payMethod, String orderId, boolean noReward, String outputMode) {
        this.player = player;
        this.amount = amount;
        this.payMethod = payMethod;
        this.orderId = orderId;
        this.noReward = noReward;
        this.outputMode = outputMode;
    }

    public Player getPlayer() { return player; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    public String getPayMethod() { return payMethod; }
    public void setPayMethod(String payMethod) { this.payMethod = payMethod; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public boolean isNoReward() { return noReward; }
    public void setNoReward(boolean noReward) { this.noReward = noReward; }
    public String getOutputMode() { return outputMode; }
    /**
     * The event keeps whatever string is set.
     */
    public void setOutputMode(String outputMode) { this.outputMode = outputMode; }
    public String getCancelReason() { return cancelReason; }
    public void setCancelReason(String cancelReason) { this.cancelReason = cancelReason; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
