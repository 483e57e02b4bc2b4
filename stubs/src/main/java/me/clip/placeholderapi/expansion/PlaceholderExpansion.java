// Stand-in for PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion): only the members this plug-in calls.
package me.clip.placeholderapi.expansion;

import java.util.Collections;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.server.PapiPlugin;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public List<String> getPlaceholders() {
        return Collections.emptyList();
    }

    public String onRequest(OfflinePlayer player, String params) {
        if (player != null && player.isOnline()) {
            return onPlaceholderRequest(player.getPlayer(), params);
        }
        return onPlaceholderRequest(null, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** False when PlaceholderAPI is not enabled, canRegister() is false, or the identifier is taken. */
    public boolean register() {
        return canRegister() && PapiPlugin.register(this);
    }

    public boolean unregister() {
        return PapiPlugin.unregister(this);
    }

    public boolean isRegistered() {
        return PapiPlugin.expansion(getIdentifier()) == this;
    }
}
