/*
 * Carries out refunds of SUCCESS payment orders and handles reviewable refund requests. refund
 * makes callers for the same order id take turns through a counted monitor map. processRefund then
 * finds how much was already refunded, from the refund log or else the stored amount, and clamps
 * the request to what remains. It asks a pay provider to refund, and only after that succeeds does
 * it write the new total and status, log the refund, notify, run configured commands and fire a
 * RefundCompletedEvent. Reviewing a request updates its status and, on approval, schedules refund
 * asynchronously.
 */
package app.command;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.event.RefundCompletedEvent;
import org.draridex.yupay.internal.YuPayCore;

public class RefundManager {

    /**
     * Id that parseUuid hands to RefundCompletedEvent when a sender or payer id is CONSOLE, null
     * or not a UUID.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    private final Yupay plugin;
    private final YuPayCore core;
    public final PaymentDAO paymentDao;
    private final RefundLogDAO refundLogDao;
    public final RefundRequestDAO refundRequestDao;
    private final MessageManager messageManager;
    /**
     * One monitor per normalized order id, holding the number of callers that use it. Entries
     * exist only while a refund for that order is running or waiting.
     */
    private final Map<String, int[]> locks = new ConcurrentHashMap<>();

    /**
     * Every DAO and the message manager come from the YuPayCore singleton once, so that instance
     * must exist before this is constructed.
     */
    public RefundManager(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.paymentDao = core.getPaymentDAO();
        this.refundLogDao = core.getRefundLogDAO();
        this.refundRequestDao = core.getRefundRequestDAO();
        this.messageManager = core.getMessageManager();
    }

    // ---- 公共入口 ----

    public final void refund(CommandSender sender, String orderId, double requestedAmount) {
        // Concurrent callers for the same order get the same monitor, so their processRefund
        // calls run one after another.
        Object orderLock = acquireLock(orderId);
        try {
            synchronized (orderLock) {
                processRefund(sender, orderId, requestedAmount);
            }
        } finally {
            // Runs in finally so the map entry goes even when processing throws. It is removed
            // only when no other caller holds or waits for this monitor.
            releaseLock(orderId, orderLock);
        }
    }

    /**
     * Caller must hold the order's monitor; each early exit sends its own message key and returns
     * before any provider call or database write.
     */
    private void processRefund(CommandSender sender, String orderId, double requestedAmount) {
        Map<String, Object> order = this.paymentDao.findOrder(orderId);
        if (order == null) {
            this.messageManager.send(sender, "refund-order-not-found");
            return;
        }

        String orderStatus = String.valueOf(order.get("status"));
        if (!"SUCCESS".equalsIgnoreCase(orderStatus)) {
            this.messageManager.send(sender, "refund-order-not-success");
            return;
        }

        double originalAmount = toDouble(order.get("amount"));
        RefundStatus refundStatus = loadRefundStatus(orderId, originalAmount);
        if (refundStatus.isFullyRefunded()) {
            this.messageManager.send(sender, "refund-already-refunded");
            return;
        }

        // A request at or below 0.001, such as the -1 stored by requestRefund, takes the whole
        // remainder; e.g. original 50, refunded 20, request 40 gives min(40, 30) = 30.
        double refundAmount = clampRefundable(requestedAmount, refundStatus.remainingAmount);
        if (refundAmount <= 0.001D) {
            this.messageManager.send(sender, "refund-exceeds-original");
            return;
        }

        // The external refund comes before any database write, so a provider failure leaves the
        // stored totals and the log unchanged.
        if (!refundExternally(orderId, refundAmount, originalAmount)) {
            this.messageManager.send(sender, "refund-external-failed");
            return;
        }

        // Capped at the original; e.g. 30 refunded plus 20 on an order of 50 gives 50 and
        // FULL_REFUND, while 30 plus 10 gives 40 and PARTIAL_REFUND.
        double updatedRefundTotal = clampAmount(refundStatus.refundedAmount + refundAmount, originalAmount);
        String refundStatusStr = refundStatusFor(updatedRefundTotal, originalAmount);
        this.paymentDao.updateRefund(orderId, refundStatusStr, updatedRefundTotal, System.currentTimeMillis());

        String senderUuid = playerIdOf(sender);
        String senderName = senderNameOf(sender);
        String payService = this.paymentDao.getPayService(orderId);
        // This log row is what loadRefundStatus sums for later refunds of the same order, in
        // preference to the stored refund_amount.
        this.refundLogDao.log(senderUuid, orderId, refundAmount, originalAmount, payService);

        String playerUuid = String.valueOf(order.get("uuid"));
        String playerName = String.valueOf(order.get("name"));
        // Points are reported as 0 here and in the refund commands.
        this.messageManager.send(
                sender, "refund-success",
                "order", orderId, "amount", String.format(Locale.US, "%.2f", refundAmount), "player", playerName, "points",
                "0");
        notifyPlayerRefunded(playerUuid, refundAmount);
        // Commands are scheduled after the database and log writes, so a failing command does not
        // roll back the refund.
        runRefundCommands(playerName, refundAmount, orderId);

        playOrbSound(sender);
        fireRefundEvent(senderUuid, senderName, orderId, refundAmount, originalAmount, playerUuid, playerName);
    }

