/*
 * Keeps the listeners it registered so that shutdown unregisters exactly those. start calls
 * shutdown first, so repeating start never registers a listener twice.
 */
package app.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * The core's listener manager: registers the plug-in's event listeners at enable and removes
 * them at shutdown.
 */
public final class ListenerManager {

    private final Yupay plugin;
    private final YuPayCore core;
    private final List<Listener> listeners = new ArrayList<>();

    public ListenerManager(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
    }

    public void start() {
        shutdown();
        // Both managers are fetched from the core at each start, so a null one is skipped and a
        // rebuilt one is the one registered.
        register(core.getRedeemCodeManager());
        register(core.getLockManager());
    }

    private void register(Listener listener) {
        if (listener != null) {
            Bukkit.getPluginManager().registerEvents(listener, plugin);
            listeners.add(listener);
        }
    }

    public void shutdown() {
        for (Listener listener : listeners) {
            HandlerList.unregisterAll(listener);
        }
        // Clearing after unregistering leaves the list empty for the next start.
        listeners.clear();
    }
}
