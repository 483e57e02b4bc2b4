/*
 * Keeps the plug-in reference and delegates amount formatting, so 12.5 prints as 12.50, as code
 * placeholders do.
 */
package placeholder;

import org.draridex.yupay.Yupay;

/**
 * 玩家充值占位符。取值由 YuPayExpansion 完成，这里只提供插件引用与金额格式。
 */
public class PaymentPlaceholders {

    public final Yupay plugin;

    public PaymentPlaceholders(Yupay plugin) {
        this.plugin = plugin;
    }

    public static String formatAmount(double amount) {
        return CodePlaceholders.formatAmount(amount);
    }
}
