package app.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tab-completion helpers shared by the sub-commands.
 */
public final class CommandUtils {

    private CommandUtils() {
    }

    /**
     * Keeps the options that start with the last argument, ignoring case.
     */
    public static List<String> filterCompletions(String[] args, List<String> options) {
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) result.add(option);
        }
        return result;
    }

    public static List<String> listOf(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /** Money amounts to suggest. */
    public static List<String> largeAmounts() {
        return listOf("1", "6", "10", "30", "50", "100", "200", "500");
    }

    /** Page numbers to suggest. */
    public static List<String> pageNumbers() {
        return listOf("1", "2", "3", "4", "5");
    }

    public static boolean equalsNullSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
