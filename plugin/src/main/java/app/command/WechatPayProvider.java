/*
 * Builds WeChat Pay clients from the plugin config and PEM key files, then uses them to create
 * Native pay orders, send refunds, and verify incoming payment notifications. The constructor
 * stores the notify URL first and then calls initWechat, which either sets wechatConfig and both
 * service clients together or throws out of the constructor. createOrder and refund turn yuan into
 * fen, log any failure, and report it as null or false. The inner CallbackHandler reads the outer
 * wechatConfig to check each notification and passes paid orders to onPaymentSuccess on the main
 * server thread.
 */
package app.command;

import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.RSAPublicKeyConfig;
import com.wechat.pay.java.core.exception.HttpException;
import com.wechat.pay.java.core.exception.MalformedMessageException;
import com.wechat.pay.java.core.exception.ServiceException;
import com.wechat.pay.java.core.notification.NotificationConfig;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.Amount;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest;
import com.wechat.pay.java.service.refund.RefundService;
import com.wechat.pay.java.service.refund.model.AmountReq;
import com.wechat.pay.java.service.refund.model.CreateRequest;
import com.wechat.pay.java.service.refund.model.Refund;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;

/**
 * WeChat Pay Native (QR code) orders, refunds, and verification of payment notifications.
 */
public final class WechatPayProvider extends PayProvider {

    private NativePayService nativePayService;
    /**
     * This field and nativePayService are assigned together in initWechat, after the config has
     * been built.
     */
    private RefundService refundService;

    /** Also used to verify callback notifications. */
    Config wechatConfig;

    /**
     * Read once in the constructor, so changing wechat.notify-url has no effect on an existing
     * instance. Every prepay request carries this value.
     */
    private final String notifyUrl;

    public WechatPayProvider(Yupay plugin) {
        super(plugin, "微信支付");
        this.notifyUrl = plugin.getConfig()
                .getString("wechat.notify-url", "http://your-server.com:8080/pay/wechat/notify");
        // Runs after notifyUrl is set. Any exception from it leaves the constructor unfinished.
        initWechat();
    }

