// Stand-in for Bukkit's plug-in class loader (org.bukkit.plugin.java.PluginClassLoader): one per plug-in jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Parent first, as on a Bukkit server: the server's API (and, under the tests, the test class path)
 * comes from the parent, the rest from the jar.
 */
final class PluginClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;

    PluginClassLoader(ClassLoader parent, File file, Server server, PluginDescriptionFile description, File dataFolder)
            throws MalformedURLException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
    }

    void initialize(JavaPlugin plugin) {
        plugin.init(server, description, dataFolder, file);
    }
}
