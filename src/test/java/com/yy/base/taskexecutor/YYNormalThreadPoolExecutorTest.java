/*
 * Checks that the executor's uncaught-throwable strategy decides whether an exception thrown by a
 * task given to submit reaches the worker thread's uncaught handler: with THROW it gets there,
 * with LOG it does not.
 */
package com.yy.base.taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class YYNormalThreadPoolExecutorTest {

    /**
     * Runs one throwing task on a fresh pool whose threads record any uncaught throwable, then
     * returns what was recorded, or null when nothing escaped.
     */
    private static Throwable runFailingTask(YYNormalThreadPoolExecutor.UncaughtThrowableStrategy strategy) throws Exception {
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        YYNormalThreadPoolExecutor executor = new YYNormalThreadPoolExecutor(1, 2, 1, TimeUnit.SECONDS, r -> {
            Thread thread = new Thread(r);
            thread.setUncaughtExceptionHandler((t, e) -> uncaught.set(e));
            return thread;
        }, strategy);
        executor.submit(() -> {
            throw new IllegalStateException("boom");
        });
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        // The handler runs on the worker thread as it ends, which may come after awaitTermination
        // returns; the short wait gives it time to record the error.
        Thread.sleep(100);
        return uncaught.get();
    }

    @Test
    public void throwRethrowsTheTaskErrorAndLogKeepsIt() throws Exception {
        assertEquals("boom", runFailingTask(YYNormalThreadPoolExecutor.UncaughtThrowableStrategy.THROW).getMessage());
        assertNull(runFailingTask(YYNormalThreadPoolExecutor.UncaughtThrowableStrategy.LOG));
    }
}
