/*
 * Stands in for the payment gateways' servers: Alipay's open API (https://openapi.alipay.com/gateway.do)
 * and WeChat Pay's API v3 (https://api.mch.weixin.qq.com), which cannot be reached from here and are
 * billing services. It answers the calls the two SDKs make for YuPay, signed the way the SDKs check,
 * and always as an unpaid order; a test may subclass it to answer paid. It owns its keys and writes the
 * plug-in settings that point both providers at them. Clients reach it by mapping both host names to
 * 127.0.0.1 (-Djdk.net.hosts.file) and trusting its keystore (-Djavax.net.ssl.trustStore...).
 * It speaks plain HTTP/1.1 over a TLS server socket (one request per connection) rather than the JDK's
 * HttpsServer, because that one rewrites header names (Wechatpay-timestamp) and the WeChat SDK reads
 * its response headers case-sensitively.
 */
package standin.gateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

public class GatewayStandIn {

    public static final String STORE_PASSWORD = "standin";
    public static final String ALIPAY_APP_ID = "2021000000000001";
    public static final String WECHAT_MCHID = "1900000001";
    public static final String WECHAT_APPID = "wx00000000standin";
    public static final String WECHAT_SERIAL = "5157F09EFDC096DE15EBE81A47057A72STANDIN";
    public static final String WECHAT_PUBLIC_KEY_ID = "PUB_KEY_ID_0000000000STANDIN";
    public static final String WECHAT_API_V3_KEY = "standinApiV3Key0123456789abcdefg";

    private final File dir;
    public final KeyPair alipayKey;
    public final KeyPair alipayMerchantKey;
    public final KeyPair wechatKey;
    public final KeyPair wechatMerchantKey;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private SSLServerSocket server;

    /** Uses (and creates if needed) the keys in dir. */
    public GatewayStandIn(File dir) throws Exception {
        setup(dir);
        this.dir = dir;
        this.alipayKey = readKeyPair(dir, "alipay");
        this.alipayMerchantKey = readKeyPair(dir, "alipay-merchant");
        this.wechatKey = readKeyPair(dir, "wechat");
        this.wechatMerchantKey = readKeyPair(dir, "wechat-merchant");
    }

    // ---------- keys ----------

