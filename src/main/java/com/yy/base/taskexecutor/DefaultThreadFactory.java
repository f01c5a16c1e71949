/*
 * Creates plain threads named after the given name plus a counter that starts at 1 and is shared
 * by every call.
 */
package com.yy.base.taskexecutor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "name-1", "name-2", ...
 */
public class DefaultThreadFactory implements ThreadFactory {
    private final String mName;
    private final AtomicInteger mCount = new AtomicInteger(0);

    public DefaultThreadFactory(String name) {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet keeps the numbers distinct even when threads are created concurrently.
        return new Thread(r, mName + "-" + mCount.incrementAndGet());
    }
}
