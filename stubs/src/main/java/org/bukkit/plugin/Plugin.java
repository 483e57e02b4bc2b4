// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin): only the members this plug-in calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    boolean isEnabled();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    FileConfiguration getConfig();

    void onLoad();

    void onEnable();

    void onDisable();
}