    /** Creates the TLS keystore and the four RSA key pairs in dir; existing files are kept. */
    public static void setup(File dir) throws Exception {
        dir.mkdirs();
        File store = keystore(dir);
        if (!store.exists()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=openapi.alipay.com",
                    "-ext", "SAN=dns:openapi.alipay.com,dns:api.mch.weixin.qq.com",
                    "-keystore", store.getPath(), "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
        }
        for (String name : new String[] {"alipay", "alipay-merchant", "wechat", "wechat-merchant"}) {
            if (!new File(dir, name + "-private.pem").exists()) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                writePem(new File(dir, name + "-private.pem"), "PRIVATE KEY", pair.getPrivate().getEncoded());
                writePem(new File(dir, name + "-public.pem"), "PUBLIC KEY", pair.getPublic().getEncoded());
            }
        }
    }

    public static File keystore(File dir) {
        return new File(dir, "gateway.p12");
    }

    /** The JVM options that make a client trust this stand-in (the host mapping comes on top). */
    public static List<String> trustOptions(File dir) {
        return List.of("-Djavax.net.ssl.trustStore=" + keystore(dir).getAbsolutePath(),
                "-Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD,
                "-Djavax.net.ssl.trustStoreType=PKCS12");
    }

    /** Sets the trust-store system properties in this JVM (before any TLS use). */
    public static void trustInThisJvm(File dir) {
        System.setProperty("javax.net.ssl.trustStore", keystore(dir).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static void writePem(File file, String type, byte[] der) throws IOException {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        Files.writeString(file.toPath(), "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n");
    }

    private static byte[] readPem(File file) throws IOException {
        String text = Files.readString(file.toPath()).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(text);
    }

    private static KeyPair readKeyPair(File dir, String name) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(readPem(new File(dir, name + "-private.pem"))));
        PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(readPem(new File(dir, name + "-public.pem"))));
        return new KeyPair(publicKey, privateKey);
    }

    /** Base64 SHA256withRSA signature of text. */
    public static String sign(PrivateKey key, String text) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------- the plug-in's settings ----------

    /** Writes what makes both providers initialise into a plug-in data folder (plugins/YuPay). */
    public void configurePlugin(File dataFolder) throws Exception {
        File pems = new File(dataFolder, "pems");
        pems.mkdirs();
        Files.copy(new File(dir, "wechat-merchant-private.pem").toPath(), new File(pems, "apiclient_key.pem").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File(dir, "wechat-public.pem").toPath(), new File(pems, "pub_key.pem").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        File configFile = new File(dataFolder, "config.yml");
        YamlConfiguration config = configFile.exists() ? YamlConfiguration.loadConfiguration(configFile) : new YamlConfiguration();
        config.set("alipay.enabled", true);
        config.set("alipay.app-id", ALIPAY_APP_ID);
        config.set("alipay.mode", "public_key");
        config.set("alipay.merchant-private-key", Base64.getEncoder().encodeToString(alipayMerchantKey.getPrivate().getEncoded()));
        config.set("alipay.alipay-public-key", Base64.getEncoder().encodeToString(alipayKey.getPublic().getEncoded()));
        config.set("wechat.enabled", true);
        config.set("wechat.mchid", WECHAT_MCHID);
        config.set("wechat.appid", WECHAT_APPID);
        config.set("wechat.serial-no", WECHAT_SERIAL);
        config.set("wechat.private-key-path", "apiclient_key.pem");
        config.set("wechat.public-key-path", "pub_key.pem");
        config.set("wechat.public-key-id", WECHAT_PUBLIC_KEY_ID);
        config.set("wechat.api-v3-key", WECHAT_API_V3_KEY);
        config.save(configFile);
    }

    // ---------- the server ----------

    public void start() throws Exception {
        start(443);
    }

    public void start(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore(dir))) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket socket = (SSLServerSocket) ssl.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server = socket;
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread worker = new Thread(() -> handle(client), "gateway-stand-in-request");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "gateway-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
    }

    /** The calls seen so far, e.g. "alipay.trade.precreate MC123", "wechat prepay MC123". */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    private void record(String call) {
        calls.add(call);
        System.out.println("[gateway stand-in] " + call);
    }

    // ---------- answers (overridable by tests) ----------

    /** Alipay trade status for alipay.trade.query. */
    protected String tradeStatus(String outTradeNo) {
        // Every query answers unpaid here, whatever happened before; Alipay's gateway reports the
        // order's real state, such as TRADE_SUCCESS once it is paid or TRADE_CLOSED once it is
        // closed.
        return "WAIT_BUYER_PAY";
    }

    /** Whether a refund is accepted (an unpaid order cannot be refunded). */
    protected boolean refundAccepted(String outTradeNo, double amount) {
        // Every refund is refused here, whatever the amount, and both refund paths turn this false
        // into their failure answers; the real services accept a refund of a paid order up to the
        // amount paid.
        return false;
    }

    /** One reply: status, body and headers. */
    private static final class Reply {
        final int code;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** Reads one HTTP/1.1 request (Content-Length body), answers it and closes the connection. */
    private void handle(Socket client) {
        try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            int length = 0;
            // Only Content-Length framing is read here, unlike an ordinary HTTP/1.1 server: a
            // chunked request body is left unread and handled as empty.
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            Reply reply = answer(q < 0 ? target : target.substring(0, q), q < 0 ? null : target.substring(q + 1), body);
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.code + (reply.code == 200 ? " OK" : " Error") + "\r\n");
            reply.headers.put("Content-Type", "application/json; charset=utf-8");
            reply.headers.put("Content-Length", String.valueOf(bytes.length));
            reply.headers.put("Connection", "close");
            reply.headers.put("Request-ID", UUID.randomUUID().toString());
            reply.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            head.append("\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private Reply answer(String path, String query, String body) {
        if (path.equals("/gateway.do")) {
            // Neither the request's sign nor its app_id is checked here, so any form reaches the
            // method switch; Alipay's gateway first verifies the merchant's RSA signature with the
            // public key registered for that app.
            Map<String, String> params = form(query);
            params.putAll(form(body));
            String method = String.valueOf(params.get("method"));
            Map<String, Object> biz = json(params.get("biz_content"));
            String answer = alipay(method, biz);
            String root = method.replace('.', '_') + "_response";
            return new Reply(200, "{\"" + root + "\":" + answer + ",\"sign\":\"" + sign(alipayKey.getPrivate(), answer) + "\"}");
        }
        if (path.equals("/v3/pay/transactions/native")) {
            // The Authorization header is never read, so the merchant signature, mchid and appid
            // go unchecked; WeChat Pay's API v3 rejects a request whose signature does not verify.
            Map<String, Object> request = json(body);
            String outTradeNo = String.valueOf(request.get("out_trade_no"));
            record("wechat prepay " + outTradeNo + " " + amountTotal(request, "total"));
            return wechatSigned(new Reply(200, "{\"code_url\":\"weixin://wxpay/bizpayurl?pr=" + escape(outTradeNo) + "\"}"));
        }
        if (path.equals("/v3/refund/domestic/refunds")) {
            Map<String, Object> request = json(body);
            String outTradeNo = String.valueOf(request.get("out_trade_no"));
            double refund = amountTotal(request, "refund") / 100.0;
            record("wechat refund " + outTradeNo + " " + refund);
            if (refundAccepted(outTradeNo, refund)) {
                return wechatSigned(new Reply(200, "{\"refund_id\":\"5030" + System.currentTimeMillis() + "\",\"out_refund_no\":\""
                        + escape(String.valueOf(request.get("out_refund_no"))) + "\",\"out_trade_no\":\"" + escape(outTradeNo)
                        + "\",\"channel\":\"ORIGINAL\",\"status\":\"PROCESSING\",\"amount\":{\"refund\":" + amountTotal(request, "refund")
                        + ",\"total\":" + amountTotal(request, "total") + ",\"currency\":\"CNY\"}}"));
            }
            return new Reply(400, "{\"code\":\"INVALID_REQUEST\",\"message\":\"订单未支付，无法退款\"}");
        }
        // Any other path, such as WeChat Pay's order query or close calls, gets a 404 here,
        // although the real API serves them.
        record("unknown " + path);
        return new Reply(404, "{\"code\":\"NOT_FOUND\",\"message\":\"stand-in does not serve " + escape(path) + "\"}");
    }

    /** The response object (not signed yet) for one Alipay method. */
    private String alipay(String method, Map<String, Object> biz) {
        String outTradeNo = escape(String.valueOf(biz.get("out_trade_no")));
        switch (method) {
            case "alipay.trade.precreate":
                record(method + " " + outTradeNo + " " + biz.get("total_amount"));
                return "{\"code\":\"10000\",\"msg\":\"Success\",\"out_trade_no\":\"" + outTradeNo
                        + "\",\"qr_code\":\"https://qr.alipay.com/standin-" + outTradeNo + "\"}";
            // No orders are stored, so a query for an order number that was never precreated still
            // answers Success, where Alipay answers ACQ.TRADE_NOT_EXIST; the trade_no is built
            // from the order number's hash rather than assigned by the gateway.
            case "alipay.trade.query": {
                String status = tradeStatus(outTradeNo);
                record(method + " " + outTradeNo + " " + status);
                return "{\"code\":\"10000\",\"msg\":\"Success\",\"trade_no\":\"2024" + Math.abs(outTradeNo.hashCode())
                        + "\",\"out_trade_no\":\"" + outTradeNo + "\",\"trade_status\":\"" + escape(status) + "\"}";
            }
            case "alipay.trade.refund": {
                double amount = Double.parseDouble(String.valueOf(biz.get("refund_amount")));
                record(method + " " + outTradeNo + " " + amount);
                if (refundAccepted(outTradeNo, amount)) {
                    return "{\"code\":\"10000\",\"msg\":\"Success\",\"out_trade_no\":\"" + outTradeNo
                            + "\",\"fund_change\":\"Y\",\"refund_fee\":\"" + String.format("%.2f", amount) + "\"}";
                }
                return "{\"code\":\"40004\",\"msg\":\"Business Failed\",\"sub_code\":\"ACQ.TRADE_STATUS_ERROR\",\"sub_msg\":\"交易状态不合法\"}";
            }
            // Every other method, alipay.trade.close and alipay.trade.cancel among them, fails
            // here, although Alipay's gateway serves them.
            default:
                record(method + " (not served)");
                return "{\"code\":\"40004\",\"msg\":\"Business Failed\",\"sub_code\":\"ACQ.INVALID_METHOD\",\"sub_msg\":\"stand-in does not serve this method\"}";
        }
    }

    /** Adds WeChat Pay's platform signature headers to a success answer. */
    private Reply wechatSigned(Reply reply) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        reply.headers.put("Wechatpay-Serial", WECHAT_PUBLIC_KEY_ID);
        reply.headers.put("Wechatpay-Timestamp", timestamp);
        reply.headers.put("Wechatpay-Nonce", nonce);
        reply.headers.put("Wechatpay-Signature", sign(wechatKey.getPrivate(), timestamp + "\n" + nonce + "\n" + reply.body + "\n"));
        return reply;
    }

    private static long amountTotal(Map<String, Object> request, String key) {
        Object amount = request.get("amount");
        if (amount instanceof Map && ((Map<?, ?>) amount).get(key) instanceof Number) {
            return ((Number) ((Map<?, ?>) amount).get(key)).longValue();
        }
        return 0;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                params.put(URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(String text) {
        if (text == null || text.isEmpty()) {
            return new HashMap<>();
        }
        Object value = new Yaml().load(text);
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ---------- command line ----------

    /** setup &lt;runDir&gt;: keys in runDir/gateway, plug-in settings in runDir/plugins/YuPay; serve &lt;runDir&gt;: serve on 443. */
    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !(args[0].equals("setup") || args[0].equals("serve"))) {
            System.err.println("usage: setup <runDir> | serve <runDir>");
            System.exit(2);
        }
        File keys = new File(args[1], "gateway");
        GatewayStandIn gateway = new GatewayStandIn(keys);
        if (args[0].equals("setup")) {
            gateway.configurePlugin(new File(args[1], "plugins/YuPay"));
            System.out.println("gateway stand-in keys in " + keys.getAbsolutePath() + "; server JVM options: "
                    + String.join(" ", trustOptions(keys)));
        } else {
            gateway.start();
            System.out.println("gateway stand-in listening on https://127.0.0.1:443");
            Thread.currentThread().join();
            // the server threads are daemons: keep this one until the process is stopped
            Thread.currentThread().join();
        }
    }
}
