/*
 * A ThreadPoolExecutor with an unbounded LinkedBlockingQueue. Its afterExecute picks up a task's
 * failure, whether thrown directly or stored in a completed Future from submit, and then either
 * rethrows it or logs it through MLog, as the strategy chosen at construction says.
 */
package com.yy.base.taskexecutor;

import com.yy.base.logger.MLog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor that either rethrows or logs what a task throws.
 */
public class YYNormalThreadPoolExecutor extends ThreadPoolExecutor {
    private static final String TAG = "YYNormalThreadPool";

    public enum UncaughtThrowableStrategy {
        THROW,
        LOG
    }

    private final UncaughtThrowableStrategy mStrategy;

    public YYNormalThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                      ThreadFactory threadFactory, UncaughtThrowableStrategy strategy) {
        // The queue is unbounded, so once corePoolSize threads are busy new tasks wait in it
        // instead of extra threads starting up to maximumPoolSize.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<>(), threadFactory);
        mStrategy = strategy;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // submit wraps tasks in a Future that stores their exception, so t arrives null for them;
        // get() on the finished future brings the stored cause back.
        if (t == null && r instanceof Future && ((Future<?>) r).isDone()) {
            try {
                ((Future<?>) r).get();
            } catch (ExecutionException e) {
                // The cause is the task's own exception; cancellation or interruption leaves t
                // null, so nothing is reported.
                t = e.getCause();
            } catch (CancellationException | InterruptedException ignored) {
            }
        }
        if (t == null) {
            return;
        }
        if (mStrategy == UncaughtThrowableStrategy.THROW) {
            // Checked exceptions and errors are wrapped in a RuntimeException so they can be
            // thrown from here, on the worker thread.
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        }
        MLog.error(TAG, "task error", t);
    }
}
