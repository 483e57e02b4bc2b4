/*
 * Checks the %yupay_...% placeholders by writing payment and redeem-code rows straight into the
 * plugin's SQLite data.db. It then runs the console papi command and compares the text that
 * follows the last "[papi] " marker. Rows are tied to the joined player's UUID, and their
 * timestamps are set age milliseconds before now so the day windows can be tested. prepare sets a
 * daily cap of 100 before the server starts, and dailyLimit rewrites the cap and reloads it. One
 * server and database serve the whole class, so the server-wide and code-total checks first read a
 * baseline and then assert on differences.
 */
package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.draridex.yupay.internal.YuPayCore;
import org.junit.jupiter.api.Test;

/**
 * The %yupay_...% placeholders through the registered expansion, on payment and code rows the
 * test writes into data.db. Time windows are in days (the last N*24 hours).
 */
class PlaceholderIT extends PluginTestBase {

    /**
     * In milliseconds, matching the units of System.currentTimeMillis used for row timestamps.
     */
    static final long HOUR = 3_600_000L;
    static final long DAY = 24 * HOUR;

    @Override
    protected void prepare(File dataFolder) throws Exception {
        // Runs before the server starts, so the plugin first loads with the 100 cap that the
        // daily_remaining and is_limited checks depend on.
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("pay.max-daily-amount", 100.0);
        config.save(file);
    }

    String text(String key) {
        // Colour codes are stripped so the message compares as plain text, and a missing or empty
        // key fails here rather than matching an empty placeholder result.
        String text = ChatColor.stripColor(YuPayCore.getInstance().getMessageManager().getMessage(key));
        assertFalse(text == null || text.isEmpty(), "message " + key);
        return text;
    }

    /** What %yupay_<name>% gives for the player (an unresolved name stays as typed). */
    String papi(String player, String name) {
        String out = run("papi " + player + " %yupay_" + name + "%");
        // The +7 is the length of "[papi] ", so an output ending in "[papi] 37.50" yields "37.50".
        return out.substring(out.lastIndexOf("[papi] ") + 7);
    }