    /**
     * A recorded service that is not blank or unknown is the only one asked, and a missing
     * provider counts as failure; otherwise every registered provider is tried in map order until
     * one reports success.
     */
    private boolean refundExternally(String orderId, double refundAmount, double originalAmount) {
        String payService = this.paymentDao.getPayService(orderId);
        if (payService != null && !payService.trim().isEmpty() && !"unknown".equalsIgnoreCase(payService)) {
            PayProvider provider = this.core.getPayServiceManager().getService(payService);
            if (provider == null) return false;
            return provider.refund(orderId, refundAmount, originalAmount);
        }

        for (PayProvider provider : this.core.getPayServiceManager().getServices().values()) {
            if (provider.refund(orderId, refundAmount, originalAmount)) return true;
        }
        return false;
    }

    /**
     * 创建一条 PENDING 退款审核申请。订单必须存在且为 SUCCESS；amount 为 -1（或 0.001 以下）表示
     * 审核通过时退还剩余全部。
     *
     * @return 申请 id，失败时 -1
     */
    public final long requestRefund(String orderId, double amount, String reason, CommandSender sender) {
        Map<String, Object> order = this.paymentDao.findOrder(orderId);
        if (order == null || !"SUCCESS".equalsIgnoreCase(String.valueOf(order.get("status")))) return -1;
        // Any amount at or below 0.001 is stored as -1, which clampRefundable reads at approval
        // time as the whole remainder then left.
        double requested = amount > 0.001D ? amount : -1;
        return this.refundRequestDao.createRequest(playerIdOf(sender), orderId, requested, toDouble(order.get("amount")), reason);
    }

