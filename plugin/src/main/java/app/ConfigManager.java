package app;

import java.io.File;
import java.util.Map;

import app.command.ConfigLoader;

import org.bukkit.configuration.ConfigurationSection;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Loads config.yml and hands the core its read view of it.
 */
public final class ConfigManager {

    public final Yupay plugin;
    public final File configFile;

    public ConfigManager(Yupay plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
    }

    /**
     * Re-reads config.yml for the plug-in's own getConfig() and rebuilds the core's ConfigView.
     */
    public void loadConfig() {
        plugin.reloadConfig();
        YuPayCore.getInstance().loadConfigWrapper();
    }

    /**
     * Flattens a section into dotted keys, e.g. {@code economy.rate}.
     */
    public void collectValues(ConfigurationSection section, String prefix, Map<String, Object> out) {
        ConfigLoader.collect(section, prefix, out);
    }
}
