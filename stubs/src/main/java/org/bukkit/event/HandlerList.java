// Stand-in for the Bukkit API (org.bukkit.event.HandlerList): only the members this plug-in calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        if (listeners.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        }
        listeners.add(listener);
        listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public synchronized void unregister(Plugin plugin) {
        listeners.removeIf(l -> l.getPlugin().equals(plugin));
    }

    public synchronized void unregister(Listener listener) {
        listeners.removeIf(l -> l.getListener().equals(listener));
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }

    /**
     * The unregisterAll methods walk this copy without the ALL_LISTS lock, while Bukkit holds that
     * lock for the whole loop, so a list created meanwhile is skipped here.
     */
    private static List<HandlerList> lists() {
        synchronized (ALL_LISTS) {
            return new ArrayList<>(ALL_LISTS);
        }
    }

    public static void unregisterAll() {
        for (HandlerList h : lists()) {
            synchronized (h) {
                h.listeners.clear();
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : lists()) {
            h.unregister(plugin);
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList h : lists()) {
            h.unregister(listener);
        }
    }
}
