/*
 * Runs the plugin core's lifecycle. onLoad brings config.yml and the language files up to date and
 * loads them. onEnable then builds, in order, the economy hook, lock manager, database (a HikariCP
 * pool reached through reflection, or direct connections), tables, columns and indexes, then the
 * DAOs, managers, commands, placeholders and listeners. rollback tears these down on a failed
 * enable or in onDisable. The volatile enabled flag turns true only after every enable step
 * succeeds, and reload, payment and feature checks refuse to act while it is false. onLoad must
 * run first, because onEnable uses the plugin and message manager it sets.
 */
package org.draridex.yupay.internal;

import app.command.BannedPlayerDao;
import app.command.CommandRegistrar;
import app.command.ConfigLoader;
import app.ConfigManager;
import app.command.ConfigUpdater;
import app.command.ConfigView;
import app.command.DatabaseManager;
import app.command.EconomyHook;
import app.command.ListenerManager;
import app.command.LockManager;
import app.command.LockManagerFactory;
import app.command.MessageManager;
import app.command.PayServiceManager;
import app.command.PaymentDAO;
import app.command.PaymentProcessor;
import app.command.PlaceholderHook;
import app.command.PlayerLangDAO;
import app.command.RedeemCodeDAO;
import app.command.RedeemCodeManager;
import app.command.RefundLogDAO;
import app.command.RefundManager;
import app.command.RefundRequestDAO;
import app.command.SoundUtils;
import app.command.TotalLevelsDAO;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.sql.DataSource;

import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.bootstrap.YuPayCoreBridge;
import org.draridex.yupay.event.PaymentCompletedEvent;
import org.draridex.yupay.event.PaymentFailedEvent;
import org.draridex.yupay.event.PaymentOrderCreatedEvent;
import org.draridex.yupay.event.PlayerPointsChangedEvent;
import org.draridex.yupay.event.PrePaymentEvent;
import org.draridex.yupay.event.RedeemCodeLifetimeEvent;
import org.draridex.yupay.event.RedeemCodeRedeemedEvent;
import org.draridex.yupay.event.RefundCompletedEvent;
import org.draridex.yupay.papi.YuPayExpansion;

/**
 * Holds every component as a mutable field; rollback stops and nulls them, while the two order
 * maps are final and keep their entries across enable and disable.
 */
public final class YuPayCore implements YuPayCoreBridge {

    /**
     * Static handle assigned by each constructor call, so the last core constructed wins; neither
     * onDisable nor rollback clears it.
     */
    private static YuPayCore instance;

    // 插件实例
    private Yupay plugin;

    // 配置文件管理器
    private ConfigManager configManager;

    // 插件配置（结构化/类型安全读取层）
    private ConfigView pluginConfig;

    // 语言文件管理器
    private MessageManager messageManager;

    // PlaceholderAPI 钩子
    private PlaceholderHook placeholderHook;

    // 监听器管理器
    private ListenerManager listenerManager;

    // 数据库管理器
    private DatabaseManager database;

    // 支付数据访问对象
    private PaymentDAO paymentDAO;

    // 累计等级数据访问对象
    private TotalLevelsDAO totalLevelsDAO;

    // 封禁玩家数据访问对象
    private BannedPlayerDao bannedPlayerDAO;

    // 玩家语言偏好数据访问对象
    private PlayerLangDAO playerLangDAO;

    // 兑换码数据访问对象
    private RedeemCodeDAO redeemCodeDAO;

    // 退款日志数据访问对象
    private RefundLogDAO refundLogDAO;
    /**
     * Refund request access object, created in onEnable after the schema exists and nulled by
     * rollback.
     */
    private RefundRequestDAO refundRequestDAO;

    // 支付服务管理器
    private PayServiceManager payServiceManager;

    // 经济钩子
    private EconomyHook economyHook;

    // 支付锁管理器
    private LockManager lockManager;

    // 兑换码管理器
    private RedeemCodeManager redeemCodeManager;

    // 兑换码待支付订单映射表: orderId -> code
    private final Map<String, String> pendingRedeemOrders = new ConcurrentHashMap<>();

    // 自增ID订单缓存：orderId -> mapId
    private final Map<String, Integer> orderMapIdMap = new ConcurrentHashMap<>();

    // 支付处理器
    private PaymentProcessor paymentProcessor;

    // 退款处理器
    private RefundManager refundProcessor;

    // 插件是否完整启用
    private volatile boolean enabled = false;

    /**
     * Publishes the new core before onLoad has set any field, so getInstance can hand out a core
     * whose getters still return null.
     */
    public YuPayCore() {
        instance = this;
    }

    /**
     * 获取主类实例
     */
    public static YuPayCore getInstance() {
        // Returns null until a core has been constructed.
        return instance;
    }

