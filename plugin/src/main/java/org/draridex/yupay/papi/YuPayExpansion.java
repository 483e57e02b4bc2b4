/*
 * Turns PlaceholderAPI requests under the "yupay" identifier into text built from the plugin's
 * payment, ban, redeem-code and server data. onRequest lower-cases the parameter and routes it by
 * prefix. Code placeholders are answered here from the redeem-code DAO and manager. Names starting
 * with server_ or top go to helper objects that need no player, and every other name is resolved
 * per player against the payment DAO. Any exception during resolution becomes an empty string,
 * while an unrecognised name yields null. The core singleton is read once in the constructor, so
 * YuPayCore must be set up before this expansion is built.
 */
package org.draridex.yupay.papi;

import placeholder.CodePlaceholders;
import placeholder.PaymentPlaceholders;
import placeholder.ServerPlaceholders;
import placeholder.TopPlaceholders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

public class YuPayExpansion extends PlaceholderExpansion {

    private final Yupay plugin;
    /**
     * Cached from YuPayCore.getInstance() at construction; all DAO, manager and message lookups
     * below go through it.
     */
    private final YuPayCore core;
    private final PaymentPlaceholders paymentPlaceholders;
    private final ServerPlaceholders serverPlaceholders;
    private final TopPlaceholders topPlaceholders;
    private final CodePlaceholders codePlaceholders;

    public YuPayExpansion(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.paymentPlaceholders = new PaymentPlaceholders(plugin);
        this.serverPlaceholders = new ServerPlaceholders(plugin);
        this.topPlaceholders = new TopPlaceholders(plugin);
        this.codePlaceholders = new CodePlaceholders(plugin);
    }

    @Override @NotNull public String getIdentifier() { return "yupay"; }
    @Override @NotNull public String getAuthor() { return "Kestrel"; }
    @Override @NotNull public String getVersion() { return plugin.getDescription().getVersion(); }
    /**
     * Returning true keeps PlaceholderAPI from unregistering the expansion when it reloads.
     */
    @Override public boolean persist() { return true; }

    /**
     * Builds the advertised names for listing only; entries such as <time>, <amount> and <rank>
     * are templates, not literal keys matched by onRequest.
     */
    @Override
    public List<String> getPlaceholders() {
        List<String> names = new ArrayList<>();
        names.addAll(Arrays.asList("is_banned", "total", "total_orders", "success_orders", "rank",
                "has_paid_in_<time>", "recent_amount_gt_<time>_<amount>", "orders_in_<time>",
                "success_orders_in_<time>", "amount_in_<time>", "is_limited", "daily_remaining", "lang",
                "pay_methods_count", "pay_methods_list"));
        names.addAll(Arrays.asList("server_total", "server_total_orders", "server_success_orders",
                "server_orders_in_<time>", "server_success_orders_in_<time>", "server_amount_in_<time>"));
        names.addAll(Arrays.asList("top_<rank>_name", "top_<rank>_amount"));
        names.addAll(CodePlaceholders.getPlaceholderNames());
        return names;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        try {
            String lp = params.toLowerCase();

            // Code placeholders are routed before the player null check because most of them need
            // no player; only redeemed and can_redeem use the player, and they return "" for null
            // themselves.
            if (lp.startsWith("code_") || lp.equals("code_total") || lp.equals("code_active")) {
                return resolveCodePlaceholder(player, params);
            }

            // 服务器统计占位符不需要玩家，优先处理
            if (lp.startsWith("server_")) {
                // Receives the original, case-preserved params rather than the lower-cased copy.
                return serverPlaceholders.resolve(params);
            }
            // Top 排行占位符不需要玩家
            if (lp.startsWith("top")) {
                return topPlaceholders.resolve(params);
            }

            // Every remaining placeholder is per player, so a missing player gives "" instead of
            // reaching player.getUniqueId().
            if (player == null) return "";
            return resolvePlayerPlaceholder(player, params);
        } catch (Exception e) {
            return "";
        }
    }

