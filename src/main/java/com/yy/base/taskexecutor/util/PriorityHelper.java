package com.yy.base.taskexecutor.util;

import android.os.Process;

public class PriorityHelper {
    /**
     * Keeps a thread priority inside the range that android.os.Process accepts.
     */
    public static int getAdjustPriority(int priority) {
        // Clamps to the range -19 (URGENT_AUDIO) to 19 (LOWEST). For example, 25 becomes 19.
        return Math.max(Process.THREAD_PRIORITY_URGENT_AUDIO, Math.min(Process.THREAD_PRIORITY_LOWEST, priority));
    }
}
