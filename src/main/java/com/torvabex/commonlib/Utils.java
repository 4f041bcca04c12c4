/*
 * Debounces taps with one process-wide timestamp shared by every caller.
 */
package com.torvabex.commonlib;

import android.os.SystemClock;

public class Utils {

    private static final long FAST_DOUBLE_CLICK_INTERVAL = 500;

    private static long _lastClickTime = 0;

    /**
     * Whether this tap follows the previous one too closely.
     */
    public static boolean isFastDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        long interval = time - _lastClickTime;
        _lastClickTime = time;
        // Every call records its own time, so taps at 1000, 1400 and 1800 ms make the second and
        // third both count as too fast.
        return interval > 0 && interval < FAST_DOUBLE_CLICK_INTERVAL;
    }
}