    void update(String sql, Object... params) throws Exception {
        // Each statement opens its own connection with JDBC's default auto-commit, so the row is
        // stored before the next papi call reads it.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder, "data.db").getAbsolutePath());
             PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1, hence i + 1.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    void order(String name, String id, double amount, String status, long age) throws Exception {
        // The timestamp is now minus age, so age 0 is just now and 3 * DAY is three days back.
        update("INSERT INTO yu_payments (player_uuid, player_name, amount, order_id, status, timestamp, pay_method)"
                + " VALUES (?, ?, ?, ?, ?, ?, 'alipay')", player(name).getUniqueId().toString(), name, amount, id, status,
                System.currentTimeMillis() - age);
    }

    void code(String code, int maxUses, int used, long expire) throws Exception {
        // Every code gets a payment amount of 0, a vault reward of 50, remark 'hi' and status
        // ACTIVE; an expire of -1 reads back as never expiring.
        update("INSERT INTO yu_redeem_codes (code, amount, economy_type, economy_amount, max_uses, used_count, expire_time,"
                + " commands, remark, created_by, created_time, status) VALUES (?, 0, 'vault', 50, ?, ?, ?, '', 'hi', 'CONSOLE', ?, 'ACTIVE')",
                code, maxUses, used, expire, System.currentTimeMillis());
    }

    @Test
    void playerPlaceholders() throws Exception {
        order("Pia", "PP-1", 10, "SUCCESS", 0);
        order("Pia", "PP-2", 20.5, "SUCCESS", 3 * DAY);
        order("Pia", "PP-3", 5, "PENDING", 0);
        order("Pia", "PP-4", 7, "SUCCESS", 10 * DAY);
        // Only SUCCESS rows count: 10 + 20.5 + 7 = 37.5, shown with two decimals, while the
        // PENDING 5 is left out.
        assertEquals("37.50", papi("Pia", "total"));
        assertEquals("4", papi("Pia", "total_orders"));
        assertEquals("3", papi("Pia", "success_orders"));
        // orders_in_1 counts PP-1 and PP-3 regardless of status, and success_orders_in_1 counts
        // only PP-1.
        assertEquals("2", papi("Pia", "orders_in_1"));
        assertEquals("1", papi("Pia", "success_orders_in_1"));
        // 10 + 20.5 = 30.50; PP-4 at ten days is outside the window and PP-3 is PENDING.
        assertEquals("30.50", papi("Pia", "amount_in_7"));
        assertEquals("true", papi("Pia", "has_paid_in_1"));
        // 30.50 > 30 is true, but the comparison is strict, so 30.50 > 30.5 is false.
        assertEquals("true", papi("Pia", "recent_amount_gt_7_30"));
        assertEquals("false", papi("Pia", "recent_amount_gt_7_30.5"));
        assertEquals("false", papi("Pia", "is_banned"));
        assertEquals("false", papi("Pia", "is_limited"));
        // Cap 100 minus today's successful 10 gives 90. After PP-5, today's total is 105, so
        // is_limited is true and the remainder shows 0.00 rather than -5.
        assertEquals("90.00", papi("Pia", "daily_remaining"));
        order("Pia", "PP-5", 95, "SUCCESS", 0);
        assertEquals("true", papi("Pia", "is_limited"));
        assertEquals("0.00", papi("Pia", "daily_remaining"));
        assertEquals(text("papi-not-ranked"), papi("Nobody", "rank"));
        // An unknown name comes back exactly as typed.
        assertEquals("%yupay_no_such%", papi("Pia", "no_such"));
    }

    @Test
    void serverPlaceholders() throws Exception {
        // Baselines come first because other tests in the class add rows to the same database.
        double total = Double.parseDouble(papi("Sam", "server_total"));
        int orders = Integer.parseInt(papi("Sam", "server_total_orders"));
        int success = Integer.parseInt(papi("Sam", "server_success_orders"));
        int in1 = Integer.parseInt(papi("Sam", "server_orders_in_1"));
        int successIn1 = Integer.parseInt(papi("Sam", "server_success_orders_in_1"));
        double amountIn1 = Double.parseDouble(papi("Sam", "server_amount_in_1"));
        order("Sam", "SV-1", 11, "SUCCESS", 0);
        order("Sam", "SV-2", 4, "PENDING", 0);
        order("Sam", "SV-3", 6, "SUCCESS", 2 * DAY);
        // Successful amounts 11 + 6 = 17; SV-2 is PENDING. All three count as orders, two as
        // successes, two fall within one day, and only SV-1 is both.
        assertEquals(String.format(java.util.Locale.US, "%.2f", total + 17), papi("Sam", "server_total"));
        assertEquals(String.valueOf(orders + 3), papi("Sam", "server_total_orders"));
        assertEquals(String.valueOf(success + 2), papi("Sam", "server_success_orders"));
        assertEquals(String.valueOf(in1 + 2), papi("Sam", "server_orders_in_1"));
        assertEquals(String.valueOf(successIn1 + 1), papi("Sam", "server_success_orders_in_1"));
        assertEquals(String.format(java.util.Locale.US, "%.2f", amountIn1 + 11), papi("Sam", "server_amount_in_1"));
        // A day count that is not a number leaves the placeholder unresolved.
        assertEquals("%yupay_server_amount_in_x%", papi("Sam", "server_amount_in_x"));
        assertEquals("%yupay_server_nothing%", papi("Sam", "server_nothing"));
    }

    @Test
    void topPlaceholders() throws Exception {
        // The amounts are large enough to rank above other tests' rows. Dolphin's two orders add
        // up to 90000, so the ranking sums per player.
        order("Whale", "TP-1", 100000, "SUCCESS", 0);
        order("Dolphin", "TP-2", 50000, "SUCCESS", 0);
        order("Dolphin", "TP-3", 40000, "SUCCESS", 0);
        assertEquals("Whale", papi("Sam", "top_1_name"));
        assertEquals("100000.00", papi("Sam", "top_1_amount"));
        assertEquals("Dolphin", papi("Sam", "top_2_name"));
        assertEquals("90000.00", papi("Sam", "top_2_amount"));
        assertEquals("1", papi("Whale", "rank"));
        // A rank past the end gives the papi-top-empty message and 0.00, rank 0 stays unresolved
        // because ranks start at 1, and unknown fields stay unresolved.
        assertEquals(text("papi-top-empty"), papi("Sam", "top_999_name"));
        assertEquals("0.00", papi("Sam", "top_999_amount"));
        assertEquals("%yupay_top_0_name%", papi("Sam", "top_0_name"));
        assertEquals("%yupay_top_1_uuid%", papi("Sam", "top_1_uuid"));
    }

    @Test
    void codePlaceholders() throws Exception {
        int total = Integer.parseInt(papi("Cody", "code_total"));
        code("PH_GIFT_1", 3, 1, -1);
        code("PH_OLD", 3, 0, System.currentTimeMillis() - HOUR);
        code("PH_USED_UP", 2, 2, -1);
        assertEquals(String.valueOf(total + 3), papi("Cody", "code_total"));
        // The lookup ignores case. PH_OLD expired an hour ago and PH_USED_UP has 2 of 2 uses, so
        // both report a derived status even though their stored status is ACTIVE.
        assertEquals("ACTIVE", papi("Cody", "code_ph_gift_1_status"));
        assertEquals("EXPIRED", papi("Cody", "code_PH_OLD_status"));
        assertEquals("DEPLETED", papi("Cody", "code_PH_USED_UP_status"));
        assertEquals("0.00", papi("Cody", "code_PH_GIFT_1_amount"));
        assertEquals("vault", papi("Cody", "code_PH_GIFT_1_economy_type"));
        assertEquals("50.00", papi("Cody", "code_PH_GIFT_1_economy_amount"));
        assertEquals("1", papi("Cody", "code_PH_GIFT_1_used"));
        assertEquals("3", papi("Cody", "code_PH_GIFT_1_max_uses"));
        assertEquals("-1", papi("Cody", "code_PH_GIFT_1_expire"));
        assertEquals(text("code-expire-never"), papi("Cody", "code_PH_GIFT_1_expire_formatted"));
        assertEquals("hi", papi("Cody", "code_PH_GIFT_1_remark"));
        assertEquals("false", papi("Cody", "code_PH_GIFT_1_locked"));
        assertEquals("false", papi("Cody", "code_PH_GIFT_1_redeemed"));
        assertEquals("true", papi("Cody", "code_PH_GIFT_1_can_redeem"));
        // An unknown code gives an empty string, while an unknown field of a known code stays
        // unresolved.
        assertEquals("", papi("Cody", "code_NO_CODE_status"));
        assertEquals("%yupay_code_PH_GIFT_1_colour%", papi("Cody", "code_PH_GIFT_1_colour"));
    }

    @Test
    void noDailyLimitAndTheWindowBound() throws Exception {
        // WB-1 is one minute inside the 24-hour window and WB-2 one minute outside it, so one day
        // gives 3 and two days give 3 + 4 = 7.
        order("Bea", "WB-1", 3, "SUCCESS", DAY - 60_000L);
        order("Bea", "WB-2", 4, "SUCCESS", DAY + 60_000L);
        assertEquals("3.00", papi("Bea", "amount_in_1"));
        assertEquals("1", papi("Bea", "success_orders_in_1"));
        assertEquals("7.00", papi("Bea", "amount_in_2"));
        assertEquals("false", papi("Bea", "has_paid_in_0"));

        // A cap of -1 means no limit: a 5000 order does not limit Bea, and the remainder prints
        // "0" with no decimals.
        order("Bea", "WB-3", 5000, "SUCCESS", 0);
        try {
            dailyLimit(-1);
            assertEquals("false", papi("Bea", "is_limited"));
            assertEquals("0", papi("Bea", "daily_remaining"));
        } finally {
            // Restoring the cap in finally keeps later tests in this class on 100 even if an
            // assertion above fails.
            dailyLimit(100.0);
        }
        assertEquals("true", papi("Bea", "is_limited"));
    }

    void dailyLimit(double limit) throws Exception {
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("pay.max-daily-amount", limit);
        config.save(file);
        // The reload makes the running plugin read the rewritten cap.
        run("yp reload");
    }
}
