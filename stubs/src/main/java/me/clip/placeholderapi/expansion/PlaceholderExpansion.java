// Stand-in for PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion): only the members this plug-in calls.
package me.clip.placeholderapi.expansion;

import java.util.Collections;
import java.util.List;

import org.bukkit.OfflinePlayer;
import standin.server.PapiPlugin;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public List<String> getPlaceholders() {
        return Collections.emptyList();
    }

    /** The plug-in's expansion overrides this. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when PlaceholderAPI is not enabled or the identifier is taken. */
    public boolean register() {
        return PapiPlugin.register(this);
    }

    public boolean unregister() {
        return PapiPlugin.unregister(this);
    }
}
