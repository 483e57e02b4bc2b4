/*
 * Checks payments end to end on the running plug-in against a local gateway server. prepare starts
 * the gateway, trusts its certificate in this JVM, and writes the gateway's settings and a free
 * callback port into config.yml. It also sets limits of 1 to 500 per order and 1000 a day, with a
 * reward rate of 10. Helpers start payments on the main thread, post signed Alipay form notices
 * and encrypted WeChat Pay notices, and wait for idle before reading status, balances, output and
 * captured events. The static sets PAID and QUERY_FAILS steer the gateway's query answers for each
 * order id.
 */
package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.draridex.yupay.event.PaymentCompletedEvent;
import org.draridex.yupay.internal.YuPayCore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.gateway.GatewayStandIn;
import standin.server.StandInMapView;

/**
 * Payments through the plug-in as the server loaded it: the refusals before an order, the three output
 * modes, the callback refusals and the completion of a paid order, against the gateways' stand-in.
 */
class PaymentIT extends PluginTestBase {

    /** Shared by every test class in this JVM: the default SSL context keeps the first trust store it reads. */
    static final File KEYS = new File("target/gateway");
    /** Orders the Alipay stand-in answers as paid. */
    static final Set<String> PAID = ConcurrentHashMap.newKeySet();
    /** Orders whose query the Alipay stand-in drops unanswered, as a failing gateway does. */
    static final Set<String> QUERY_FAILS = ConcurrentHashMap.newKeySet();

    /**
     * Created in prepare, before the plug-in starts, so its settings can go into config.yml.
     */
    GatewayStandIn gateway;
    int port;
    /**
     * A thread-safe list, because the event can fire from async tasks while tests read it; it is
     * shared by every test, so checks filter by order id.
     */
    final List<PaymentCompletedEvent> completed = new CopyOnWriteArrayList<>();
    final HttpClient http = HttpClient.newHttpClient();

    @Override
    protected void prepare(File dataFolder) throws Exception {
        // Answers queries by order: a QUERY_FAILS order throws, a PAID order reports
        // TRADE_SUCCESS, and any other order gets the default answer.
        gateway = new GatewayStandIn(KEYS) {
            @Override
            protected String tradeStatus(String outTradeNo) {
                if (QUERY_FAILS.contains(outTradeNo)) throw new IllegalStateException("gateway error");
                return PAID.contains(outTradeNo) ? "TRADE_SUCCESS" : super.tradeStatus(outTradeNo);
            }
        };
        // Trusts the gateway's certificate before any HTTPS call in this JVM.
        GatewayStandIn.trustInThisJvm(KEYS);
        gateway.start();
        gateway.configurePlugin(dataFolder);
        // Port 0 lets the system choose a free port, and the socket is closed at once so the
        // plug-in can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("callback.host", "127.0.0.1");
        config.set("callback.port", port);
        // The notify URLs use the same port and match the paths that post() sends to.
        config.set("alipay.notify-url", "http://127.0.0.1:" + port + "/pay/alipay/notify");
        config.set("wechat.notify-url", "http://127.0.0.1:" + port + "/pay/wechat/notify");
        // These limits drive the refusal tests; for example, 0.5 is below 1.0 and 500.01 is above
        // 500.0.
        config.set("pay.min-amount", 1.0);
        config.set("pay.max-amount", 500.0);
        config.set("pay.max-daily-amount", 1000.0);
        config.set("economy.type", "vault");
        // A rate of 10 turns a paid 12 into 120 money, which assertCompletedOnce checks.
        config.set("economy.rate", 10.0);
        // The expanded form of this command is looked for in the server output, once per completed
        // order.
        config.set("commands.on-payment", List.of("paidcmd {player} {amount} {points} {order}"));
        config.save(file);
    }

