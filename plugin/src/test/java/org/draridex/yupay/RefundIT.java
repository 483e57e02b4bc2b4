/*
 * Integration tests that drive /yp refund through the server's run and tabComplete, then check
 * both the printed text and the rows in data.db, which rows() reads over its own JDBC connection.
 * prepare adds an on-refund console command to config.yml, and setUp registers a listener that
 * collects RefundCompletedEvent plus two TestProviders under the pay-method keys "yes" and "no".
 * Each test inserts orders, log rows or requests straight into the tables to set up a refund
 * state, runs commands and compares the output with text() of the expected message key. The event
 * list and provider call lists are kept for the whole class, so assertions filter them by the
 * test's own order-id prefix.
 */
package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import app.command.HttpApi;
import app.command.PayProvider;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.draridex.yupay.event.RefundCompletedEvent;
import org.draridex.yupay.internal.YuPayCore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Refunds through /yp refund on the stand-in server: the refusals, requests and their review, the
 * log and queue pages, help and completion, and the rules of RefundManager. Two test providers
 * ("yes" agrees to every refund, "no" refuses) are put into the pay service manager; they exist
 * only in this test.
 */
class RefundIT extends PluginTestBase {

    /** Records each refund asked of it ("order amount") in calls and answers it with answer. */
    static class TestProvider extends PayProvider {
        /**
         * Shared with the test class; the concurrent test adds to it from several threads, so
         * callers pass a CopyOnWriteArrayList.
         */
        final List<String> calls;
        final boolean answer;

        TestProvider(String name, List<String> calls, boolean answer) {
            // The plug-in comes from the running core; name is the display name, while the map key
            // in setUp picks the provider for an order's pay_method.
            super(core().getPlugin(), name);
            this.calls = calls;
            this.answer = answer;
        }

        public String createOrder(String player, double amount, String orderNo) {
            // Orders are inserted by order(), so the tests never create one through a provider.
            return null;
        }

        public boolean refund(String orderNo, double refund, double original) {
            // Locale.US keeps a dot as the decimal sign, so entries read like "Y-1 20.00" on any
            // default locale; the original amount is not recorded.
            calls.add(orderNo + " " + String.format(Locale.US, "%.2f", refund));
            return answer;
        }

        public HttpApi.Handler createCallbackHandler() {
            return null;
        }
    }

    /**
     * Filled by the Bukkit listener and read by the tests; thread-safe because refunds in the
     * concurrent test run on their own threads.
     */
    final List<RefundCompletedEvent> events = new CopyOnWriteArrayList<>();
    final List<String> yesCalls = new CopyOnWriteArrayList<>();
    final List<String> noCalls = new CopyOnWriteArrayList<>();

    @Override
    protected void prepare(File dataFolder) throws Exception {
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // The placeholders are filled per refund; yesProviderRefundsPartThenTheRest expects "ran:
        // refundcmd Steve 20.00 Y-1" in the output.
        config.set("commands.on-refund", List.of("refundcmd {player} {amount} {order}"));
        config.save(file);
    }

