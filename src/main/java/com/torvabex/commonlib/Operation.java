package com.torvabex.commonlib;

import android.app.KeyguardManager;
import android.content.Context;

public class Operation {

    /**
     * Whether the phone is secured by a lock-screen password, the second factor of an unlock.
     */
    public static boolean checkPasswordToUnLock(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
    }
}
