package com.yy.base.utils;

import android.os.Build;

public class SdkVersionUtils {
    /**
     * Scoped storage came with Android 10 (API 29).
     */
    public static boolean hasScopedStorage() {
        // Inclusive: API 29 itself returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
