/*
 * Each payment channel extends this class with order creation, refunds and its callback handler,
 * and shares onPaymentSuccess. That method marks the order successful in the DAO and reads the
 * player from the stored order row. It then either completes a pending redeem code or pays the
 * standard reward in the configured economy and runs the on-payment console commands. Finally it
 * releases the QR map, notifies the player if online and fires PaymentCompletedEvent.
 */
package app.command;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.event.PaymentCompletedEvent;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 支付渠道基类：下单、退款、回调处理器，以及两个渠道共用的支付完成流程
 */
public abstract class PayProvider {

    protected final Yupay plugin;
    protected final MessageManager messages;

    private final String displayName;

    protected PayProvider(Yupay plugin, String displayName) {
        this.plugin = plugin;
        // The message manager is taken from the core at construction, so the core must have
        // created it before any provider is built.
        this.messages = YuPayCore.getInstance().getMessageManager();
        this.displayName = displayName;
    }

    public final String getDisplayName() {
        return displayName;
    }

    /**
     * @return 二维码内容，失败时为 null
     */
    public abstract String createOrder(String player, double amount, String orderNo);

    public abstract boolean refund(String orderNo, double refundAmount, double originalAmount);

    public abstract HttpApi.Handler createCallbackHandler();

    /**
     * 支付完成（主线程）。网关会重复通知，只有把订单从 PENDING 改为 SUCCESS 的那一次继续执行。
     */
    public final void onPaymentSuccess(String orderId, double amount) {
        YuPayCore yuPay = YuPayCore.getInstance();
        PaymentDAO dao = yuPay.getPaymentDAO();
        // A missing DAO also stops here, before any reward, message or event.
        if (dao == null || !dao.markSuccess(orderId)) {
            return;
        }
        Map<String, Object> order = dao.findOrder(orderId);
        // The order row must hold a UUID string; a malformed one makes UUID.fromString throw.
        UUID uuid = UUID.fromString(String.valueOf(order.get("uuid")));
        String playerName = String.valueOf(order.get("name"));
        String payMethod = String.valueOf(order.get("pay_method"));
        Player player = Bukkit.getPlayer(uuid);
        // Orders whose id starts with FREE_ get no standard reward, but still release the map,
        // send the message and fire the event with noReward set.
        boolean noReward = orderId.startsWith("FREE_");

        // Removing the pending code means a redeem order is completed at most once.
        String code = yuPay.getPendingRedeemOrders().remove(orderId);
        if (code != null) {
            // 兑换码订单：完成兑换，不发放标准奖励
            if (player != null) {
                yuPay.getRedeemCodeManager().redeemFree(player, code, amount, orderId);
            } else {
                // With the player offline the code is only logged, not redeemed, and its pending
                // entry has already been removed.
                plugin.getLogger().warning(messages.getMessage("log-redeem-player-offline",
                        "player", playerName, "code", code, "order", orderId));
            }
        } else if (!noReward) {
            // The reward is the amount times the exchange rate, e.g. 6.00 at rate 10 gives 60
            // points.
            double points = amount * yuPay.getExchangeRate();
            // A false result from give means that economy is absent; it is logged and the commands
            // and remaining steps still run.
            if (yuPay.isEconomyEnabled() && !EconomyHook.give(uuid, yuPay.getEconomyType(), points, "payment")) {
                plugin.getLogger().warning(messages.getMessage("log-economy-not-hooked", "type", String.valueOf(yuPay.getEconomyType())));
            }
            if (yuPay.isCommandsEnabled()) {
                runPaymentCommands(playerName, amount, points, orderId);
            }
        }

        if (yuPay.getLockManager() != null) {
            // Called whether or not the player is online or has a lock; release handles both
            // cases.
            yuPay.getLockManager().release(orderId);
        }
        if (player != null) {
            messages.send(player, "payment-success", "amount", String.format(Locale.US, "%.2f", amount), "order", orderId);
            SoundUtils.play(player, "ORB_PICKUP", 1f);
        }
        // The event fires for offline players too, carrying the name and payment method stored
        // with the order.
        Bukkit.getPluginManager().callEvent(new PaymentCompletedEvent(uuid, playerName, orderId, amount, payMethod, noReward));
    }

    /**
     * 占位符与 commands.on-refund 相同：{player} {amount} {points} {order}
     */
    private void runPaymentCommands(String playerName, double amount, double points, String orderId) {
        List<String> commands = plugin.getConfig().getStringList("commands.on-payment");
        for (String cmd : commands) {
            // Amounts get two decimals in Locale.US, so 60 points appear as 60.00 in the commands.
            String replaced = cmd.replace("{player}", playerName)
                    .replace("{amount}", String.format(Locale.US, "%.2f", amount))
                    .replace("{points}", String.format(Locale.US, "%.2f", points))
                    .replace("{order}", orderId);
            // Each command runs as the console, so it does not depend on the player's permissions.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), replaced);
        }
    }
}
