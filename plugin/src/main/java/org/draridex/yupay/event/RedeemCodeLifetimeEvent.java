/*
 * Announces that a code has reached the end of its life, with the code and its new status string
 * fixed at construction.
 */
package org.draridex.yupay.event;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a redemption ends a code's life (it becomes DEPLETED).
 */
public class RedeemCodeLifetimeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String code;
    private final String status;

    public RedeemCodeLifetimeEvent(String code, String status) {
        // Async exactly when built off the main thread.
        super(!Bukkit.isPrimaryThread());
        this.code = code;
        this.status = status;
    }

    public String getCode() { return code; }
    public String getStatus() { return status; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