    /**
     * Returns false with no other effect when the status update does not apply; if the request row
     * cannot be read back it still returns true without refunding or notifying.
     */
    public final boolean reviewRefundRequest(long requestId, CommandSender reviewer, boolean approved) {
        String reviewerId = playerIdOf(reviewer);
        String newStatus = approved ? "APPROVED" : "REJECTED";
        if (!this.refundRequestDao.updateStatus(requestId, reviewerId, newStatus)) return false;

        Map<String, Object> request = this.refundRequestDao.findRequest(requestId);
        if (request != null) {
            String orderId = String.valueOf(request.get("order_id"));
            double amount = toDouble(request.get("requested_amount"));
            if (approved) {
                // The refund runs later on another thread with the stored amount, and its messages
                // go to the reviewer, so a true return does not mean the refund itself succeeded.
                Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> refund(reviewer, orderId, amount));
            }
            String requesterUuid = String.valueOf(request.get("requester"));
            // Console requests have no player to tell; other ids are parsed and only an online
            // player is messaged.
            if (!"CONSOLE".equals(requesterUuid)) {
                try {
                    Player player = Bukkit.getPlayer(UUID.fromString(requesterUuid));
                    if (player != null && player.isOnline()) {
                        if (approved) {
                            this.messageManager.send(
                                    player, "refund-request-approved", "id",
                                    String.valueOf(requestId)
                            );
                        } else {
                            this.messageManager.send(
                                    player, "refund-request-rejected", "id",
                                    String.valueOf(requestId)
                            );
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                    // Requester is not a valid UUID; no player to notify.
                }
            }
        }
        return true;
    }

    // ---- 退款状态 ----

    public static final class RefundStatus {
        private final String status;
        final double refundedAmount;
        public final double remainingAmount;

        private RefundStatus(String status, double refundedAmount, double originalAmount) {
            // The remainder is floored at 0, so a refunded total above the original, which
            // clampAmount allows when the original is 0 or less, still gives 0.
            this.status = status == null ? "NONE" : status;
            this.refundedAmount = refundedAmount;
            this.remainingAmount = Math.max(0D, originalAmount - refundedAmount);
        }

        /**
         * A remainder of 0.001 or less counts as fully refunded, so tiny floating-point leftovers
         * from summed refunds cannot be refunded again.
         */
        public final boolean isFullyRefunded() {
            return this.remainingAmount <= 0.001D;
        }
    }

    /**
     * Whenever the log has rows, their sum is the refunded total; the refund_amount column is used
     * only when no rows exist, and either value is clamped to the range 0 to original.
     */
    private RefundStatus loadRefundStatus(String orderId, double originalAmount) {
        Map<String, Object> orderData = this.paymentDao.findRefundInfo(orderId);
        String status = "NONE";
        double fallbackRefunded = 0.0;
        if (orderData != null) {
            Object statusObj = orderData.get("refund_status");
            if (statusObj != null) status = String.valueOf(statusObj);
            fallbackRefunded = toDouble(orderData.get("refund_amount"));
        }
        double logged = 0.0;
        int logCount = this.refundLogDao.countRefunds(orderId);
        if (logCount > 0) {
            logged = this.refundLogDao.sumRefunded(orderId);
        }
        double refunded = clampAmount(logCount > 0 ? logged : fallbackRefunded, originalAmount);
        // A FULL_REFUND status with a shorter logged total only logs a warning; e.g. status
        // FULL_REFUND, logged 30, original 50 leaves 20 refundable.
        if ("FULL_REFUND".equalsIgnoreCase(status) && refunded < originalAmount - 0.001D) {
            this.plugin.getLogger().warning(
                    "[YuPay] 检测到订单退款状态与累计日志不一致，已按累计日志继续处理。订单: "
                            + orderId + ", status=" + status + ", logged="
                            + String.format(Locale.US, "%.2f", refunded) + ", original="
                            + String.format(Locale.US, "%.2f", originalAmount));
        }
        return new RefundStatus(status, refunded, originalAmount);
    }

    /**
     * E.g. remaining 12.5: request -1 gives 12.5, request 5 gives 5, request 20 gives 12.5;
     * remaining 0.0005 gives 0 for any request.
     */
    public static double clampRefundable(double requestedAmount, double remainingAmount) {
        if (remainingAmount <= 0.001D) return 0.0;
        if (requestedAmount <= 0.001D) return remainingAmount;
        return Math.min(requestedAmount, remainingAmount);
    }

    /**
     * Same 0.001 tolerance, so 49.9995 refunded of 50 already counts as FULL_REFUND.
     */
    private static String refundStatusFor(double refundedAmount, double originalAmount) {
        if (refundedAmount >= originalAmount - 0.001D) return "FULL_REFUND";
        if (refundedAmount > 0.001D) return "PARTIAL_REFUND";
        return "NONE";
    }

    /**
     * With an original of 0 or less the upper cap is skipped and only negatives are corrected.
     */
    private static double clampAmount(double amount, double originalAmount) {
        if (amount < 0.0) return 0.0;
        if (originalAmount > 0.0 && amount > originalAmount) return originalAmount;
        return amount;
    }

    /**
     * compute runs atomically per key, so creating the shared int[] and counting this caller
     * cannot race with releaseLock; that array is the object refund synchronizes on.
     */
    private Object acquireLock(String orderId) {
        String key = normalizeOrderId(orderId);
        return this.locks.compute(key, (k, lock) -> {
            int[] held = lock != null ? lock : new int[1];
            held[0]++;
            return held;
        });
    }

    private void releaseLock(String orderId, Object lock) {
        // A different array under the key is left alone; otherwise the count drops and the entry
        // is removed at 0, e.g. two callers give count 2, the first release leaves 1 and the
        // second removes the entry.
        this.locks.computeIfPresent(normalizeOrderId(orderId), (k, held) -> held != lock || --held[0] > 0 ? held : null);
    }

    /**
     * Null, empty and blank ids share the UNKNOWN key and so one monitor; surrounding spaces are
     * ignored, so " A1 " and "A1" take turns together.
     */
    private static String normalizeOrderId(String orderId) {
        return orderId == null || orderId.trim().isEmpty() ? "UNKNOWN" : orderId.trim();
    }

    /**
     * The CONSOLE marker is what reviewRefundRequest and parseUuid test for.
     */
    public static String playerIdOf(CommandSender sender) {
        if (sender instanceof Player) return ((Player) sender).getUniqueId().toString();
        return "CONSOLE";
    }

    private static String senderNameOf(CommandSender sender) {
        if (sender instanceof Player) return sender.getName();
        return "Console";
    }

    /**
     * CONSOLE, null and malformed ids all map to NIL_UUID, so the event never gets a null id.
     */
    private static UUID parseUuid(String uuid) {
        if (uuid == null || "CONSOLE".equals(uuid)) return NIL_UUID;
        try {
            return UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            return NIL_UUID;
        }
    }

    /**
     * The payer id comes from String.valueOf on the order row, so a missing value becomes the text
     * null, fails to parse and is skipped without a message.
     */
    private void notifyPlayerRefunded(String playerUuid, double refundedAmount) {
        try {
            UUID uuid = UUID.fromString(playerUuid);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                this.messageManager.send(
                        player, "refund-player-notify",
                        "amount", String.format(Locale.US, "%.2f", refundedAmount)
                );
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    private static void playOrbSound(CommandSender sender) {
        if (sender instanceof Player) {
            SoundUtils.play((Player) sender, "ORB_PICKUP", 1.0f);
        }
    }

    /**
     * Fired after the database and log writes, so listeners see the refund already recorded.
     */
    private static void fireRefundEvent(String senderUuid, String senderName, String orderId, double refundAmount, double originalAmount, String playerUuid, String playerName) {
        RefundCompletedEvent event = new RefundCompletedEvent(parseUuid(senderUuid), senderName, orderId, refundAmount, originalAmount, parseUuid(playerUuid), playerName, false);
        Bukkit.getPluginManager().callEvent(event);
    }

    // ---- 工具方法 ----

    public static double toDouble(Object value) {
        // E.g. "12.50" gives 12.5, while null and "abc" give 0.0.
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value == null) return 0.0;
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private void runRefundCommands(String playerName, double amount, String orderId) {
        // Read from config at each refund; an empty list schedules nothing.
        List<String> commands = this.plugin.getConfig().getStringList("commands.on-refund");
        if (commands.isEmpty()) return;
        Bukkit.getScheduler().runTaskAsynchronously(
                this.plugin, () -> {
                    for (String cmd : commands) {
                        // Placeholders are replaced as plain text, e.g. "give {player} {amount}"
                        // with Steve and 12.5 becomes "give Steve 12.50"; each result is
                        // dispatched as console on the main thread through runTask.
                        String replaced = cmd.replace("{player}", playerName)
                                .replace("{amount}", String.format(Locale.US, "%.2f", amount))
                                .replace("{points}", String.format(Locale.US, "%.2f", 0.0D))
                                .replace("{order}", orderId);
                        Bukkit.getScheduler().runTask(this.plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), replaced));
                    }
                }
        );
    }
}
