/*
 * Implements IKLog by formatting each line and passing it, with the matching LogLevel value, to
 * the ILogService that Axis returns on each call. When no service is registered, the line is
 * dropped.
 */
package com.yy.hago.xlog;

import android.util.Log;

import java.util.Arrays;

import tv.athena.core.axis.Axis;
import tv.athena.klog.api.ILogService;
import tv.athena.klog.api.LogLevel;

/**
 * Writes formatted lines to the file log service.
 */
public class KLogImpl implements IKLog {

    @Override
    public void logV(String tag, String format, Object... args) {
        write(LogLevel.INSTANCE.getLEVEL_VERBOSE(), tag, format(format, args));
    }

    @Override
    public void logD(String tag, String format, Object... args) {
        write(LogLevel.INSTANCE.getLEVEL_DEBUG(), tag, format(format, args));
    }

    @Override
    public void logI(String tag, String format, Object... args) {
        write(LogLevel.INSTANCE.getLEVEL_INFO(), tag, format(format, args));
    }

    @Override
    public void logW(String tag, String format, Object... args) {
        write(LogLevel.INSTANCE.getLEVEL_WARN(), tag, format(format, args));
    }

    @Override
    public void logE(String tag, String format, Object... args) {
        write(LogLevel.INSTANCE.getLEVEL_ERROR(), tag, format(format, args));
    }

    @Override
    public void logE(String tag, String format, Throwable e, Object... args) {
        // The stack trace follows the message on its own line, because the service takes a single
        // string.
        write(LogLevel.INSTANCE.getLEVEL_ERROR(), tag, format(format, args) + '\n' + Log.getStackTraceString(e));
    }

    /**
     * String.format only when there are args; a bad format gives the format followed by the args.
     */
    static String format(String format, Object... args) {
        // With no args the format is returned as is, so a message such as "50% done" is never
        // parsed.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            // A format that String.format rejects falls back to plain text; for example, format
            // "%d" with args {"x"} gives "%d [x]".
            return format + " " + Arrays.toString(args);
        }
    }

    private static void write(int level, String tag, String message) {
        // Looked up for each line rather than kept, so a service registered later is picked up.
        ILogService service = Axis.Companion.getService(ILogService.class);
        if (service != null) {
            service.log(level, tag, message);
        }
    }
}
