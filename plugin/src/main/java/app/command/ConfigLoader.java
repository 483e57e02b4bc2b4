package app.command;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads YAML files and flattens them into dotted keys.
 */
public final class ConfigLoader {

    private ConfigLoader() {
    }

    public static FileConfiguration loadConfig(File file) {
        return YamlConfiguration.loadConfiguration(file);
    }

    public static Map<String, Object> toMap(FileConfiguration config) {
        Map<String, Object> values = new LinkedHashMap<>();
        collect(config, "", values);
        return values;
    }

    /**
     * Puts every leaf value of the section under prefix + its dotted path.
     */
    public static void collect(ConfigurationSection section, String prefix, Map<String, Object> out) {
        for (String key : section.getKeys(true)) {
            if (!section.isConfigurationSection(key)) {
                out.put(prefix + key, section.get(key));
            }
        }
    }
}
