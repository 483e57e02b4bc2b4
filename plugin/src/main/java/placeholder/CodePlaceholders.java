package placeholder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.draridex.yupay.Yupay;

/**
 * 兑换码占位符：code_total、code_active 与 code_<code>_<field>。取值由 YuPayExpansion 完成。
 */
public class CodePlaceholders {

    /** The fields YuPayExpansion switches on. */
    private static final String[] FIELDS = {
        "status", "amount", "economy_type", "economy_amount", "used", "max_uses", "expire",
        "expire_formatted", "remark", "locked", "redeemed", "can_redeem"
    };

    /**
     * group(1) is the code, group(2) the field. The code may contain underscores: the lazy code
     * group leaves the longest field name that ends the text, so code_A_B_economy_amount gives
     * code A_B and field economy_amount.
     */
    public static final Pattern CODE_PATTERN = Pattern.compile(
            "^code_(.+?)_(" + String.join("|", FIELDS) + ")$", Pattern.CASE_INSENSITIVE);

    public final Yupay plugin;

    public CodePlaceholders(Yupay plugin) {
        this.plugin = plugin;
    }

    public static List<String> getPlaceholderNames() {
        List<String> names = new ArrayList<>();
        names.add("code_total");
        names.add("code_active");
        for (String field : FIELDS) {
            names.add("code_<code>_" + field);
        }
        return names;
    }

    /** 金额统一保留两位小数（与 PaymentPlaceholders 共用）。 */
    public static String formatAmount(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }
}
