/*
 * Static logging facade that sends formatted log calls to a swappable backend. It starts with
 * BaseLog, and init replaces it with KLogImpl once the ILogService config from Axis has been set
 * up for the main process. Every level method first checks sNotMainProcess, which only init sets
 * to 0, so it drops calls until init has started on the main process. Level and cache-size changes
 * go through the stored config, and each change is committed with apply. The flush with a callback
 * runs in order through the memory cache, then LogHandlerThread, then the service, and reports the
 * service's result to the caller.
 */
package com.yy.hago.xlog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.yy.base.env.MyApplication;
import com.yy.base.logger.LogHandlerThread;
import com.yy.base.logger.MLog;
import com.yy.base.logger.memorycachelog.MemoryCacheLogManager;
import com.yy.base.taskexecutor.util.PriorityHelper;
import com.yy.base.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.athena.core.axis.Axis;
import tv.athena.klog.api.IKLogFlush;
import tv.athena.klog.api.ILogConfig;
import tv.athena.klog.api.ILogService;
import tv.athena.klog.api.LogLevel;
import tv.athena.util.RuntimeInfo;

/**
 * 调用方要确保只在主进程调用！！
 *
 */
@SuppressLint("LogUsage")
public class KLogUtils {
    private final static String TAG = "KLogUtils";
    private static IKLog K_LOG;
    private static volatile boolean isInitialized = false;
    private static volatile boolean isIniting = false;
    private static int mCurLogLevel = LogLevel.INSTANCE.getLEVEL_INFO();
    private static ILogConfig mLogConfig;
    private static String mProcessName;
    /**
     * Starts at 1, so every log call made before init reaches its main-process branch returns
     * without output.
     */
    private static int sNotMainProcess = 1;

    /**
     * Six crash-time log files when the environment setting is shown, otherwise two.
     */
    private final static int CRASH_LOG_COUNT = SystemUtils.isShowEnvSetting() ? 6 : 2; // 最近的发生崩溃的日志文件数量
    private static final long DEBUG_CACHE_SIZE = 100 * 1024 * 1024;
    private static final long INFO_CACHE_SIZE = 50 * 1024 * 1024;
    private static final int SINGLE_LOG_SIZE = 1024 * 1024;

    static {
        // BaseLog stays the backend until init succeeds with a config, and the file-list methods
        // return null while it is in place.
        K_LOG = new BaseLog();
    }

    public static void init(Context context, String packageName, String processName, boolean isDebug, String logPath) {
        if (isInitialized) {
            Log.i(TAG, "KLog isInitialized ");
            return;
        }
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(processName)) {
            sNotMainProcess = 1;
            Log.i(TAG, "packageName or processName is empty");
            return;
        }
        // Only the main process, where the package name equals the process name, sets up file
        // logging; other processes keep sNotMainProcess at 1, so every logging method below returns
        // without writing.
        if (!packageName.equals(processName)) {
            sNotMainProcess = 1;
            Log.i(TAG, "is not mainProcess");
            return;
        }

        if (isIniting) {
            return;
        }
        isIniting = true;
        // Set before the config is built, so log calls made during the rest of init are no longer
        // dropped and reach the level methods' initLogging branch.
        sNotMainProcess = 0;
        mProcessName = processName;
        Log.i(TAG, "mProcessName: " + processName + " packageName: " + packageName + " isDebug: " + isDebug + " logPath: " + logPath);
        RuntimeInfo.INSTANCE.appContext(context).processName(mProcessName).packageName(packageName)
                .isMainProcess(packageName.equals(processName)).isDebuggable(isDebug);
        // Without a service or config, init still counts as finished, but K_LOG remains BaseLog
        // and mLogConfig remains null, so updateLogLevel and resetLogCacheMaxSize do nothing.
        if (Axis.Companion.getService(ILogService.class) == null
                || Axis.Companion.getService(ILogService.class).config() == null) {
            isIniting = false;
            isInitialized = true;
            return;
        }
        mLogConfig = Axis.Companion.getService(ILogService.class).config();
        mCurLogLevel = getInitLevel(isDebug);
        long cacheMaxSize = isDebug ? DEBUG_CACHE_SIZE : INFO_CACHE_SIZE;
        // Writer priority comes from PriorityHelper applied to the foreground thread priority, and
        // each log file is capped at 1 MiB.
        mLogConfig.setPriority(PriorityHelper.getAdjustPriority(Process.THREAD_PRIORITY_FOREGROUND)).singleLogMaxSize(SINGLE_LOG_SIZE);

        // Encryption is turned off, and apply commits the chained settings to the service.
        mLogConfig.processTag(mProcessName).logLevel(mCurLogLevel).logCacheMaxSiz(cacheMaxSize)
                .logPath(logPath).isCrypt(false).apply();