    /**
     * Stores the plugin, updates config.yml to version 13 and loads it, updates messages.yml to
     * version 14, copies its keys into every other language file that lacks them, then loads
     * messages and loads the config again.
     */
    public final void onLoad(Yupay plugin) {
        this.plugin = plugin;

        // 初始化配置管理器
        this.configManager = new ConfigManager(plugin);

        // 更新并加载配置
        ConfigUpdater.update(plugin, configManager.configFile, "config.yml", "config-version", 13, null);
        // Config is loaded here before the message manager exists, and loaded a second time at the
        // end of onLoad once the language files are settled.
        this.configManager.loadConfig();

        // 初始化语言文件管理器
        this.messageManager = new MessageManager(plugin);

        // 更新主语言文件，并为其他语言文件补齐缺失键项
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        // Unlike the config.yml update, this call passes the message manager; it runs before the
        // base file is read below, so the copied keys come from the updated file.
        ConfigUpdater.update(plugin, messagesFile, "messages.yml", "messages-version", 14, messageManager);
        // If messages.yml is still absent after the update, no language file is patched, but
        // messageManager.load still runs.
        if (messagesFile.exists()) {
            FileConfiguration baseMessages = ConfigLoader.loadConfig(messagesFile);
            Map<String, Object> baseValues = new LinkedHashMap<>();
            // Flattens the base messages into key -> value pairs through collectValues; the
            // LinkedHashMap keeps insertion order, so missing keys are later set in that same
            // order.
            configManager.collectValues(baseMessages, "", baseValues);
            // Read-only view over the known language codes; the loop only reads it.
            Set<String> languageCodes = Collections.unmodifiableSet(messageManager.languages.keySet());
            String defaultLanguage = messageManager.defaultLanguage;
            for (String lang : languageCodes) {
                // The default language is skipped, so only the other languages receive copied
                // keys.
                if (lang.equals(defaultLanguage)) {
                    continue;
                }
                String fileName = messageManager.getLanguageFileName(lang);
                File langFile = new File(plugin.getDataFolder(), fileName);
                // A missing language file is extracted from the jar only when the jar bundles it;
                // saveResource with false does not overwrite a file that already exists.
                if (!langFile.exists() && plugin.getResource(fileName) != null) {
                    plugin.saveResource(fileName, false);
                }
                // Files that are neither present nor bundled are left alone.
                if (langFile.exists()) {
                    FileConfiguration langConfig = ConfigLoader.loadConfig(langFile);
                    boolean changed = false;
                    for (Map.Entry<String, Object> entry : baseValues.entrySet()) {
                        String key = entry.getKey();
                        // Only keys absent from the language file are added, so existing
                        // translations are never overwritten, and messages-version is excluded so
                        // the base version number is not copied. Example: base holds a.b and a.c,
                        // the file holds a.b only, so only a.c is set and changed becomes true.
                        if (!key.equals("messages-version") && !langConfig.contains(key)) {
                            langConfig.set(key, entry.getValue());
                            changed = true;
                        }
                    }
                    // The file is written only when at least one key was added; a save failure is
                    // logged as a warning and loading continues with the next language.
                    if (changed) {
                        try {
                            langConfig.save(langFile);
                            plugin.getLogger().info("已为语言文件 " + fileName + " 补齐缺失键项");
                        } catch (IOException ex) {
                            plugin.getLogger().warning("自动补齐语言文件失败: " + fileName + " - " + ex.getMessage());
                        }
                    }
                }
            }
        }
        // Messages are loaded after every language file has been patched, so the loaded files
        // already contain the copied keys.
        this.messageManager.load();

        // 加载配置文件
        this.configManager.loadConfig();
    }

