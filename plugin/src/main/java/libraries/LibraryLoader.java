package libraries;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.draridex.yupay.Yupay;

/**
 * Builds the class loader the core runs in: every jar in the data folder's libraries/ directory,
 * on top of the plug-in's own loader (which already holds the bundled libraries, the bridge and
 * Yupay itself, so the core's view of them is the plug-in's).
 */
public final class LibraryLoader {

    private final Yupay plugin;
    private URLClassLoader classLoader;

    public LibraryLoader(Yupay plugin) {
        this.plugin = plugin;
    }

    public ClassLoader createClassLoader() {
        List<URL> urls = new ArrayList<>();
        File[] jars = new File(plugin.getDataFolder(), "libraries").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                try {
                    urls.add(jar.toURI().toURL());
                } catch (MalformedURLException e) {
                    plugin.getLogger().warning("[YuPay] 无法加载依赖库: " + jar.getName());
                }
            }
        }
        classLoader = new URLClassLoader(urls.toArray(new URL[0]), Yupay.class.getClassLoader());
        return classLoader;
    }

    public void close() {
        if (classLoader == null) return;
        try {
            classLoader.close();
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "[YuPay] 关闭依赖库加载器失败", e);
        }
        classLoader = null;
    }
}
