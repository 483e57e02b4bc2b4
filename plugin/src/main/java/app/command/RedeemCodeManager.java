/*
 * Coordinates redeem-code use between commands, payment events and the code table. A paid
 * redemption expects the code already held in redeemLocks, puts the player's code in
 * awaitingOrders and calls processPayment. onPrePayment moves that code into the core's
 * pending-order map under the order id, and later redeemFree or onPaymentFailed removes the entry
 * and frees the lock. redeemLocks and lastRedeemTimes are shared with callers and swept each
 * second by the task that start() schedules; stop() cancels that task and clears all three maps.
 * The static helpers parse expiry times, integers and status labels for the commands.
 */
package app.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.event.PaymentFailedEvent;
import org.draridex.yupay.event.PrePaymentEvent;
import org.draridex.yupay.event.RedeemCodeLifetimeEvent;
import org.draridex.yupay.event.RedeemCodeRedeemedEvent;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Runs redemptions: free codes are granted at once; a paid code is locked to one player, starts a
 * FREE_ payment order and is granted when that order completes (the completion calls redeemFree).
 * Stale locks are freed by a repeating task after {@code redeem-code.lock-timeout} seconds.
 */
public class RedeemCodeManager implements Listener {

    /**
     * Used with matches(), so the whole trimmed, lowercased text must be one number followed by
     * one unit letter: "7d" and "7D" pass, while "7d2h" and "1.5h" do not.
     */
    private static final Pattern DURATION = Pattern.compile("(\\d+)([smhdw])");

    private final Yupay plugin;
    private final YuPayCore core;
    public final MessageManager messageManager;
    public final RedeemCodeDAO redeemCodeDAO;
    /** code -> UUID of the player whose paid redemption holds the code. */
    public final Map<String, UUID> redeemLocks = new ConcurrentHashMap<>();
    /** code -> millis when the lock was taken or last refreshed. */
    public final Map<String, Long> lastRedeemTimes = new ConcurrentHashMap<>();
    /**
     * player UUID -> code while processPayment runs for a redemption; PrePaymentEvent takes the
     * entry out and records the order id.
     */
    private final Map<UUID, String> awaitingOrders = new ConcurrentHashMap<>();
    /**
     * Null while no sweep is scheduled; stop() sets it back to null after cancelling it.
     */
    private BukkitTask cleanupTask;

    public RedeemCodeManager(Yupay plugin, RedeemCodeDAO redeemCodeDAO) {
        this.plugin = plugin;
        // The core singleton must already exist here, since the message manager is taken from it.
        this.core = YuPayCore.getInstance();
        this.messageManager = core.getMessageManager();
        this.redeemCodeDAO = redeemCodeDAO;
    }

    // ---- 生命周期 ----

