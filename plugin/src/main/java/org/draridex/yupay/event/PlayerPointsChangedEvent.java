/*
 * Reports points given to a player as a UUID, a whole-number amount and a reason string, all set
 * once in the constructor.
 */
package org.draridex.yupay.event;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after this plug-in gave a player PlayerPoints.
 */
public class PlayerPointsChangedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerUuid;
    /**
     * Whole points only, with no fraction.
     */
    private final int amount;
    private final String reason;

    public PlayerPointsChangedEvent(UUID playerUuid, int amount, String reason) {
        // Async when built outside the main thread, so a grant made in a background task fires it
        // there.
        super(!Bukkit.isPrimaryThread());
        this.playerUuid = playerUuid;
        this.amount = amount;
        this.reason = reason;
    }

    public UUID getPlayerUuid() { return playerUuid; }
    public int getAmount() { return amount; }
    public String getReason() { return reason; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
