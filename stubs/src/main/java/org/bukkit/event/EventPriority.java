// Stand-in for the Bukkit API (org.bukkit.event.EventPriority): the priorities named here (listeners run in this order).
package org.bukkit.event;

public enum EventPriority {
    LOWEST, NORMAL, MONITOR
}
