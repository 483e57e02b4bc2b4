package org.draridex.yupay.event;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player has redeemed a code and its rewards are given. The order id is null for a
 * free code.
 */
public class RedeemCodeRedeemedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String code;
    private final double amountPaid;
    private final String orderId;

    public RedeemCodeRedeemedEvent(Player player, String code, double amountPaid, String orderId) {
        super(!Bukkit.isPrimaryThread());
        this.player = player;
        this.code = code;
        this.amountPaid = amountPaid;
        this.orderId = orderId;
    }

    public Player getPlayer() { return player; }
    public String getCode() { return code; }
    public double getAmountPaid() { return amountPaid; }
    public String getOrderId() { return orderId; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
