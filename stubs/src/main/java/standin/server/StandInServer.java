// Stand-in server: hosts plug-in jars on the stand-in Bukkit API; console lines from stdin or from tests.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import org.black_ixx.playerpoints.PlayerPoints;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.map.MapView;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private static final long IDLE_TIMEOUT_MS = 60_000;

    private final File pluginsDir;
    private final List<String> output = new ArrayList<>();
    private int taken;
    private final Logger logger = new Logger("StandInServer", null) { };
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInConsole console = new StandInConsole(this);
    private final World world = new World() { };
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<Integer, StandInMapView> maps = new ConcurrentHashMap<>();
    private final AtomicInteger nextMapId = new AtomicInteger();
    private final List<Plugin> loadOrder = new ArrayList<>();
    private volatile boolean stopped;

    private StandInServer(File runDir) {
        this.pluginsDir = new File(runDir, "plugins");
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                StringBuilder text = new StringBuilder("[" + record.getLevel().getName() + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append('\n').append(trace.toString().stripTrailing());
                }
                print(text.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Starts a server in runDir: built-in Vault, PlayerPoints and PlaceholderAPI, then every plugins/*.jar. */
    public static StandInServer start(File runDir) {
        StandInServer server = new StandInServer(runDir);
        Bukkit.setServer(server);
        server.callOnMain(() -> {
            server.boot();
            return null;
        });
        server.awaitIdle();
        return server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(new File(args.length > 0 ? args[0] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Unlike a live server, there is no prompt or tick loop here: each stdin line is handled
        // and awaited before the next one is read.
        for (String line; !server.stopped && (line = in.readLine()) != null; ) {
            server.line(line);
        }
        server.stop();
    }

    // ---- loading -------------------------------------------------------------------------

    private void boot() {
        pluginsDir.mkdirs();
        builtIn(new VaultPlugin(), "Vault", "1.7.3");
        builtIn(new PlayerPoints(), "PlayerPoints", "3.2.6");
        builtIn(new PapiPlugin(), "PlaceholderAPI", "2.11.5");

        Map<String, Plugin> loaded = new LinkedHashMap<>();
        File[] jars = pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    Plugin plugin = pluginManager.loader.loadPlugin(jar);
                    loaded.put(plugin.getName(), plugin);
                } catch (Throwable ex) {
                    logger.log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + pluginsDir.getPath() + "'", ex);
                }
            }
        }
        // Load order: each plug-in after the loaded ones it (soft-)depends on; on a cycle, the first left.
        List<Plugin> ordered = new ArrayList<>();
        while (!loaded.isEmpty()) {
            Plugin next = loaded.values().stream().filter(p -> dependenciesDone(p, loaded)).findFirst()
                    .orElse(loaded.values().iterator().next());
            loaded.remove(next.getName());
            ordered.add(next);
            load(next);
        }
        for (Plugin p : ordered) {
            enable(p);
        }
        logger.info("Done! Stand-in server with " + loadOrder.size() + " plugins");
    }

    private static boolean dependenciesDone(Plugin p, Map<String, Plugin> waiting) {
        List<String> needs = new ArrayList<>(p.getDescription().getDepend());
        needs.addAll(p.getDescription().getSoftDepend());
        return needs.stream().noneMatch(waiting::containsKey);
    }

    private void builtIn(JavaPlugin plugin, String name, String version) {
        pluginManager.loader.initBuiltIn(plugin, new PluginDescriptionFile(name, version, plugin.getClass().getName()),
                new File(pluginsDir, name));
        load(plugin);
        enable(plugin);
    }

    private void load(Plugin plugin) {
        pluginManager.add(plugin);
        loadOrder.add(plugin);
        try {
            plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
            plugin.onLoad();
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, ex.getMessage() + " initializing " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", ex);
        }
    }

    private void enable(Plugin plugin) {
        for (Command command : PluginCommandYamlParser.parse(plugin)) {
            String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
            List<String> labels = new ArrayList<>();
            labels.add(command.getName());
            labels.addAll(command.getAliases());
            for (String label : labels) {
                commands.putIfAbsent(label.toLowerCase(Locale.ROOT), (PluginCommand) command);
                commands.putIfAbsent(prefix + label.toLowerCase(Locale.ROOT), (PluginCommand) command);
            }
        }
        pluginManager.loader.enablePlugin(plugin);
    }

    // ---- test-facing API -----------------------------------------------------------------

    /** Runs one console line on the main thread and waits for it and the work it causes. */
    public void line(String text) {
        String trimmed = text.stripLeading();
        if (trimmed.trim().equals("stop")) {
            stop();
            return;
        }
        scheduler.runOnMain(() -> handleLine(trimmed));
        awaitIdle();
    }

    /** The completions the command's TabCompleter gives for a partly typed line. */
    public List<String> tabComplete(CommandSender sender, String text) {
        return callOnMain(() -> complete(sender, text));
    }

    /** The player, who joins first when not online. */
    public Player player(String name) {
        return callOnMain(() -> join(name));
    }

    public CommandSender console() {
        return console;
    }

    /** Everything printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** What was printed since the last take, one entry a line. */
    public String takeOutput() {
        synchronized (output) {
            List<String> recent = output.subList(taken, output.size());
            taken = output.size();
            return String.join("\n", recent);
        }
    }

    /** Waits until the main thread and the worker pool have no pending one-shot task. */
    public void awaitIdle() {
        scheduler.awaitIdle(IDLE_TIMEOUT_MS);
    }

    public <T> T callOnMain(Callable<T> callable) {
        try {
            return scheduler.callOnMain(callable);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Disables the plug-ins (reverse order) and stops the threads. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        callOnMain(() -> {
            for (int i = loadOrder.size() - 1; i >= 0; i--) {
                pluginManager.disablePlugin(loadOrder.get(i));
            }
            return null;
        });
        scheduler.shutdown();
        for (Plugin p : loadOrder) {
            pluginManager.loader.close(p);
        }
        HandlerList.unregisterAll();
        logger.info("Stopped");
    }

    // ---- console lines -------------------------------------------------------------------

    void print(String text) {
        String plain = ChatColor.stripColor(text);
        synchronized (output) {
            output.add(plain);
        }
        System.out.println(plain);
    }

    private void handleLine(String text) {
        if (text.isEmpty()) {
            return;
        }
        String[] w = text.split(" ", 3);
        String arg = w.length > 1 ? w[1] : "";
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "as":
                runCommand(join(arg), rest);
                break;
            case "quit":
                quit(arg);
                break;
            case "op":
                // op sets the flag without a join, so the player stays offline, and the flag lives
                // only in this run's memory.
                record(arg).op = true;
                logger.info("Made " + arg + " a server operator");
                break;
            case "papi":
                print("[papi] " + PlaceholderAPI.setPlaceholders(record(arg), rest));
                break;
            case "balance": {
                StandInPlayer p = record(arg);
                RegisteredServiceProvider<Economy> economy = servicesManager.getRegistration(Economy.class);
                Plugin points = pluginManager.getPlugin("PlayerPoints");
                print("[balance] " + arg + ": money=" + (economy == null ? "-" : economy.getProvider().getBalance(p))
                        + " points=" + (points instanceof PlayerPoints ? ((PlayerPoints) points).getAPI().look(p.getUniqueId()) : "-"));
                break;
            }
            case "tab": {
                CommandSender sender = arg.equalsIgnoreCase("console") ? console : join(arg);
                print("[tab] " + String.join(", ", complete(sender, rest)));
                break;
            }
            default:
                runCommand(console, text);
        }
    }

    private void runCommand(CommandSender sender, String text) {
        dispatchCommand(sender, text.startsWith("/") ? text.substring(1) : text);
    }

    private List<String> complete(CommandSender sender, String text) {
        String line = text.startsWith("/") ? text.substring(1) : text;
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            List<String> labels = new ArrayList<>();
            for (Map.Entry<String, PluginCommand> e : commands.entrySet()) {
                if (!e.getKey().contains(":") && e.getKey().startsWith(parts[0].toLowerCase(Locale.ROOT))
                        && e.getValue().testPermissionSilent(sender)) {
                    labels.add(e.getKey());
                }
            }
            labels.sort(null);
            return labels;
        }
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.testPermissionSilent(sender)) {
            return new ArrayList<>();
        }
        try {
            List<String> result = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            return result == null ? new ArrayList<>() : result;
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + text, ex);
            return new ArrayList<>();
        }
    }

    // ---- players -------------------------------------------------------------------------

    private StandInPlayer record(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                k -> new StandInPlayer(this, name, StandInPlayer.offlineUuid(name)));
    }

    private StandInPlayer join(String name) {
        StandInPlayer player = record(name);
        if (!player.online) {
            player.online = true;
            // The join event fires only when the player changes from offline to online, and
            // whatever join message listeners leave is logged; no login or pre-login events are
            // fired.
            PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00A7e" + player.getName() + " joined the game");
            pluginManager.callEvent(event);
            logger.info(event.getJoinMessage());
        }
        return player;
    }

    private void quit(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player != null && player.online) {
            PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00A7e" + player.getName() + " left the game");
            pluginManager.callEvent(event);
            player.online = false;
            logger.info(event.getQuitMessage());
        }
    }

    /** Ops have every permission; others what plugin.yml's defaults (and their children) give; undeclared = op only. */
    boolean hasPermission(StandInPlayer player, String name) {
        // The result depends only on the op flag and the declared permissions and their children;
        // per-player permission settings play no part here.
        return player.op || granted(name.toLowerCase(Locale.ROOT), new HashSet<>());
    }

    private boolean granted(String name, Set<String> seen) {
        Permission declared = pluginManager.permissions.get(name);
        if (declared != null && declared.getDefault().getValue(false)) {
            return true;
        }
        for (Permission parent : pluginManager.permissions.values()) {
            String parentName = parent.getName().toLowerCase(Locale.ROOT);
            if (Boolean.TRUE.equals(childValue(parent, name)) && seen.add(parentName) && granted(parentName, seen)) {
                return true;
            }
        }
        return false;
    }

    private static Boolean childValue(Permission parent, String name) {
        for (Map.Entry<String, Boolean> child : parent.getChildren().entrySet()) {
            if (child.getKey().equalsIgnoreCase(name)) {
                return child.getValue();
            }
        }
        return null;
    }

    // ---- Server --------------------------------------------------------------------------

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOfflinePlayer(id).getPlayer();
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer p : players.values()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        // For an unknown id, a fresh player with a null name is returned and is not stored in
        // players.
        return new StandInPlayer(this, null, id);
    }

    /** Runs a plug-in command; a command no plug-in owns is printed as run (it stands for a vanilla command). */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous command dispatch!");
        }
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) {
            return false;
        }
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            print("[" + (sender instanceof ConsoleCommandSender ? "console" : sender.getName()) + "] ran: " + commandLine);
            return true;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), ex);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            return false;
        }
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public MapView createMap(World world) {
        // Map ids start at zero and count up per server, and the world argument is ignored.
        StandInMapView view = new StandInMapView(nextMapId.getAndIncrement());
        maps.put(view.getId(), view);
        return view;
    }

    @Override
    public MapView getMap(int id) {
        return maps.get(id);
    }

    @Override
    public List<World> getWorlds() {
        // The server has exactly one world, an empty World implementation.
        return List.of(world);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }
}