    // Redeem code placeholders: code_total, code_active and code_<code>_<field>
    private String resolveCodePlaceholder(OfflinePlayer player, String params) {
        String lp = params.toLowerCase();
        if (lp.equals("code_total")) {
            return String.valueOf(core.getRedeemCodeDAO().countCodes());
        }
        if (lp.equals("code_active")) {
            return String.valueOf(core.getRedeemCodeDAO().countActiveCodes());
        }
        // The pattern runs on the original params; group 1 is the code, upper-cased for lookup,
        // and group 2 is the field, lower-cased for the switch.
        Matcher matcher = CodePlaceholders.CODE_PATTERN.matcher(params);
        if (!matcher.matches()) {
            // Null tells PlaceholderAPI the placeholder is unknown, whereas a known pattern with a
            // missing code yields "".
            return null;
        }
        String code = matcher.group(1).toUpperCase();
        String field = matcher.group(2).toLowerCase();
        Map<String, Object> data = core.getRedeemCodeDAO().findCode(code);
        if (data == null) {
            return "";
        }
        switch (field) {
            // The stored status is overridden only while it is ACTIVE, and expiry wins over
            // depletion. For example, ACTIVE with expire_time 0, max_uses 5 and used_count 5 gives
            // DEPLETED. A non-positive expire_time or max_uses means no limit.
            case "status": {
                String status = (String) data.get("status");
                long expireTime = (Long) data.get("expire_time");
                int maxUses = (Integer) data.get("max_uses");
                int usedCount = (Integer) data.get("used_count");
                if ("ACTIVE".equals(status) && expireTime > 0L && System.currentTimeMillis() > expireTime) {
                    return "EXPIRED";
                }
                if ("ACTIVE".equals(status) && maxUses > 0 && usedCount >= maxUses) {
                    return "DEPLETED";
                }
                return status;
            }
            case "amount":
                return CodePlaceholders.formatAmount((Double) data.get("amount"));
            case "economy_type":
                return (String) data.get("economy_type");
            case "economy_amount":
                return CodePlaceholders.formatAmount((Double) data.get("economy_amount"));
            case "used":
                return String.valueOf(data.get("used_count"));
            case "max_uses":
                return String.valueOf(data.get("max_uses"));
            case "expire": {
                long expireTime = (Long) data.get("expire_time");
                // A non-positive stored expiry means the code never expires and is reported as -1;
                // otherwise the raw stored value is returned.
                if (expireTime <= 0L) {
                    return "-1";
                }
                return String.valueOf(expireTime);
            }
            case "expire_formatted": {
                long expireTime = (Long) data.get("expire_time");
                if (expireTime <= 0L) {
                    return core.getMessageManager().getMessage("code-expire-never");
                }
                // A fresh SimpleDateFormat per call avoids sharing a formatter across threads; it
                // formats in the server's default time zone.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(expireTime));
            }
            case "remark":
                if (data.get("remark") != null) {
                    return data.get("remark").toString();
                }
                return "";
            case "locked":
                return core.getRedeemCodeManager().isLocked(code) ? "true" : "false";
            case "redeemed":
                if (player == null) {
                    return "";
                }
                return core.getRedeemCodeDAO().hasRedeemed(code, player.getUniqueId().toString()) ? "true" : "false";
            // Three checks decide the result, in this order: a pending redemption blocks everyone,
            // then a previous redemption by this player, then a lock held by someone else. A lock
            // owned by this player, or one with no recorded owner, still gives true.
            case "can_redeem": {
                if (player == null) {
                    return "";
                }
                if (core.getRedeemCodeDAO().getPendingRedemption(code) != null) {
                    return "false";
                }
                if (core.getRedeemCodeDAO().hasRedeemed(code, player.getUniqueId().toString())) {
                    return "false";
                }
                if (core.getRedeemCodeManager().isLocked(code)) {
                    UUID lockOwner = core.getRedeemCodeManager().getLockOwner(code);
                    if (lockOwner != null && !lockOwner.equals(player.getUniqueId())) {
                        return "false";
                    }
                }
                return "true";
            }
            default:
                return "";
        }
    }

