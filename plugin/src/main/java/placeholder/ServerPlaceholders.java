/*
 * Resolves server-wide statistics placeholders by name. Exact names go through a switch, while the
 * per-days forms are matched by prefix; their suffix is parsed as a number of days and answered by
 * a PaymentDAO query.
 */
package placeholder;

import java.util.Locale;

import app.command.PaymentDAO;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 全服统计占位符：server_total、server_total_orders、server_success_orders、
 * server_orders_in_<days>、server_success_orders_in_<days>、server_amount_in_<days>。
 * <days> 为天数，统计最近 days*24 小时；金额只计 SUCCESS 订单。
 */
public class ServerPlaceholders {

    private final Yupay plugin;

    public ServerPlaceholders(Yupay plugin) {
        this.plugin = plugin;
    }

    /**
     * @return 取值；未知名称或天数不是整数时返回 null
     */
    public String resolve(String params) {
        // Fetched from the core singleton on each call, so the core must be running whenever a
        // placeholder is resolved.
        PaymentDAO dao = YuPayCore.getInstance().getPaymentDAO();
        // Lowered once so every match below ignores case; for example, SERVER_TOTAL also works.
        String lp = params.toLowerCase(Locale.ROOT);
        switch (lp) {
            case "server_total":
                return CodePlaceholders.formatAmount(dao.getServerTotal());
            case "server_total_orders":
                return String.valueOf(dao.countServerOrders(false));
            case "server_success_orders":
                return String.valueOf(dao.countServerOrders(true));
            default:
                break;
        }
        if (lp.startsWith("server_success_orders_in_")) {
            Long days = parseDays(lp.substring("server_success_orders_in_".length()));
            return days == null ? null : String.valueOf(dao.countServerOrdersInTime(days, true));
        }
        if (lp.startsWith("server_orders_in_")) {
            Long days = parseDays(lp.substring("server_orders_in_".length()));
            return days == null ? null : String.valueOf(dao.countServerOrdersInTime(days, false));
        }
        // Example: server_amount_in_7 leaves the suffix 7, which becomes the DAO's days argument,
        // and the sum prints with two decimals.
        if (lp.startsWith("server_amount_in_")) {
            Long days = parseDays(lp.substring("server_amount_in_".length()));
            return days == null ? null : CodePlaceholders.formatAmount(dao.getServerAmountInTime(days));
        }
        return null;
    }

    /**
     * Long.parseLong accepts a sign, so "-3" and "+3" both parse, while blank or non-digit text
     * gives null.
     */
    private static Long parseDays(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
