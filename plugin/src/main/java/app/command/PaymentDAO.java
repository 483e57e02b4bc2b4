/*
 * Reads and writes the payments table, whose name comes from DatabaseManager. Each method opens
 * its own connection and statement in try-with-resources. On SQLException it logs and returns a
 * neutral value (nothing, false, null, 0 or an empty list), so callers cannot tell a failure from
 * an empty result. An order is inserted as PENDING, moves once to SUCCESS through markSuccess, and
 * gets its refund columns from updateRefund. Every COUNT or SUM query goes through number(), and
 * the rolling windows come from since().
 */
package app.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 支付订单表访问。所有方法在调用线程上同步执行 JDBC。
 * 金额统计只计 SUCCESS 订单；带时间窗口的方法以天为单位（最近 N*24 小时）。
 */
public class PaymentDAO {

    /**
     * 86,400,000 milliseconds.
     */
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private final Yupay plugin;
    private final DatabaseManager database;
    private final MessageManager messages;

    public PaymentDAO(Yupay plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.database = database;
        this.messages = YuPayCore.getInstance().getMessageManager();
    }

    /**
     * 记录新订单（状态 PENDING）
     */
    public final void recordPayment(UUID uuid, String name, double amount, String orderId, String payMethod) {
        // The table name is concatenated from DatabaseManager, while all values are bound
        // parameters. The status is always PENDING here.
        String sql = "INSERT INTO " + database.paymentsTable
                + " (player_uuid, player_name, amount, order_id, status, timestamp, pay_method) VALUES (?, ?, ?, ?, 'PENDING', ?, ?)";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // Only SQLException is caught, so a null uuid throws NullPointerException out of this
            // method.
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setDouble(3, amount);
            ps.setString(4, orderId);
            // Epoch milliseconds at insert time. Both the time-window queries and today's midnight
            // cutoff compare against this value.
            ps.setLong(5, System.currentTimeMillis());
            ps.setString(6, payMethod);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
        }
    }

    /**
     * @return 仅当本次调用把 PENDING 订单改为 SUCCESS 时为 true
     */
    public final boolean markSuccess(String orderId) {
        // The "status = 'PENDING'" condition means a repeated call for the same order updates no
        // row and returns false. Callers can therefore use the result to act on a payment only
        // once.
        String sql = "UPDATE " + database.paymentsTable + " SET status = 'SUCCESS' WHERE order_id = ? AND status = 'PENDING'";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orderId);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
            return false;
        }
    }

    /**
     * Keys are renamed from the columns: player_uuid becomes "uuid" and player_name becomes
     * "name". Amount is boxed as Double and timestamp as Long. Returns null both when no row
     * matches and on error.
     */
    public final Map<String, Object> findOrder(String orderId) {
        String sql = "SELECT order_id, player_uuid, player_name, amount, status, pay_method, timestamp FROM "
                + database.paymentsTable + " WHERE order_id = ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orderId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Map<String, Object> order = new HashMap<>();
                order.put("order_id", rs.getString("order_id"));
                order.put("uuid", rs.getString("player_uuid"));
                order.put("name", rs.getString("player_name"));
                order.put("amount", rs.getDouble("amount"));
                order.put("status", rs.getString("status"));
                order.put("pay_method", rs.getString("pay_method"));
                order.put("timestamp", rs.getLong("timestamp"));
                return order;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
        }
        return null;
    }

    /**
     * refund_status is null for an order that was never refunded. refund_amount then reads as 0.0,
     * because getDouble maps SQL NULL to 0.
     */
    public final Map<String, Object> findRefundInfo(String orderId) {
        String sql = "SELECT refund_status, refund_amount FROM " + database.paymentsTable + " WHERE order_id = ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orderId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Map<String, Object> info = new HashMap<>();
                info.put("refund_status", rs.getString("refund_status"));
                info.put("refund_amount", rs.getDouble("refund_amount"));
                return info;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
        }
        return null;
    }

    /**
     * Returns the order's pay_method, or null when the order is absent or the query fails.
     */
    public final String getPayService(String orderId) {
        String sql = "SELECT pay_method FROM " + database.paymentsTable + " WHERE order_id = ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orderId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
        }
        return null;
    }

    public final void updateRefund(String orderId, String status, double refundedTotal, long time) {
        // Overwrites the three refund columns rather than adding to them, so refundedTotal must be
        // the running total. For example, two refunds of 5 are stored as 10 on the second call.
        String sql = "UPDATE " + database.paymentsTable + " SET refund_status = ?, refund_amount = ?, refund_time = ? WHERE order_id = ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, status);
            ps.setDouble(2, refundedTotal);
            ps.setLong(3, time);
            ps.setString(4, orderId);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
        }
    }

    /**
     * 今日（本地时区零点起）成功支付总额
     */
    public final double getDailyAmount(String uuid) {
        // This is a calendar-day cutoff in the JVM's default zone. At 09:00 it counts only the
        // last nine hours, while getAmountInTime(uuid, 1) counts a rolling 24 hours.
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // COALESCE turns the SUM over no rows, which is NULL, into 0.
        return number("SELECT COALESCE(SUM(amount), 0) FROM " + database.paymentsTable
                + " WHERE player_uuid = ? AND status = 'SUCCESS' AND timestamp >= ?", uuid, midnight).doubleValue();
    }

    public final double getTotalAmount(String uuid) {
        return number("SELECT COALESCE(SUM(amount), 0) FROM " + database.paymentsTable
                + " WHERE player_uuid = ? AND status = 'SUCCESS'", uuid).doubleValue();
    }

    public final int countOrders(String uuid, boolean successOnly) {
        // Without successOnly, orders of every status are counted, PENDING included.
        return number("SELECT COUNT(*) FROM " + database.paymentsTable + " WHERE player_uuid = ?"
                + (successOnly ? " AND status = 'SUCCESS'" : ""), uuid).intValue();
    }

    public final int countOrdersInTime(String uuid, long days, boolean successOnly) {
        // For days = 7 the cutoff is now minus 604,800,000 ms.
        return number("SELECT COUNT(*) FROM " + database.paymentsTable + " WHERE player_uuid = ? AND timestamp >= ?"
                + (successOnly ? " AND status = 'SUCCESS'" : ""), uuid, since(days)).intValue();
    }

    public final double getAmountInTime(String uuid, long days) {
        return number("SELECT COALESCE(SUM(amount), 0) FROM " + database.paymentsTable
                + " WHERE player_uuid = ? AND status = 'SUCCESS' AND timestamp >= ?", uuid, since(days)).doubleValue();
    }

    /**
     * 累计支付排行：name（最近记录的玩家名）与 total
     */
    public final List<Map<String, Object>> getTopPlayers(int limit) {
        List<Map<String, Object>> top = new ArrayList<>();
        // Rows are grouped per player_uuid and sorted by summed SUCCESS amount, largest first. The
        // limit is a bound parameter.
        String sql = "SELECT MAX(player_name) AS name, SUM(amount) AS total FROM " + database.paymentsTable
                + " WHERE status = 'SUCCESS' GROUP BY player_uuid ORDER BY total DESC LIMIT ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, limit);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                row.put("name", rs.getString("name"));
                row.put("total", rs.getDouble("total"));
                top.add(row);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
        }
        return top;
    }

    public final double getServerTotal() {
        return number("SELECT COALESCE(SUM(amount), 0) FROM " + database.paymentsTable + " WHERE status = 'SUCCESS'").doubleValue();
    }

    public final int countServerOrders(boolean successOnly) {
        // The WHERE clause exists only when successOnly is true. Otherwise every row in the table
        // is counted.
        return number("SELECT COUNT(*) FROM " + database.paymentsTable
                + (successOnly ? " WHERE status = 'SUCCESS'" : "")).intValue();
    }

    public final int countServerOrdersInTime(long days, boolean successOnly) {
        return number("SELECT COUNT(*) FROM " + database.paymentsTable + " WHERE timestamp >= ?"
                + (successOnly ? " AND status = 'SUCCESS'" : ""), since(days)).intValue();
    }

    public final double getServerAmountInTime(long days) {
        return number("SELECT COALESCE(SUM(amount), 0) FROM " + database.paymentsTable
                + " WHERE status = 'SUCCESS' AND timestamp >= ?", since(days)).doubleValue();
    }

    private static long since(long days) {
        // The product is long arithmetic, so large day counts do not overflow int. For days = 30
        // it subtracts 2,592,000,000 ms. A negative days value moves the cutoff into the future.
        return System.currentTimeMillis() - days * DAY_MILLIS;
    }

    /**
     * 单值查询（COUNT / SUM），出错时为 0
     */
    private Number number(String sql, Object... params) {
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // Parameters are bound in order to the "?" placeholders at positions 1..n.
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // The result is always read as a double, even for COUNT(*). The int callers narrow
                // it with intValue().
                return rs.getDouble(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
        }
        // Boxed Integer 0 is returned both when no row comes back and on error.
        return 0;
    }
}