    @BeforeAll
    void listen() {
        // Registered under the plug-in, so every PaymentCompletedEvent fired during this class's
        // run lands in completed.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void on(PaymentCompletedEvent e) {
                completed.add(e);
            }
        }, core().getPlugin());
    }

    @AfterAll
    void stopGateway() {
        // Null if prepare failed before the gateway was made.
        if (gateway != null) gateway.stop();
    }

    // ---------- the plug-in's internals ----------

    static YuPayCore core() {
        return YuPayCore.getInstance();
    }

    static String text(String key, Object... kv) {
        // Colour codes are stripped so the text matches the plain printed output.
        return ChatColor.stripColor(core().getMessageManager().getMessage(key, kv));
    }

    /** Starts a payment as the plug-in's API does and returns what was printed. */
    String pay(Player player, double amount, String method, String mode) {
        // Clears earlier output so only this payment's lines come back.
        server.takeOutput();
        // Runs on the main thread, as an API caller would, with the same player passed in both
        // player positions.
        server.callOnMain(Executors.callable(() -> core().processPayment(player, amount, method, player, mode, false)));
        // Waits for the async order work, so the output and the gateway's call list are complete.
        server.awaitIdle();
        return server.takeOutput();
    }

    /** The order id of the gateway's last order call. */
    String lastOrder() {
        List<String> calls = gateway.calls();
        // Reads the newest call first. Alipay calls read "alipay.trade.precreate <order> <amount>"
        // and WeChat calls "wechat prepay <order> ...", and with no such call the method returns
        // null.
        for (int i = calls.size() - 1; i >= 0; i--) {
            String[] w = calls.get(i).split(" ");
            if (w[0].equals("alipay.trade.precreate")) return w[1];
            if (w[0].equals("wechat") && w[1].equals("prepay")) return w[2];
        }
        return null;
    }

    static int orders(Player player) {
        // Used to prove that a refused payment stored no order.
        return core().getPaymentDAO().countOrders(player.getUniqueId().toString(), false);
    }

    static String status(String orderId) {
        Map<String, Object> order = core().getPaymentDAO().findOrder(orderId);
        // Null when the order is unknown.
        return order == null ? null : (String) order.get("status");
    }

    HttpResponse<String> post(String provider, String body, Map<String, String> headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/pay/" + provider + "/notify"))
                .POST(HttpRequest.BodyPublishers.ofString(body));
        headers.forEach(request::header);
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Returns only after the notice's work has finished, so the assertions see its effects.
        server.awaitIdle();
        return response;
    }

    // ---------- notices as the gateways send them ----------

    /** An Alipay notice: form fields signed (sorted, without sign/sign_type) with the stand-in's Alipay key. */
    String alipayNotice(String orderId, String amount, String appId) {
        // TreeMap keeps the keys sorted, which is the order the signed content needs; trade_no is
        // made from the order id's hash, so each order gets its own.
        Map<String, String> params = new TreeMap<>(Map.of("app_id", appId, "out_trade_no", orderId,
                "trade_status", "TRADE_SUCCESS", "total_amount", amount, "trade_no", "2024" + orderId.hashCode(),
                "notify_time", "2024-01-01 00:00:00", "charset", "utf-8"));
        // The raw, unencoded values joined with & form the signed text.
        String content = params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        // sign and sign_type are added after signing, so they stay out of the signed text.
        params.put("sign", GatewayStandIn.sign(gateway.alipayKey.getPrivate(), content));
        params.put("sign_type", "RSA2");
        // The posted body holds the same fields, URL-encoded.
        return params.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /** A WeChat Pay notice body: the transaction encrypted with AEAD_AES_256_GCM under the api-v3 key. */
    static String wechatNotice(String orderId, long fen) throws Exception {
        // fen is the amount in hundredths; for example, 7.5 becomes 750.
        String plain = "{\"mchid\":\"" + GatewayStandIn.WECHAT_MCHID + "\",\"appid\":\"" + GatewayStandIn.WECHAT_APPID
                + "\",\"out_trade_no\":\"" + orderId + "\",\"transaction_id\":\"4200000001\",\"trade_type\":\"NATIVE\","
                + "\"trade_state\":\"SUCCESS\",\"amount\":{\"total\":" + fen + ",\"payer_total\":" + fen + ",\"currency\":\"CNY\"}}";
        // The nonce changes between calls, so repeated notices for one order differ.
        String nonce = "n0nce" + (System.nanoTime() % 10_000_000);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(GatewayStandIn.WECHAT_API_V3_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, nonce.getBytes(StandardCharsets.UTF_8)));
        // This associated data must equal the body's associated_data, or decryption fails its tag
        // check.
        cipher.updateAAD("transaction".getBytes(StandardCharsets.UTF_8));
        // Java's GCM appends the 128-bit tag to the ciphertext, and the two are Base64-encoded
        // together.
        String ciphertext = Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        return "{\"id\":\"EV-" + orderId + "\",\"create_time\":\"2024-01-01T00:00:00+08:00\",\"resource_type\":\"encrypt-resource\","
                + "\"event_type\":\"TRANSACTION.SUCCESS\",\"summary\":\"支付成功\",\"resource\":{\"original_type\":\"transaction\","
                + "\"algorithm\":\"AEAD_AES_256_GCM\",\"ciphertext\":\"" + ciphertext + "\",\"associated_data\":\"transaction\","
                + "\"nonce\":\"" + nonce + "\"}}";
    }

    /** The notice headers, signed over "timestamp\nnonce\nbody\n" with the given key. */
    static Map<String, String> wechatHeaders(String body, long timestamp, java.security.PrivateKey key) {
        String nonce = UUID.randomUUID().toString();
        // The signed text is the timestamp, nonce and body, each ending in a newline; signing with
        // another key gives a well-formed but wrong signature.
        return Map.of("Wechatpay-Serial", GatewayStandIn.WECHAT_PUBLIC_KEY_ID, "Wechatpay-Timestamp", String.valueOf(timestamp),
                "Wechatpay-Nonce", nonce, "Wechatpay-Signature", GatewayStandIn.sign(key, timestamp + "\n" + nonce + "\n" + body + "\n"));
    }

    static long now() {
        // In seconds, as the timestamp header uses.
        return System.currentTimeMillis() / 1000;
    }

    // ---------- refusals before an order ----------

    @Test
    void bannedPlayerIsRefused() {
        Player p = player("Banned1");
        // The ban is added on the main thread and awaited before paying.
        server.callOnMain(Executors.callable(() -> core().getBannedPlayerDAO().addBan(p.getUniqueId().toString(), "测试")));
        server.awaitIdle();
        assertTrue(pay(p, 10, "alipay", "link").contains(text("player-banned-reason", "reason", "测试")));
        assertEquals(0, orders(p));
    }

    @Test
    void amountBelowMinimumIsRefused() {
        Player p = player("Min1");
        // 0.5 is under min-amount 1.0, and the message shows the limit as 1.0.
        assertTrue(pay(p, 0.5, "alipay", "link").contains(text("amount-below-min", "min", "1.0")));
        assertEquals(0, orders(p));
    }

    @Test
    void amountAboveMaximumIsRefused() {
        Player p = player("Max1");
        // One cent over max-amount 500.0.
        assertTrue(pay(p, 500.01, "alipay", "link").contains(text("amount-above-max", "max", "500.0")));
        assertEquals(0, orders(p));
    }

    @Test
    void dailyLimitIsRefusedAndExactLimitPasses() {
        Player p = player("Daily1");
        // Seeds a successful 900 order for this player.
        core().getPaymentDAO().recordPayment(p.getUniqueId(), p.getName(), 900.0, "TEST-DAILY-1", "alipay");
        assertTrue(core().getPaymentDAO().markSuccess("TEST-DAILY-1"));
        // 900 + 100.01 = 1000.01 goes past the 1000 daily limit and is refused, so the seeded
        // order stays the only one.
        assertTrue(pay(p, 100.01, "alipay", "link").contains(text("daily-limit-exceed", "limit", "1000.0")));
        assertEquals(1, orders(p));
        // 900 + 100 = 1000 equals the limit and is allowed, so a second order exists.
        pay(p, 100, "alipay", "link");
        assertEquals(2, orders(p));
    }

    @Test
    void unknownPayMethodIsRefused() {
        Player p = player("Method1");
        String out = pay(p, 10, "paypal", "link");
        assertTrue(out.contains(text("pay-method-not-found")));
        // The refusal lists the methods on offer.
        assertTrue(out.contains("alipay, wechat"), out);
        assertEquals(0, orders(p));
    }

    // ---------- output modes ----------

    @Test
    void linkModeCreatesAnAlipayOrder() {
        Player p = player("Link1");
        String out = pay(p, 12.5, "alipay", "link");
        String order = lastOrder();
        // The gateway logged the amount with two decimals, so 12.5 shows as 12.50.
        assertTrue(gateway.calls().contains("alipay.trade.precreate " + order + " 12.50"), gateway.calls().toString());
        // Stays PENDING until a notice confirms payment.
        assertEquals("PENDING", status(order));
        assertTrue(out.contains(text("order-success")) && out.contains(text("pay-method-display", "method", "支付宝支付")), out);
    }

    @Test
    void textModeDrawsTheQrInChat() {
        Player p = player("Text1");
        String out = pay(p, 8, "wechat", "text");
        assertEquals("PENDING", status(lastOrder()));
        long rows = out.lines().filter(l -> l.contains("█")).count();
        // 21 rows is the height of the smallest QR code, so fewer rows would mean no full code was
        // drawn.
        assertTrue(rows >= 21, out);
    }

    @Test
    void mapModeHandsAQrMapAndTakesItBackOnQuit() {
        Player p = player("Map1");
        server.callOnMain(() -> {
            // A diamond goes in the hand first, to show that the map does not replace it.
            p.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
            return null;
        });
        pay(p, 6, "alipay", "map");
        String order = lastOrder();
        ItemStack hand = p.getInventory().getItemInMainHand();
        assertEquals(Material.FILLED_MAP, hand.getType());
        int mapId = ((MapMeta) hand.getItemMeta()).getMapView().getId();
        // The core keeps the link from this order to its map.
        assertEquals(mapId, core().getOrderMapIdMap().get(order));
        byte[] pixels = ((StandInMapView) Bukkit.getMap(mapId)).render(p);
        Set<Byte> colours = new java.util.HashSet<>();
        for (byte b : pixels) colours.add(b);
        // At least two distinct colour bytes, so the map is not blank.
        assertTrue(colours.size() >= 2, "the map shows a two-colour code");
        // The diamond was moved, not lost.
        assertTrue(java.util.Arrays.asList(p.getInventory().getContents()).stream().anyMatch(i -> i != null && i.getType() == Material.DIAMOND));
        run("quit Map1");
        // Quitting removes the order's map from the inventory.
        assertTrue(java.util.Arrays.asList(p.getInventory().getContents()).stream().noneMatch(i -> i != null && i.getType() == Material.FILLED_MAP));
    }

    // ---------- callback refusals ----------

    @Test
    void callbacksRefuseOtherMethods() throws Exception {
        for (String provider : List.of("alipay", "wechat")) {
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/pay/" + provider + "/notify"))
                    .GET().build(), HttpResponse.BodyHandlers.ofString());
            // Only POST is accepted, so GET gets 405.
            assertEquals(405, r.statusCode(), provider);
        }
    }

    @Test
    void alipayRefusesABadSignature() throws Exception {
        // Signed for 10.00 and then changed to 99.00, so the signature no longer matches.
        String body = alipayNotice("MC-FORGED", "10.00", GatewayStandIn.ALIPAY_APP_ID).replace("total_amount=10.00", "total_amount=99.00");
        assertEquals(400, post("alipay", body, Map.of()).statusCode());
    }

    @Test
    void alipayRefusesAnotherAppId() throws Exception {
        // Validly signed, but for an app id other than ALIPAY_APP_ID.
        assertEquals(400, post("alipay", alipayNotice("MC-APP", "10.00", "2021999999999999"), Map.of()).statusCode());
    }

    @Test
    void alipayRefusesABadAmount() throws Exception {
        // Validly signed, but the amount is not a number.
        assertEquals(400, post("alipay", alipayNotice("MC-AMT", "ten", GatewayStandIn.ALIPAY_APP_ID), Map.of()).statusCode());
    }

    @Test
    void alipayNoticeForAnUnpaidOrderChangesNothing() throws Exception {
        Player p = player("Unpaid1");
        pay(p, 10, "alipay", "link");
        String order = lastOrder();
        // The order is not in PAID, so the gateway query answers WAIT_BUYER_PAY. The notice is
        // acknowledged with 200, yet the order stays PENDING, which shows that a notice alone does
        // not complete an order.
        HttpResponse<String> r = post("alipay", alipayNotice(order, "10.00", GatewayStandIn.ALIPAY_APP_ID), Map.of());
        assertEquals(200, r.statusCode());
        assertTrue(gateway.calls().contains("alipay.trade.query " + order + " WAIT_BUYER_PAY"));
        assertEquals("PENDING", status(order));
    }

    @Test
    void wechatRefusesMissingHeaders() throws Exception {
        String body = wechatNotice("MC-HDR", 100);
        // Copied into a HashMap because the result of Map.of cannot be changed.
        Map<String, String> headers = new java.util.HashMap<>(wechatHeaders(body, now(), gateway.wechatKey.getPrivate()));
        headers.remove("Wechatpay-Nonce");
        assertEquals(400, post("wechat", body, headers).statusCode());
    }

    @Test
    void wechatRefusesAnOldTimestamp() throws Exception {
        String body = wechatNotice("MC-OLD", 100);
        // A timestamp 301 seconds old is refused.
        assertEquals(400, post("wechat", body, wechatHeaders(body, now() - 301, gateway.wechatKey.getPrivate())).statusCode());
    }

    @Test
    void wechatRefusesABadSignature() throws Exception {
        String body = wechatNotice("MC-SIG", 100);
        // Signed with the merchant key rather than the gateway's notify key, so verification
        // fails.
        assertEquals(400, post("wechat", body, wechatHeaders(body, now(), gateway.wechatMerchantKey.getPrivate())).statusCode());
    }

    // ---------- completion ----------

    /** Asserts one completion of the order: SUCCESS, the reward, the command and the event once. */
    void assertCompletedOnce(Player p, String order, double amount, List<String> printed) {
        assertEquals("SUCCESS", status(order));
        // The balance text uses the double's toString, so 12 gives money=120.0 and 7.5 gives
        // money=75.0.
        assertTrue(run("balance " + p.getName()).contains("money=" + amount * 10), "reward once");
        // Formatted like the configured command, for example paidcmd AliPaid1 12.00 120.00
        // followed by the order id; exactly one such line proves the command ran once.
        String command = String.format(java.util.Locale.US, "paidcmd %s %.2f %.2f %s", p.getName(), amount, amount * 10, order);
        assertEquals(1, printed.stream().filter(l -> l.contains(command)).count(), String.join("\n", printed));
        // completed holds events from every test, so only this order's events are kept.
        List<PaymentCompletedEvent> mine = completed.stream().filter(e -> order.equals(e.getOrderId())).toList();
        assertEquals(1, mine.size());
        assertEquals(amount, mine.get(0).getAmount());
    }

    @Test
    void alipayPaidOrderCompletesOnce() throws Exception {
        Player p = player("AliPaid1");
        pay(p, 12, "alipay", "link");
        String order = lastOrder();
        // Marked paid before any notice, so the plug-in's query sees TRADE_SUCCESS.
        PAID.add(order);
        server.takeOutput();
        // Three identical notices: each is acknowledged, yet the order completes only once.
        for (int i = 0; i < 3; i++) {
            HttpResponse<String> r = post("alipay", alipayNotice(order, "12.00", GatewayStandIn.ALIPAY_APP_ID), Map.of());
            assertEquals(200, r.statusCode());
            // success is the body Alipay needs as acknowledgement.
            assertEquals("success", r.body());
        }
        assertCompletedOnce(p, order, 12, server.takeOutput().lines().collect(Collectors.toList()));
    }

    @Test
    void alipayNoticeIsNotAcknowledgedWhileTheQueryFails() throws Exception {
        Player p = player("AliRetry1");
        pay(p, 9, "alipay", "link");
        String order = lastOrder();
        PAID.add(order);
        // The query now throws even though the order is marked paid.
        QUERY_FAILS.add(order);
        HttpResponse<String> r = post("alipay", alipayNotice(order, "9.00", GatewayStandIn.ALIPAY_APP_ID), Map.of());
        // A 500 without success leaves the notice unacknowledged, so the gateway would send it
        // again.
        assertEquals(500, r.statusCode());
        assertNotEquals("success", r.body());
        assertEquals("PENDING", status(order));
        // The query works again, and the same notice now completes the order.
        QUERY_FAILS.remove(order);
        assertEquals("success", post("alipay", alipayNotice(order, "9.00", GatewayStandIn.ALIPAY_APP_ID), Map.of()).body());
        assertEquals("SUCCESS", status(order));
    }

    @Test
    void wechatPaidOrderCompletesOnce() throws Exception {
        Player p = player("WxPaid1");
        pay(p, 7.5, "wechat", "link");
        String order = lastOrder();
        // Null would mean the gateway saw no prepay call.
        assertNotNull(order);
        server.takeOutput();
        for (int i = 0; i < 2; i++) {
            // 750 fen for the 7.5 order; each pass builds a new body with a fresh nonce and
            // signature.
            String body = wechatNotice(order, 750);
            assertEquals(200, post("wechat", body, wechatHeaders(body, now(), gateway.wechatKey.getPrivate())).statusCode());
        }
        assertCompletedOnce(p, order, 7.5, server.takeOutput().lines().collect(Collectors.toList()));
    }
}
