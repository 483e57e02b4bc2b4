/*
 * Starts the plugin by loading its real implementation through a separate class loader from
 * LibraryLoader, creating the internal core class by reflection and requiring it to implement
 * YuPayCoreBridge. onLoad must run first to set core; onEnable and onDisable then forward to the
 * core with the thread's context class loader switched to that loader. If enabling fails, this
 * plugin's tasks, listeners and services are removed and it disables itself. onDisable shuts the
 * core down, then closes the loader and clears the shared fields.
 */
package org.draridex.yupay;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.draridex.yupay.bootstrap.YuPayCoreBridge;
import libraries.LibraryLoader;

public final class Yupay extends JavaPlugin {

    @FunctionalInterface
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static Yupay instance;

    private LibraryLoader loader;
    private ClassLoader pluginClassLoader;

    /**
     * 核心实现：不直接引用 internal 类，通过反射实例化
     */
    private YuPayCoreBridge core;

    @Override
    public void onLoad() {
        // Set before the core exists, so code run from core.onLoad can already reach the plugin
        // through getInstance.
        instance = this;
        getDataFolder().mkdirs();

        try {
            loader = new LibraryLoader(this);
            pluginClassLoader = loader.createClassLoader();

            runWithClassLoader(pluginClassLoader, () -> {
                // Passing true runs the class's static initialisers, and resolving through the
                // created loader makes its dependencies come from that loader too.
                Class<?> coreClass = Class.forName(
                        "org.draridex.yupay.internal.YuPayCore",
                        true,
                        pluginClassLoader
                );

                Object obj = coreClass.getDeclaredConstructor().newInstance();
                // This also fails if the created loader defines its own copy of YuPayCoreBridge,
                // because the same type from different loaders does not match.
                if (!(obj instanceof YuPayCoreBridge)) {
                    throw new IllegalStateException(
                            "org.draridex.yupay.internal.YuPayCore 没有实现 " + YuPayCoreBridge.class.getName()
                    );
                }

                core = (YuPayCoreBridge) obj;
                core.onLoad(this);
            });

        } catch (Throwable e) {
            // If the failure comes before core is assigned, core stays null and onEnable disables
            // the plugin.
            throw new RuntimeException("无法启动 YuPay 核心！", e);
        }
    }

    @Override
    public void onEnable() {
        if (core == null) {
            getLogger().severe("YuPay 核心未初始化，插件将被禁用。");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        try {
            runWithClassLoader(pluginClassLoader, () -> core.onEnable());
        } catch (Throwable e) {
            getLogger().log(
                    Level.SEVERE,
                    "核心插件启用失败: " + e.getClass().getName() + ": " + e.getMessage(),
                    e
            );

            shutdownServices();

            try {
                // Wrapped so that a failing disable cannot throw out of onEnable after the error
                // is already logged.
                getServer().getPluginManager().disablePlugin(this);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onDisable() {
        if (core != null) {
            try {
                runWithClassLoader(pluginClassLoader, () -> core.onDisable());
            } catch (Throwable t) {
                getLogger().log(Level.WARNING, "YuPay 核心关闭时发生异常", t);
            }
        }

        shutdownServices();

        if (loader != null) {
            // Closed only after the core has shut down, since the core's classes come from this
            // loader.
            loader.close();
            loader = null;
        }

        core = null;
        pluginClassLoader = null;
    }

    /**
     * Each unregister step has its own try, so one failure does not skip the others.
     */
    private void shutdownServices() {
        try {
            Bukkit.getScheduler().cancelTasks(this);
        } catch (Throwable ignored) {
        }

        try {
            HandlerList.unregisterAll(this);
        } catch (Throwable ignored) {
        }

        try {
            Bukkit.getServicesManager().unregisterAll(this);
        } catch (Throwable ignored) {
        }
    }

    public Object getCore() {
        return core;
    }

    public YuPayCoreBridge getCoreBridge() {
        return core;
    }

    public static Yupay getInstance() {
        return instance;
    }

    /**
     * The finally block restores the original loader even when the task throws; a null loader
     * leaves the current one in place.
     */
    private static void runWithClassLoader(ClassLoader classLoader, ThrowingRunnable task) throws Exception {
        Thread currentThread = Thread.currentThread();
        ClassLoader original = currentThread.getContextClassLoader();

        try {
            if (classLoader != null) {
                currentThread.setContextClassLoader(classLoader);
            }
            task.run();
        } finally {
            currentThread.setContextClassLoader(original);
        }
    }
}
