package com.yy.hago.xlog;

/**
 * One log sink behind KLogUtils; format and args are as in String.format.
 */
public interface IKLog {
    void logV(String tag, String format, Object... args);

    void logD(String tag, String format, Object... args);

    void logI(String tag, String format, Object... args);

    void logW(String tag, String format, Object... args);

    void logE(String tag, String format, Object... args);

    /**
     * The throwable comes before the varargs, so it is never taken as a format argument.
     */
    void logE(String tag, String format, Throwable e, Object... args);
}
