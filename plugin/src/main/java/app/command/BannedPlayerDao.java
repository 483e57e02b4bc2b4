/*
 * Stores and queries player bans in the table named by DatabaseManager, taking a fresh connection
 * from it for every call. isBanned and getBanReason run on the calling thread and return their
 * answer directly. addBan and removeBan hand their work to the Bukkit async scheduler and report
 * only through the plugin log. Each SQLException is caught and logged with a localized message,
 * and the method falls back to a default result instead of throwing.
 */
package app.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

public class BannedPlayerDao {

    private final Yupay plugin;
    private final YuPayCore core;
    private final DatabaseManager database;
    private final MessageManager messages;

    public BannedPlayerDao(Yupay plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.database = database;
        this.messages = core.getMessageManager();
    }

    /**
     * 检查玩家是否在封禁表中（UUID 或通配符 * 匹配）
     */
    public final boolean isBanned(String uuid) {
        // A row whose player_uuid is the literal '*' matches every player, so one such row makes
        // this return true for anyone; COUNT(*) only needs to be above zero, so duplicate rows
        // change nothing.
        String sql = "SELECT COUNT(*) FROM " + database.bannedPlayersTable + " WHERE player_uuid = ? OR player_uuid = '*'";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid);
            // Closing the PreparedStatement at the end of the try block also closes this
            // ResultSet, so it needs no resource slot of its own.
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
        }
        // Reached when the query throws as well as when no row comes back, so a database error
        // reports the player as not banned.
        return false;
    }

    /**
     * 添加玩家到封禁表（异步执行）
     */
    public final void addBan(String uuid, String reason) {
        // The caller returns before the row is written, so an isBanned call made right after
        // addBan may not see the new ban yet.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String sql = "INSERT OR IGNORE INTO " + database.bannedPlayersTable + " (player_uuid, banned_time, reason) VALUES (?, ?, ?)";
            // MySQL's INSERT IGNORE is used only when a pool exists and the configured type is
            // mysql; in every other case the SQLite form INSERT OR IGNORE is used. Both forms skip
            // a row that would break a unique key instead of raising an error.
            if ((database.dataSource != null) && "mysql".equalsIgnoreCase(plugin.getConfig().getString("database.type"))) {
                sql = "INSERT IGNORE INTO " + database.bannedPlayersTable + " (player_uuid, banned_time, reason) VALUES (?, ?, ?)";
            }
            try (Connection conn = database.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid);
                // banned_time is stored as epoch milliseconds.
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, reason);
                ps.executeUpdate();
                // Logged after any successful executeUpdate, even when the IGNORE form inserted
                // nothing, because the update count is not checked.
                plugin.getLogger().info(messages.getMessage("log-ban-success", "uuid", uuid, "reason", reason));
            } catch (SQLException e) {
                plugin.getLogger().severe(messages.getMessage("log-ban-failed", "error", e.getMessage()));
            }
        });
    }

    /**
     * 从封禁表移除玩家（异步执行）
     */
    public final void removeBan(String uuid) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Matches the exact uuid only, so a '*' row survives this delete and isBanned keeps
            // returning true for the player.
            String sql = "DELETE FROM " + database.bannedPlayersTable + " WHERE player_uuid = ?";
            try (Connection conn = database.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid);
                int deleted = ps.executeUpdate();
                // Only a delete that removed at least one row is logged; an unban of a player with
                // no row is silent.
                if (deleted > 0) {
                    plugin.getLogger().info(messages.getMessage("log-unban-success", "uuid", uuid));
                }
            } catch (SQLException e) {
                plugin.getLogger().severe(messages.getMessage("log-unban-failed", "error", e.getMessage()));
            }
        });
    }

    /**
     * 获取玩家的封禁原因（同步查询）
     */
    public final String getBanReason(String uuid) {
        // Exact uuid match only: a player caught only by the '*' row gets null here, and
        // startPayment then shows the message without a reason.
        String sql = "SELECT reason FROM " + database.bannedPlayersTable + " WHERE player_uuid = ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("reason");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-get-ban-reason-failed", "error", e.getMessage()));
        }
        // null stands both for "no row" and for a failed query.
        return null;
    }
}
