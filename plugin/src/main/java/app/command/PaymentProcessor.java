/*
 * Starts a payment for a player. On the calling thread it checks the ban, amount and daily limits
 * and the pay method, then fires PrePaymentEvent so listeners can cancel or change the amount,
 * method, order id, reward flag and output mode. An order that passes is recorded and sent to the
 * pay service on an async task, and the result goes back to the main thread. There
 * PaymentOrderCreatedEvent is fired and the QR code is shown as text, a map item or a link. A
 * cancelled pre-event, a null QR code and a failed link each fire PaymentFailedEvent; the earlier
 * checks only send a message.
 */
package app.command;

import java.net.URLEncoder;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.event.PaymentFailedEvent;
import org.draridex.yupay.event.PaymentOrderCreatedEvent;
import org.draridex.yupay.event.PrePaymentEvent;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 支付发起处理器
 * 负责所有支付拦截检测（封禁、限额、支付方式）、
 * 调用 PrePaymentEvent 允许 API 修改参数、
 * 生成二维码并发送给玩家。
 */
public final class PaymentProcessor {

    private final Yupay plugin;
    private final YuPayCore core;
    private final MessageManager messages;

    public PaymentProcessor(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.messages = core.getMessageManager();
    }

    /**
     * 发起支付
     *
     * @param player  充值的目标玩家
     * @param amount  支付金额
     * @param payMethodKey   支付渠道 key（null 使用默认）
     * @param sender   命令发送者（用于反馈消息）
     * @param note    传给 PrePaymentEvent 的附加参数
     * @param direct  true 时订单号带 FREE_ 前缀，并传给 PrePaymentEvent
     */
    public final void startPayment(Player player, double amount, String payMethodKey,
                                   CommandSender sender, String note, boolean direct) {
        // 封禁检查
        if (core.getBannedPlayerDAO().isBanned(player.getUniqueId().toString())) {
            // A second synchronous query on the caller's thread; a player banned only by the '*'
            // row gets null and so the reason-less message.
            String reason = core.getBannedPlayerDAO().getBanReason(player.getUniqueId().toString());
            if (reason != null && !reason.isEmpty()) {
                messages.send(sender, "player-banned-reason", "reason", reason);
            } else {
                messages.send(sender, "player-banned");
            }
            return;
        }

        // 最低金额
        double min = core.getMinAmount();
        // The minimum is inclusive: with min 1.0, an amount of 1.0 passes and 0.5 is rejected.
        if (amount < min) {
            messages.send(sender, "amount-below-min", "min", String.valueOf(min));
            return;
        }

        // 最高金额（0 表示不限制）
        double max = core.getMaxAmount();
        // A max of 0 or below turns the upper bound off; an amount equal to max passes.
        if (max > 0 && amount > max) {
            messages.send(sender, "amount-above-max", "max", String.valueOf(max));
            return;
        }

        // 每日累计限额（0 表示不限制）
        double dailyMax = core.getMaxDailyAmount();
        if (dailyMax > 0) {
            // Synchronous query whose total does not include this order. With dailyMax 100 and 80
            // already paid today, an amount of 30 gives 110 and is rejected, while 20 gives
            // exactly 100 and passes.
            double todayTotal = core.getPaymentDAO().getDailyAmount(player.getUniqueId().toString());
            if (todayTotal + amount > dailyMax) {
                messages.send(sender, "daily-limit-exceed", "limit", String.valueOf(dailyMax));
                return;
            }
        }

        // 支付方式检查（如果指定了但找不到）
        if (payMethodKey != null && !core.getPayServiceManager().getServices().containsKey(payMethodKey)) {
            messages.send(sender, "pay-method-not-found");
            messages.sendNotice(sender, "available-pay-methods", "methods",
                    String.join(", ", core.getPayServiceManager().getServices().keySet()));
            return;
        }

        // 使用默认支付方式如果没指定
        String payMethod = payMethodKey != null ? payMethodKey : core.getPayServiceManager().defaultPayMethod;

        // 生成预订单号：[FREE_]MC时间戳UUID前8位
        String preOrderId = (direct ? "FREE_" : "") + "MC" + System.currentTimeMillis()
                + player.getUniqueId().toString().substring(0, 8);

        // 触发 PrePaymentEvent，允许 API 修改金额、渠道、订单号、是否计入奖励
        PrePaymentEvent preEvent = new PrePaymentEvent(player, amount, payMethod, preOrderId, direct, note);
        // callEvent runs all listeners synchronously before this method reads any values back from
        // the event.
        Bukkit.getPluginManager().callEvent(preEvent);

        // 如果被 API 取消，发送取消原因并返回
        if (preEvent.isCancelled()) {
            String reason = preEvent.getCancelReason();
            if (reason != null && !reason.isEmpty()) {
                // A custom cancel reason is colorized and sent as-is instead of going through a
                // message key.
                sender.sendMessage(MessageManager.colorize(reason));
            } else {
                messages.send(sender, "payment-cancelled-by-plugin");
            }
            // 通知其他插件支付已取消（调用 PaymentFailedEvent）
            firePaymentFailed(player, preOrderId, "PrePaymentEvent cancelled", payMethod);
            return;
        }

        // 使用事件可能被修改的值继续后续流程
        double finalAmount = preEvent.getAmount();
        String finalPayMethod = preEvent.getPayMethod();
        String finalOrderId = preEvent.getOrderId();
        boolean finalNoReward = preEvent.isNoReward();
        String finalOutputMode = preEvent.getOutputMode();

        messages.send(sender, "creating-order");

        // 异步：记录、调用 API
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // 在异步线程中记录到数据库
            core.getPaymentDAO().recordPayment(player.getUniqueId(), player.getName(), finalAmount, finalOrderId, finalPayMethod);

            // 调用支付渠道创建订单，返回二维码内容
            PayService service = core.getPayServiceManager();
            // createOrder runs on the async thread; a null result is treated as order failure in
            // the main-thread task.
            String qrCodeContent = service.createOrder(finalPayMethod, player.getName(), finalAmount, finalOrderId);

            // Events, inventory changes and messages go back to the main thread through runTask.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (qrCodeContent != null) {
                    // 触发 PaymentOrderCreatedEvent（二维码已生成）
                    PaymentOrderCreatedEvent orderEvent = new PaymentOrderCreatedEvent(
                            player.getUniqueId(), player.getName(),
                            finalAmount, finalPayMethod, finalOrderId, qrCodeContent, finalNoReward);
                    Bukkit.getPluginManager().callEvent(orderEvent);

                    // 如果不计入奖励，通知玩家
                    if (finalNoReward) {
                        messages.sendNotice(sender, "pay-no-reward");
                    }

                    if ("text".equalsIgnoreCase(finalOutputMode)) {
                        int size = core.getPluginConfig().get("qrcode.text-qr-size");
                        String black = core.getPluginConfig().get("qrcode.text-black-char", "██");
                        // The QR is rendered as rows of text using the configured block character
                        // for dark modules.
                        String textQr = QrCodeUtil.renderText(qrCodeContent, size, black);
                        messages.sendNotice(sender, "order-success");
                        messages.sendNotice(sender, "qr-text-header");
                        // Each QR row is sent as its own chat line so the grid stays aligned.
                        String[] lines = textQr.split("\n");
                        for (String line : lines) {
                            sender.sendMessage(line);
                        }
                    } else if ("map".equalsIgnoreCase(finalOutputMode)) {
                        boolean mapSuccess = false;
                        // A negative id means no map was made; a failure in any of the three steps
                        // below leaves mapSuccess false and triggers the link fallback.
                        int mapId = QrCodeUtil.getMapId(qrCodeContent);
                        if (mapId >= 0) {
                            ItemStack map = QrCodeUtil.createMapItem(mapId);
                            if (map != null) {
                                // bindMap's result alone decides whether the map counts as
                                // delivered.
                                boolean locked = core.getLockManager().bindMap(player, finalOrderId, map, mapId);
                                if (locked) {
                                    mapSuccess = true;
                                }
                            }
                        }
                        if (mapSuccess) {
                            messages.send(sender, "order-success");
                            messages.sendNotice(sender, "map-given");
                        } else {
                            // 地图生成或发送失败，自动回退到链接二维码
                            messages.sendNotice(sender, "map-give-failed");
                            plugin.getLogger().warning("[YuPay] 地图二维码发送失败，已自动回退为链接二维码。");
                            // The link fallback reuses the same QR content as the link mode.
                            boolean linkOk = sendQrLink(sender, finalAmount, qrCodeContent);
                            if (!linkOk) {
                                messages.send(sender, "order-failed");
                                firePaymentFailed(player, finalOrderId, "Map output failed and link fallback failed", finalPayMethod);
                                // Returning here skips the pay-method display and the sound.
                                return;
                            }
                        }
                    } else {
                        // Any output mode other than text or map, null included, uses the link.
                        if (!sendQrLink(sender, finalAmount, qrCodeContent)) {
                            messages.send(sender, "order-failed");
                            firePaymentFailed(player, finalOrderId, "QR URL encoding failed", finalPayMethod);
                            return;
                        }
                    }

                    // 支付方式 + 音效（地图模式下跳过等待支付消息）
                    messages.sendNotice(sender, "pay-method-display", "method",
                            core.getPayServiceManager().getService(finalPayMethod).getDisplayName());
                    // Map mode skips the "waiting" notice because the player already holds the QR
                    // map.
                    if (!"map".equalsIgnoreCase(finalOutputMode)) {
                        messages.sendNotice(sender, "waiting");
                    }
                    SoundUtils.play(player, "NOTE_PLING", 1f);
                } else {
                    messages.send(sender, "order-failed");
                    firePaymentFailed(player, finalOrderId, "Null QR code from platform", finalPayMethod);
                }
            });
        });
    }

    /**
     * 链接二维码发送辅助方法（链接模式及地图回退共用）
     * @return true 表示二维码链接已成功生成并发送
     */
    private boolean sendQrLink(CommandSender sender, double amount, String qrCodeContent) {
        // The URL-encoded content is appended straight to the configured base, so a custom api-url
        // must end where the data value begins.
        String qrApi = core.getPluginConfig().get("qrcode.api-url",
                "https://api.qrserver.com/v1/create-qr-code/?size=200x200&data=");
        try {
            // Form-style UTF-8 encoding, so spaces become '+' and reserved characters are
            // percent-escaped.
            String encoded = URLEncoder.encode(qrCodeContent, "UTF-8");
            String qrUrl = qrApi + encoded;
            TextComponent component = messages.buildLinkComponent(sender, amount, qrUrl);
            // The success line is sent before the clickable link component.
            messages.send(sender, "order-success");
            MessageManager.sendComponent(sender, component);
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning(messages.getMessage("log-qr-url-failed", "error", e.getMessage()));
            return false;
        }
    }

    /**
     * 触发 PaymentFailedEvent，通知其他插件订单创建失败
     */
    private void firePaymentFailed(Player player, String orderId, String reason, String payMethod) {
        // The event is built on the calling thread and fired from an async task, so its listeners
        // run off the main thread.
        PaymentFailedEvent failedEvent = new PaymentFailedEvent(
                player.getUniqueId(), player.getName(), orderId, reason, payMethod);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Bukkit.getPluginManager().callEvent(failedEvent);
        });
    }
}
