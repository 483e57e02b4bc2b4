/*
 * Reads a flattened map of dotted keys with typed getters that return the given default when a key
 * is absent or its value is null.
 */
package app.command;

import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Read view of config.yml by dotted key.
 */
public final class ConfigView {

    public final Map<String, Object> values;

    public ConfigView(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException where the caller uses the
     * result, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T def) {
        Object value = values.get(key);
        return value != null ? (T) value : def;
    }

    /**
     * Any non-null value is turned into text, so a number 5 reads as "5".
     */
    public String getString(String key, String def) {
        Object value = values.get(key);
        return value != null ? String.valueOf(value) : def;
    }

    public double getDouble(String key, double def) {
        Object value = values.get(key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        // Text is parsed only after the Number check: "2.5" gives 2.5, while "abc" gives def.
        try {
            return value != null ? Double.parseDouble(String.valueOf(value)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBoolean(String key, boolean def) {
        Object value = values.get(key);
        if (value instanceof Boolean) return (Boolean) value;
        // Other values go through Boolean.parseBoolean, so only text equal to true ignoring case
        // is true; "yes" gives false, not def.
        return value != null ? Boolean.parseBoolean(String.valueOf(value)) : def;
    }

    /**
     * Works only on its two arguments; the view's own values are not read or changed.
     */
    public void writeTo(YamlConfiguration configuration, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            configuration.set(entry.getKey(), entry.getValue());
        }
    }
}
