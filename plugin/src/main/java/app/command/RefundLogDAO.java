/*
 * Writes one row per refund and reads counts, per-order totals and newest-first pages from the
 * refund log table. Each method borrows its own connection from DatabaseManager, which
 * try-with-resources closes, binds values as parameters and builds only the table name into the
 * SQL. A SQLException is logged as severe and turned into false, 0 or an empty list, so callers
 * cannot tell a failed query from an empty result.
 */
package app.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 退款日志表访问。每次成功退款写一行；同一订单的多行之和就是已退总额。
 * All calls run JDBC on the caller's thread.
 */
public class RefundLogDAO {

    /**
     * findPage takes a row offset, so page n starts at (n - 1) × PAGE_SIZE; page 3, for example,
     * starts at offset 20.
     */
    public static final int PAGE_SIZE = 10;

    private final Yupay plugin;
    private final DatabaseManager database;
    private final MessageManager messages;

    public RefundLogDAO(Yupay plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.database = database;
        this.messages = YuPayCore.getInstance().getMessageManager();
    }

    /**
     * 写入一条退款日志（operator 为玩家 UUID 或 CONSOLE）。
     */
    public final boolean log(String operator, String orderId, double refundAmount, double originalAmount, String payMethod) {
        String sql = "INSERT INTO " + database.refundLogsTable
                + " (operator, order_id, refund_amount, original_amount, pay_method, timestamp) VALUES (?, ?, ?, ?, ?, ?)";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, operator);
            ps.setString(2, orderId);
            ps.setDouble(3, refundAmount);
            ps.setDouble(4, originalAmount);
            ps.setString(5, payMethod);
            // Write time in epoch millis, which findPage sorts on.
            ps.setLong(6, System.currentTimeMillis());
            // True only when the insert reported a row; a failure returns false after logging.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
            return false;
        }
    }

    public final int countRefunds(String orderId) {
        // The count arrives through queryNumber as a double and is cast back to int.
        return (int) queryNumber("SELECT COUNT(*) FROM " + database.refundLogsTable + " WHERE order_id = ?", orderId);
    }

    public final double sumRefunded(String orderId) {
        // COALESCE makes an order with no refund rows sum to 0 instead of SQL NULL; rows of 5.0
        // and 2.5 sum to 7.5.
        return queryNumber("SELECT COALESCE(SUM(refund_amount), 0) FROM " + database.refundLogsTable + " WHERE order_id = ?", orderId);
    }

    public final int countAll() {
        // A null parameter means no placeholder is bound, which fits this SQL having none.
        return (int) queryNumber("SELECT COUNT(*) FROM " + database.refundLogsTable, null);
    }

    /**
     * 一页 10 条，最新的在前。
     */
    public final List<Map<String, Object>> findPage(int offset) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // id DESC breaks ties between rows written in the same millisecond, putting newer inserts
        // first.
        String sql = "SELECT order_id, refund_amount, original_amount, timestamp FROM " + database.refundLogsTable
                + " ORDER BY timestamp DESC, id DESC LIMIT ? OFFSET ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, PAGE_SIZE);
            // A negative offset is clamped to 0.
            ps.setInt(2, Math.max(0, offset));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("order_id", rs.getString("order_id"));
                    row.put("refund_amount", rs.getDouble("refund_amount"));
                    row.put("original_amount", rs.getDouble("original_amount"));
                    row.put("timestamp", rs.getLong("timestamp"));
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
        }
        return rows;
    }

    /**
     * Reads the first column of the first row as a double and supports at most one String
     * placeholder. No row, or a failure, gives 0.0.
     */
    private double queryNumber(String sql, String param) {
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            if (param != null) ps.setString(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getDouble(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
        }
        return 0.0;
    }
}