    @BeforeAll
    void setUp() {
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void on(RefundCompletedEvent e) {
                events.add(e);
            }
        }, core().getPlugin());
        // Keys match the pay_method values that order() writes, so an order with method "yes" is
        // refunded through this provider.
        core().getPayServiceManager().getServices().put("yes", new TestProvider("Yes", yesCalls, true));
        core().getPayServiceManager().getServices().put("no", new TestProvider("No", noCalls, false));
    }

    // ---- the plug-in's internals and its database ----

    static YuPayCore core() {
        return YuPayCore.getInstance();
    }

    /** The message's text; a key messages.yml lacks fails here, so contains(text(..)) never passes on "". */
    static String text(String key, Object... kv) {
        // Colour codes are stripped so the text compares with the plain console output; kv holds
        // placeholder name and value pairs.
        String text = ChatColor.stripColor(core().getMessageManager().getMessage(key, kv));
        assertFalse(text == null || text.isEmpty(), "message " + key);
        return text;
    }

    void update(String sql, Object... params) throws Exception {
        // The same path as rows(); for INSERT and UPDATE the returned list is empty and dropped.
        rows(sql, params);
    }

    /** Runs one statement on data.db; a query's rows come back as lists of column values. */
    List<List<Object>> rows(String sql, Object... params) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        // A new connection per statement; with JDBC's default auto-commit each change is committed
        // before the next command runs.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder, "data.db"));
             PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so params[0] binds the first "?".
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            // execute() returns false when the statement yields an update count rather than a
            // result set, so writes return no rows.
            if (!ps.execute()) return rows;
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    // Values keep the driver's Java types, so REAL columns compare as doubles such
                    // as 12.5 and 30.0.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getObject(i));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** An order of Steve's, as a payment leaves it. */
    void order(String id, double amount, String status, String method) throws Exception {
        // refund_status and refund_amount are left to the table's defaults; directRefundRefusals
        // reads them back as "NONE" and 0.0.
        update("INSERT INTO yu_payments (player_uuid, player_name, amount, order_id, status, timestamp, pay_method)"
                + " VALUES (?, 'Steve', ?, ?, ?, ?, ?)", player("Steve").getUniqueId().toString(), amount, id, status,
                System.currentTimeMillis(), method);
    }

    void logRow(String order, double amount, double original, long time) throws Exception {
        // Operator and pay_method are fixed; only order, amounts and time vary.
        update("INSERT INTO yu_refund_logs (operator, order_id, refund_amount, original_amount, pay_method, timestamp)"
                + " VALUES ('CONSOLE', ?, ?, ?, 'yes', ?)", order, amount, original, time);
    }

    List<Object> refundColumns(String order) throws Exception {
        // get(0) throws if the order is missing, which fails the calling test.
        return rows("SELECT refund_status, refund_amount FROM yu_payments WHERE order_id = ?", order).get(0);
    }

    List<Object> request(String order) throws Exception {
        // Column positions used by the tests: 0 id, 1 status, 2 requested_amount, 3
        // original_amount, 4 requester, 5 reviewer, 6 reason; ORDER BY id with get(0) gives the
        // order's first request.
        return rows("SELECT id, status, requested_amount, original_amount, requester, reviewer, reason"
                + " FROM yu_refund_requests WHERE order_id = ? ORDER BY id", order).get(0);
    }

    // ---- commands ----

    @Test
    void directRefundRefusals() throws Exception {
        assertTrue(run("yp refund NOPE-1").contains(text("refund-order-not-found")));
        order("R-PEND", 10, "PENDING", "yes");
        assertTrue(run("yp refund R-PEND").contains(text("refund-order-not-success")));
        order("R-FULL", 10, "SUCCESS", "yes");
        logRow("R-FULL", 10, 10, 1L);
        assertTrue(run("yp refund R-FULL").contains(text("refund-already-refunded")));
        // A negative amount and, below, an order id starting with "-" are rejected with the usage
        // text, not as an invalid amount.
        assertTrue(run("yp refund R-FULL -5").contains(text("refund-usage", "command", "yp")));
        assertTrue(run("yp refund -R-FULL").contains(text("refund-usage", "command", "yp")));
        assertTrue(run("yp refund R-FULL abc").contains(text("invalid-amount")));
        assertTrue(run("yp refund R-FULL 1 2").contains(text("refund-usage", "command", "yp")));
        order("R-ALI", 10, "SUCCESS", "alipay");
        // With method "alipay" the refund fails, and the next line checks that the order's refund
        // columns stay untouched.
        assertTrue(run("yp refund R-ALI").contains(text("refund-external-failed")));
        assertEquals(List.of("NONE", 0.0), refundColumns("R-ALI"));
        // No refused order reached the yes provider, so every refusal above happens before any
        // provider call.
        assertTrue(yesCalls.stream().noneMatch(c -> c.startsWith("R-")));
    }

    @Test
    void requestIsStoredPending() throws Exception {
        order("Q-1", 30, "SUCCESS", "alipay");
        String out = run("yp refund request Q-1 12.5");
        List<Object> req = request("Q-1");
        assertTrue(out.contains(text("refund-request-created", "id", String.valueOf(req.get(0)))), out);
        // subList(1, 5) is status, requested, original and requester: 12.5 asked of a 30 order by
        // the console.
        assertEquals(List.of("PENDING", 12.5, 30.0, "CONSOLE"), req.subList(1, 5));
        assertEquals("退款审核申请", req.get(6));
        run("op Alex");
        // Without an amount the request stores -1.0, and a player's requester is their UUID string
        // rather than CONSOLE.
        run("as Alex yp refund request Q-1");
        List<List<Object>> all = rows("SELECT requester, requested_amount FROM yu_refund_requests WHERE order_id = 'Q-1' ORDER BY id");
        assertEquals(List.of(player("Alex").getUniqueId().toString(), -1.0), all.get(1));
        assertTrue(run("yp refund request NOPE-2").contains(text("refund-request-failed")));
        order("Q-PEND", 5, "PENDING", "alipay");
        assertTrue(run("yp refund request Q-PEND").contains(text("refund-request-failed")));
        assertTrue(run("yp refund request Q-1 x").contains(text("invalid-amount")));
        assertTrue(run("yp refund request").contains(text("refund-request-usage", "command", "yp")));
    }

    @Test
    void onlyPendingRequestsAreReviewed() throws Exception {
        order("V-1", 10, "SUCCESS", "alipay");
        order("V-2", 10, "SUCCESS", "alipay");
        run("yp refund request V-1");
        run("yp refund request V-2");
        // Cast through Number because the driver may return the id as Integer or Long.
        long id1 = ((Number) request("V-1").get(0)).longValue();
        long id2 = ((Number) request("V-2").get(0)).longValue();
        run("yp refund reject " + id1);
        assertEquals(List.of("REJECTED"), request("V-1").subList(1, 2));
        assertEquals("CONSOLE", request("V-1").get(5));
        // Approving an already rejected request changes nothing; only PENDING requests are
        // reviewed.
        run("yp refund approve " + id1);
        assertEquals("REJECTED", request("V-1").get(1));
        String out = run("yp refund approve " + id2);
        assertEquals("APPROVED", request("V-2").get(1));
        // The request becomes APPROVED even though the alipay refund itself fails.
        assertTrue(out.contains(text("refund-external-failed")), out);
        run("yp refund reject " + id2);
        assertEquals("APPROVED", request("V-2").get(1));
        assertTrue(run("yp refund approve x").contains(text("refund-param-err")));
        assertTrue(run("yp refund reject").contains(text("refund-review-usage", "command", "yp")));
    }

    @Test
    void listAndPendingArePaged() throws Exception {
        // One hour ahead so these rows sort before log rows other tests write at time 1 or now;
        // newest first gives L-12 as #1, L-03 as #10 and L-02 as #11 on page 2.
        long future = System.currentTimeMillis() + 3_600_000L;
        for (int i = 1; i <= 12; i++) logRow(String.format("L-%02d", i), i, 100, future + i);
        String page1 = run("yp refund list");
        assertTrue(page1.contains(text("refund-list-header")));
        assertTrue(page1.contains("#1 订单: L-12") && page1.contains("#10 订单: L-03") && !page1.contains("L-02"), page1);
        // Pages are counted over the whole table because other tests add log rows too; 12 rows
        // give ceil(1.2) = 2.
        int pages = (int) Math.ceil(((Number) rows("SELECT COUNT(*) FROM yu_refund_logs").get(0).get(0)).intValue() / 10.0);
        assertTrue(page1.contains(text("history-page-info", "page", "1", "total_pages", String.valueOf(pages))), page1);
        String page2 = run("yp refund list 2");
        assertTrue(page2.contains("#11 订单: L-02") && page2.contains("#12 订单: L-01"), page2);
        assertTrue(run("yp refund list 99").contains(text("refund-list-empty")));

        // created_time 1 to 11 puts these before requests other tests create at the current time;
        // oldest first gives P-01 to P-10 on page 1 and P-11 as #11.
        for (int i = 1; i <= 11; i++) {
            update("INSERT INTO yu_refund_requests (requester, order_id, requested_amount, original_amount, status, created_time)"
                    + " VALUES ('CONSOLE', ?, 1, 10, 'PENDING', ?)", String.format("P-%02d", i), (long) i);
        }
        update("INSERT INTO yu_refund_requests (requester, order_id, requested_amount, original_amount, status, created_time)"
                + " VALUES ('CONSOLE', 'P-DONE', 1, 10, 'APPROVED', 0)");
        String pending1 = run("yp refund pending");
        assertTrue(pending1.contains("P-01") && pending1.contains("P-10") && !pending1.contains("P-11"), pending1);
        assertFalse(pending1.contains("P-DONE"));
        assertTrue(run("yp refund pending 2").contains("#11"));
        assertTrue(run("yp refund pending 99").contains(text("refund-pending-empty")));
    }

    @Test
    void helpFollowsPermissions() throws Exception {
        String console = run("yp refund");
        for (String key : List.of("refund-help-header", "refund-help-line-1", "refund-help-line-request",
                "refund-help-line-approve", "refund-help-line-reject", "refund-help-line-list")) {
            assertTrue(console.contains(text(key, "command", "yp")), key);
        }
        // Bob is not op here, so help shows no-permission instead of the lines.
        String player = run("as Bob yp refund help");
        assertFalse(player.contains(text("refund-help-line-1", "command", "yp")), player);
        assertTrue(player.contains(text("no-permission")), player);
    }

    @Test
    void tabCompletion() {
        // With an empty last argument the console gets every subcommand in this order; the prefix
        // "ap" narrows it to approve.
        assertEquals(List.of("request", "approve", "reject", "list", "pending", "help"),
                server.tabComplete(server.console(), "yp refund "));
        assertEquals(List.of("approve"), server.tabComplete(server.console(), "yp refund ap"));
        assertEquals(List.of("<requestId>"), server.tabComplete(server.console(), "yp refund reject <"));
        assertEquals(List.of(), server.tabComplete(server.console(), "yp refund help "));
        // A player without the permission gets no suggestions.
        assertEquals(List.of(), server.tabComplete(player("Bob"), "yp refund "));
    }

    // ---- the rules ----

    @Test
    void yesProviderRefundsPartThenTheRest() throws Exception {
        // Called before the refund so Steve exists on the server when the refund runs.
        player("Steve");
        order("Y-1", 50, "SUCCESS", "yes");
        String out = run("yp refund Y-1 20");
        assertTrue(out.contains(text("refund-success", "order", "Y-1", "amount", "20.00", "player", "Steve", "points", "0")), out);
        assertTrue(out.contains(text("refund-player-notify", "amount", "20.00")), out);
        assertTrue(out.contains("ran: refundcmd Steve 20.00 Y-1"), out);
        assertEquals(List.of("PARTIAL_REFUND", 20.0), refundColumns("Y-1"));
        // 80 is asked but only 50 - 20 = 30 remains, so 30.00 is refunded and the order becomes
        // FULL_REFUND.
        out = run("yp refund Y-1 80");
        assertTrue(out.contains(text("refund-success", "order", "Y-1", "amount", "30.00", "player", "Steve", "points", "0")), out);
        assertEquals(List.of("FULL_REFUND", 50.0), refundColumns("Y-1"));
        assertTrue(run("yp refund Y-1").contains(text("refund-already-refunded")));
        // The provider receives the capped amount, not the 80 asked.
        assertEquals(List.of("Y-1 20.00", "Y-1 30.00"), yesCalls.stream().filter(c -> c.startsWith("Y-1 ")).toList());
        assertEquals(List.of(List.of("CONSOLE", 20.0, 50.0, "yes"), List.of("CONSOLE", 30.0, 50.0, "yes")),
                rows("SELECT operator, refund_amount, original_amount, pay_method FROM yu_refund_logs WHERE order_id = 'Y-1' ORDER BY id"));
        // One event per successful refund; the second carries 30 of 50 and Steve's name and UUID.
        List<RefundCompletedEvent> mine = events.stream().filter(e -> "Y-1".equals(e.getOrderId())).toList();
        assertEquals(2, mine.size());
        assertEquals(30.0, mine.get(1).getRefundAmount());
        assertEquals(50.0, mine.get(1).getOriginalAmount());
        assertEquals("Steve", mine.get(1).getPlayerName());
        assertEquals(player("Steve").getUniqueId(), mine.get(1).getPlayer());
    }

    @Test
    void approvedRequestRefundsWhatRemains() throws Exception {
        order("Y-2", 40, "SUCCESS", "yes");
        // 15 of 40 is already logged, so approving an amount-less request refunds the remaining 40
        // - 15 = 25.
        logRow("Y-2", 15, 40, 1L);
        run("yp refund request Y-2");
        String out = run("yp refund approve " + request("Y-2").get(0));
        assertTrue(out.contains(text("refund-success", "order", "Y-2", "amount", "25.00", "player", "Steve", "points", "0")), out);
        assertEquals(List.of("FULL_REFUND", 40.0), refundColumns("Y-2"));
    }

    @Test
    void remainingComesFromTheLogSumElseTheStoredTotal() throws Exception {
        order("S-1", 100, "SUCCESS", "yes");
        // The stored total says 100 is refunded, but the log sum of 30 takes precedence, so 100 -
        // 30 = 70 is sent.
        update("UPDATE yu_payments SET refund_status = 'FULL_REFUND', refund_amount = 100 WHERE order_id = 'S-1'");
        logRow("S-1", 30, 100, 1L);
        run("yp refund S-1");
        assertTrue(yesCalls.contains("S-1 70.00"), yesCalls.toString());
        order("S-2", 100, "SUCCESS", "yes");
        // S-2 has no log rows, so the stored 40 is used and 100 - 40 = 60 is sent, after which the
        // order is FULL_REFUND at 100.
        update("UPDATE yu_payments SET refund_status = 'PARTIAL_REFUND', refund_amount = 40 WHERE order_id = 'S-2'");
        run("yp refund S-2");
        assertTrue(yesCalls.contains("S-2 60.00"), yesCalls.toString());
        assertEquals(List.of("FULL_REFUND", 100.0), refundColumns("S-2"));
    }

    @Test
    void fullRefundHasAThousandthTolerance() throws Exception {
        order("T-1", 100, "SUCCESS", "yes");
        // 100 - 99.9995 = 0.0005 lies within 0.001, so T-1 counts as fully refunded; for T-2 the
        // gap of 0.002 is outside it, so 0.002 is refunded and shows as "0.00".
        logRow("T-1", 99.9995, 100, 1L);
        assertTrue(run("yp refund T-1").contains(text("refund-already-refunded")));
        order("T-2", 100, "SUCCESS", "yes");
        logRow("T-2", 99.998, 100, 1L);
        run("yp refund T-2");
        assertTrue(yesCalls.contains("T-2 0.00"), yesCalls.toString());
        assertTrue(yesCalls.stream().noneMatch(c -> c.startsWith("T-1 ")));
    }

    @Test
    void refundGoesToTheOrdersOwnProvider() throws Exception {
        // The no provider is called and refuses, and no log row is written for the order.
        order("N-1", 10, "SUCCESS", "no");
        assertTrue(run("yp refund N-1").contains(text("refund-external-failed")));
        assertEquals(List.of("N-1 10.00"), noCalls.stream().filter(c -> c.startsWith("N-")).toList());
        assertTrue(yesCalls.stream().noneMatch(c -> c.startsWith("N-")));
        assertEquals(0, rows("SELECT * FROM yu_refund_logs WHERE order_id = 'N-1'").size());
        // No service is registered under "paypal" here, so neither test provider sees N-2.
        order("N-2", 10, "SUCCESS", "paypal");
        assertTrue(run("yp refund N-2").contains(text("refund-external-failed")));
        assertTrue(noCalls.stream().noneMatch(c -> c.startsWith("N-2")) && yesCalls.stream().noneMatch(c -> c.startsWith("N-2")));
        order("N-3", 10, "SUCCESS", "yes");
        run("yp refund N-3");
        assertTrue(noCalls.stream().noneMatch(c -> c.startsWith("N-3")) && yesCalls.contains("N-3 10.00"));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms (about 5 s) and returns silently on timeout; the later
        // assertions catch a condition that never came true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    }

    @Test
    void concurrentRefundsOfOneOrderRunOneAtATime() throws Exception {
        // No permits, so each slow refund records its call and then holds until the test releases
        // one.
        Semaphore gate = new Semaphore(0);
        List<String> slowCalls = new CopyOnWriteArrayList<>();
        core().getPayServiceManager().getServices().put("slow", new TestProvider("Slow", slowCalls, true) {
            @Override
            public boolean refund(String orderNo, double refund, double original) {
                boolean result = super.refund(orderNo, refund, original);
                // The call is recorded before blocking, so slowCalls.size() shows that a refund is
                // inside the provider.
                gate.acquireUninterruptibly();
                return result;
            }
        });
        order("C-1", 50, "SUCCESS", "slow");
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each thread asks for 30 of the 50 order, straight through the refund processor.
            threads.add(new Thread(() -> core().getRefundProcessor().refund(server.console(), "C-1", 30)));
        }
        threads.get(0).start();
        await(() -> slowCalls.size() == 1);
        threads.get(1).start();
        // BLOCKED means waiting to enter a monitor, so the second refund waits for the first to
        // leave the provider.
        await(() -> threads.get(1).getState() == Thread.State.BLOCKED);
        gate.release();
        threads.get(0).join(5000);
        // After the first 30, the second refund sees 20 remaining and sends that.
        await(() -> slowCalls.size() == 2);
        // The first refund has ended; a third arrives while the second runs.
        threads.get(2).start();
        // Either outcome ends the wait; a third provider call would make the final assertion fail.
        await(() -> threads.get(2).getState() == Thread.State.BLOCKED || slowCalls.size() == 3);
        // One permit frees the second refund; the spare would free a third call if one were made.
        gate.release(2);
        for (Thread t : threads) t.join(5000);
        // Exactly two calls totalling 50; the third refund found nothing left and never reached
        // the provider.
        assertEquals(List.of("C-1 30.00", "C-1 20.00"), slowCalls);
        assertEquals(List.of("FULL_REFUND", 50.0), refundColumns("C-1"));
    }
}
