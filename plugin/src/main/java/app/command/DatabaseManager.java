/*
 * Holds the database settings and hands out JDBC connections for the plugin's DAOs. The
 * constructor reads the database type and every table name from config once. getConnection returns
 * a pooled connection whenever the public dataSource field is non-null; otherwise it calls
 * openConnection, which builds the URL with getJdbcUrl and instantiates the driver named by
 * getDriverClass. addMissingColumns adds schema columns so that repeated runs are harmless, and
 * close shuts the pool through reflection and clears dataSource, so later calls open direct
 * connections. Only "mysql" and "sqlite" (any case) are accepted; any other type fails with
 * SQLException when a connection is requested.
 */
package app.command;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.sql.DataSource;

import org.bukkit.configuration.file.FileConfiguration;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 数据库连接池管理。
 */
public class DatabaseManager {

    public final Yupay plugin;
    private final YuPayCore core;
    public final MessageManager messages;
    /**
     * Read once with default "sqlite" and always compared case-insensitively, so "MySQL" and
     * "mysql" behave the same.
     */
    public final String databaseType;

    /**
     * While this is null, every getConnection call opens a new unpooled connection.
     */
    public DataSource dataSource;

    /**
     * Each name is the prefix followed by the configured or default base name; for example, prefix
     * "srv1_" gives "srv1_yu_payments". The DAOs concatenate these names into SQL without quoting.
     */
    public String paymentsTable;
    public String totalLevelsTable;
    public String bannedPlayersTable;
    public String playerLangTable;
    public String redeemCodesTable;
    public String redeemLogsTable;
    public String refundLogsTable;
    public String refundRequestsTable;

    /**
     * A null prefix is replaced with "" so the text "null" never ends up in a table name.
     */
    private String tablePrefix;

    /** The plug-in's library loader: Yupay sets it as context loader while the core enables. */
    private final ClassLoader driverLoader = Thread.currentThread().getContextClassLoader();

    /**
     * getMethod needs a public method whose parameter type is exactly paramType, so a setter
     * declared with the primitive rather than the boxed type is not found; lookup and invocation
     * exceptions propagate to the caller.
     */
    public static void invokeSetter(Class<?> clazz, Object obj, String method, Class<?> paramType, Object arg) throws Exception {
        clazz.getMethod(method, paramType).invoke(obj, arg);
    }

    /**
     * Every failure is swallowed, including a config object with no addDataSourceProperty method,
     * so the property is silently not applied.
     */
    public static void addDataSourceProperty(Class<?> clazz, Object config, String key, Object value) {
        try {
            clazz.getMethod("addDataSourceProperty", String.class, Object.class).invoke(config, key, value);
        } catch (Throwable ignored) {
            // 忽略
        }
    }

    public DatabaseManager(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.messages = core.getMessageManager();
        FileConfiguration config = plugin.getConfig();
        this.databaseType = config.getString("database.type", "sqlite");

        this.tablePrefix = plugin.getConfig().getString("database.table-names.prefix", "");
        if (this.tablePrefix == null) this.tablePrefix = "";
        this.paymentsTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.payments", "yu_payments");
        this.totalLevelsTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.total-levels", "yu_total_levels");
        this.bannedPlayersTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.banned-players", "yu_banned_players");
        this.playerLangTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.player-lang", "yu_player_lang");
        this.redeemCodesTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.redeem-codes", "yu_redeem_codes");
        this.redeemLogsTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.redeem-logs", "yu_redeem_logs");
        this.refundLogsTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.refund-logs", "yu_refund_logs");
        this.refundRequestsTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.refund-requests", "yu_refund_requests");

        // The logged list covers every table name except playerLangTable.
        plugin.getLogger().info(messages.getMessage("log-db-table-names", "payments", paymentsTable, "totalLevels", totalLevelsTable, "banned", bannedPlayersTable, "redeemCodes", redeemCodesTable, "redeemLogs", redeemLogsTable, "refundLogs", refundLogsTable, "refundRequests", refundRequestsTable));
    }

    // ==================== JDBC URL 构建 ====================

    public final String getDriverClass() throws SQLException {
        // Only the class name is returned; loading and instantiation happen in openConnection.
        if (databaseType.equalsIgnoreCase("mysql")) return "com.mysql.cj.jdbc.Driver";
        if (databaseType.equalsIgnoreCase("sqlite")) return "org.sqlite.JDBC";
        throw new SQLException(messages.getMessage("db-type-not-supported", "type", databaseType));
    }

    public final String getJdbcUrl() throws SQLException {
        if (databaseType.equalsIgnoreCase("mysql")) {
            FileConfiguration config = plugin.getConfig();
            String host = config.getString("database.mysql.host", "localhost");
            String port = config.getString("database.mysql.port", "3306");
            String db = config.getString("database.mysql.database", "yupay");
            String extraParams = config.getString("database.mysql.jdbc-params");
            StringBuilder url = new StringBuilder()
                    .append("jdbc:mysql://")
                    .append(host)
                    .append(":")
                    .append(port)
                    .append("/")
                    .append(db);
            // A missing or blank jdbc-params gets the default query string. Any other value
            // replaces it entirely rather than being appended, so "useSSL=true" yields
            // "...?useSSL=true" with none of the default encoding or reconnect settings.
            if (extraParams == null || extraParams.trim().isEmpty()) {
                url.append("?useSSL=false&useUnicode=true&characterEncoding=UTF-8&autoReconnect=true");
            } else {
                url.append("?").append(extraParams);
            }
            return url.toString();
        }
        if (databaseType.equalsIgnoreCase("sqlite")) {
            File dataFolder = plugin.getDataFolder();
            // Throws only when the folder is absent, mkdirs fails, and it is still not a
            // directory, which also covers another thread creating the folder in between.
            if (!dataFolder.exists() && !dataFolder.mkdirs() && !dataFolder.isDirectory()) {
                throw new SQLException("无法创建插件数据目录: " + dataFolder.getAbsolutePath());
            }
            // SQLite keeps everything in one data.db inside the plugin folder; the absolute path
            // keeps the URL independent of the working directory.
            File dbFile = new File(dataFolder, "data.db");
            return "jdbc:sqlite:" + dbFile.getAbsolutePath();
        }
        throw new SQLException(messages.getMessage("db-type-not-supported", "type", databaseType));
    }

