package com.yy.base.utils;

import com.yy.base.env.RuntimeContext;

public class SystemUtils {
    /**
     * The environment settings screen is shown in debuggable builds only.
     */
    public static boolean isShowEnvSetting() {
        // Read on every call; nothing is cached here.
        return RuntimeContext.sIsDebuggable;
    }
}
