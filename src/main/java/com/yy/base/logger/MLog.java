/*
 * Wraps each log call in a Runnable that calls KLogUtils at that level. write never runs it
 * directly: it either queues it on the single LogHandlerThread, which keeps posting order, or,
 * while KLogUtils is not initialized, gives it to MemoryCacheLogManager to hold.
 */
package com.yy.base.logger;

import com.yy.base.logger.memorycachelog.MemoryCacheLogManager;
import com.yy.hago.xlog.KLogUtils;

/**
 * The app's log facade: lines are written to KLogUtils on the LogHandlerThread, or held in memory
 * until file logging is initialized.
 */
public class MLog {

    public static void debug(String tag, String format, Object... args) {
        // The args array is captured rather than formatted here, so formatting happens later on
        // the log thread.
        write(() -> KLogUtils.debug(tag, format, args));
    }

    public static void info(String tag, String format, Object... args) {
        write(() -> KLogUtils.info(tag, format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        write(() -> KLogUtils.warn(tag, format, args));
    }

    public static void error(String tag, String format, Object... args) {
        write(() -> KLogUtils.error(tag, format, args));
    }

    public static void error(String tag, String msg, Throwable t) {
        write(() -> KLogUtils.error(tag, msg, t));
    }

    private static void write(Runnable line) {
        // Checked on every call, so lines logged before initialization are held in memory and
        // later ones go straight to the queue.
        if (KLogUtils.isInitialized()) {
            LogHandlerThread.getInstance().post(line);
        } else {
            MemoryCacheLogManager.add(line);
        }
    }
}