    // ==================== 字段迁移 ====================

    public final void addMissingColumns(Statement stmt, String table, Map<String, String> cols) {
        // Each column is handled on its own: an SQLException for one column is logged by the outer
        // catch and the loop moves on to the next.
        for (Map.Entry<String, String> entry : cols.entrySet()) {
            try {
                String col = entry.getKey();
                String definition = entry.getValue();
                if (databaseType.equalsIgnoreCase("mysql")) {
                    String dbName = plugin.getConfig().getString("database.mysql.database", "yupay");
                    // The schema, table and column names go in as string literals with single
                    // quotes doubled by escapeSql. The ALTER statement below inserts table, col
                    // and definition as they are.
                    String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = '" + escapeSql(dbName) + "' AND TABLE_NAME = '" + escapeSql(table) + "' AND COLUMN_NAME = '" + escapeSql(col) + "'";
                    ResultSet rs = null;
                    try {
                        rs = stmt.executeQuery(sql);
                        // The column is added only when the count is zero; if the query somehow
                        // returns no row, nothing is added.
                        if (rs.next() && rs.getInt(1) == 0) {
                            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + col + " " + definition);
                        }
                    } finally {
                        // Closed here because the Statement belongs to the caller and is reused
                        // for the ALTER and for the next loop iterations.
                        if (rs != null) try { rs.close(); } catch (SQLException ignored) {}
                    }
                } else {
                    try {
                        // The SQLite path skips the existence check and runs the ALTER directly; a
                        // duplicate-column error then counts as "already there".
                        stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + col + " " + definition);
                    } catch (SQLException e) {
                        String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
                        // The match is made on the lowercased message text; any other error is
                        // rethrown into the outer catch and logged as a warning.
                        if (!msg.contains("duplicate column") && !msg.contains("already exists")) throw e;
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().warning(messages.getMessage("log-db-add-column-fail", "column", table + "." + entry.getKey(), "error", e.getMessage()));
            }
        }
    }

    /**
     * Every SQLException is discarded, so the caller cannot tell whether the statement ran.
     */
    public static void executeIgnoringErrors(Statement stmt, String sql) {
        try {
            stmt.execute(sql);
        } catch (SQLException ignored) {}
    }

    private static String escapeSql(String value) {
        // A null value becomes an empty string and so is compared against ''.
        if (value == null) return "";
        return value.replace("'", "''");
    }

    // ==================== 获取连接（带连接池） ====================

    public final Connection getConnection() throws SQLException {
        // The pool always wins when present; openConnection is the fallback.
        if (dataSource != null) {
            return dataSource.getConnection();
        }
        return openConnection();
    }

    /**
     * Opens a new physical connection on each call; the caller owns it and must close it.
     */
    public final Connection openConnection() throws SQLException {
        String url = getJdbcUrl();
        try {
            // The driver is loaded through the context class loader that the enable ran under and
            // instantiated directly, bypassing DriverManager registration.
            Class<?> clazz = Class.forName(getDriverClass(), true, driverLoader);
            // Needs an accessible no-argument constructor; reflection failures are caught by the
            // Throwable branch below and wrapped.
            Object instance = clazz.getDeclaredConstructor().newInstance();
            if (!(instance instanceof Driver)) {
                throw new SQLException(getDriverClass() + " 不是 java.sql.Driver");
            }
            Driver driver = (Driver) instance;

            Properties props = new Properties();
            // Only MySQL receives credentials, with missing config giving an empty user and
            // password; SQLite gets empty Properties.
            if (databaseType.equalsIgnoreCase("mysql")) {
                props.setProperty("user", plugin.getConfig().getString("database.mysql.username", ""));
                props.setProperty("password", plugin.getConfig().getString("database.mysql.password", ""));
            }
            Connection conn = driver.connect(url, props);
            // Driver.connect returns null when the driver does not accept the URL; turning that
            // into an exception means callers never receive a null connection.
            if (conn == null) {
                throw new SQLException("JDBC Driver 返回了 null 连接: " + getDriverClass());
            }
            return conn;
        } catch (SQLException e) {
            throw e;
        } catch (Throwable t) {
            throw new SQLException("创建数据库连接失败: " + t.getClass().getName() + ": " + t.getMessage(), t);
        }
    }

    public final void close() {
        try {
            if (dataSource != null) {
                try {
                    // DataSource has no close method of its own, so close is looked up by
                    // reflection; a source without a public close is simply dropped.
                    dataSource.getClass().getMethod("close").invoke(dataSource);
                } catch (NoSuchMethodException ignored) {}
                // Cleared even when no close method existed, so later getConnection calls open
                // direct connections.
                dataSource = null;
                plugin.getLogger().info(messages.getMessage("log-db-pool-closed"));
            }
        } catch (Throwable t) {
            // If close itself throws, control jumps here before dataSource is cleared, so the
            // field keeps its old pool.
            plugin.getLogger().log(Level.SEVERE, messages.getMessage("log-db-close-failed", "error", String.valueOf(t.getMessage())), t);
        }
    }
}
