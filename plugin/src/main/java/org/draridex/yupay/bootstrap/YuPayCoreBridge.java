package org.draridex.yupay.bootstrap;

import org.draridex.yupay.Yupay;

/**
 * What Yupay sees of the core. It lives beside Yupay, so the core (loaded through the library
 * loader) implements this very type.
 */
public interface YuPayCoreBridge {

    void onLoad(Yupay plugin);

    void onEnable() throws Exception;

    void onDisable();
}