        K_LOG = new KLogImpl();
        Log.i(TAG, "create KLogImpl");
        isIniting = false;
        isInitialized = true;
    }

    /**
     * Before init has fetched the config this does nothing, and the value is not kept for later.
     */
    public static void resetLogCacheMaxSize(long logCacheMaxSize) {
        if (mLogConfig == null) {
            return;
        }
        mLogConfig.logCacheMaxSiz(logCacheMaxSize).apply();
    }

    public static void updateLogLevel(int level) {
        if (!isInitialized()) {
            return;
        }
        // Levels below verbose are rejected.
        if (mLogConfig == null || level < LogLevel.INSTANCE.getLEVEL_VERBOSE()) {
            return;
        }
        // Skipping an unchanged level avoids calling apply again with the same value.
        if (level == mCurLogLevel) {
            return;
        }
        mCurLogLevel = level;
        mLogConfig.logLevel(mCurLogLevel).apply();
    }


    public static int getLogCurLevel() {
        return mCurLogLevel;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    private static int getInitLevel(boolean isDebug) {
        if (!isDebug) {
            return LogLevel.INSTANCE.getLEVEL_INFO();
        } else {
            return LogLevel.INSTANCE.getLEVEL_VERBOSE();
        }
    }

    /**
     * Returns null while file logging is not active, an empty list when the service reports no
     * files, and otherwise the first CRASH_LOG_COUNT paths in the order fileLogList gives them;
     * for example, 5 files with a count of 2 yields the first two paths.
     */
    public static List<String> getNewFileToCrash() {
        if (!isInitialized() || !(K_LOG instanceof KLogImpl) || Axis.Companion.getService(ILogService.class) == null) {
            return null;
        }
        File[] logList = Axis.Companion.getService(ILogService.class).fileLogList(mProcessName);
        List<String> crashList = new ArrayList<>();
        if (logList == null || logList.length <= 0) {
            return crashList;
        }
        for (int i = 0; i < logList.length; i++) {
            crashList.add(logList[i].getPath());
            if (crashList.size() >= CRASH_LOG_COUNT) {
                break;
            }
        }
        return crashList;
    }

    /**
     * Same guard as getNewFileToCrash, but returns the raw array for this process without a limit.
     */
    public static File[] getLogFileList() {
        if (!isInitialized() || !(K_LOG instanceof KLogImpl) || Axis.Companion.getService(ILogService.class) == null) {
            return null;
        }
        return Axis.Companion.getService(ILogService.class).fileLogList(mProcessName);
    }

    /**
     * Fire-and-forget flush with no result reported; any throwable is printed and swallowed.
     */
    public static void flush() {
        if (!isInitialized()) {
            return;
        }
        try {
            if (Axis.Companion.getService(ILogService.class) != null) {
                K_LOG.logI(TAG, "start flush");
                Axis.Companion.getService(ILogService.class).flush();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean flush(@NonNull IFlushCallback callback) {
        return flush(callback, false);
    }

    /**
     * A true return means the callback will come asynchronously once the service finishes; a false
     * return means the callback has already been given false.
     */
    public static boolean flush(@NonNull IFlushCallback callback, boolean isCrash) {
        if (!isInitialized()) {
            callback.onFlush(false);
            return false;
        }
        // The in-memory log cache is flushed first, so its entries are handed on before the file
        // flush starts.
        MemoryCacheLogManager.flush(isCrash);
        try {
            if (Axis.Companion.getService(ILogService.class) != null) {
                // Start time captured so the final callback can log the whole chain's elapsed
                // milliseconds.
                final long t = System.currentTimeMillis();
                // The service flush starts only after LogHandlerThread reports completion, and its
                // success flag is ignored here.
                LogHandlerThread.getInstance().flush(new IFlushCallback() {
                    @Override
                    public void onFlush(boolean success) {
                        K_LOG.logI(TAG, "LogHandlerThread flush end!!, start flush");
                        Axis.Companion.getService(ILogService.class).flush(new IKLogFlush() {
                            @Override
                            public void callback(boolean isFlush) {
                                MLog.info(TAG, "KLogUtils.flush cost time: %s", System.currentTimeMillis() - t);
                                // Only the service's result reaches the caller.
                                callback.onFlush(isFlush);
                            }
                        });
                    }
                });
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached when the service is missing or an exception was thrown before the asynchronous
        // chain was started.
        callback.onFlush(false);
        return false;
    }

    /**
     * Every level method follows this pattern: drop the call for a non-main or not-yet-initialized
     * process, ask MyApplication to set up logging if init has not finished, then pass the call to
     * the current backend.
     */
    public static void verbose(String tag, String format, Object... args) {
        if (KLogUtils.sNotMainProcess == 1) {
            return;
        }
        if (!isInitialized) {
            MyApplication.initLogging();
        }
        K_LOG.logV(tag, format, args);
    }


    public static void debug(String tag, String format, Object... args) {
        if (KLogUtils.sNotMainProcess == 1) {
            return;
        }
        if (!isInitialized) {
            MyApplication.initLogging();
        }
        K_LOG.logD(tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        if (KLogUtils.sNotMainProcess == 1) {
            return;
        }
        if (!isInitialized) {
            MyApplication.initLogging();
        }
        K_LOG.logI(tag, format, args);
    }


    public static void warn(String tag, String format, Object... args) {
        if (KLogUtils.sNotMainProcess == 1) {
            return;
        }
        if (!isInitialized) {
            MyApplication.initLogging();
        }
        K_LOG.logW(tag, format, args);
    }


    public static void error(String tag, String format, Object... args) {
        if (KLogUtils.sNotMainProcess == 1) {
            return;
        }
        if (!isInitialized) {
            MyApplication.initLogging();
        }
        K_LOG.logE(tag, format, args);
    }

    /**
     * Overload that passes a throwable to the backend together with the format arguments.
     */
    public static void error(String tag, String format, Throwable e, Object... args) {
        if (KLogUtils.sNotMainProcess == 1) {
            return;
        }
        if (!isInitialized) {
            MyApplication.initLogging();
        }
        K_LOG.logE(tag, format, e, args);
    }

}
