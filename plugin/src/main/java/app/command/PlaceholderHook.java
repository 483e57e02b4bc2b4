package app.command;

import org.draridex.yupay.papi.YuPayExpansion;

/**
 * Holds the PlaceholderAPI expansion that the core registers at enable.
 */
public final class PlaceholderHook {

    public YuPayExpansion expansion;

    public void unregisterExpansion() {
        if (expansion != null) {
            expansion.unregister();
            expansion = null;
        }
    }
}
