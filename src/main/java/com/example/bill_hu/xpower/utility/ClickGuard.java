package com.example.bill_hu.xpower.utility;

import android.os.SystemClock;

public class ClickGuard {

    private static final long MIN_INTERVAL_MS = 500;

    private static long lastClickTime = -MIN_INTERVAL_MS;

    /**
     * True for a tap that comes less than 500 ms after the last one let through, anywhere in the
     * app; the caller then drops it.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