    /**
     * A missing appid throws IllegalStateException directly. A missing key file or a failed build
     * is wrapped in RuntimeException, so construction fails and the services are never half set.
     */
    private void initWechat() {
        String mchid = this.plugin.getConfig().getString("wechat.mchid");
        String serialNo = this.plugin.getConfig().getString("wechat.serial-no");
        // If private-key-path is unset, the concatenation below builds the name "pems/null", and
        // the existence check then rejects that path.
        String privateKeyFileName = this.plugin.getConfig().getString("wechat.private-key-path");
        // Key files are resolved under "pems/" in the plugin data folder. Without public-key-path,
        // "pems/pub_key.pem" is used.
        File privateKeyFile = new File(this.plugin.getDataFolder(), "pems/" + privateKeyFileName);
        String privateKeyPath = privateKeyFile.getAbsolutePath();
        String apiV3Key = this.plugin.getConfig().getString("wechat.api-v3-key");
        String appid = this.plugin.getConfig().getString("wechat.appid");
        // The appid is checked before either key file. The IllegalStateException is thrown outside
        // the try below, so it is not wrapped in RuntimeException.
        if (appid == null || appid.isEmpty()) {
            String errorMsg = this.messages.getMessage(
                    "log-wechat-missing-appid");
            this.plugin.getLogger().severe(errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        String publicKeyFileName = this.plugin.getConfig().getString("wechat.public-key-path");
        String publicKeyId = this.plugin.getConfig().getString("wechat.public-key-id");
        String publicKeyPath;
        // Only a null public-key-path falls back to the default file name. Any other value,
        // including an empty one, is joined to "pems/" as given.
        if (publicKeyFileName != null) {
            File publicKeyFile = new File(this.plugin.getDataFolder(), "pems/" + publicKeyFileName);
            publicKeyPath = publicKeyFile.getAbsolutePath();
        } else {
            File publicKeyFile = new File(this.plugin.getDataFolder(), "pems/pub_key.pem");
            publicKeyPath = publicKeyFile.getAbsolutePath();
        }

        // With no public-key-id configured, the merchant serial number is used as the key id.
        if (publicKeyId == null || publicKeyId.isEmpty()) {
            publicKeyId = serialNo;
        }

        try {
            File privateKeyFileObj = new File(privateKeyPath);
            File publicKeyFileObj = new File(publicKeyPath);

            // The private key is checked first, so when both files are missing only the private
            // key path is logged and reported.
            if (!privateKeyFileObj.exists()) {
                String errorMsg = this.messages.getMessage("log-wechat-private-key-not-found", "path", privateKeyPath);
                this.plugin.getLogger().severe(errorMsg);
                throw new FileNotFoundException(errorMsg);
            }
            if (!publicKeyFileObj.exists()) {
                String errorMsg = this.messages.getMessage("log-wechat-public-key-not-found", "path", publicKeyPath);
                this.plugin.getLogger().severe(errorMsg);
                throw new FileNotFoundException(errorMsg);
            }

            // Any exception from build is handled by the catch below, in the same way as a missing
            // file.
            RSAPublicKeyConfig config = new RSAPublicKeyConfig.Builder()
                    .merchantId(mchid)
                    .privateKeyFromPath(privateKeyPath)
                    .publicKeyFromPath(publicKeyPath)
                    .publicKeyId(publicKeyId)
                    .merchantSerialNumber(serialNo)
                    .apiV3Key(apiV3Key)
                    .build();

            // The three fields are assigned only after build succeeds, so a failure leaves all of
            // them unset.
            this.wechatConfig = config;
            this.nativePayService = new NativePayService.Builder().config(config).build();
            this.refundService = new RefundService.Builder().config(config).build();
            this.plugin.getLogger().info(this.messages.getMessage("log-wechat-init-success"));
        } catch (Exception e) {
            this.plugin.getLogger().log(
                    Level.SEVERE,
                    this.messages.getMessage("log-wechat-config-failed"),
                    e);
            throw new RuntimeException("微信支付服务初始化失败", e);
        }
    }

    @Override
    public String createOrder(String playerName, double amount, String orderNum) {
        // With the default template, player "Steve" and amount 12.5 give "赞助-Steve-12.50元". This
        // format call uses the JVM default locale rather than Locale.US.
        String subject = this.plugin.getConfig().getString("pay.order-subject", "赞助-{player}-{amount}元")
                .replace("{player}", playerName)
                .replace("{amount}", String.format("%.2f", amount));

        String appid = this.plugin.getConfig().getString("wechat.appid");
        // The appid is checked again per order, so removing it from the config stops new orders
        // without throwing.
        if (appid == null || appid.isEmpty()) {
            this.plugin.getLogger().severe(this.messages.getMessage("log-wechat-missing-appid"));
            return null;
        }

        PrepayRequest request = new PrepayRequest();
        // The caller's order number is the out_trade_no. refund later uses the same value, and the
        // callback reads it back through getOutTradeNo.
        request.setOutTradeNo(orderNum);
        // The merchant id is read from config again for each order, not taken from the built
        // config.
        request.setMchid(this.plugin.getConfig().getString("wechat.mchid"));
        request.setDescription(subject);
        request.setNotifyUrl(this.notifyUrl);
        request.setAppid(appid);

        Amount amountObj = new Amount();
        // Yuan are converted to integer fen. Math.round keeps 12.34 at 1234 where a cast of
        // 1233.999… would give 1233.
        amountObj.setTotal((int) Math.round(amount * 100.0));
        request.setAmount(amountObj);

        try {
            // The code URL is the only success result. Every exception branch below logs and then
            // reaches the final return null.
            return this.nativePayService.prepay(request).getCodeUrl();
        } catch (HttpException e) {
            this.plugin.getLogger().log(
                    Level.SEVERE,
                    this.messages.getMessage("log-wechat-http-failed", "error", e.getMessage()),
                    e);
        } catch (ServiceException e) {
            // A service error logs the error code and message that WeChat returned, not just the
            // exception text.
            this.plugin.getLogger().log(
                    Level.SEVERE,
                    this.messages.getMessage("log-wechat-service-exception",
                            "code", e.getErrorCode(), "message", e.getErrorMessage()),
                    e);
        } catch (MalformedMessageException e) {
            this.plugin.getLogger().log(
                    Level.SEVERE,
                    this.messages.getMessage("log-wechat-malformed-message", "error", e.getMessage()),
                    e);
        } catch (Exception e) {
            this.plugin.getLogger().log(
                    Level.SEVERE,
                    this.messages.getMessage("log-wechat-create-order-error"),
                    e);
        }
        // Any failure yields null, with the cause already logged.
        return null;
    }

    @Override
    public boolean refund(String outTradeNo, double refundAmount, double totalAmount) {
        // This guard returns false without sending anything to WeChat.
        if (this.refundService == null) {
            this.plugin.getLogger().warning("[YuPay] 微信退款服务未初始化，无法执行退款");
            return false;
        }
        // The millisecond suffix gives every call its own refund number, so a repeated call
        // creates a separate refund request.
        String outRefundNo = outTradeNo + "_REFUND_" + System.currentTimeMillis();
        CreateRequest request = new CreateRequest();
        // The refund is tied to the original order by the same out_trade_no that createOrder used.
        request.setOutTradeNo(outTradeNo);
        request.setOutRefundNo(outRefundNo);
        request.setReason("管理员退款");
        AmountReq amount = new AmountReq();
        // Both amounts are in fen. The total must be the full original order amount, not the
        // amount still remaining.
        amount.setRefund(Math.round(refundAmount * 100.0));
        amount.setTotal(Math.round(totalAmount * 100.0));
        amount.setCurrency("CNY");
        request.setAmount(amount);
        try {
            // HTTP, service and parse errors are all caught by the single catch below and reported
            // as false.
            Refund refund = this.refundService.create(request);
            // Success means WeChat returned a non-empty refund id.
            return refund.getRefundId() != null && !refund.getRefundId().isEmpty();
        } catch (Exception e) {
            this.plugin.getLogger().log(Level.SEVERE,
                    this.messages.getMessage("log-wechat-refund-failed", "error", e.getMessage()),
                    e);
            return false;
        }
    }

    /**
     * Returns a new handler on each call, and every handler verifies with this provider's current
     * wechatConfig.
     */
    public CallbackHandler createCallbackHandler() {
        return new CallbackHandler();
    }

    /**
     * An inner (non-static) class, so handle reads plugin, messages and wechatConfig from the
     * enclosing provider.
     */
    final class CallbackHandler implements HttpApi.Handler {
        /**
         * Checks run in this order: method, signature headers, timestamp window, then signature
         * verification and decryption. Any failure answers 400 before the payload is trusted.
         */
        @Override
        public HttpApi.Response handle(HttpApi.Request request) {
            // Any method other than POST gets 405 before a header is read.
            if (!"POST".equals(request.method)) {
                return buildResponse(405, callbackMessage("wechat-method-not-allowed"));
            }

            String signature = request.header("Wechatpay-Signature");
            String timestamp = request.header("Wechatpay-Timestamp");
            String nonce = request.header("Wechatpay-Nonce");
            String serialNo = request.header("Wechatpay-Serial");

            // All four signature headers must be present. If even one is absent, the request is
            // rejected before any time or signature check.
            if (signature == null || timestamp == null || nonce == null || serialNo == null) {
                plugin.getLogger().warning(
                        messages.getMessage("log-callback-signature-missing"));
                return buildResponse(400, callbackMessage("wechat-signature-missing"));
            }

            long timestampVal;
            try {
                // A non-numeric header goes to the NumberFormatException branch and gets 400. With
                // a server time of 1000000 seconds, a header of 999650 gives a diff of 350 and is
                // rejected, while 999750 gives 250 and passes.
                timestampVal = Long.parseLong(timestamp);
                // The header holds Unix seconds. More than 300 seconds of drift either way is
                // rejected, which limits replay of old notifications.
                long diff = Math.abs(System.currentTimeMillis() / 1000 - timestampVal);
                if (diff > 300) {
                    plugin.getLogger().warning(
                            messages.getMessage("log-wechat-timestamp-expired",
                                    "diff", String.valueOf(diff)));
                    return buildResponse(400, callbackMessage("wechat-timestamp-expired"));
                }
            } catch (NumberFormatException e) {
                return buildResponse(400, callbackMessage("wechat-timestamp-invalid"));
            }

            Transaction transaction;
            try {
                RequestParam requestParam = new RequestParam.Builder()
                        .serialNumber(serialNo)
                        .signature(signature)
                        .timestamp(timestamp)
                        .nonce(nonce)
                        .body(request.body)
                        .build();

                // A new parser is built for each request from the shared config. A failed cast or
                // a failed parse both land in the catch below and return 400.
                NotificationParser notificationParser = new NotificationParser(
                        new NotificationConfig[] { (NotificationConfig) wechatConfig });
                transaction = notificationParser.parse(requestParam, Transaction.class);
            } catch (Exception e) {
                plugin.getLogger().log(
                        Level.WARNING,
                        messages.getMessage("log-wechat-signature-verify-fail", "error", e.getMessage()),
                        e);
                return buildResponse(400, callbackMessage("wechat-signature-invalid"));
            }

            // Only a verified and decrypted transaction reaches this check, so the trade state
            // comes from the signed payload.
            if (!Transaction.TradeStateEnum.SUCCESS.equals(transaction.getTradeState())) {
                plugin.getLogger().info(
                        messages.getMessage("log-callback-state-error",
                                "state", transaction.getTradeState().name()));
                // Non-success trade states still get 200, which tells WeChat the notification was
                // received. No payment is completed.
                return buildResponse(200, callbackMessage("wechat-callback-success"));
            }

            String orderNum = transaction.getOutTradeNo();
            // Fen are converted back to yuan, for example 1234 becomes 12.34.
            double amount = transaction.getAmount().getTotal() / 100.0;

            // The amount is logged through String.valueOf, so 1234 fen appears as "12.34".
            plugin.getLogger().info(
                    messages.getMessage("log-callback-success",
                            "order", orderNum, "amount", String.valueOf(amount)));

            // Completion runs on the main server thread. The 200 reply goes back before it
            // finishes.
            Bukkit.getScheduler().runTask(plugin,
                    () -> onPaymentSuccess(orderNum, amount));

            // The same success body is returned as for non-success trade states. An error inside
            // onPaymentSuccess cannot change this reply, because that code runs later.
            return buildResponse(200, callbackMessage("wechat-callback-success"));
        }

        private static HttpApi.Response buildResponse(int code, String message) {
            return new HttpApi.Response(code, message);
        }

        /**
         * A configured message overrides these built-in JSON bodies. Unknown keys fall back to a
         * generic FAIL body.
         */
        private String callbackMessage(String key) {
            // A non-empty configured message is returned unchanged. A null or empty one selects
            // the built-in body for the key.
            String message = messages.getMessage(key);
            if (message == null || message.isEmpty()) {
                // For example, a key with no configured text, such as "wechat-timestamp-expired",
                // returns the FAIL body with the message "时间戳过期".
                return switch (key) {
                    case "wechat-callback-success" -> "{\"code\":\"SUCCESS\",\"message\":\"OK\"}";
                    case "wechat-callback-fail" -> "{\"code\":\"FAIL\",\"message\":\"处理失败\"}";
                    case "wechat-signature-missing" -> "{\"code\":\"FAIL\",\"message\":\"签名头缺失\"}";
                    case "wechat-timestamp-expired" -> "{\"code\":\"FAIL\",\"message\":\"时间戳过期\"}";
                    case "wechat-timestamp-invalid" -> "{\"code\":\"FAIL\",\"message\":\"时间戳格式错误\"}";
                    case "wechat-signature-invalid" -> "{\"code\":\"FAIL\",\"message\":\"签名验证失败\"}";
                    case "wechat-method-not-allowed" -> "{\"code\":\"FAIL\",\"message\":\"Method Not Allowed\"}";
                    default -> "{\"code\":\"FAIL\",\"message\":\"Unknown Error\"}";
                };
            }
            return message;
        }
    }
}
