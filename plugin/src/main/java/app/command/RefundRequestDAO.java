/*
 * Stores refund review requests and moves them from PENDING to a reviewed status. createRequest
 * inserts a PENDING row and returns its generated id, and updateStatus changes a row only while it
 * is still PENDING. The finders read rows back into column-keyed maps through the shared query
 * helper. Each call borrows its own connection, binds values as parameters and puts only the
 * configured table name into the SQL. A SQLException is logged as severe and becomes -1, false,
 * null, 0 or an empty list.
 */
package app.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 退款审核申请表访问。申请以 PENDING 创建，审核后变为 APPROVED 或 REJECTED，且只改一次。
 * All calls run JDBC on the caller's thread.
 */
public class RefundRequestDAO {

    /**
     * findByStatus takes a row offset, so page n starts at (n - 1) × PAGE_SIZE.
     */
    public static final int PAGE_SIZE = 10;

    private final Yupay plugin;
    private final DatabaseManager database;
    private final MessageManager messages;

    public RefundRequestDAO(Yupay plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.database = database;
        this.messages = YuPayCore.getInstance().getMessageManager();
    }

    /**
     * 创建一条 PENDING 申请。requestedAmount 为 -1 表示退还剩余全部。
     *
     * @return 新申请的 id，失败时 -1
     */
    public final long createRequest(String requester, String orderId, double requestedAmount, double originalAmount, String reason) {
        // The status is written as the literal 'PENDING', so a new request can never start in
        // another state.
        String sql = "INSERT INTO " + database.refundRequestsTable
                + " (requester, order_id, requested_amount, original_amount, status, reason, created_time) VALUES (?, ?, ?, ?, 'PENDING', ?, ?)";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, requester);
            ps.setString(2, orderId);
            ps.setDouble(3, requestedAmount);
            ps.setDouble(4, originalAmount);
            ps.setString(5, reason);
            ps.setLong(6, System.currentTimeMillis());
            // No inserted row, or no returned key, gives -1, the same result as a database error.
            if (ps.executeUpdate() <= 0) return -1;
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getLong(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
        }
        return -1;
    }

    /**
     * 只有 PENDING 的申请会被改动；返回 true 表示本次调用改动了它。
     */
    public final boolean updateStatus(long id, String reviewer, String status) {
        // The status = 'PENDING' condition makes this a single compare-and-set. If two reviewers
        // act on one request, only the first update matches and gets true; the second gets false.
        // The new status string itself is not checked here.
        String sql = "UPDATE " + database.refundRequestsTable
                + " SET status = ?, reviewer = ?, review_time = ? WHERE id = ? AND status = 'PENDING'";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, status);
            ps.setString(2, reviewer);
            // Review time in epoch millis.
            ps.setLong(3, System.currentTimeMillis());
            ps.setLong(4, id);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
            return false;
        }
    }

    public final Map<String, Object> findRequest(long id) {
        List<Map<String, Object>> rows = query("SELECT * FROM " + database.refundRequestsTable + " WHERE id = ?", id);
        // Null both when no row has this id and when the query failed.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 一页 10 条，最早的在前（待审队列按先来后到处理）。
     */
    public final List<Map<String, Object>> findByStatus(String status, int offset) {
        // Oldest first, with id as the tie-break; a negative offset is clamped to 0.
        return query("SELECT * FROM " + database.refundRequestsTable
                + " WHERE status = ? ORDER BY created_time ASC, id ASC LIMIT ? OFFSET ?", status, PAGE_SIZE, Math.max(0, offset));
    }

    public final int countByStatus(String status) {
        String sql = "SELECT COUNT(*) FROM " + database.refundRequestsTable + " WHERE status = ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, status);
            try (ResultSet rs = ps.executeQuery()) {
                // Zero both for no matching rows and for a failed query.
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
        }
        return 0;
    }

    /**
     * Builds each row map with a fixed set of columns in insertion order. reviewer is read, but
     * review_time is not copied even though the SQL selects every column.
     */
    private List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // Parameters are bound by 1-based position, hence i + 1, and setObject passes
                // their Java types (long, String, int) to the driver as given.
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", rs.getLong("id"));
                    row.put("requester", rs.getString("requester"));
                    row.put("order_id", rs.getString("order_id"));
                    row.put("requested_amount", rs.getDouble("requested_amount"));
                    row.put("original_amount", rs.getDouble("original_amount"));
                    row.put("status", rs.getString("status"));
                    row.put("reviewer", rs.getString("reviewer"));
                    row.put("reason", rs.getString("reason"));
                    row.put("created_time", rs.getLong("created_time"));
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
        }
        return rows;
    }
}
