/*
 * Reads boolean and int flags from the private setting_flags preferences of the application
 * context. The caller's default comes back when no context is set yet or the key is absent.
 */
package com.yy.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.yy.base.env.RuntimeContext;

/**
 * The app's stored flags, kept in the "setting_flags" shared preferences.
 */
public class SettingFlags {
    private static SharedPreferences prefs() {
        Context context = RuntimeContext.sApplicationContext;
        // Null while RuntimeContext has no application context; both getters then return the
        // default, as they do for a missing key.
        return context == null ? null : context.getSharedPreferences("setting_flags", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defValue : prefs.getBoolean(key, defValue);
    }

    public static int getIntValue(String key, int defValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defValue : prefs.getInt(key, defValue);
    }
}