    /**
     * Builds each runtime component in order and sets enabled last. Any Throwable from any step
     * triggers rollback and is rethrown, so a caller sees the failure only after the resources
     * opened so far have been released.
     */
    public final void onEnable() throws Exception {
        try {
            // 确保证书目录存在
            ensureDirectory(new File(plugin.getDataFolder(), "pems"));
            ensureDirectory(new File(plugin.getDataFolder(), "certs"));

            // 初始化 PlaceholderAPI
            placeholderHook = new PlaceholderHook();

            // 初始化并挂接经济系统
            economyHook = new EconomyHook(plugin);
            // Reads pluginConfig, so a config view must be set before onEnable runs. The type is
            // lower-cased, so "Vault" and "VAULT" both select vault; any value other than vault or
            // playerpoints hooks neither economy.
            economyHook.economyType = getPluginConfig().getString("economy.type", "vault").toLowerCase();
            if (economyHook.economyType.equals("vault")) {
                economyHook.hookVault();
            } else if (economyHook.economyType.equals("playerpoints")) {
                economyHook.hookPlayerPoints();
            }

            // 创建支付锁管理器
            lockManager = LockManagerFactory.create(plugin, this);

            // 初始化数据库管理器
            database = new DatabaseManager(plugin);

            // 初始化并验证数据库连接（失败时直接抛出，由 catch 回滚）
            if (plugin.getConfig().getBoolean("database.connection-pool.enabled", false)) {
                // Pool path: HikariCP's config and data source classes are resolved through the
                // thread context class loader and configured with reflective setters. Any failure
                // in this block, including a missing class, becomes a single SQLException that
                // aborts enable.
                try {
                    // 通过反射创建 HikariCP 连接池
                    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                    Class<?> configClass = Class.forName("com.zaxxer.hikari.HikariConfig", true, classLoader);
                    Class<?> dataSourceClass = Class.forName("com.zaxxer.hikari.HikariDataSource", true, classLoader);
                    Object hikariConfig = configClass.getDeclaredConstructor().newInstance();
                    DatabaseManager.invokeSetter(configClass, hikariConfig, "setDriverClassName", String.class, database.getDriverClass());
                    DatabaseManager.invokeSetter(configClass, hikariConfig, "setJdbcUrl", String.class, database.getJdbcUrl());
                    // MySQL takes its username and password from config; SQLite gets no
                    // credentials but turns on prepared-statement caching properties; any other
                    // type gets neither.
                    if (database.databaseType.equalsIgnoreCase("mysql")) {
                        DatabaseManager.invokeSetter(configClass, hikariConfig, "setUsername", String.class,
                            plugin.getConfig().getString("database.mysql.username", ""));
                        DatabaseManager.invokeSetter(configClass, hikariConfig, "setPassword", String.class,
                            plugin.getConfig().getString("database.mysql.password", ""));
                    } else if (database.databaseType.equalsIgnoreCase("sqlite")) {
                        DatabaseManager.addDataSourceProperty(configClass, hikariConfig, "cachePrepStmts", "true");
                        DatabaseManager.addDataSourceProperty(configClass, hikariConfig, "prepStmtCacheSize", "250");
                        DatabaseManager.addDataSourceProperty(configClass, hikariConfig, "prepStmtCacheSqlLimit", "2048");
                    }
                    // Pool sizing and timeouts come from config, with defaults of 10 max
                    // connections, 5 minimum idle, a 30000 ms connect timeout, a 600000 ms (10
                    // min) idle timeout and an 1800000 ms (30 min) max lifetime.
                    DatabaseManager.invokeSetter(configClass, hikariConfig, "setMaximumPoolSize", int.class,
                        plugin.getConfig().getInt("database.connection-pool.max-pool-size", 10));
                    DatabaseManager.invokeSetter(configClass, hikariConfig, "setMinimumIdle", int.class,
                        plugin.getConfig().getInt("database.connection-pool.min-idle", 5));
                    DatabaseManager.invokeSetter(configClass, hikariConfig, "setConnectionTimeout", long.class,
                        plugin.getConfig().getLong("database.connection-pool.connection-timeout", 30000L));
                    DatabaseManager.invokeSetter(configClass, hikariConfig, "setIdleTimeout", long.class,
                        plugin.getConfig().getLong("database.connection-pool.idle-timeout", 600000L));
                    DatabaseManager.invokeSetter(configClass, hikariConfig, "setMaxLifetime", long.class,
                        plugin.getConfig().getLong("database.connection-pool.max-lifetime", 1800000L));
                    DatabaseManager.invokeSetter(configClass, hikariConfig, "setConnectionTestQuery", String.class, "SELECT 1");
                    // Leak detection is set only for a positive threshold (default 60000 ms); zero
                    // or a negative value leaves the pool's own setting untouched.
                    long leakThreshold = plugin.getConfig().getLong("database.connection-pool.leak-detection-threshold", 60000L);
                    if (leakThreshold > 0L) {
                        DatabaseManager.invokeSetter(configClass, hikariConfig, "setLeakDetectionThreshold", long.class, leakThreshold);
                    }
                    Object pooledDataSource = dataSourceClass.getConstructor(configClass).newInstance(hikariConfig);
                    // Checks before the cast, so a class that is not a DataSource fails with a
                    // message naming the actual class.
                    if (!(pooledDataSource instanceof DataSource)) {
                        throw new SQLException("HikariDataSource 不是 javax.sql.DataSource: " + pooledDataSource.getClass().getName());
                    }
                    database.dataSource = (DataSource) pooledDataSource;
                    // Borrows one pooled connection and runs SELECT 1, so an unreachable database
                    // fails here, during enable, rather than on the first real query.
                    try (Connection connection = database.dataSource.getConnection();
                         Statement statement = connection.createStatement()) {
                        statement.execute("SELECT 1");
                    }
                    plugin.getLogger().info(messageManager.getMessage("log-db-pool-init-success", "type", database.databaseType.toUpperCase()));
                } catch (Throwable ex) {
                    // Keeps the original exception as the cause and puts its class and message in
                    // the text; the outer catch logs the whole chain and then runs rollback.
                    throw new SQLException("初始化数据库连接池失败: " + ex.getClass().getName() + ": " + ex.getMessage(), ex);
                }
            } else {
                // Direct path: opens a single connection only to verify it, and try-with-resources
                // closes it again.
                try (Connection connection = database.openConnection();
                     Statement statement = connection.createStatement()) {
                    statement.execute("SELECT 1");
                }
                plugin.getLogger().info(messageManager.getMessage("log-db-direct-test-success", "type", database.databaseType.toUpperCase()));
            }

            // 初始化并创建数据库表
            String autoIncrement = database.databaseType.equalsIgnoreCase("mysql") ? "AUTO_INCREMENT" : "AUTOINCREMENT";
            // All schema work shares one connection and one statement. CREATE TABLE IF NOT EXISTS
            // does nothing when a table already exists, so running enable again keeps existing
            // rows.
            try (Connection connection = database.getConnection();
                 Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS " + database.paymentsTable
                    + " (id INTEGER PRIMARY KEY " + autoIncrement
                    + ",player_uuid VARCHAR(36) NOT NULL,player_name VARCHAR(16) NOT NULL,amount DOUBLE NOT NULL,order_id VARCHAR(64) NOT NULL,status VARCHAR(20) NOT NULL,timestamp BIGINT NOT NULL)");
                statement.execute("CREATE TABLE IF NOT EXISTS " + database.totalLevelsTable
                    + " (id INTEGER PRIMARY KEY " + autoIncrement
                    + ",player_uuid VARCHAR(36) NOT NULL,total_level INTEGER NOT NULL,executed_time BIGINT NOT NULL)");
                // player_uuid is UNIQUE here, so a player can have at most one ban row.
                statement.execute("CREATE TABLE IF NOT EXISTS " + database.bannedPlayersTable
                    + " (id INTEGER PRIMARY KEY " + autoIncrement
                    + ",player_uuid VARCHAR(36) NOT NULL UNIQUE,banned_time BIGINT NOT NULL,reason VARCHAR(255))");
                // Keyed directly on player_uuid, unlike the other tables, which use a numeric id.
                statement.execute("CREATE TABLE IF NOT EXISTS " + database.playerLangTable
                    + " (player_uuid VARCHAR(36) PRIMARY KEY,lang VARCHAR(10) NOT NULL DEFAULT 'zh_cn')");
                // code is UNIQUE, so two redeem codes cannot share a string; a new row defaults to
                // status ACTIVE, used_count 0 and max_uses 1.
                statement.execute("CREATE TABLE IF NOT EXISTS " + database.redeemCodesTable
                    + " (id INTEGER PRIMARY KEY " + autoIncrement
                    + ",code VARCHAR(64) NOT NULL UNIQUE,amount DOUBLE DEFAULT 0,economy_type VARCHAR(20) DEFAULT 'none',economy_amount DOUBLE DEFAULT 0,max_uses INT DEFAULT 1,used_count INT DEFAULT 0,expire_time BIGINT DEFAULT -1,commands TEXT,remark VARCHAR(255),created_by VARCHAR(36),created_time BIGINT NOT NULL,status VARCHAR(20) DEFAULT 'ACTIVE')");
                statement.execute("CREATE TABLE IF NOT EXISTS " + database.redeemLogsTable
                    + " (id INTEGER PRIMARY KEY " + autoIncrement
                    + ",code VARCHAR(64) NOT NULL,player_uuid VARCHAR(36) NOT NULL,player_name VARCHAR(16) NOT NULL,amount_paid DOUBLE DEFAULT 0,economy_type VARCHAR(20),economy_amount DOUBLE DEFAULT 0,commands TEXT,order_id VARCHAR(64),redeem_time BIGINT NOT NULL)");
                statement.execute("CREATE TABLE IF NOT EXISTS " + database.refundLogsTable
                    + " (id INTEGER PRIMARY KEY " + autoIncrement
                    + ",operator VARCHAR(36) NOT NULL,order_id VARCHAR(64) NOT NULL,refund_amount DOUBLE NOT NULL,original_amount DOUBLE NOT NULL,pay_method VARCHAR(20),is_redeem TINYINT(1) DEFAULT 0,code VARCHAR(64),economy_deducted DOUBLE DEFAULT 0,reason TEXT,timestamp BIGINT NOT NULL)");
                // A new refund request defaults to status PENDING with force_refund 0 and
                // review_time 0.
                statement.execute("CREATE TABLE IF NOT EXISTS " + database.refundRequestsTable
                    + " (id INTEGER PRIMARY KEY " + autoIncrement
                    + ",requester VARCHAR(36) NOT NULL,order_id VARCHAR(64) NOT NULL,requested_amount DOUBLE NOT NULL,original_amount DOUBLE NOT NULL,force_refund TINYINT(1) DEFAULT 0,status VARCHAR(20) DEFAULT 'PENDING',reviewer VARCHAR(36),review_time BIGINT DEFAULT 0,reason TEXT,created_time BIGINT NOT NULL)");

                // 为已存在的表补齐缺失列
                Map<String, String> paymentColumns = new LinkedHashMap<>();
                // Tables created with an older layout gain any listed column they lack. The
                // payments list also holds refund_status, refund_amount, refund_time and
                // pay_method, which the CREATE TABLE above does not declare, so even a fresh
                // payments table gets them only through this step.
                paymentColumns.put("player_uuid", "VARCHAR(36) NOT NULL");
                paymentColumns.put("player_name", "VARCHAR(16) NOT NULL");
                paymentColumns.put("amount", "DOUBLE NOT NULL");
                paymentColumns.put("order_id", "VARCHAR(64) NOT NULL");
                paymentColumns.put("status", "VARCHAR(20) NOT NULL");
                paymentColumns.put("timestamp", "BIGINT NOT NULL");
                paymentColumns.put("refund_status", "VARCHAR(20) DEFAULT 'NONE'");
                paymentColumns.put("refund_amount", "DOUBLE DEFAULT 0");
                paymentColumns.put("refund_time", "BIGINT DEFAULT 0");
                paymentColumns.put("pay_method", "VARCHAR(20) DEFAULT 'unknown'");
                // Columns are passed to addMissingColumns in the insertion order of each
                // LinkedHashMap.
                database.addMissingColumns(statement, database.paymentsTable, paymentColumns);

                Map<String, String> totalLevelColumns = new LinkedHashMap<>();
                totalLevelColumns.put("player_uuid", "VARCHAR(36) NOT NULL");
                totalLevelColumns.put("total_level", "INTEGER NOT NULL");
                totalLevelColumns.put("executed_time", "BIGINT NOT NULL");
                database.addMissingColumns(statement, database.totalLevelsTable, totalLevelColumns);

                Map<String, String> bannedColumns = new LinkedHashMap<>();
                bannedColumns.put("player_uuid", "VARCHAR(36) NOT NULL UNIQUE");
                bannedColumns.put("banned_time", "BIGINT NOT NULL");
                bannedColumns.put("reason", "VARCHAR(255)");
                database.addMissingColumns(statement, database.bannedPlayersTable, bannedColumns);

                // Only lang is listed; player_uuid is not checked by this step.
                Map<String, String> langColumns = new LinkedHashMap<>();
                langColumns.put("lang", "VARCHAR(10) NOT NULL DEFAULT 'zh_cn'");
                database.addMissingColumns(statement, database.playerLangTable, langColumns);

                Map<String, String> redeemCodeColumns = new LinkedHashMap<>();
                redeemCodeColumns.put("code", "VARCHAR(64) NOT NULL UNIQUE");
                redeemCodeColumns.put("amount", "DOUBLE DEFAULT 0");
                redeemCodeColumns.put("economy_type", "VARCHAR(20) DEFAULT 'none'");
                redeemCodeColumns.put("economy_amount", "DOUBLE DEFAULT 0");
                redeemCodeColumns.put("max_uses", "INT DEFAULT 1");
                redeemCodeColumns.put("used_count", "INT DEFAULT 0");
                redeemCodeColumns.put("expire_time", "BIGINT DEFAULT -1");
                redeemCodeColumns.put("commands", "TEXT");
                redeemCodeColumns.put("remark", "VARCHAR(255)");
                redeemCodeColumns.put("created_by", "VARCHAR(36)");
                redeemCodeColumns.put("created_time", "BIGINT NOT NULL");
                redeemCodeColumns.put("status", "VARCHAR(20) DEFAULT 'ACTIVE'");
                database.addMissingColumns(statement, database.redeemCodesTable, redeemCodeColumns);

                Map<String, String> redeemLogColumns = new LinkedHashMap<>();
                redeemLogColumns.put("code", "VARCHAR(64) NOT NULL");
                redeemLogColumns.put("player_uuid", "VARCHAR(36) NOT NULL");
                redeemLogColumns.put("player_name", "VARCHAR(16) NOT NULL");
                redeemLogColumns.put("amount_paid", "DOUBLE DEFAULT 0");
                redeemLogColumns.put("economy_type", "VARCHAR(20)");
                redeemLogColumns.put("economy_amount", "DOUBLE DEFAULT 0");
                redeemLogColumns.put("commands", "TEXT");
                redeemLogColumns.put("order_id", "VARCHAR(64)");
                redeemLogColumns.put("redeem_time", "BIGINT NOT NULL");
                database.addMissingColumns(statement, database.redeemLogsTable, redeemLogColumns);

                Map<String, String> refundLogColumns = new LinkedHashMap<>();
                refundLogColumns.put("operator", "VARCHAR(36) NOT NULL");
                refundLogColumns.put("order_id", "VARCHAR(64) NOT NULL");
                refundLogColumns.put("refund_amount", "DOUBLE NOT NULL");
                refundLogColumns.put("original_amount", "DOUBLE NOT NULL");
                refundLogColumns.put("pay_method", "VARCHAR(20)");
                refundLogColumns.put("is_redeem", "TINYINT(1) DEFAULT 0");
                refundLogColumns.put("code", "VARCHAR(64)");
                refundLogColumns.put("economy_deducted", "DOUBLE DEFAULT 0");
                refundLogColumns.put("reason", "TEXT");
                refundLogColumns.put("timestamp", "BIGINT NOT NULL");
                database.addMissingColumns(statement, database.refundLogsTable, refundLogColumns);

                Map<String, String> refundRequestColumns = new LinkedHashMap<>();
                refundRequestColumns.put("requester", "VARCHAR(36) NOT NULL");
                refundRequestColumns.put("order_id", "VARCHAR(64) NOT NULL");
                refundRequestColumns.put("requested_amount", "DOUBLE NOT NULL");
                refundRequestColumns.put("original_amount", "DOUBLE NOT NULL");
                refundRequestColumns.put("force_refund", "TINYINT(1) DEFAULT 0");
                refundRequestColumns.put("status", "VARCHAR(20) DEFAULT 'PENDING'");
                refundRequestColumns.put("reviewer", "VARCHAR(36)");
                refundRequestColumns.put("review_time", "BIGINT DEFAULT 0");
                refundRequestColumns.put("reason", "TEXT");
                refundRequestColumns.put("created_time", "BIGINT NOT NULL");
                database.addMissingColumns(statement, database.refundRequestsTable, refundRequestColumns);

                // 创建支付相关索引（MySQL 下单条失败时忽略）
                try {
                    // The non-MySQL path uses IF NOT EXISTS, so reruns skip indexes that already
                    // exist; the first statement that fails jumps to the catch, and the indexes
                    // after it in this group are not attempted.
                    if (!database.databaseType.equalsIgnoreCase("mysql")) {
                        // The unique index on order_id rejects a second payment row with the same
                        // order id; the unique (player_uuid, total_level) pair rejects recording
                        // the same level twice for one player.
                        statement.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_" + database.paymentsTable + "_order_id ON " + database.paymentsTable + " (order_id)");
                        statement.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_" + database.totalLevelsTable + "_unique ON " + database.totalLevelsTable + " (player_uuid, total_level)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.bannedPlayersTable + "_player_uuid ON " + database.bannedPlayersTable + " (player_uuid)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.playerLangTable + "_uuid ON " + database.playerLangTable + " (player_uuid)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.paymentsTable + "_player_uuid ON " + database.paymentsTable + " (player_uuid)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.paymentsTable + "_player_name ON " + database.paymentsTable + " (player_name)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.paymentsTable + "_status ON " + database.paymentsTable + " (status)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.paymentsTable + "_timestamp ON " + database.paymentsTable + " (timestamp)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.paymentsTable + "_pay_method ON " + database.paymentsTable + " (pay_method)");
                    } else {
                        // MySQL path: each statement runs through executeIgnoringErrors instead of
                        // execute, and each index name includes its table name so names stay
                        // distinct per table.
                        DatabaseManager.executeIgnoringErrors(statement, "ALTER TABLE " + database.paymentsTable + " ADD UNIQUE (order_id)");
                        DatabaseManager.executeIgnoringErrors(statement, "ALTER TABLE " + database.totalLevelsTable + " ADD UNIQUE (player_uuid, total_level)");
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.playerLangTable + "_uuid ON " + database.playerLangTable + " (player_uuid)");
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.paymentsTable + "_player_uuid ON " + database.paymentsTable + " (player_uuid)");
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.paymentsTable + "_player_name ON " + database.paymentsTable + " (player_name)");
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.paymentsTable + "_status ON " + database.paymentsTable + " (status)");
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.paymentsTable + "_timestamp ON " + database.paymentsTable + " (timestamp)");
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.paymentsTable + "_pay_method ON " + database.paymentsTable + " (pay_method)");
                    }
                } catch (SQLException ex) {
                    // Index failures are only logged as warnings and do not abort enable, unlike
                    // table and column failures.
                    plugin.getLogger().warning(messageManager.getMessage("log-db-index-create-error", "error", ex.getMessage()));
                }

                // 创建兑换码相关索引
                try {
                    // Redeem code indexes follow the same two-branch pattern. Each index group has
                    // its own try, so a failure in an earlier group still lets this one run.
                    if (!database.databaseType.equalsIgnoreCase("mysql")) {
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.redeemCodesTable + "_code ON " + database.redeemCodesTable + " (code)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.redeemLogsTable + "_code ON " + database.redeemLogsTable + " (code)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.redeemLogsTable + "_player ON " + database.redeemLogsTable + " (player_uuid)");
                    } else {
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.redeemCodesTable + "_code ON " + database.redeemCodesTable + " (code)");
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.redeemLogsTable + "_code ON " + database.redeemLogsTable + " (code)");
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.redeemLogsTable + "_player ON " + database.redeemLogsTable + " (player_uuid)");
                    }
                } catch (SQLException ex) {
                    plugin.getLogger().warning(messageManager.getMessage("log-db-index-create-error", "error", "[RedeemCode] " + ex.getMessage()));
                }

                // 创建退款相关索引
                try {
                    // Refund log and refund request indexes, in their own try block like the
                    // groups above.
                    if (!database.databaseType.equalsIgnoreCase("mysql")) {
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.refundLogsTable + "_order_id ON " + database.refundLogsTable + " (order_id)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.refundLogsTable + "_operator ON " + database.refundLogsTable + " (operator)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.refundLogsTable + "_timestamp ON " + database.refundLogsTable + " (timestamp)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.refundRequestsTable + "_order_id ON " + database.refundRequestsTable + " (order_id)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.refundRequestsTable + "_requester ON " + database.refundRequestsTable + " (requester)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + database.refundRequestsTable + "_status ON " + database.refundRequestsTable + " (status)");
                    } else {
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.refundLogsTable + "_order_id ON " + database.refundLogsTable + " (order_id)");
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.refundLogsTable + "_operator ON " + database.refundLogsTable + " (operator)");
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.refundLogsTable + "_timestamp ON " + database.refundLogsTable + " (timestamp)");
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.refundRequestsTable + "_order_id ON " + database.refundRequestsTable + " (order_id)");
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.refundRequestsTable + "_requester ON " + database.refundRequestsTable + " (requester)");
                        DatabaseManager.executeIgnoringErrors(statement, "CREATE INDEX idx_" + database.refundRequestsTable + "_status ON " + database.refundRequestsTable + " (status)");
                    }
                } catch (SQLException ex) {
                    plugin.getLogger().warning(messageManager.getMessage("log-db-index-create-error", "error", "[Refund] " + ex.getMessage()));
                }
            } catch (SQLException ex) {
                // Table or column failures are logged with the stack trace and rethrown, which
                // sends control to the outer catch and rollback.
                plugin.getLogger().log(Level.SEVERE, messageManager.getMessage("log-db-table-init-failed", "error", ex.getMessage()), ex);
                throw ex;
            }

            // 初始化数据访问对象
            paymentDAO = new PaymentDAO(plugin, database);
            // The DAOs are built only after the schema exists, and each one is given the same
            // DatabaseManager.
            totalLevelsDAO = new TotalLevelsDAO(plugin, database);
            bannedPlayerDAO = new BannedPlayerDao(plugin, database);
            playerLangDAO = new PlayerLangDAO(plugin, database);
            redeemCodeDAO = new RedeemCodeDAO(plugin, database);
            refundLogDAO = new RefundLogDAO(plugin, database);
            refundRequestDAO = new RefundRequestDAO(plugin, database);

            // 初始化退款处理器
            refundProcessor = new RefundManager(plugin);

            // 初始化兑换码管理器
            redeemCodeManager = new RedeemCodeManager(plugin, redeemCodeDAO);
            // The redeem code manager starts before the payment services; the database-connected
            // message is logged only after it has started.
            redeemCodeManager.start();
            plugin.getLogger().info(messageManager.getMessage("log-db-connect-success"));

            // 初始化并启动支付服务管理器
            payServiceManager = new PayServiceManager(plugin);
            // Started after the DAOs and redeem manager exist; rollback stops it and nulls the
            // field.
            payServiceManager.start();
            plugin.getLogger().info(messageManager.getMessage("log-pay-service-init-success"));

            // 初始化支付处理器
            paymentProcessor = new PaymentProcessor(plugin);

            // 初始化声音工具类
            SoundUtils.init(plugin);

            // 注册命令
            CommandRegistrar registrar = new CommandRegistrar(plugin);
            // Commands are registered after the payment processor and sound utilities are set up.
            registrar.registerCommands();

            // 注册 PlaceholderAPI 扩展
            Plugin placeholderApi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
            // The expansion is registered only when PlaceholderAPI is present and enabled and the
            // hook holds no expansion yet. A false return from register, or any Throwable, clears
            // the field, so the hook never keeps an expansion that failed to register.
            if (placeholderApi != null && placeholderApi.isEnabled()) {
                if (placeholderHook.expansion == null) {
                    try {
                        placeholderHook.expansion = new YuPayExpansion(plugin);
                        if (!placeholderHook.expansion.register()) {
                            plugin.getLogger().warning("[YuPay] PAPI 占位符注册失败。");
                            placeholderHook.expansion = null;
                        } else {
                            plugin.getLogger().info(messageManager.getMessage("papi-enabled"));
                        }
                    } catch (Throwable ex) {
                        placeholderHook.expansion = null;
                        plugin.getLogger().warning("[YuPay] PAPI 占位符注册异常: "
                            + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                    }
                }
            } else {
                // A missing or disabled PlaceholderAPI only logs a warning; enable continues.
                plugin.getLogger().warning(messageManager.getMessage("papi-not-found"));
            }

            // 初始化并启动监听器管理器
            if (listenerManager == null) {
                // Reuses a listener manager that is still referenced, otherwise creates one; see
                // shutdownListenerManager for when a reference survives rollback.
                listenerManager = new ListenerManager(plugin);
            }
            listenerManager.start();

            // 自检所有已注册的事件监听器（在事件处理器初始化完成后）
            auditEventListeners(plugin.getServer().getConsoleSender());

            // These log lines come after the listener audit above and before enabled is set.
            plugin.getLogger().info(messageManager.getMessage("log-support-1"));
            plugin.getLogger().info(messageManager.getMessage("log-support-2"));
            plugin.getLogger().info(messageManager.getMessage("log-support-3"));
            plugin.getLogger().info(messageManager.getMessage("log-support-4"));
            plugin.getLogger().info(messageManager.getMessage("plugin-enabled"));

            // Reached only when every step above returned normally; until then
            // reloadAllConfigurations, processPayment and the economy and command checks treat the
            // core as not ready.
            enabled = true;

        } catch (Throwable t) {
            // Kept false so that no gated method runs against partly built components while
            // rollback clears them.
            enabled = false;
            plugin.getLogger().log(Level.SEVERE,
                "[YuPay] 核心启动失败，开始回滚所有已初始化功能。", t);
            rollback();
            // Exceptions are rethrown unchanged; Errors and other Throwables are wrapped in
            // RuntimeException to fit the method's throws Exception signature.
            if (t instanceof Exception) throw (Exception) t;
            throw new RuntimeException(t);
        }
    }

    /**
     * Clears enabled before tearing down, so the enabled-gated methods stop using components while
     * they are released; the disabled message is logged only if onLoad got far enough to create
     * the message manager.
     */
    public final void onDisable() {
        enabled = false;
        rollback();
        if (plugin != null && messageManager != null) {
            plugin.getLogger().info(messageManager.getMessage("plugin-disabled"));
        }
    }

    /**
     * 逆序清理所有已初始化的资源，供 onEnable 失败和 onDisable 复用
     */
    private void rollback() {
        // Each step has its own try, so one failing shutdown never skips the rest. Listeners and
        // placeholders go first, then payment services, locks, the redeem manager and the
        // database, and finally Bukkit tasks, event handlers and services registered under the
        // plugin.
        try {
            shutdownListenerManager();
        } catch (Throwable ignored) {
        }

        try {
            if (placeholderHook != null) placeholderHook.unregisterExpansion();
        } catch (Throwable ignored) {}

        // The finally blocks null each reference even when stop throws, so nothing later uses a
        // half-stopped manager.
        try {
            if (payServiceManager != null) {
                payServiceManager.stop();
            }
        } catch (Throwable ignored) {} finally {
            payServiceManager = null;
        }

        try {
            if (lockManager != null) {
                lockManager.shutdown();
            }
        } catch (Throwable ignored) {} finally {
            lockManager = null;
        }

        try {
            if (redeemCodeManager != null) {
                redeemCodeManager.stop();
            }
        } catch (Throwable ignored) {} finally {
            redeemCodeManager = null;
        }

        try {
            // The database is closed only after the managers above have stopped.
            if (database != null) {
                database.close();
            }
        } catch (Throwable ignored) {} finally {
            database = null;
        }

        try {
            // Cancels every scheduled task owned by the plugin, including tasks that were not
            // started by the managers above.
            Bukkit.getScheduler().cancelTasks(plugin);
        } catch (Throwable ignored) {}

        try {
            // Removes every listener registered under the plugin, whichever component registered
            // it.
            HandlerList.unregisterAll(plugin);
        } catch (Throwable ignored) {}

        try {
            Bukkit.getServicesManager().unregisterAll(plugin);
        } catch (Throwable ignored) {}

        // These references hold nothing to shut down and are simply cleared; pendingRedeemOrders
        // and orderMapIdMap keep their entries.
        paymentProcessor = null;
        refundProcessor = null;
        paymentDAO = null;
        totalLevelsDAO = null;
        bannedPlayerDAO = null;
        playerLangDAO = null;
        redeemCodeDAO = null;
        refundLogDAO = null;
        refundRequestDAO = null;
    }

    /**
     * Accepts an existing directory and rejects an existing non-directory; otherwise it creates
     * the directory and any missing parents. Checking isDirectory after a false mkdirs accepts a
     * directory that appeared in the meantime.
     */
    private static void ensureDirectory(File dir) {
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IllegalStateException("路径不是目录: " + dir.getAbsolutePath());
            }
            return;
        }

        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("无法创建目录: " + dir.getAbsolutePath());
        }
    }


    /**
     * Auditing 自检：列出所有注册到关键事件 HandlerList 的外部（非 YuPay）listener 所属插件。
     * PrePaymentEvent 与 RefundCompletedEvent 上的外部 listener 以红色标记，其余以绿色标记。
     */
    public final void auditEventListeners(CommandSender sender) {
        // A listener counts as external when its owning plugin's name differs from this plugin's.
        // The color choice compares handler lists by reference, so it relies on getHandlerList
        // returning the same instance on every call.
        sender.sendMessage(messageManager.getMessage("audit-title"));
        HandlerList[] handlerLists = {
            PrePaymentEvent.getHandlerList(),
            PaymentOrderCreatedEvent.getHandlerList(),
            PaymentCompletedEvent.getHandlerList(),
            PaymentFailedEvent.getHandlerList(),
            RefundCompletedEvent.getHandlerList(),
            RedeemCodeRedeemedEvent.getHandlerList(),
            RedeemCodeLifetimeEvent.getHandlerList(),
            PlayerPointsChangedEvent.getHandlerList()
        };
        // Set by the first external listener found, so the no-external line is sent only when none
        // were printed.
        boolean hasExternal = false;
        for (HandlerList hl : handlerLists) {
            for (RegisteredListener rl : hl.getRegisteredListeners()) {
                Plugin owner = rl.getPlugin();
                if (!owner.getName().equals(plugin.getName())) {
                    hasExternal = true;
                    // §a (green) or §c (red) is placed in front of the translated entry text.
                    String color = (hl != PrePaymentEvent.getHandlerList() && hl != RefundCompletedEvent.getHandlerList()) ? "§a" : "§c";
                    sender.sendMessage(color + messageManager.getMessage("audit-listener-entry", "plugin", owner.getName(), "listener", rl.getListener().getClass().getSimpleName()));
                }
            }
        }
        if (!hasExternal) {
            sender.sendMessage(messageManager.getMessage("audit-no-external"));
        }
        sender.sendMessage(messageManager.getMessage("audit-complete"));
    }

    /**
     * 获取插件配置（结构化/类型安全读取层）
     */
    public final ConfigView getPluginConfig() {
        // Null until setConfigWrapper or loadConfigWrapper assigns a view; onEnable and
        // reloadAllConfigurations dereference it without a check.
        return pluginConfig;
    }

    /**
     * 替换配置门面。
     */
    public final void setConfigWrapper(ConfigView wrapper) {
        // Swaps the view that every config getter below reads; nothing is reloaded, and the change
        // applies from the next read.
        this.pluginConfig = wrapper;
    }

    /**
     * 获取配置文件管理器
     */
    public final ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * 获取语言文件管理器
     */
    public final MessageManager getMessageManager() {
        return messageManager;
    }

    /**
     * 获取插件配置的 FileConfiguration 副本
     *
     * @return 配置未加载时返回 null
     */
    public final FileConfiguration getConfig() {
        // Builds a new YamlConfiguration on every call and writes the view's values into it.
        if (pluginConfig != null) {
            YamlConfiguration configuration = new YamlConfiguration();
            pluginConfig.writeTo(configuration, pluginConfig.values);
            return configuration;
        }
        return null;
    }

    /**
     * 重新加载所有配置
     *
     * @return 重载是否成功
     */
    public final boolean reloadAllConfigurations() {
        // 如果插件核心未启用，拒绝执行重载操作
        if (!enabled) {
            // Returns false without changing anything when the core is not enabled, for example
            // after a failed enable or after onDisable.
            return false;
        }

        // Runs config, messages, economy, payment services and commands in that order. The first
        // Throwable stops the sequence, logs it and returns false, and steps already done stay
        // applied.
        try {
            // 重载配置文件
            configManager.loadConfig();

            // 重载语言文件
            messageManager.reload();

            // 重新挂接经济系统（如果经济类型发生变化）
            if (economyHook != null) {
                // Rehooks only when the lower-cased type differs from the current one. An unknown
                // type is recorded without hooking anything, and this code does not clear the
                // hook's existing economy references.
                String newEconomyType = getPluginConfig().getString("economy.type", "vault").toLowerCase();
                if (!newEconomyType.equals(economyHook.economyType)) {
                    economyHook.economyType = newEconomyType;
                    if (economyHook.economyType.equals("vault")) {
                        economyHook.hookVault();
                    } else if (economyHook.economyType.equals("playerpoints")) {
                        economyHook.hookPlayerPoints();
                    }
                    plugin.getLogger().info(messageManager.getMessage("economy-updated", "type", economyHook.economyType));
                }
            }

            // 重启支付服务管理器以生效
            if (payServiceManager != null) {
                // The manager is stopped and replaced by a new instance, not restarted in place;
                // if start throws, the field already holds the new, unstarted manager.
                payServiceManager.stop();
                payServiceManager = new PayServiceManager(plugin);
                payServiceManager.start();
            }

            // 重新注册命令（确保命令更新）
            CommandRegistrar registrar = new CommandRegistrar(plugin);
            // Commands are registered again on each pass that reaches this point.
            registrar.registerCommands();

            // 输出重载成功消息
            plugin.getLogger().info(messageManager.getMessage("config-reloaded"));
            return true;
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, messageManager.getMessage("log-reload-error"), t);
            return false;
        }
    }

    /**
     * 重新加载插件配置
     */
    public final void loadConfigWrapper() {
        // Reads config.yml straight from the data folder, turns it into a map and wraps it in a
        // new ConfigView that replaces the current one; this path does not go through
        // ConfigManager.
        Map<String, Object> configValues = ConfigLoader.toMap(
            ConfigLoader.loadConfig(new File(plugin.getDataFolder(), "config.yml"))
        );
        pluginConfig = new ConfigView(configValues);
    }

    /**
     * 获取数据库管理器
     */
    public final DatabaseManager getTheDatabase() {
        return database;
    }

    /**
     * 获取支付数据访问对象
     */
    public final PaymentDAO getPaymentDAO() {
        return paymentDAO;
    }

    /**
     * 获取累计等级数据访问对象
     */
    public final TotalLevelsDAO getTotalLevelsDAO() {
        return totalLevelsDAO;
    }

    /**
     * 获取封禁玩家数据访问对象
     */
    public final BannedPlayerDao getBannedPlayerDAO() {
        return bannedPlayerDAO;
    }

    /**
     * 获取玩家语言偏好数据访问对象
     */
    public final PlayerLangDAO getPlayerLangDAO() {
        return playerLangDAO;
    }

    /**
     * 获取支付服务管理器
     */
    public final PayServiceManager getPayServiceManager() {
        return payServiceManager;
    }

    /**
     * 获取 Vault 经济实例
     */
    public final Economy getVaultEconomy() {
        // Null when the economy hook has not been created; the same check guards the PlayerPoints
        // and type getters below.
        return economyHook != null ? economyHook.vaultEconomy : null;
    }

    /**
     * 获取 PlayerPoints API 实例
     */
    public final PlayerPointsAPI getPlayerPointsAPI() {
        return economyHook != null ? economyHook.playerPointsApi : null;
    }

    /**
     * 获取当前使用的经济类型
     */
    public final String getEconomyType() {
        return economyHook != null ? economyHook.economyType : null;
    }

    /**
     * 获取经济兑换比例
     */
    public final double getExchangeRate() {
        // Falls back to 100.0 both when no view is set and when the key is absent.
        return pluginConfig != null ? pluginConfig.getDouble("economy.rate", 100.0) : 100.0;
    }

    /**
     * 检查经济功能是否启用
     */
    public final boolean isEconomyEnabled() {
        // True only when the core is enabled, a view exists and economy.enabled is not false; the
        // key defaults to true.
        return enabled && pluginConfig != null && pluginConfig.getBoolean("economy.enabled", true);
    }

    /**
     * 检查命令功能是否启用
     */
    public final boolean isCommandsEnabled() {
        // Same three conditions as the economy check, reading commands.enabled, which also
        // defaults to true.
        return enabled && pluginConfig != null && pluginConfig.getBoolean("commands.enabled", true);
    }

    /**
     * 获取支付锁管理器
     */
    public final LockManager getLockManager() {
        return lockManager;
    }

    /**
     * 获取兑换码数据访问对象
     */
    public final RedeemCodeDAO getRedeemCodeDAO() {
        return redeemCodeDAO;
    }

    /**
     * 获取兑换码管理器
     */
    public final RedeemCodeManager getRedeemCodeManager() {
        return redeemCodeManager;
    }

    /**
     * 获取兑换码待处理订单映射表
     */
    public final Map<String, String> getPendingRedeemOrders() {
        // Returns the live concurrent map, not a copy, so changes made through it are seen by
        // every other caller, and rollback does not clear it.
        return pendingRedeemOrders;
    }

    /**
     * 获取最小充值金额
     */
    public final double getMinAmount() {
        // Falls back to 0.01 when no view is set or the key is absent.
        return pluginConfig != null ? pluginConfig.getDouble("pay.min-amount", 0.01) : 0.01;
    }

    /**
     * 获取最大充值金额
     */
    public final double getMaxAmount() {
        // Falls back to -1 both when the key is absent and when no view is set; the daily limit
        // below does the same.
        return pluginConfig != null ? pluginConfig.getDouble("pay.max-amount", -1) : -1;
    }

    /**
     * 获取单日最大充值金额
     */
    public final double getMaxDailyAmount() {
        return pluginConfig != null ? pluginConfig.getDouble("pay.max-daily-amount", -1) : -1;
    }

    /**
     * 获取 Vault 转 PlayerPoints 的兑换比例
     */
    public final double getVaultToPointsRate() {
        // The two defaults, 100 here and 0.01 for points-to-vault below, multiply to 1.
        return pluginConfig != null ? pluginConfig.getDouble("conversion-rates.vault-to-points", 100) : 100;
    }

    /**
     * 获取 PlayerPoints 转 Vault 的兑换比例
     */
    public final double getPointsToVaultRate() {
        return pluginConfig != null ? pluginConfig.getDouble("conversion-rates.points-to-vault", 0.01) : 0.01;
    }

    /**
     * 获取二维码默认输出模式
     */
    public final String getDefaultOutputMode() {
        // Falls back to link when no view is set or the key is absent.
        return pluginConfig != null ? pluginConfig.getString("qrcode.default-output-mode", "link") : "link";
    }

    /**
     * 获取可用的支付方式列表
     */
    public final List<String> getAvailablePayMethods() {
        if (payServiceManager != null) {
            // Returns a new list of the service keys in the map's iteration order, so changing it
            // does not affect the manager; with no manager it returns the immutable empty list.
            return new ArrayList<>(payServiceManager.getServices().keySet());
        }
        return Collections.emptyList();
    }

    /**
     * 获取退款日志 DAO
     */
    public final RefundLogDAO getRefundLogDAO() {
        return refundLogDAO;
    }

    /**
     * Null before onEnable creates it and after rollback.
     */
    public final RefundRequestDAO getRefundRequestDAO() {
        return refundRequestDAO;
    }

    /**
     * 获取退款处理器
     */
    public final RefundManager getRefundProcessor() {
        return refundProcessor;
    }

    /**
     * 获取订单自增ID映射缓存
     */
    public final Map<String, Integer> getOrderMapIdMap() {
        // Live shared map; like pendingRedeemOrders it survives rollback with its entries.
        return orderMapIdMap;
    }

    public final void processPayment(Player player, double amount, String payMethod, CommandSender clickSender, String outputMode, boolean synchronous) {
        // Before enable completes or after disable, the click sender gets a not-ready message
        // (only when it and the message manager both exist) and nothing else happens; otherwise
        // every argument goes unchanged to the payment processor.
        if (!enabled || paymentProcessor == null) {
            if (clickSender != null && messageManager != null) {
                clickSender.sendMessage(messageManager.getMessage("payment-processor-not-ready"));
            }
            return;
        }
        paymentProcessor.startPayment(player, amount, payMethod, clickSender, outputMode, synchronous);
    }

    /**
     * 关闭监听器管理器
     */
    private void shutdownListenerManager() {
        // Nulls the field only after shutdown returns, so a shutdown that throws leaves the
        // reference set, and onEnable's null check then reuses that instance.
        if (listenerManager != null) {
            listenerManager.shutdown();
            listenerManager = null;
        }
    }

    /**
     * 获取插件实例
     */
    public final Yupay getPlugin() {
        // Null until onLoad has run.
        return plugin;
    }
}