    // Per-player payment placeholders
    private String resolvePlayerPlaceholder(OfflinePlayer player, String params) {
        String lp = params.toLowerCase();
        // The UUID string is the key every DAO call below uses for this player.
        String uuid = player.getUniqueId().toString();

        if (lp.equals("is_banned")) {
            return core.getBannedPlayerDAO().isBanned(uuid) ? "true" : "false";
        }
        if (lp.equals("total")) {
            return PaymentPlaceholders.formatAmount(core.getPaymentDAO().getTotalAmount(uuid));
        }
        if (lp.equals("total_orders")) {
            return String.valueOf(core.getPaymentDAO().countOrders(uuid, false));
        }
        if (lp.equals("success_orders")) {
            return String.valueOf(core.getPaymentDAO().countOrders(uuid, true));
        }
        // Looks the player up by name in the first 100 entries of the DAO's top list. A player
        // listed third returns "3"; anyone not found gets the configured not-ranked message.
        if (lp.equals("rank")) {
            List<Map<String, Object>> top = core.getPaymentDAO().getTopPlayers(100);
            for (int i = 0; i < top.size(); i++) {
                if (top.get(i).get("name").equals(player.getName())) {
                    return String.valueOf(i + 1);
                }
            }
            return core.getMessageManager().getMessage("papi-not-ranked");
        }
        if (lp.startsWith("has_paid_in_")) {
            // The offset 12 strips "has_paid_in_", so has_paid_in_3600 passes 3600 to the DAO.
            long time = Long.parseLong(lp.substring(12));
            return core.getPaymentDAO().getAmountInTime(uuid, time) > 0.0 ? "true" : "false";
        }
        if (lp.startsWith("recent_amount_gt_")) {
            String rest = lp.substring(17);
            // Splits at the last underscore. For example, recent_amount_gt_86400_50 gives time
            // 86400 and amount 50. The result is true only when the amount in that window is
            // strictly greater than 50.
            int sep = rest.lastIndexOf('_');
            if (sep == -1) {
                return "";
            }
            long time = Long.parseLong(rest.substring(0, sep));
            double amount = Double.parseDouble(rest.substring(sep + 1));
            return core.getPaymentDAO().getAmountInTime(uuid, time) > amount ? "true" : "false";
        }
        if (lp.startsWith("orders_in_")) {
            long time = Long.parseLong(lp.substring(10));
            return String.valueOf(core.getPaymentDAO().countOrdersInTime(uuid, time, false));
        }
        // This branch cannot be shadowed by orders_in_, because "success_orders_in_..." does not
        // start with that prefix.
        if (lp.startsWith("success_orders_in_")) {
            long time = Long.parseLong(lp.substring(18));
            return String.valueOf(core.getPaymentDAO().countOrdersInTime(uuid, time, true));
        }
        if (lp.startsWith("amount_in_")) {
            long time = Long.parseLong(lp.substring(10));
            return PaymentPlaceholders.formatAmount(core.getPaymentDAO().getAmountInTime(uuid, time));
        }
        if (lp.equals("lang")) {
            // The language can be looked up only for an online player; offline players fall back
            // to zh_cn.
            Player online = player.getPlayer();
            if (online != null) {
                return core.getMessageManager().getLanguage(online);
            }
            return "zh_cn";
        }
        if (lp.equals("is_limited")) {
            // A non-positive maximum means no daily cap, so the player is never limited. With a
            // cap of 100 and 100 already paid today, the result is true.
            double maxDailyAmount = core.getMaxDailyAmount();
            if (maxDailyAmount <= 0.0) {
                return "false";
            }
            return core.getPaymentDAO().getDailyAmount(uuid) >= maxDailyAmount ? "true" : "false";
        }
        if (lp.equals("daily_remaining")) {
            double maxDailyAmount = core.getMaxDailyAmount();
            if (maxDailyAmount <= 0.0) {
                return "0";
            }
            // The result is clamped at zero. For example, a cap of 100 with 120 paid gives 0
            // rather than -20; with no cap it also reports "0".
            double remaining = maxDailyAmount - core.getPaymentDAO().getDailyAmount(uuid);
            if (remaining < 0.0) {
                remaining = 0.0;
            }
            return PaymentPlaceholders.formatAmount(remaining);
        }
        if (lp.equals("pay_methods_count")) {
            return String.valueOf(core.getAvailablePayMethods().size());
        }
        if (lp.equals("pay_methods_list")) {
            return String.join(", ", core.getAvailablePayMethods());
        }
        // Null again marks an unrecognised name so PlaceholderAPI can treat it as unknown.
        return null;
    }

}
