/*
 * Tests redeem codes through console and "as <player>" commands, checking replies by substrings of
 * the plugin's messages, and also calls the DAO and the manager directly. Before each test,
 * reachThePlugin fetches the core singleton's DAO, its lock map (code to player UUID) and its
 * pending map (order id to code). Tests plant or inspect entries in those maps to act as another
 * player's ongoing redemption. Code names given in lower case are stored and reported in upper
 * case. Because one server serves the whole class, each test uses its own code names.
 */
package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.command.HttpApi;
import app.command.PayProvider;
import app.command.RedeemCodeDAO;
import app.command.RedeemCodeManager;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.draridex.yupay.event.PaymentFailedEvent;
import org.draridex.yupay.internal.YuPayCore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Redeem codes: the /yp code sub-commands as the console and as players, and the rules behind
 * them (expiry parsing, validity, the paid path's locks and pending orders).
 */
class RedeemCodeIT extends PluginTestBase {

    /**
     * Fetched again before each test from the YuPayCore singleton.
     */
    private YuPayCore core;
    private RedeemCodeDAO dao;
    private Map<String, UUID> locks;
    private Map<String, String> pending;

    @BeforeEach
    void reachThePlugin() {
        core = YuPayCore.getInstance();
        dao = core.getRedeemCodeDAO();
        // Putting a code here makes the commands treat it as held by that UUID, and removing it
        // releases the hold.
        locks = core.getRedeemCodeManager().redeemLocks;
        pending = core.getPendingRedeemOrders();
    }

    private double money(String name) {
        String out = run("balance " + name);
        // The balance reply holds "money=<n> points=<n>", and +6 skips past "money=".
        return Double.parseDouble(out.substring(out.indexOf("money=") + 6, out.indexOf(" points=")));
    }

    private void create(String code, String rest) {
        // Asserting the success reply stops a test at setup if the create fails.
        assertTrue(run("yp code create --code " + code + " " + rest).contains("卡密创建成功"));
    }

    // ---- commands ----

    @Test
    void createAnswersSuccessDuplicateAndBadInput() {
        // new1 is reported as NEW1, so creating NEW1 next is refused as a duplicate.
        String out = run("yp code create --code new1 --amount 0 --max-uses 3 --remark \"spring gift\"");
        assertTrue(out.contains("卡密创建成功: NEW1"), out);
        assertTrue(run("yp code create --code NEW1").contains("卡密已存在: NEW1"));
        // Each bad flag gets its own error, a player without permission is refused, and info
        // confirms that none of these attempts created BAD1.
        assertTrue(run("yp code create --amount 1").contains("--code"));
        assertTrue(run("yp code create --code BAD1 --amount abc").contains("金额格式错误"));
        assertTrue(run("yp code create --code BAD1 --economy gold").contains("--economy"));
        assertTrue(run("yp code create --code BAD1 --eco-amount x").contains("数量格式错误"));
        assertTrue(run("yp code create --code BAD1 --max-uses x").contains("次数格式错误"));
        assertTrue(run("yp code create --code BAD1 --expire 3x").contains("过期时间格式错误: 3x"));
        assertTrue(run("as Steve yp code create --code BAD1").contains("没有权限"));
        assertTrue(run("yp code info BAD1").contains("卡密不存在"));
    }

    @Test
    void removeDisableEnableAndTheirRefusals() {
        create("RMV1", "");
        assertTrue(run("yp code disable rmv1").contains("卡密已禁用: RMV1"));
        assertEquals("redeem-code-disabled", dao.checkValidity("RMV1"));
        assertTrue(run("yp code enable RMV1").contains("卡密已启用: RMV1"));
        assertNull(dao.checkValidity("RMV1"));

        // A lock held by any UUID blocks both disable and remove. Once it is removed, the code is
        // deleted, and a second remove finds nothing.
        locks.put("RMV1", UUID.randomUUID());
        assertTrue(run("yp code disable RMV1").contains("正在被兑换"));
        assertTrue(run("yp code remove RMV1").contains("正在被兑换"));
        locks.remove("RMV1");
        assertTrue(run("yp code remove RMV1").contains("卡密已彻底删除: RMV1"));
        assertTrue(run("yp code remove RMV1").contains("卡密不存在"));
        assertTrue(run("yp code disable").contains("用法"));

        // A plain number is an absolute epoch time, so 1000 is long past: enable is refused and
        // the status is EXPIRED.
        create("OLD1", "--expire 1000");
        assertTrue(run("yp code enable OLD1").contains("已过期，不能启用"));
        assertEquals("EXPIRED", dao.findCode("OLD1").get("status"));

        create("ONCE1", "--max-uses 1");
        run("as Steve yp code redeem-confirm ONCE1");
        // With a single use spent, enable is refused as depleted.
        assertTrue(run("yp code enable ONCE1").contains("已用尽，不能启用"));
    }

    @Test
    void modifyChangesFieldsAndRefusesBadValues() {
        create("MOD1", "");
        // The reply echoes 3.456, but the stored amount is rounded to two decimals, 3.46.
        assertTrue(run("yp code modify MOD1 amount 3.456").contains("amount 已改为 3.456"));
        assertEquals(3.46, dao.findCode("MOD1").get("amount"));
        // The remark takes the rest of the line, spaces included.
        run("yp code modify mod1 remark spring gift");
        assertTrue(run("yp code info MOD1").contains("备注: spring gift"));
        run("yp code modify MOD1 max-uses 5");
        assertEquals(5, dao.findCode("MOD1").get("max_uses"));
        // Expiring sets EXPIRED, and setting expire back to -1 returns the code to ACTIVE.
        run("yp code modify MOD1 expire 1000");
        assertEquals("EXPIRED", dao.findCode("MOD1").get("status"));
        run("yp code modify MOD1 expire -1");
        assertEquals("ACTIVE", dao.findCode("MOD1").get("status"));

        assertTrue(run("yp code modify MOD1 colour red").contains("字段无效"));
        assertTrue(run("yp code modify MOD1 amount -1").contains("数值无效"));
        assertTrue(run("yp code modify MOD1 amount x").contains("数值无效"));
        // max_uses is accepted as the field name and rejected only for its value below -1. The
        // expire error embeds the parser's own message quoting the input.
        assertTrue(run("yp code modify MOD1 max_uses -5").contains("不能小于 -1"));
        assertTrue(run("yp code modify MOD1 status LOST").contains("状态只能是"));
        assertTrue(run("yp code modify MOD1 economy gold").contains("经济类型只能是"));
        assertTrue(run("yp code modify MOD1 expire soon").contains("过期时间无效: 无效的过期时间: soon"));
        assertTrue(run("yp code modify NOPE1 amount 1").contains("要修改的卡密不存在"));
        assertTrue(run("yp code modify MOD1").contains("用法"));
    }

    @Test
    void infoListLogsAndHelp() {
        // pp is accepted as the economy and shown as playerpoints, and a code with no expiry shows
        // as never expiring.
        create("SHOW1", "--amount 2 --economy pp --eco-amount 7 --max-uses 4 --commands \"say hi\"");
        String info = run("yp code info show1");
        assertTrue(info.contains("卡密: SHOW1") && info.contains("支付金额: 2.00") && info.contains("playerpoints 7.00")
            && info.contains("使用次数: 0/4") && info.contains("永不过期") && info.contains("可用")
            && info.contains("命令: say hi"), info);
        String list = run("yp code list");
        assertTrue(list.contains("卡密列表") && list.contains("SHOW1"), list);
        // Page 99 has no entries, so the empty-list reply appears.
        assertTrue(run("yp code list 99").contains("暂无卡密"));

        create("LOG1", "--max-uses 5");
        run("as Alex yp code redeem-confirm LOG1");
        String logs = run("yp code logs LOG1");
        // A free code's log entry shows 0.00 paid.
        assertTrue(logs.contains("兑换日志 LOG1") && logs.contains("玩家: Alex") && logs.contains("支付: 0.00"), logs);
        assertTrue(run("yp code logs").contains("LOG1"));
        assertTrue(run("yp code logs NONE1").contains("暂无兑换记录"));

        String help = run("yp code help");
        assertTrue(help.contains("卡密帮助") && help.contains("code remove <code>"), help);
        // Help depends on the sender: the console sees admin sub-commands without redeem, a player
        // sees redeem, and the console cannot redeem.
        assertFalse(help.contains("code redeem <code>"), help);
        assertTrue(run("as Steve yp code").contains("code redeem <code>"));
        assertTrue(run("yp code redeem X").contains("只能由玩家执行"));
    }

    @Test
    void tabCompletion() {
        // Suggestions depend on the sender. --expire offers durations, a partial flag is
        // completed, and a commands value is suggested in underscore form.
        String console = run("tab console yp code ");
        assertTrue(console.contains("create") && console.contains("logs") && !console.contains("redeem"), console);
        String steve = run("tab Steve yp code ");
        assertTrue(steve.contains("redeem") && steve.contains("help") && !steve.contains("create"), steve);
        assertTrue(run("tab console yp code create --expire ").contains("30m, 1h, 12h, 1d, 7d, 30d"));
        assertTrue(run("tab console yp code create --code X --am").contains("--amount"));
        assertTrue(run("tab console yp code modify X commands ").contains("give_{player}_diamond_1"));
    }

    // ---- redeeming ----

    @Test
    void freeCodePreviewConfirmAndAlreadyRedeemed() {
        // Commands are split on ';', underscores become spaces and {player} is replaced, so
        // give_{player}_diamond_1 runs "give Steve diamond 1". The preview shows no payment line
        // because the amount is 0.
        create("GIFT1", "--economy vault --eco-amount 50 --max-uses 5 --commands \"give_{player}_diamond_1;say {player} joined\"");
        String preview = run("as Steve yp code redeem gift1");
        assertTrue(preview.contains("确认兑换") && preview.contains("vault 50.00")
            && preview.contains("[确认兑换]") && preview.contains("[取消]"), preview);
        assertFalse(preview.contains("需支付"), preview);
        double before = money("Steve");

        String done = run("as Steve yp code redeem-confirm GIFT1");
        assertTrue(done.contains("卡密 GIFT1 兑换成功"), done);
        assertTrue(done.contains("[console] ran: give Steve diamond 1"), done);
        assertTrue(done.contains("[console] ran: say Steve joined"), done);
        // The vault reward of 50 is paid once. Both a second preview and a second confirm are
        // refused, and the balance stays put.
        assertEquals(before + 50, money("Steve"));
        assertTrue(run("as Steve yp code redeem GIFT1").contains("已经兑换过"));
        assertTrue(run("as Steve yp code redeem-confirm GIFT1").contains("已经兑换过"));
        assertEquals(before + 50, money("Steve"));

        // PTS1 has no --max-uses, and one redemption depletes it.
        create("PTS1", "--economy playerpoints --eco-amount 30");
        run("as Alex yp code redeem-confirm PTS1");
        assertTrue(run("balance Alex").contains("points=30"));
        assertTrue(run("yp code info PTS1").contains("已用尽"));
    }

    @Test
    void cancelAndLockedByAnotherPlayer() {
        create("HELD1", "--amount 5");
        // With no redemption in progress, cancel is refused. With the lock planted for Steve, Alex
        // is refused at preview and confirm, and his cancel finds nothing.
        assertTrue(run("as Steve yp code redeem-cancel").contains("没有正在进行"));
        UUID steve = player("Steve").getUniqueId();
        locks.put("HELD1", steve);
        assertTrue(run("as Alex yp code redeem HELD1").contains("正在被其他玩家兑换"));
        assertTrue(run("as Alex yp code redeem-confirm HELD1").contains("正在被其他玩家兑换"));
        assertTrue(run("as Alex yp code redeem-cancel HELD1").contains("没有正在进行"));
        // The lock holder can still preview, which shows the 5.00 payment, and cancelling releases
        // the lock.
        assertTrue(run("as Steve yp code redeem HELD1").contains("需支付: ¥5.00"));
        assertTrue(run("as Steve yp code redeem-cancel held1").contains("已取消兑换卡密 HELD1"));
        assertFalse(locks.containsKey("HELD1"));
    }

    // ---- rules ----

    @Test
    void parseExpireTimeForms() {
        // -1, as text or as a number, means never expiring, and a plain number is an absolute
        // time. A suffixed value counts from now, and upper-case units are accepted: 2W is now + 2
        // × 604800000 ms.
        assertEquals(-1L, RedeemCodeManager.parseExpireTime("-1"));
        assertEquals(-1L, RedeemCodeManager.parseExpireTime(-1));
        assertEquals(1234L, RedeemCodeManager.parseExpireTime(1234L));
        assertEquals(1700000000000L, RedeemCodeManager.parseExpireTime("1700000000000"));
        long[][] cases = {{30, 1000}, {30, 60_000}, {1, 3_600_000}, {7, 86_400_000}, {2, 604_800_000}};
        String[] units = {"s", "m", "h", "d", "w"};
        for (int i = 0; i < units.length; i++) {
            long before = System.currentTimeMillis() + cases[i][0] * cases[i][1];
            long got = RedeemCodeManager.parseExpireTime(cases[i][0] + units[i].toUpperCase());
            // The 5000 ms margin covers the time between computing before and the call.
            assertTrue(got >= before && got <= before + 5000, units[i]);
        }
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
            () -> RedeemCodeManager.parseExpireTime("tomorrow"));
        assertTrue(ex.getMessage().contains("tomorrow"));
        // Unknown text and an unknown unit both throw, and the message quotes the input.
        assertThrows(IllegalArgumentException.class, () -> RedeemCodeManager.parseExpireTime("5y"));
    }

    @Test
    void checkValidityStates() {
        // null means the code can be redeemed; any other result is a message key.
        assertEquals("redeem-code-not-found", dao.checkValidity("MISSING1"));
        create("VAL1", "");
        assertNull(dao.checkValidity("VAL1"));
        run("yp code disable VAL1");
        assertEquals("redeem-code-disabled", dao.checkValidity("VAL1"));
        create("VAL2", "");
        // An expire_time in the past makes the check return the expired key and also store EXPIRED
        // as the status.
        dao.updateField("VAL2", "expire_time", 1000L);
        assertEquals("redeem-code-expired", dao.checkValidity("VAL2"));
        assertEquals("EXPIRED", dao.findCode("VAL2").get("status"));
        create("VAL3", "--max-uses 2");
        // max_uses 0 does not count as depleted.
        dao.updateField("VAL3", "max_uses", 0);
        assertNull(dao.checkValidity("VAL3"));
        dao.updateField("VAL3", "max_uses", 2);
        run("as Steve yp code redeem-confirm VAL3");
        run("as Alex yp code redeem-confirm VAL3");
        assertEquals("redeem-code-depleted", dao.checkValidity("VAL3"));
        assertEquals("DEPLETED", dao.findCode("VAL3").get("status"));
        // updateField refuses a column name it does not accept and returns false.
        assertFalse(dao.updateField("VAL3", "used_count; DROP TABLE x", 1));
    }

    @Test
    void paidCodeStartsFreeOrderAndFailureFreesLock() {
        create("PAID1", "--amount 5 --economy vault --eco-amount 10");
        UUID steve = player("Steve").getUniqueId();
        Map<String, String> seen = new ConcurrentHashMap<>();
        Map<String, UUID> lockSeen = new ConcurrentHashMap<>();
        // LOWEST runs before the manager's MONITOR handler: it sees the state the order left.
        Listener probe = new Listener() {
            @EventHandler(priority = EventPriority.LOWEST)
            public void onFailed(PaymentFailedEvent event) {
                seen.putAll(pending);
                lockSeen.putAll(locks);
            }
        };
        // The probe is registered under the plugin and removed in finally so later tests are not
        // affected.
        Bukkit.getPluginManager().registerEvents(probe, core.getPlugin());
        try {
            run("as Steve yp code redeem-confirm PAID1");
            // awaitIdle lets the order attempt and its failure event finish before the copied maps
            // are read.
            server.awaitIdle();
        } finally {
            HandlerList.unregisterAll(probe);
        }
        String order = seen.entrySet().stream().filter(e -> e.getValue().equals("PAID1"))
            .map(Map.Entry::getKey).findFirst().orElse(null);
        // During the failure the order id for PAID1 started with FREE_, and Steve held the code's
        // lock.
        assertTrue(order != null && order.startsWith("FREE_"), String.valueOf(seen));
        assertEquals(steve, lockSeen.get("PAID1"));
        // No gateway is configured, so the order fails: the pending entry and the lock are gone.
        assertFalse(pending.containsValue("PAID1"));
        assertFalse(locks.containsKey("PAID1"));
        // getPendingRedemption maps a code to its order id, and after the failure nothing is left
        // and no log entry exists.
        assertNull(dao.getPendingRedemption("PAID1"));
        assertTrue(run("yp code logs PAID1").contains("暂无兑换记录"));

        // A paid order's completion (on the main thread, as a gateway callback) finishes the redemption.
        double before = money("Steve");
        // Rebuilds by hand the state that a started paid redemption leaves: a payment row for
        // FREE_T1, Steve's lock and the pending entry.
        core.getPaymentDAO().recordPayment(steve, "Steve", 5.0, "FREE_T1", "alipay");
        locks.put("PAID1", steve);
        pending.put("FREE_T1", "PAID1");
        assertEquals("FREE_T1", dao.getPendingRedemption("PAID1"));
        // The overrides do nothing, and only the inherited onPaymentSuccess is used.
        PayProvider provider = new PayProvider(core.getPlugin(), "test") {
            @Override
            public String createOrder(String player, double amount, String orderNo) {
                return null;
            }

            @Override
            public boolean refund(String orderNo, double refundAmount, double originalAmount) {
                return false;
            }

            @Override
            public HttpApi.Handler createCallbackHandler() {
                return null;
            }
        };
        server.callOnMain(() -> {
            provider.onPaymentSuccess("FREE_T1", 5.0);
            return null;
        });
        server.awaitIdle();
        // The order becomes SUCCESS and one use is counted. One log entry records Steve, 5.0 and
        // the order id, the 10 vault reward is paid, and the lock and pending entry are cleared.
        // The single-use code is then depleted.
        assertEquals("SUCCESS", core.getPaymentDAO().findOrder("FREE_T1").get("status"));
        assertEquals(1, dao.findCode("PAID1").get("used_count"));
        List<Map<String, Object>> logs = dao.listLogs("PAID1", 0);
        assertEquals(1, logs.size());
        assertEquals("Steve", logs.get(0).get("player_name"));
        assertEquals(5.0, logs.get(0).get("amount_paid"));
        assertEquals("FREE_T1", logs.get(0).get("order_id"));
        assertTrue(run("yp code logs PAID1").contains("玩家: Steve 支付: 5.00"));
        assertEquals(before + 10, money("Steve"));
        assertFalse(locks.containsKey("PAID1"));
        assertFalse(pending.containsKey("FREE_T1"));
        assertNull(dao.getPendingRedemption("PAID1"));
        assertEquals("redeem-code-depleted", dao.checkValidity("PAID1"));

        // The gateway notifies again: the order is no longer PENDING, so nothing changes.
        server.takeOutput();
        server.callOnMain(() -> {
            provider.onPaymentSuccess("FREE_T1", 5.0);
            return null;
        });
        server.awaitIdle();
        String again = server.takeOutput();
        assertFalse(again.contains("兑换成功") || again.contains("支付成功"), again);
        // The use count, the log size and the balance are all unchanged.
        assertEquals(1, dao.findCode("PAID1").get("used_count"));
        assertEquals(1, dao.listLogs("PAID1", 0).size());
        assertEquals(before + 10, money("Steve"));
    }
}
