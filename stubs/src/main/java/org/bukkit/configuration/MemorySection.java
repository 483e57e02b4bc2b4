// Stand-in for the Bukkit API (org.bukkit.configuration.MemorySection): an in-memory section with dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;

    /** The root section. */
    protected MemorySection() {
        // Bukkit throws IllegalStateException when a root section is built by a class that is not
        // a Configuration. This stub allows it, and such a root then never finds defaults.
        this.parent = null;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    private MemorySection root() {
        return parent == null ? this : parent.root();
    }

    private Object getDefault(String p) {
        MemorySection root = root();
        if (root instanceof Configuration && ((Configuration) root).getDefaults() != null) {
            return ((Configuration) root).getDefaults().get(path.isEmpty() ? p : path + "." + p, null);
        }
        return null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (String sub : ((ConfigurationSection) e.getValue()).getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            values.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (Map.Entry<String, Object> sub : ((ConfigurationSection) e.getValue()).getValues(true).entrySet()) {
                    values.put(e.getKey() + "." + sub.getKey(), sub.getValue());
                }
            }
        }
        return values;
    }

    @Override
    public boolean contains(String p) {
        return get(p) != null;
    }

    @Override
    public Object get(String p) {
        return get(p, getDefault(p));
    }

    @Override
    public Object get(String p, Object def) {
        if (p.isEmpty()) {
            return this;
        }
        int dot = p.indexOf('.');
        if (dot < 0) {
            Object value = map.get(p);
            return value == null ? def : value;
        }
        Object child = map.get(p.substring(0, dot));
        return child instanceof ConfigurationSection ? ((ConfigurationSection) child).get(p.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String p, Object value) {
        int dot = p.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(p);
            } else {
                map.put(p, value);
            }
            return;
        }
        String key = p.substring(0, dot);
        Object child = map.get(key);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            child = createSection(key);
        }
        ((ConfigurationSection) child).set(p.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String p) {
        int dot = p.indexOf('.');
        if (dot < 0) {
            MemorySection section = new MemorySection(this, p);
            map.put(p, section);
            return section;
        }
        String key = p.substring(0, dot);
        Object child = map.get(key);
        if (!(child instanceof ConfigurationSection)) {
            child = createSection(key);
        }
        return ((ConfigurationSection) child).createSection(p.substring(dot + 1));
    }

    @Override
    public ConfigurationSection createSection(String p, Map<?, ?> values) {
        ConfigurationSection section = createSection(p);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map) {
                section.createSection(key, (Map<?, ?>) e.getValue());
            } else {
                section.set(key, e.getValue());
            }
        }
        return section;
    }

    @Override
    public String getString(String p) {
        Object def = getDefault(p);
        return getString(p, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String p, String def) {
        Object value = get(p, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String p) {
        Object def = getDefault(p);
        return getInt(p, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    @Override
    public int getInt(String p, int def) {
        Object value = get(p, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public boolean getBoolean(String p, boolean def) {
        Object value = get(p, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public double getDouble(String p) {
        Object def = getDefault(p);
        return getDouble(p, def instanceof Number ? ((Number) def).doubleValue() : 0);
    }

    @Override
    public double getDouble(String p, double def) {
        Object value = get(p, def);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    @Override
    public long getLong(String p, long def) {
        Object value = get(p, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public List<?> getList(String p) {
        Object def = getDefault(p);
        return getList(p, def instanceof List ? (List<?>) def : null);
    }

    @Override
    public List<?> getList(String p, List<?> def) {
        Object value = get(p, def);
        return value instanceof List ? (List<?>) value : def;
    }

    @Override
    public List<String> getStringList(String p) {
        List<?> list = getList(p);
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(o.toString());
                }
            }
        }
        return result;
    }

    @Override
    public boolean isConfigurationSection(String p) {
        return get(p) instanceof ConfigurationSection;
    }
}
