// Stand-in for the PlaceholderAPI plug-in (built into the stand-in server): holds the registered expansions.
package standin.server;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class PapiPlugin extends JavaPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    private static PapiPlugin current() {
        if (Bukkit.getServer() == null) {
            return null;
        }
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return plugin instanceof PapiPlugin && plugin.isEnabled() ? (PapiPlugin) plugin : null;
    }

    public static PlaceholderExpansion expansion(String identifier) {
        PapiPlugin papi = current();
        return papi == null || identifier == null ? null : papi.expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    public static boolean register(PlaceholderExpansion expansion) {
        PapiPlugin papi = current();
        String id = expansion.getIdentifier();
        if (papi == null || id == null || papi.expansions.putIfAbsent(id.toLowerCase(Locale.ROOT), expansion) != null) {
            return false;
        }
        papi.getLogger().info("Successfully registered expansion: " + id + " [" + expansion.getVersion() + "]");
        return true;
    }

    public static boolean unregister(PlaceholderExpansion expansion) {
        PapiPlugin papi = current();
        String id = expansion.getIdentifier();
        return papi != null && id != null && papi.expansions.remove(id.toLowerCase(Locale.ROOT), expansion);
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }
}
