/*
 * Called when a log flush finishes, with whether it succeeded.
 */
package com.yy.hago.xlog;

public interface IFlushCallback {
    void onFlush(boolean success);
}
