/*
 * Manages redeem codes and their redemption log in two tables whose names come from
 * DatabaseManager. Each code row is read into a map by readCode, which fills in defaults for null
 * columns. checkValidity tests a code's status and limits and writes EXPIRED or DEPLETED to the
 * row when it finds them. recordUse is the single write path for a redemption: it increments the
 * count, inserts a log row and marks the code DEPLETED, all in one transaction. The simpler
 * statements go through executeUpdate and queryInt, which log and return -1 or 0 on error.
 * getPendingRedemption reads the core's in-memory pending-order map instead of the database.
 */
package app.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 兑换码数据访问对象：yu_redeem_codes 与 yu_redeem_logs 两张表。
 * All statements are parameterised and use SQL that SQLite and MySQL both accept.
 * Every method runs JDBC on the caller's thread.
 */
public class RedeemCodeDAO {

    /** Rows per page for listCodes and listLogs. */
    public static final int PAGE_SIZE = 10;

    /** Columns updateField may write. The name is concatenated into the SQL, so only these pass. */
    private static final Set<String> UPDATABLE_COLUMNS = new HashSet<>(Arrays.asList(
        "amount", "economy_type", "economy_amount", "max_uses", "expire_time",
        "commands", "remark", "status"));

    private final Yupay plugin;
    /**
     * Kept for getPendingRedeemOrders, which getPendingRedemption reads.
     */
    private final YuPayCore core;
    private final DatabaseManager database;
    private final MessageManager messages;

    public RedeemCodeDAO(Yupay plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.database = database;
        this.messages = core.getMessageManager();
    }

    // ---- 兑换码 ----

