package com.yy.base.logger.memorycachelog;

import com.yy.base.logger.LogHandlerThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds log lines written before file logging was ready, until they are flushed.
 */
public class MemoryCacheLogManager {
    private static final int MAX_LINES = 1000;
    private static final List<Runnable> sLines = new ArrayList<>();

    /**
     * Keeps a pending write; the oldest one is dropped once MAX_LINES are held.
     */
    public static synchronized void add(Runnable write) {
        // Bounded at MAX_LINES: the 1001st add drops the oldest line. remove(0) shifts every held
        // entry.
        if (sLines.size() >= MAX_LINES) {
            sLines.remove(0);
        }
        sLines.add(write);
    }

    /**
     * Writes the held lines out: on the calling thread for a crash, since the process is about to
     * die, otherwise through the LogHandlerThread queue.
     */
    public static void flush(boolean isCrash) {
        List<Runnable> lines;
        synchronized (MemoryCacheLogManager.class) {
            // Copies and clears under the lock, then writes outside it, so add() is not blocked.
            // Lines added meanwhile wait for the next flush.
            lines = new ArrayList<>(sLines);
            sLines.clear();
        }
        for (Runnable write : lines) {
            if (isCrash) {
                write.run();
            } else {
                LogHandlerThread.getInstance().post(write);
            }
        }
    }
}
