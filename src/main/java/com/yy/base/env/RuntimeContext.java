package com.yy.base.env;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Process-wide runtime state, filled by {@link MyApplication} at start.
 */
public class RuntimeContext {
    public static Context sApplicationContext;
    public static boolean sIsDebuggable;
    public static boolean sIsMainProcess;

    /**
     * @return 1 for a low-end (low RAM) phone, 0 otherwise
     */
    public static int getPhoneType() {
        // Before MyApplication fills the context, this reports 0, the same as a normal phone.
        ActivityManager am = sApplicationContext == null ? null
                : (ActivityManager) sApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice() ? 1 : 0;
    }
}