    /**
     * 查询兑换码
     *
     * @return a map with amount/economy_amount as Double, max_uses/used_count as Integer,
     *         expire_time/created_time as Long and strings for the rest; null when absent or on error
     */
    public final Map<String, Object> findCode(String code) {
        // Every column is selected so that readCode can read them by name.
        String sql = "SELECT * FROM " + database.redeemCodesTable + " WHERE code = ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, code);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return readCode(rs);
                }
            }
        } catch (SQLException e) {
            logError(e);
        }
        return null;
    }

    /**
     * 检查兑换码能否兑换
     *
     * @return null when the code can be redeemed, else the message key of the reason.
     *         A code found past its expiry is marked EXPIRED, one found used up DEPLETED.
     */
    public final String checkValidity(String code) {
        // The checks run in a fixed order: DISABLED, then a stored EXPIRED, then the live expiry
        // time, then a stored DEPLETED, then the use count. A disabled code therefore reports
        // disabled even when it is also past its expiry.
        Map<String, Object> data = findCode(code);
        if (data == null) {
            return "redeem-code-not-found";
        }
        String status = (String) data.get("status");
        if ("DISABLED".equals(status)) {
            return "redeem-code-disabled";
        }
        // The unboxing cannot hit null here, because readCode always stores a Long from getLong.
        long expireTime = (Long) data.get("expire_time");
        if ("EXPIRED".equals(status)) {
            return "redeem-code-expired";
        }
        // An expire_time of 0 or below means the code never expires. When the code is past its
        // expiry, the EXPIRED status is written so later reads can stop at the stored-status
        // check.
        if (expireTime > 0 && System.currentTimeMillis() > expireTime) {
            // The result of updateField is ignored. If the write fails, the error is only logged
            // and the code is still reported expired.
            updateField(code, "status", "EXPIRED");
            return "redeem-code-expired";
        }
        if ("DEPLETED".equals(status)) {
            return "redeem-code-depleted";
        }
        int maxUses = (Integer) data.get("max_uses");
        int usedCount = (Integer) data.get("used_count");
        // max_uses of 0 or below means unlimited uses.
        if (maxUses > 0 && usedCount >= maxUses) {
            // For example, max_uses 5 with used_count 5 writes DEPLETED and reports depleted.
            updateField(code, "status", "DEPLETED");
            return "redeem-code-depleted";
        }
        return null;
    }

    /**
     * 创建兑换码
     *
     * @return null on failure, "DUPLICATE" when the code exists, else "OK"
     */
    public final String createCode(String code, double amount, String economyType, double economyAmount,
                                   int maxUses, long expireTime, String commands, String remark,
                                   String createdBy) {
        // An empty code or a negative amount returns null, the same as a database error. maxUses
        // and expireTime are stored without checks.
        if (code == null || code.isEmpty() || amount < 0 || economyAmount < 0) {
            return null;
        }
        // This pre-check covers the common case. Two inserts of the same code racing past it are
        // caught below.
        if (findCode(code) != null) {
            return "DUPLICATE";
        }
        String sql = "INSERT INTO " + database.redeemCodesTable
            + " (code, amount, economy_type, economy_amount, max_uses, used_count, expire_time, commands, remark, created_by, created_time, status)"
            + " VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, 'ACTIVE')";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, code);
            ps.setDouble(2, amount);
            // A null economy type is stored as "none", the same default readCode applies when
            // reading.
            ps.setString(3, economyType != null ? economyType : "none");
            ps.setDouble(4, economyAmount);
            ps.setInt(5, maxUses);
            ps.setLong(6, expireTime);
            ps.setString(7, commands);
            ps.setString(8, remark);
            ps.setString(9, createdBy);
            ps.setLong(10, System.currentTimeMillis());
            ps.executeUpdate();
            return "OK";
        } catch (SQLException e) {
            // A concurrent insert of the same code hits the UNIQUE constraint.
            if (findCode(code) != null) {
                return "DUPLICATE";
            }
            logError(e);
            return null;
        }
    }

    public final boolean deleteCode(String code) {
        // The redemption logs stay as history.
        return executeUpdate("DELETE FROM " + database.redeemCodesTable + " WHERE code = ?", code) > 0;
    }

    public final boolean disableCode(String code) {
        return updateField(code, "status", "DISABLED");
    }

    public final boolean enableCode(String code) {
        // Only the status is set to ACTIVE. If the code is still past its expiry or used up,
        // checkValidity marks it EXPIRED or DEPLETED again on the next check.
        return updateField(code, "status", "ACTIVE");
    }

    /**
     * 修改兑换码的一个字段
     *
     * @param column one of the columns CodeCommand maps (amount, economy_type, economy_amount,
     *               max_uses, expire_time, commands, remark, status); anything else is refused
     */
    public final boolean updateField(String code, String column, Object value) {
        // Only whitelisted names are placed into the SQL. The value itself is always a bound
        // parameter.
        if (!UPDATABLE_COLUMNS.contains(column)) {
            return false;
        }
        return executeUpdate("UPDATE " + database.redeemCodesTable + " SET " + column + " = ? WHERE code = ?",
            value, code) > 0;
    }

    public final int countCodes() {
        // Counts every code, whatever its status.
        return queryInt("SELECT COUNT(*) FROM " + database.redeemCodesTable);
    }

    /**
     * Counts codes that can be redeemed now: ACTIVE, not past their expiry, not used up.
     */
    public final int countActiveCodes() {
        // The expiry and use-count conditions are tested here as well as the status. A code never
        // passed through checkValidity is therefore still excluded once it expires or is used up.
        return queryInt("SELECT COUNT(*) FROM " + database.redeemCodesTable
            + " WHERE status = 'ACTIVE' AND (expire_time <= 0 OR expire_time > ?)"
            + " AND (max_uses <= 0 OR used_count < max_uses)", System.currentTimeMillis());
    }

    /**
     * 分页列出兑换码（每页 10 条，最新的在前）
     */
    public final List<Map<String, Object>> listCodes(int offset) {
        List<Map<String, Object>> result = new ArrayList<>();
        String sql = "SELECT * FROM " + database.redeemCodesTable
            + " ORDER BY created_time DESC, id DESC LIMIT ? OFFSET ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, PAGE_SIZE);
            // offset counts rows, not pages, and a negative value is clamped to 0.
            ps.setInt(2, Math.max(0, offset));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(readCode(rs));
                }
            }
        } catch (SQLException e) {
            logError(e);
        }
        return result;
    }

    // ---- 兑换日志 ----

    /**
     * 分页列出兑换日志（每页 10 条，最新的在前）
     *
     * @param code a code to filter on, or null for all codes
     */
    public final List<Map<String, Object>> listLogs(String code, int offset) {
        List<Map<String, Object>> result = new ArrayList<>();
        String sql = "SELECT * FROM " + database.redeemLogsTable
            + (code != null ? " WHERE code = ?" : "")
            + " ORDER BY redeem_time DESC, id DESC LIMIT ? OFFSET ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // The placeholder positions depend on the filter. With a code, LIMIT binds at 2 and
            // OFFSET at 3, and without one at 1 and 2.
            int i = 1;
            if (code != null) {
                ps.setString(i++, code);
            }
            ps.setInt(i++, PAGE_SIZE);
            ps.setInt(i, Math.max(0, offset));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", rs.getLong("id"));
                    row.put("code", rs.getString("code"));
                    row.put("player_uuid", rs.getString("player_uuid"));
                    row.put("player_name", rs.getString("player_name"));
                    row.put("amount_paid", rs.getDouble("amount_paid"));
                    row.put("economy_type", rs.getString("economy_type"));
                    row.put("economy_amount", rs.getDouble("economy_amount"));
                    row.put("commands", rs.getString("commands"));
                    row.put("order_id", rs.getString("order_id"));
                    row.put("redeem_time", rs.getLong("redeem_time"));
                    result.add(row);
                }
            }
        } catch (SQLException e) {
            logError(e);
        }
        return result;
    }

    public final int countLogs(String code) {
        // Log rows stay after deleteCode, so counts can include codes that no longer exist.
        if (code == null) {
            return queryInt("SELECT COUNT(*) FROM " + database.redeemLogsTable);
        }
        return queryInt("SELECT COUNT(*) FROM " + database.redeemLogsTable + " WHERE code = ?", code);
    }

    public final boolean hasRedeemed(String code, String uuid) {
        // True when any log row exists for this code and player. The code's own use count is not
        // consulted.
        return queryInt("SELECT COUNT(*) FROM " + database.redeemLogsTable
            + " WHERE code = ? AND player_uuid = ?", code, uuid) > 0;
    }

    /**
     * 查询兑换码是否有等待支付的兑换
     *
     * @return the order id of a paid redemption of this code that waits for its payment, or null
     */
    public final String getPendingRedemption(String code) {
        // A linear scan over the core's map from order id to code, without touching the database.
        // If several orders wait on the same code, the first one found is returned.
        for (Map.Entry<String, String> entry : core.getPendingRedeemOrders().entrySet()) {
            if (entry.getValue().equals(code)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 记录一次兑换：used_count + 1，写入兑换日志，用尽时状态改为 DEPLETED（同一事务）。
     *
     * @param enforceLimit true refuses the use when the code is already used up (free redemptions);
     *                     a paid redemption passes false, since the player has already paid
     * @return the code's status after this use ("DEPLETED" when this use used it up), or null when
     *         nothing was recorded
     */
    public final String recordUse(String code, String playerUuid, String playerName, double amountPaid,
                                  String economyType, double economyAmount, String commands,
                                  String orderId, boolean enforceLimit) {
        // With enforceLimit, the limit test and the increment are one UPDATE statement rather than
        // a read followed by a write. The last allowed use is therefore decided by the database
        // row.
        String increment = "UPDATE " + database.redeemCodesTable + " SET used_count = used_count + 1 WHERE code = ?"
            + (enforceLimit ? " AND (max_uses <= 0 OR used_count < max_uses)" : "");
        String insertLog = "INSERT INTO " + database.redeemLogsTable
            + " (code, player_uuid, player_name, amount_paid, economy_type, economy_amount, commands, order_id, redeem_time)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String select = "SELECT max_uses, used_count, status FROM " + database.redeemCodesTable + " WHERE code = ?";
        String deplete = "UPDATE " + database.redeemCodesTable + " SET status = 'DEPLETED' WHERE code = ?";
        try (Connection conn = database.getConnection()) {
            // The original auto-commit mode is saved and restored in the finally block. That also
            // covers the early return after a rollback.
            boolean autoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement ps = conn.prepareStatement(increment)) {
                    ps.setString(1, code);
                    // Zero rows means the code does not exist, or that enforceLimit found it used
                    // up. Nothing has been written yet, so the rollback leaves the tables
                    // unchanged and null is returned.
                    if (ps.executeUpdate() == 0) {
                        conn.rollback();
                        return null;
                    }
                }
                try (PreparedStatement ps = conn.prepareStatement(insertLog)) {
                    ps.setString(1, code);
                    ps.setString(2, playerUuid);
                    ps.setString(3, playerName);
                    ps.setDouble(4, amountPaid);
                    ps.setString(5, economyType);
                    ps.setDouble(6, economyAmount);
                    ps.setString(7, commands);
                    ps.setString(8, orderId);
                    ps.setLong(9, System.currentTimeMillis());
                    ps.executeUpdate();
                }
                // This default is returned only if the re-read below finds no row.
                String status = "ACTIVE";
                try (PreparedStatement ps = conn.prepareStatement(select)) {
                    ps.setString(1, code);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            int maxUses = rs.getInt("max_uses");
                            status = rs.getString("status");
                            // For example, max_uses 3 with used_count now 3 writes DEPLETED. A
                            // paid use with enforceLimit false can take used_count to 4 of 3, and
                            // the status stays DEPLETED without being rewritten. The stored status
                            // is not checked, so a DISABLED or EXPIRED code is recorded and that
                            // status is returned.
                            if (maxUses > 0 && rs.getInt("used_count") >= maxUses && !"DEPLETED".equals(status)) {
                                status = "DEPLETED";
                                try (PreparedStatement up = conn.prepareStatement(deplete)) {
                                    up.setString(1, code);
                                    up.executeUpdate();
                                }
                            }
                        }
                    }
                }
                conn.commit();
                return status;
            } catch (SQLException e) {
                // The whole transaction is rolled back, and the exception is rethrown to the outer
                // catch, which logs it and returns null.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            logError(e);
            return null;
        }
    }

    // ---- 内部工具 ----

    private Map<String, Object> readCode(ResultSet rs) throws SQLException {
        // A null economy_type becomes "none" and a null status becomes "ACTIVE". Numeric SQL NULLs
        // read as 0 through the JDBC getters.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("code", rs.getString("code"));
        row.put("amount", rs.getDouble("amount"));
        String economyType = rs.getString("economy_type");
        row.put("economy_type", economyType != null ? economyType : "none");
        row.put("economy_amount", rs.getDouble("economy_amount"));
        row.put("max_uses", rs.getInt("max_uses"));
        row.put("used_count", rs.getInt("used_count"));
        row.put("expire_time", rs.getLong("expire_time"));
        row.put("commands", rs.getString("commands"));
        row.put("remark", rs.getString("remark"));
        row.put("created_by", rs.getString("created_by"));
        row.put("created_time", rs.getLong("created_time"));
        String status = rs.getString("status");
        row.put("status", status != null ? status : "ACTIVE");
        return row;
    }

    private int executeUpdate(String sql, Object... params) {
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            // Returns the affected row count, or -1 on error, so callers that compare with "> 0"
            // treat an error as nothing changed.
            return ps.executeUpdate();
        } catch (SQLException e) {
            logError(e);
            return -1;
        }
    }

    private int queryInt(String sql, Object... params) {
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // A count of 0 and a failed query both return 0.
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            logError(e);
        }
        return 0;
    }

    private void logError(SQLException e) {
        plugin.getLogger().warning(messages.getMessage("log-db-query-failed", "error", e.getMessage()));
    }
}
