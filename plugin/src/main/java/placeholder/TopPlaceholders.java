/*
 * Resolves leaderboard placeholders. The lowered name must match top_<rank>_<name|amount> and the
 * rank is checked. The DAO is then asked for that many top players, and the entry at rank-1 gives
 * its name or total.
 */
package placeholder;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 充值排行占位符：top_<rank>_name、top_<rank>_amount（rank 从 1 开始）。
 */
public class TopPlaceholders {

    private static final Pattern TOP_PATTERN = Pattern.compile("^top_(\\d+)_(name|amount)$");

    private final Yupay plugin;

    public TopPlaceholders(Yupay plugin) {
        this.plugin = plugin;
    }

    /**
     * An empty rank gives the papi-top-empty text for the name and 0.00 for the amount. Unknown
     * names and rank 0 give null.
     */
    public String resolve(String params) {
        Matcher matcher = TOP_PATTERN.matcher(params.toLowerCase(Locale.ROOT));
        if (!matcher.matches()) return null;
        int rank;
        try {
            // \d+ allows digit strings too long for an int, such as 99999999999; those fail here
            // and give null.
            rank = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
        if (rank < 1) return null;
        boolean name = matcher.group(2).equals("name");

        YuPayCore core = YuPayCore.getInstance();
        // Asks for exactly rank rows, so a bigger rank means a bigger query.
        List<Map<String, Object>> top = core.getPaymentDAO().getTopPlayers(rank);
        if (top.size() < rank) {
            return name ? core.getMessageManager().getMessage("papi-top-empty") : CodePlaceholders.formatAmount(0.0);
        }
        // Ranks start at 1, so top_3_name reads index 2.
        Map<String, Object> entry = top.get(rank - 1);
        if (name) return String.valueOf(entry.get("name"));
        Object total = entry.get("total");
        // A missing or non-numeric total prints as 0.00.
        return CodePlaceholders.formatAmount(total instanceof Number ? ((Number) total).doubleValue() : 0.0);
    }
}
