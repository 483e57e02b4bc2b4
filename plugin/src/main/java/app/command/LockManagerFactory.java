/*
 * Lets callers obtain a LockManager without calling its package-private constructor directly.
 */
package app.command;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 创建支付锁管理器
 */
public final class LockManagerFactory {

    private LockManagerFactory() {
    }

    public static LockManager create(Yupay plugin, YuPayCore core) {
        return new LockManager(plugin, core);
    }
}
