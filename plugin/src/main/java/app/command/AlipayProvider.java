/*
 * Connects the plugin's payment flow to the Alipay open API. The constructor reads settings and
 * builds one shared AlipayClient. createOrder and refund send precreate and refund requests
 * through that client, and CallbackHandler turns the gateway's asynchronous notice into a paid
 * order. The mode field is fixed at construction and picks either the certificate or the
 * public-key variant for every request and every signature check, so client setup and verification
 * always agree. A notice is credited only after method, signature, app_id, trade status and amount
 * pass and a fresh trade query confirms payment; onPaymentSuccess then runs as a scheduled Bukkit
 * task.
 */
package app.command;

import com.alipay.api.AlipayClient;
import com.alipay.api.AlipayConfig;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradePrecreateModel;
import com.alipay.api.domain.AlipayTradeQueryModel;
import com.alipay.api.domain.AlipayTradeRefundModel;
import com.alipay.api.internal.util.AlipayLogger;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.request.AlipayTradePrecreateRequest;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.request.AlipayTradeRefundRequest;
import com.alipay.api.response.AlipayTradePrecreateResponse;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.alipay.api.response.AlipayTradeRefundResponse;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;

/**
 * 支付宝支付提供者
 *
 * 回调校验：RSA2 签名验证、app_id 校验、主动查询订单状态
 */
public final class AlipayProvider extends PayProvider {

    /**
     * Assigned near the end of the constructor's try block. Any setup failure throws out of the
     * constructor, so a constructed provider always holds a client.
     */
    AlipayClient client;
    private final String notifyUrl;
    private final String returnUrl;
    /**
     * Lower-cased with Locale.ROOT so a setting such as "CERT" still matches the "cert" checks;
     * any other value, including a misspelling, selects public-key mode.
     */
    final String mode;

