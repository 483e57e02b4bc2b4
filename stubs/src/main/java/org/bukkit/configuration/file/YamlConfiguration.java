// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration), on SnakeYAML: only the members this plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setAllowUnicode(true);
        dump.setWidth(Integer.MAX_VALUE);
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        load.setCodePointLimit(Integer.MAX_VALUE);
        // Bukkit's own constructor and representer handle ConfigurationSerializable objects.
        // SafeConstructor does not, so a serialized Bukkit object loads back as a plain section
        // rather than as that object.
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        // This stub writes no header or comments, which Bukkit's YamlConfiguration can carry over
        // from the loaded text. A load followed by a save therefore drops them.
        String dump = yaml().dump(toPlain(this));
        return dump.equals("{}\n") ? "" : dump;
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((ConfigurationSection) value).getValues(false).entrySet()) {
                out.put(e.getKey(), toPlain(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) value) {
                out.add(toPlain(o));
            }
            return out;
        }
        return value;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (input != null && !(input instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (input != null) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) input).entrySet()) {
                String key = String.valueOf(e.getKey());
                if (e.getValue() instanceof Map) {
                    createSection(key, (Map<?, ?>) e.getValue());
                } else {
                    set(key, e.getValue());
                }
            }
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException ex) {
            logger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    private static Logger logger() {
        // Bukkit logs through Bukkit.getLogger() alone. The fallback logger lets this stub log a
        // failed load even when no server has been set.
        return Bukkit.getServer() != null ? Bukkit.getLogger() : Logger.getLogger(YamlConfiguration.class.getName());
    }
}
