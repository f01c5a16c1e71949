package com.yy.base.logger;

import com.yy.hago.xlog.IFlushCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one thread that writes log lines, in the order they were posted.
 */
public class LogHandlerThread {
    private static final LogHandlerThread sInstance = new LogHandlerThread();
    /**
     * One daemon thread keeps lines in post order and does not keep the JVM alive at exit.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "LogHandlerThread");
        thread.setDaemon(true);
        return thread;
    });

    public static LogHandlerThread getInstance() {
        return sInstance;
    }

    public void post(Runnable runnable) {
        mExecutor.execute(runnable);
    }

    /**
     * Calls back on this thread once every line posted before this call has been written.
     */
    public void flush(IFlushCallback callback) {
        // This relies on the single-thread queue, which runs this task after everything posted
        // earlier. The callback always receives true.
        post(() -> callback.onFlush(true));
    }
}