    public AlipayProvider(Yupay plugin) {
        super(plugin, "支付宝支付");
        
        // The value is read as a string and parsed, so only a case-insensitive "true" enables SDK
        // logging; a missing key falls back to "true".
        AlipayLogger.setNeedEnableLogger(Boolean.parseBoolean(plugin.getConfig().getString("alipay.logger", "true")));
        
        this.notifyUrl = plugin.getConfig().getString("alipay.notify-url", "http://your-server.com:8080/pay/alipay/notify");
        this.returnUrl = plugin.getConfig().getString("alipay.return-url", "http://your-server.com/return");
        this.mode = plugin.getConfig().getString("alipay.mode", "public_key").toLowerCase(Locale.ROOT);

        // Every failure in this block, including the IllegalStateException for a missing key, is
        // logged again and rethrown as a RuntimeException with the original as its cause, so the
        // caller sees one exception type.
        try {
            String appId = plugin.getConfig().getString("alipay.app-id");
            String privateKey = plugin.getConfig().getString("alipay.merchant-private-key");
            
            // Missing and empty values are both rejected before any AlipayConfig is built.
            if (appId == null || appId.isEmpty()) {
                String msg = messages.getMessage("log-alipay-missing-appid");
                plugin.getLogger().severe(msg);
                throw new IllegalStateException(msg);
            }
            if (privateKey == null || privateKey.isEmpty()) {
                String msg = messages.getMessage("log-alipay-missing-private-key");
                plugin.getLogger().severe(msg);
                throw new IllegalStateException(msg);
            }
            
            AlipayConfig config = new AlipayConfig();
            config.setServerUrl("https://openapi.alipay.com/gateway.do");
            config.setAppId(appId);
            config.setPrivateKey(privateKey);
            config.setFormat("json");
            config.setCharset("UTF-8");
            config.setSignType("RSA2");
            
            // In certificate mode the three certificate files take the place of the Alipay public
            // key. Each path goes through resolveCertPath, so relative names resolve inside the
            // plugin's certs folder.
            if ("cert".equals(mode)) {
                String appCertPath = resolveCertPath("alipay.app-cert-path", "appCertPublicKey.crt");
                String alipayCertPath = resolveCertPath("alipay.alipay-cert-path", "alipayCertPublicKey_RSA2.crt");
                String rootCertPath = resolveCertPath("alipay.alipay-root-cert-path", "alipayRootCert.crt");
                
                config.setAppCertPath(appCertPath);
                config.setAlipayPublicCertPath(alipayCertPath);
                config.setRootCertPath(rootCertPath);
            } else {
                // Public-key mode needs the gateway's public key. It is read here for the client
                // and read again from config in verifySignature for notices.
                String alipayPublicKey = plugin.getConfig().getString("alipay.alipay-public-key");
                if (alipayPublicKey == null || alipayPublicKey.isEmpty()) {
                    String msg = messages.getMessage("log-alipay-missing-public-key");
                    plugin.getLogger().severe(msg);
                    throw new IllegalStateException(msg);
                }
                config.setAlipayPublicKey(alipayPublicKey);
            }
            
            // 性能优化配置（可选）
            if (plugin.getConfig().getBoolean("alipay.performance.enabled", true)) {
                // With performance.enabled false none of these four are set, so the SDK's own
                // defaults apply. Otherwise the defaults are 5 idle connections, 3000 connect
                // timeout, 15000 read timeout and 10000 keep-alive.
                config.setMaxIdleConnections(plugin.getConfig().getInt("alipay.performance.max-idle-connections", 5));
                config.setConnectTimeout(plugin.getConfig().getInt("alipay.performance.connect-timeout", 3000));
                config.setReadTimeout(plugin.getConfig().getInt("alipay.performance.read-timeout", 15000));
                config.setKeepAliveDuration(plugin.getConfig().getLong("alipay.performance.keep-alive-duration", 10000));
            }
            
            this.client = new DefaultAlipayClient(config);
            plugin.getLogger().info(messages.getMessage("log-alipay-init-success", "mode", mode));
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.getMessage("log-alipay-config-failed"), e);
            throw new RuntimeException(messages.getMessage("log-alipay-config-failed"), e);
        }
    }

    /**
     * Turns a configured certificate path into an absolute one. A missing or empty setting becomes
     * the default file name, and a relative path is placed under the data folder's certs
     * directory, so "alipayRootCert.crt" becomes <dataFolder>/certs/alipayRootCert.crt. Absolute
     * paths are returned unchanged. The folder is created when absent, but the file itself is not
     * checked here.
     */
    private String resolveCertPath(String configKey, String defaultFileName) {
        String path = plugin.getConfig().getString(configKey);
        if (path == null || path.isEmpty()) {
            path = defaultFileName;
        }
        File file = new File(path);
        if (!file.isAbsolute()) {
            File certsDir = new File(plugin.getDataFolder(), "certs");
            if (!certsDir.exists()) {
                certsDir.mkdirs();
            }
            return new File(certsDir, path).getAbsolutePath();
        }
        return path;
    }

    @Override
    public final String createOrder(String player, double amount, String orderNo) {
        try {
            // The template's {player} and {amount} are replaced, with the amount given two
            // decimals. With the default template, player Steve and amount 5 give
            // "赞助-Steve-5.00元".
            String subject = plugin.getConfig().getString("pay.order-subject", "赞助-{player}-{amount}元")
                    .replace("{player}", player)
                    .replace("{amount}", String.format("%.2f", amount));
            
            AlipayTradePrecreateRequest request = new AlipayTradePrecreateRequest();
            request.setNotifyUrl(notifyUrl);
            request.setReturnUrl(returnUrl);
            
            AlipayTradePrecreateModel model = new AlipayTradePrecreateModel();
            model.setOutTradeNo(orderNo);
            // The gateway takes the total as a two-decimal yuan string; %.2f rounds half-up, so
            // 9.999 is sent as "10.00".
            model.setTotalAmount(String.format("%.2f", amount));
            model.setSubject(subject);
            // An unpaid trade closes 15 minutes after creation.
            model.setTimeoutExpress("15m");
            
            request.setBizModel(model);
            
            AlipayTradePrecreateResponse response;
            // certificateExecute is the call matching a client configured with certificate paths;
            // the same branch is repeated in refund and queryTradeStatus.
            if ("cert".equals(mode)) {
                response = client.certificateExecute(request);
            } else {
                response = client.execute(request);
            }
            
            if (response.isSuccess()) {
                // On success the returned string is the QR code content for the player. null
                // signals failure both here and on any exception, so callers must check for null.
                return response.getQrCode();
            } else {
                plugin.getLogger().warning(messages.getMessage("log-alipay-order-failed", 
                        "code", response.getCode(), 
                        "msg", response.getMsg(),
                        "subCode", response.getSubCode(),
                        "subMsg", response.getSubMsg()));
                // The raw response body is logged on its own line to show the gateway's full
                // answer next to the summarized codes.
                plugin.getLogger().warning(messages.getMessage("log-alipay-order-failed-detail", "detail", response.getBody()));
                return null;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.getMessage("log-alipay-create-order-error"), e);
            return null;
        }
    }

    @Override
    public final boolean refund(String orderNo, double refundAmount, double originalAmount) {
        try {
            AlipayTradeRefundRequest request = new AlipayTradeRefundRequest();
            
            AlipayTradeRefundModel model = new AlipayTradeRefundModel();
            model.setOutTradeNo(orderNo);
            model.setRefundAmount(String.format("%.2f", refundAmount));
            // out_request_no identifies one refund request. Appending "_REFUND_" and the current
            // millisecond clock to the order number gives each call its own value, so one order
            // can receive several partial refunds.
            model.setOutRequestNo(orderNo + "_REFUND_" + System.currentTimeMillis());
            
            request.setBizModel(model);
            
            AlipayTradeRefundResponse response;
            if ("cert".equals(mode)) {
                response = client.certificateExecute(request);
            } else {
                response = client.execute(request);
            }
            
            if (response.isSuccess()) {
                return true;
            } else {
                plugin.getLogger().warning(messages.getMessage("log-alipay-refund-failed", 
                        "code", response.getCode(), 
                        "msg", response.getMsg()));
                return false;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.getMessage("log-alipay-refund-error"), e);
            return false;
        }
    }

    // ========== 回调 HTTP Handler ==========

    public final CallbackHandler createCallbackHandler() {
        // Each call returns a new inner handler that shares this provider's client, mode and
        // messages.
        return new CallbackHandler();
    }

    /**
     * 支付宝回调处理器
     * <p>
     * RSA2 签名验证（防伪造回调）
     * app_id 校验
     * </p>
     */
    final class CallbackHandler implements HttpApi.Handler {

        /**
         * The cheap local checks (method, signature, app_id) run before the network query, so a
         * forged or misdirected notice never triggers a trade query. Ignored states and
         * unconfirmed trades still get 200 with the success body. Rejected notices get 400 or 405,
         * and a failed trade query gets 500.
         */
        @Override
        public final HttpApi.Response handle(HttpApi.Request request) {
            // 只允许 POST 请求
            if (!"POST".equals(request.method)) {
                return buildResponse(405, resolveMessage("alipay-method-not-allowed"));
            }

            // 1. 解析参数
            Map<String, String> params = parseQuery(request.body);

            // 2. 签名验证（防止数据篡改）
            if (!verifySignature(params)) {
                plugin.getLogger().warning(messages.getMessage("log-alipay-callback-signature-invalid"));
                return buildResponse(400, resolveMessage("alipay-signature-invalid"));
            }

            // 3. app_id 校验：确保通知来自配置的支付宝应用
            String configAppId = plugin.getConfig().getString("alipay.app-id", "");
            String notifyAppId = params.get("app_id");
            // An empty configured app id skips this check. A notice without app_id fails it,
            // because equals(null) is false.
            if (!configAppId.isEmpty() && !configAppId.equals(notifyAppId)) {
                plugin.getLogger().warning(messages.getMessage("log-alipay-appid-mismatch",
                        "received", notifyAppId, "configured", configAppId));
                return buildResponse(400, resolveMessage("alipay-appid-mismatch"));
            }

            // 4. 只处理交易成功状态
            String tradeStatus = params.get("trade_status");
            String orderId = params.get("out_trade_no");
            String totalAmountStr = params.get("total_amount");

            // Any other state, for example WAIT_BUYER_PAY or TRADE_CLOSED, is acknowledged with
            // success but not credited, so the gateway has no reason to resend it.
            if (!("TRADE_SUCCESS".equals(tradeStatus) || "TRADE_FINISHED".equals(tradeStatus))) {
                plugin.getLogger().info(messages.getMessage("log-callback-state-error", "state", tradeStatus));
                return buildResponse(200, resolveMessage("alipay-callback-success"));
            }

            // 5. 提取金额
            double amount;
            try {
                // parseDouble throws NullPointerException when total_amount is absent, hence the
                // combined catch; "10.00" parses to 10.0.
                amount = Double.parseDouble(totalAmountStr);
            } catch (NullPointerException | NumberFormatException e) {
                plugin.getLogger().warning(messages.getMessage("log-alipay-amount-parse-fail", "amount", totalAmountStr));
                return buildResponse(400, resolveMessage("alipay-amount-invalid"));
            }

            plugin.getLogger().info(messages.getMessage("log-callback-success", "order", orderId, "amount", String.valueOf(amount)));

            // 6. 主动验证订单（二次确认防止签名通过但实际未支付）
            Boolean paid = queryTradeStatus(orderId);
            // A query that could not be answered is not acknowledged, so the gateway sends the
            // notice again.
            if (paid == null) {
                return buildResponse(500, resolveMessage("alipay-order-query-failed"));
            }
            // A trade that the query reports as unpaid is acknowledged without crediting, so the
            // gateway stops resending it while nothing is granted.
            if (!paid) {
                plugin.getLogger().warning(messages.getMessage("log-alipay-verify-order-fail", "order", orderId));
                return buildResponse(200, resolveMessage("alipay-callback-success"));
            }

            // 7. 切换到主线程执行支付回调
            Bukkit.getScheduler().runTask(plugin, () -> onPaymentSuccess(orderId, amount));
            return buildResponse(200, resolveMessage("alipay-callback-success"));
        }

        /**
         * 解析查询参数（支持 URL 编码解码）
         */
        private Map<String, String> parseQuery(String query) {
            // Splits a form-encoded body on '&' and on the first '=' of each pair, so a value may
            // itself contain '='. Pairs with no '=' or an empty key are skipped. A pair whose
            // decoding fails is logged and dropped while the others are kept, and a later
            // duplicate key overwrites an earlier one. URLDecoder also turns '+' into a space, so
            // "a=1+2" maps a to "1 2".
            Map<String, String> params = new HashMap<>();
            if (query == null || query.isEmpty()) {
                return params;
            }
            for (String pair : query.split("&")) {
                int idx = pair.indexOf('=');
                if (idx <= 0) continue;
                try {
                    String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                    String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                    params.put(key, value);
                } catch (Exception e) {
                    plugin.getLogger().warning("[YuPay] URL 解码失败: " + e.getMessage());
                }
            }
            // 如果没有 sign_type，默认 RSA2
            params.putIfAbsent("sign_type", "RSA2");
            return params;
        }

        /**
         * 验证 RSA2 签名
         * <p>
         * 根据配置自动选择验签方式：
         * <ul>
         *   <li>公钥模式（public_key）：使用配置中的支付宝公钥验签</li>
         *   <li>证书模式（cert）：使用证书文件验签</li>
         * </ul>
         * </p>
         */
        private boolean verifySignature(Map<String, String> params) {
            // Any exception, such as an unreadable certificate file, counts as an invalid
            // signature and is logged, so handle answers 400 instead of propagating the error.
            try {
                if ("cert".equals(mode)) {
                    // The certificate path is resolved again for each notice, which also recreates
                    // the certs folder if it was removed.
                    String alipayCertPath = resolveCertPath("alipay.alipay-cert-path", "alipayCertPublicKey_RSA2.crt");
                    return AlipaySignature.rsaCertCheckV1(params, alipayCertPath, "UTF-8", "RSA2");
                } else {
                    String alipayPublicKey = plugin.getConfig().getString("alipay.alipay-public-key");
                    return AlipaySignature.rsaCheckV1(params, alipayPublicKey, "UTF-8", "RSA2");
                }
            } catch (Exception e) {
                plugin.getLogger().warning(messages.getMessage("log-alipay-signature-verify-exception", "error", e.getMessage()));
                return false;
            }
        }

        /**
         * 二次验证交易状态（主动查询支付宝 API）
         * <p>
         * 防止签名通过但实际未支付的情况。
         * </p>
         *
         * @return whether the trade is paid, or null when the query failed or was not successful
         */
        private Boolean queryTradeStatus(String orderId) {
            // Looks the trade up by out_trade_no with the same mode-specific call used for order
            // creation. A found trade counts as paid only in TRADE_SUCCESS or TRADE_FINISHED; any
            // other state returns FALSE.
            try {
                AlipayTradeQueryRequest request = new AlipayTradeQueryRequest();
                AlipayTradeQueryModel model = new AlipayTradeQueryModel();
                model.setOutTradeNo(orderId);
                request.setBizModel(model);

                AlipayTradeQueryResponse response;
                if ("cert".equals(mode)) {
                    response = client.certificateExecute(request);
                } else {
                    response = client.execute(request);
                }

                // A query that is not successful does not tell whether the trade is paid.
                if (!response.isSuccess()) return null;
                String status = response.getTradeStatus();
                return "TRADE_SUCCESS".equals(status) || "TRADE_FINISHED".equals(status);
            } catch (Exception e) {
                plugin.getLogger().warning(messages.getMessage("log-alipay-order-verify-fail", "error", e.getMessage()));
                return null;
            }
        }

        private static HttpApi.Response buildResponse(int code, String content) {
            return new HttpApi.Response(code, content);
        }

        /**
         * Looks the key up in the message file and falls back to a built-in body when the result
         * is null or empty. The fallback for alipay-callback-success is the bare word success, the
         * plain-text acknowledgement the gateway expects. Keys without a case fall back to a
         * generic FAIL JSON.
         */
        private String resolveMessage(String key) {
            String message = messages.lookup(key);
            if (message == null || message.isEmpty()) {
                return switch (key) {
                    case "alipay-method-not-allowed" -> "{\"code\":\"FAIL\",\"message\":\"Method Not Allowed\"}";
                    case "alipay-signature-invalid" -> "{\"code\":\"FAIL\",\"message\":\"Signature Invalid\"}";
                    case "alipay-appid-mismatch" -> "{\"code\":\"FAIL\",\"message\":\"AppID Mismatch\"}";
                    case "alipay-amount-invalid" -> "{\"code\":\"FAIL\",\"message\":\"Amount Invalid\"}";
                    case "alipay-order-query-failed" -> "{\"code\":\"FAIL\",\"message\":\"Order Query Failed\"}";
                    case "alipay-callback-success" -> "success";
                    default -> "{\"code\":\"FAIL\",\"message\":\"Unknown Error\"}";
                };
            }
            return message;
        }
    }
}
