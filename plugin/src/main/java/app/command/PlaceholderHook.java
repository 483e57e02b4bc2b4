package app.command;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;
import org.draridex.yupay.papi.YuPayExpansion;

/**
 * Holds the PlaceholderAPI expansion that the core registers at enable.
 */
public final class PlaceholderHook {

    public final Yupay plugin;
    public final YuPayCore core;
    public YuPayExpansion expansion;

    public PlaceholderHook(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
    }

    public void unregisterExpansion() {
        if (expansion != null) {
            expansion.unregister();
            expansion = null;
        }
    }
}
