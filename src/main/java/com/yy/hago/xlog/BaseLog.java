/*
 * Implements IKLog by sending each level to the matching android.util.Log method. Lines are
 * formatted first through KLogImpl.format, so a bad format or missing args is handled the same way
 * as in the file log.
 */
package com.yy.hago.xlog;

import android.util.Log;

/**
 * Writes to android.util.Log while file logging is not set up.
 */
public class BaseLog implements IKLog {

    @Override
    public void logV(String tag, String format, Object... args) {
        Log.v(tag, KLogImpl.format(format, args));
    }

    @Override
    public void logD(String tag, String format, Object... args) {
        Log.d(tag, KLogImpl.format(format, args));
    }

    @Override
    public void logI(String tag, String format, Object... args) {
        Log.i(tag, KLogImpl.format(format, args));
    }

    @Override
    public void logW(String tag, String format, Object... args) {
        Log.w(tag, KLogImpl.format(format, args));
    }

    @Override
    public void logE(String tag, String format, Object... args) {
        Log.e(tag, KLogImpl.format(format, args));
    }

    @Override
    public void logE(String tag, String format, Throwable e, Object... args) {
        // The throwable is passed to Log.e itself, which appends its stack trace.
        Log.e(tag, KLogImpl.format(format, args), e);
    }
}
