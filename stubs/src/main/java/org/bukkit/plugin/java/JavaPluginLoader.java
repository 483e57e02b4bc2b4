// Stand-in for Bukkit's JavaPluginLoader (org.bukkit.plugin.java.JavaPluginLoader): loads, enables and disables plug-ins for the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private final Server server;

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    public PluginDescriptionFile getPluginDescription(File file) throws IOException {
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new IOException("Jar does not contain plugin.yml: " + file);
            }
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    /** Loads the jar's main class with its own class loader; data folder = the jar's folder / name. */
    public Plugin loadPlugin(File file) throws Exception {
        PluginDescriptionFile description = getPluginDescription(file);
        File dataFolder = new File(file.getParentFile(), description.getName());
        PluginClassLoader loader = new PluginClassLoader(getClass().getClassLoader(), file, server, description, dataFolder);
        Class<?> main = Class.forName(description.getMain(), true, loader);
        JavaPlugin plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        if (plugin.getDescription() == null) {
            // The main class came from the parent (the tests' class path): bind it to this jar all the same.
            loader.initialize(plugin);
        }
        return plugin;
    }

    /** A plug-in built into the server (no jar of its own). */
    public void initBuiltIn(JavaPlugin plugin, PluginDescriptionFile description, File dataFolder) {
        plugin.init(server, description, dataFolder, null);
    }

    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
            try {
                ((JavaPlugin) plugin).setEnabled(true);
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                        + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
                server.getPluginManager().disablePlugin(plugin);
            }
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                        + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            }
        }
    }

    /** Closes the class loader of a jar plug-in (at server stop). */
    public void close(Plugin plugin) {
        ClassLoader loader = plugin.getClass().getClassLoader();
        if (loader instanceof PluginClassLoader) {
            try {
                ((PluginClassLoader) loader).close();
            } catch (IOException ignored) {
            }
        }
    }
}
