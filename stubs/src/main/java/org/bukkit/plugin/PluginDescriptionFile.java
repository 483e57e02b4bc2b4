// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): the plugin.yml fields this plug-in and the stand-in server read.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();
    private final List<String> depend = new ArrayList<>();
    private final List<String> softDepend = new ArrayList<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map)) {
            // Bukkit throws InvalidDescriptionException for a bad plugin.yml, while this stub
            // throws IllegalArgumentException.
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        Map<String, Object> map = (Map<String, Object>) loaded;
        if (map.get("name") == null || map.get("main") == null || map.get("version") == null) {
            throw new IllegalArgumentException("plugin.yml needs name, main and version");
        }
        // The name is taken as it is, unlike Bukkit, which checks its characters and turns spaces
        // into underscores.
        this.name = map.get("name").toString();
        this.version = map.get("version").toString();
        this.main = map.get("main").toString();
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) map.get("commands")).entrySet()) {
                Map<String, Object> props = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : Map.of();
                commands.put(e.getKey(), props);
            }
        }
        if (map.get("permissions") instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) map.get("permissions")).entrySet()) {
                Map<String, Object> props = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : Map.of();
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (props.get("children") instanceof Map) {
                    for (Map.Entry<String, Object> c : ((Map<String, Object>) props.get("children")).entrySet()) {
                        children.put(c.getKey(), !Boolean.FALSE.equals(c.getValue()));
                    }
                } else if (props.get("children") instanceof List) {
                    for (Object c : (List<Object>) props.get("children")) {
                        children.put(c.toString(), true);
                    }
                }
                Object def = props.get("default");
                // An unknown default spelling gives null from getByName, and the Permission
                // constructor turns that into OP; Bukkit rejects such a default as invalid.
                permissions.add(new Permission(e.getKey(),
                        def == null ? Permission.DEFAULT_PERMISSION : PermissionDefault.getByName(def.toString()), children));
            }
        }
        addNames(map.get("depend"), depend);
        addNames(map.get("softdepend"), softDepend);
    }

    private static void addNames(Object value, List<String> out) {
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                out.add(o.toString());
            }
        } else if (value != null) {
            out.add(value.toString());
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    public List<String> getDepend() {
        // Returns the live mutable list, where Bukkit returns an immutable one.
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }
}
