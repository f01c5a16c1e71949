/*
 * Gives static access to one shared cached thread pool whose threads are named YYTask-1, YYTask-2
 * and so on, plus two helpers for the main looper.
 */
package com.yy.base.taskexecutor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work and main-thread posting for the whole app.
 */
public class YYTaskExecutor {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new DefaultThreadFactory("YYTask"));

    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }

    public static void postToMainThread(Runnable runnable) {
        // Builds a new Handler on the main looper for each call, so this can be called from any
        // thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean isMainThread() {
        // Compares loopers, so a thread with no looper gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
