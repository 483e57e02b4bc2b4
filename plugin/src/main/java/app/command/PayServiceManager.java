/*
 * Keeps the payment providers that config enables and dispatches orders and payment callbacks to
 * them. The constructor adds only the providers whose "<name>.enabled" is true, alipay first and
 * then wechat, into an insertion-ordered map, and then picks the default method from that map.
 * createOrder looks the provider up by method name. start() runs one HTTP server with each
 * provider's callback handler on the path of its notify-url, and stop() shuts it down. All of them
 * share the services map, and stop only has work to do after a successful start.
 */
package app.command;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 支付服务管理器：按配置创建支付渠道，并启动回调 HTTP 服务
 */
public final class PayServiceManager implements PayService {

    private final Yupay plugin;
    private final MessageManager messages;
    private final Map<String, PayProvider> services = new LinkedHashMap<>();
    private HttpApi callbackServer;

    /**
     * Public and mutable. The constructor sets it to the configured method when that provider is
     * enabled, and otherwise to the first enabled one.
     */
    public String defaultPayMethod;

    public PayServiceManager(Yupay plugin) {
        this.plugin = plugin;
        this.messages = YuPayCore.getInstance().getMessageManager();
        addProvider("alipay", AlipayProvider::new);
        addProvider("wechat", WechatPayProvider::new);
        // 默认支付方式不可用时使用第一个启用的渠道
        String configured = plugin.getConfig().getString("pay.default-method", "alipay");
        if (services.containsKey(configured)) {
            this.defaultPayMethod = configured;
        } else {
            // For example, a configured "wechat" with only alipay enabled gives "alipay". With no
            // provider enabled, the configured name is kept even though no provider backs it, so
            // createOrder returns null for it.
            this.defaultPayMethod = services.isEmpty() ? configured : services.keySet().iterator().next();
        }
    }

    private void addProvider(String name, Function<Yupay, PayProvider> factory) {
        if (!plugin.getConfig().getBoolean(name + ".enabled", false)) {
            return;
        }
        // Throwable is caught so that a provider that fails to build is logged and skipped, and
        // the other providers are still added.
        try {
            services.put(name, factory.apply(plugin));
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, messages.getMessage("log-pay-provider-failed", "method", name), t);
        }
    }

    /**
     * Returns the internal map itself rather than a copy, so changes made through it also change
     * what createOrder dispatches to.
     */
    public Map<String, PayProvider> getServices() {
        return services;
    }

    public PayProvider getService(String name) {
        return services.get(name);
    }

    @Override
    public String createOrder(String payMethod, String playerName, double amount, String orderId) {
        PayProvider provider = services.get(payMethod);
        if (provider == null) {
            return null;
        }
        return provider.createOrder(playerName, amount, orderId);
    }

    /**
     * 启动回调服务：每个渠道的回调处理器挂在其 notify-url 的路径上
     */
    public void start() {
        // With no enabled provider no server is started and callbackServer stays null, so stop()
        // does nothing.
        if (services.isEmpty()) {
            return;
        }
        String host = plugin.getConfig().getString("callback.host", "0.0.0.0");
        int port = plugin.getConfig().getInt("callback.port", 8080);
        try {
            HttpApi server = new HttpApi(host, port, plugin.getLogger());
            for (Map.Entry<String, PayProvider> entry : services.entrySet()) {
                String path = notifyPath(entry.getKey());
                server.register(path, entry.getValue().createCallbackHandler());
            }
            server.start();
            // The field is set only after server.start() returns. If any step throws, including a
            // malformed notify-url, no handler is served and callbackServer stays null.
            this.callbackServer = server;
            plugin.getLogger().info(messages.getMessage("log-callback-server-started", "host", host, "port", String.valueOf(port)));
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.getMessage("log-callback-server-failed", "port", String.valueOf(port), "error", String.valueOf(e.getMessage())), e);
        }
    }

    private String notifyPath(String name) {
        String url = plugin.getConfig().getString(name + ".notify-url", "http://your-server.com:8080/pay/" + name + "/notify");
        String path = URI.create(url).getPath();
        return path == null || path.isEmpty() ? "/pay/" + name + "/notify" : path;
    }

    public void stop() {
        if (callbackServer != null) {
            callbackServer.stop();
            // Clearing the field makes a second stop() call do nothing.
            callbackServer = null;
        }
    }
}