    public final void start() {
        // Cancels any earlier sweep, so calling start() twice never leaves two repeating tasks.
        // Because stop() also clears the maps, a restart drops every current lock and waiting
        // order.
        stop();
        // Checked once a second; the check only walks the lock map.
        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, this::freeStaleLocks, 20L, 20L);
    }

    public final void stop() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        redeemLocks.clear();
        lastRedeemTimes.clear();
        awaitingOrders.clear();
    }

    /**
     * The keys are copied first because releaseLock removes entries from redeemLocks during the
     * loop. A lock with no timestamp counts as stale at once. With the default 300 s, a lock
     * refreshed at time t is freed by the first run after t + 300000 ms.
     */
    private void freeStaleLocks() {
        // A fractional setting works: 1.5 seconds gives 1500 ms, and the cast drops any fraction
        // of a millisecond.
        long timeoutMillis = (long) (lockTimeoutSeconds() * 1000L);
        long now = System.currentTimeMillis();
        for (String code : new ArrayList<>(redeemLocks.keySet())) {
            Long since = lastRedeemTimes.get(code);
            if (since == null || now - since > timeoutMillis) {
                releaseLock(code);
            }
        }
    }

    private double lockTimeoutSeconds() {
        ConfigView config = core.getPluginConfig();
        // Falls back to 300 seconds when there is no config or the key is missing.
        return config != null ? config.getDouble("redeem-code.lock-timeout", 300) : 300;
    }

    // ---- 锁 ----

    public final boolean isLocked(String code) {
        // The null check matters because ConcurrentHashMap throws NullPointerException for a null
        // key.
        return code != null && redeemLocks.containsKey(code);
    }

    public final UUID getLockOwner(String code) {
        return code != null ? redeemLocks.get(code) : null;
    }

    /**
     * Frees the lock on a code and forgets the payment orders still waiting for it.
     */
    private void releaseLock(String code) {
        redeemLocks.remove(code);
        lastRedeemTimes.remove(code);
        // Removes by value, so every pending order id mapped to this code is dropped, not just
        // one.
        core.getPendingRedeemOrders().values().removeIf(code::equals);
    }

    // ---- 兑换 ----

    /**
     * 付费兑换：为已加锁的兑换码发起 FREE_ 支付订单（不计标准奖励）。
     */
    public final void redeem(Player player, String code, double amount) {
        UUID uuid = player.getUniqueId();
        // Must be in place before processPayment, because onPrePayment takes the code out of this
        // map by the player's UUID.
        awaitingOrders.put(uuid, code);
        // Refreshes the lock time so the stale-lock sweep counts from the start of this payment.
        lastRedeemTimes.put(code, System.currentTimeMillis());
        try {
            core.processPayment(player, amount, null, player, core.getDefaultOutputMode(), true);
        } finally {
            // Still present: no PrePaymentEvent went through, so the payment was refused or
            // cancelled and the code is freed at once.
            if (awaitingOrders.remove(uuid, code)) {
                releaseLock(code);
            }
        }
    }

    /**
     * MONITOR with ignoreCancelled means this runs after other listeners and only for payments
     * nobody cancelled. A cancelled payment keeps its awaiting entry, so redeem's finally block
     * frees the lock.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPrePayment(PrePaymentEvent event) {
        // Keyed by player, so a player has at most one awaiting redemption. A payment event for a
        // player with none leaves the pending map untouched.
        String code = awaitingOrders.remove(event.getPlayer().getUniqueId());
        if (code != null) {
            core.getPendingRedeemOrders().put(event.getOrderId(), code);
        }
    }

    /**
     * Fired from an async task: the pending order is dropped at once, the lock is freed and the
     * player told on the main thread.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPaymentFailed(PaymentFailedEvent event) {
        // Removing is also the test: only orders recorded by onPrePayment get past here. A later
        // failure for an order that redeemFree already removed is ignored.
        String code = core.getPendingRedeemOrders().remove(event.getOrderId());
        if (code == null) {
            return;
        }
        UUID uuid = event.getPlayerUuid();
        // The lock check, the player lookup and the message run as a main-thread task rather than
        // on the async thread that raised the event.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Frees the lock only if the failing player still owns it, so a code that was swept
            // and then locked by someone else is not released.
            if (uuid != null && uuid.equals(redeemLocks.get(code))) {
                releaseLock(code);
            }
            Player player = uuid != null ? Bukkit.getPlayer(uuid) : null;
            if (player != null) {
                messageManager.send(player, "redeem-code-payment-failed", "code", code);
            }
        });
    }

    /**
     * 发放兑换码内容：记录使用与日志，发放经济，执行命令，触发事件，释放锁。
     *
     * @param amountPaid what the player paid (0 for a free code)
     * @param orderId    the paid order, or null for a free code
     */
    public final void redeemFree(Player player, String code, double amountPaid, String orderId) {
        // Trimmed and uppercased, so " abc " and "ABC" look up the same row.
        String normalized = normalizeCode(code);
        UUID uuid = player.getUniqueId();
        if (orderId != null) {
            // Dropped first so that a later failure event for this order finds nothing and returns
            // early.
            core.getPendingRedeemOrders().remove(orderId);
        }
        Map<String, Object> data = redeemCodeDAO.findCode(normalized);
        if (data == null) {
            if (orderId != null) {
                // Only paid orders are logged, since in that case money was taken for a code that
                // no longer exists.
                plugin.getLogger().warning(messageManager.getMessage("log-redeem-code-missing",
                    "code", normalized, "order", orderId, "player", player.getName()));
            }
            messageManager.send(player, "redeem-code-not-found");
            freeLockOf(normalized, uuid);
            return;
        }
        String economyType = (String) data.get("economy_type");
        double economyAmount = (Double) data.get("economy_amount");
        String commands = (String) data.get("commands");
        // A free redemption must not pass max_uses; a paid one is recorded even so.
        String status = redeemCodeDAO.recordUse(normalized, uuid.toString(), player.getName(), amountPaid,
            economyType, economyAmount, commands, orderId, orderId == null);
        // A null status means no use was recorded. A free code reports this as depleted, a paid
        // one as a general failure.
        if (status == null) {
            messageManager.send(player, orderId == null ? "redeem-code-depleted" : "redeem-code-failed");
            freeLockOf(normalized, uuid);
            return;
        }

        // Rewards are given only after the use row is written, so a failed write grants nothing.
        giveEconomy(player, normalized, economyType, economyAmount);
        runCommands(player, commands);

        Bukkit.getPluginManager().callEvent(new RedeemCodeRedeemedEvent(player, normalized, amountPaid, orderId));
        // Only the status "DEPLETED" from recordUse raises the lifetime event, and it does so
        // after the reward and the redeemed event.
        if ("DEPLETED".equals(status)) {
            Bukkit.getPluginManager().callEvent(new RedeemCodeLifetimeEvent(normalized, "DEPLETED"));
        }
        messageManager.send(player, "redeem-code-success", "code", normalized);
        playSound(player, "ORB_PICKUP", 1.0f);
        freeLockOf(normalized, uuid);
    }

    /**
     * Owner-checked release: an unlocked code (get returns null, and equals(null) is false) or a
     * code locked by another player is left as it is.
     */
    private void freeLockOf(String code, UUID uuid) {
        if (uuid.equals(redeemLocks.get(code))) {
            releaseLock(code);
        }
    }

    private void giveEconomy(Player player, String code, String economyType, double economyAmount) {
        // Skips a missing type, "none" in any letter case, and any amount of zero or less.
        if (economyType == null || economyType.equalsIgnoreCase("none") || economyAmount <= 0) {
            return;
        }
        // A false result is only logged; the use is already recorded and the commands still run.
        if (!EconomyHook.give(player.getUniqueId(), economyType, economyAmount, "redeem-code:" + code)) {
            plugin.getLogger().warning(messageManager.getMessage("log-redeem-economy-missing",
                "type", economyType, "code", code, "player", player.getName()));
        }
    }

    /**
     * Runs the code's commands as the console. Commands are separated by ';'; a command without
     * spaces may use '_' for them (give_{player}_diamond_1); {player} is the player's name.
     */
    private void runCommands(Player player, String commands) {
        if (commands == null || commands.trim().isEmpty()) {
            return;
        }
        // For player "a_b", "/give_{player}_diamond_1; say hi" becomes "give a_b diamond 1" and
        // "say hi".
        for (String part : commands.split(";")) {
            String cmd = part.trim();
            if (cmd.startsWith("/")) {
                cmd = cmd.substring(1);
            }
            // Blank pieces, such as those from ";;" or a lone "/", are skipped.
            if (cmd.isEmpty()) {
                continue;
            }
            if (!cmd.contains(" ")) {
                // Runs before {player} is replaced, so a player name containing '_' is inserted
                // unchanged.
                cmd = cmd.replace('_', ' ');
            }
            cmd = cmd.replace("{player}", player.getName());
            try {
                // Each command has its own catch, so one throwing command does not stop the rest.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            } catch (Exception e) {
                plugin.getLogger().warning(messageManager.getMessage("log-redeem-command-failed",
                    "command", cmd, "error", String.valueOf(e.getMessage())));
            }
        }
    }

    /**
     * 取消兑换：释放玩家持有的锁（无卡密参数时释放该玩家持有的全部锁）。
     */
    public final void cancelRedeem(Player player, String code) {
        UUID uuid = player.getUniqueId();
        // A null or blank code normalizes to "", which selects every lock this player holds.
        String normalized = normalizeCode(code);
        List<String> freed = new ArrayList<>();
        // Codes are collected before release so that the confirmation can list them all, e.g.
        // "ABC, DEF".
        for (Map.Entry<String, UUID> entry : redeemLocks.entrySet()) {
            if (entry.getValue().equals(uuid) && (normalized.isEmpty() || entry.getKey().equals(normalized))) {
                freed.add(entry.getKey());
            }
        }
        if (freed.isEmpty()) {
            messageManager.send(player, "redeem-code-cancel-none");
            return;
        }
        for (String c : freed) {
            releaseLock(c);
        }
        messageManager.send(player, "redeem-code-cancelled", "code", String.join(", ", freed));
        playSound(player, "NOTE_BASS", 0.5f);
    }

    // ---- 消息 ----

    /**
     * Sends text with its target part clickable (SUGGEST_COMMAND) to players; the console gets
     * the plain text.
     */
    public final void sendClickable(CommandSender sender, String text, String target, String hover, String suggest) {
        String translated = MessageManager.colorize(text);
        if (!(sender instanceof Player)) {
            sender.sendMessage(translated);
            return;
        }
        // The target is searched for in the colorized text, so it must be given as it reads after
        // colorize. An empty, null or absent target sends the whole line with nothing clickable.
        int idx = target == null || target.isEmpty() ? -1 : translated.indexOf(target);
        if (idx < 0) {
            MessageManager.sendComponent(sender, new TextComponent(TextComponent.fromLegacyText(translated)));
            return;
        }
        // The line is cut into three parts: the text before the target, the target as its own
        // component with the suggest action and colorized hover, and the rest after idx +
        // target.length().
        TextComponent root = new TextComponent(TextComponent.fromLegacyText(translated.substring(0, idx)));
        TextComponent clickable = new TextComponent(target);
        clickable.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, suggest));
        clickable.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(MessageManager.colorize(hover)).create()));
        root.addExtra(clickable);
        root.addExtra(new TextComponent(TextComponent.fromLegacyText(translated.substring(idx + target.length()))));
        MessageManager.sendComponent(sender, root);
    }

    /**
     * Page bar with previous/next buttons running "/label subcommand page".
     */
    public final void sendPagination(CommandSender sender, int page, int totalPages, String subcommand, String label) {
        // The info text is looked up for this sender. The console gets only that line, with no
        // buttons.
        String info = messageManager.getMessage(sender, "history-page-info",
            "page", String.valueOf(page), "total_pages", String.valueOf(totalPages));
        if (!(sender instanceof Player)) {
            sender.sendMessage(MessageManager.colorize(info));
            return;
        }
        // A null or blank label falls back to "yp", and a leading slash is dropped. With label
        // "/yupay", subcommand "history" and page 3 of 5, the buttons run "/yupay history 2" and
        // "/yupay history 4".
        String root = label == null || label.trim().isEmpty() ? "yp" : (label.startsWith("/") ? label.substring(1) : label);
        TextComponent bar = new TextComponent(TextComponent.fromLegacyText(MessageManager.colorize(info)));
        // Each button appears only when a page exists in that direction, so page 1 of 1 shows just
        // the info text.
        if (page > 1) {
            bar.addExtra(MessageManager.createButton(
                messageManager.getMessage(sender, "history-page-prev-text"),
                messageManager.getMessage(sender, "history-page-prev-hover"),
                "/" + root + " " + subcommand + " " + (page - 1)));
            bar.addExtra("  ");
        }
        if (page < totalPages) {
            bar.addExtra(MessageManager.createButton(
                messageManager.getMessage(sender, "history-page-next-text"),
                messageManager.getMessage(sender, "history-page-next-hover"),
                "/" + root + " " + subcommand + " " + (page + 1)));
        }
        MessageManager.sendComponent(sender, bar);
    }

    // ---- 静态工具 ----

    public static String normalizeCode(String code) {
        // Null becomes "", which cancelRedeem reads as all codes. Locale.ROOT keeps case mapping
        // the same under every server locale.
        return code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
    }

    public static void sendMessage(CommandSender sender, String colourText) {
        sender.sendMessage(MessageManager.colorize(colourText));
    }

    /**
     * Non-player senders get no sound.
     */
    public static void playSound(CommandSender sender, String name, float pitch) {
        if (sender instanceof Player) {
            SoundUtils.play((Player) sender, name, pitch);
        }
    }

    /**
     * 解析过期时间
     *
     * @param value a Number (as is), "-1", a plain number string (epoch millis, as is), or a
     *              duration from now: 30s, 30m, 1h, 7d, 2w
     * @return epoch millis, or -1 for never
     * @throws IllegalArgumentException for anything else
     */
    public static long parseExpireTime(Object value) {
        // Null means no expiry, the same as -1.
        if (value == null) {
            return -1L;
        }
        if (value instanceof Number) {
            // A Number is taken as epoch millis with no range check, and fractional values are
            // truncated.
            return ((Number) value).longValue();
        }
        String text = value.toString().trim().toLowerCase(Locale.ROOT);
        // Any whole-number string, including "-1" and other negatives, is returned as is. One too
        // long for a long makes parseLong throw NumberFormatException, which is itself an
        // IllegalArgumentException.
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        Matcher m = DURATION.matcher(text);
        if (m.matches()) {
            long unit;
            switch (m.group(2)) {
                case "s": unit = 1000L; break;
                case "m": unit = 60_000L; break;
                case "h": unit = 3_600_000L; break;
                case "d": unit = 86_400_000L; break;
                // Only "w" can reach the default, because the pattern allows no other letters.
                default: unit = 604_800_000L; break;
            }
            try {
                // "2h" gives now + 2 × 3600000 = now + 7200000 ms. A count or product beyond the
                // long range is reported as too large instead of wrapping.
                return Math.addExact(System.currentTimeMillis(), Math.multiplyExact(Long.parseLong(m.group(1)), unit));
            } catch (ArithmeticException | NumberFormatException e) {
                throw new IllegalArgumentException("过期时间过大: " + value);
            }
        }
        // Reached by anything else, such as "1.5h", "7d2h" or an empty string.
        throw new IllegalArgumentException("无效的过期时间: " + value + "（可用: -1、30s、30m、1h、7d、2w）");
    }

    public static int toInt(Object value) {
        if (value instanceof Number) {
            // Numbers are truncated by intValue, so 3.9 gives 3.
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException ignored) {
            }
        }
        // Null, or a string that Integer.parseInt rejects such as "abc" or "2.5", gives 0.
        return 0;
    }

    public static String statusText(Object status) {
        // A null status becomes "NULL" and, like any unknown status, is shown uppercased in white.
        String s = String.valueOf(status).toUpperCase(Locale.ROOT);
        switch (s) {
            case "ACTIVE": return MessageManager.colorize("&a可用");
            case "DISABLED": return MessageManager.colorize("&c已禁用");
            case "EXPIRED": return MessageManager.colorize("&7已过期");
            case "DEPLETED": return MessageManager.colorize("&6已用尽");
            default: return MessageManager.colorize("&f" + s);
        }
    }
}
