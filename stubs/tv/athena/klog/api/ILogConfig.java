// Small stand-in for the klog/athena log service (tv.athena.klog.api), which no registry serves.
package tv.athena.klog.api;

/**
 * Settings of the log service; they take effect on {@link #apply()}.
 */
public interface ILogConfig {
    /**
     * Thread priority of the writer, as in android.os.Process.
     */
    ILogConfig setPriority(int priority);

    ILogConfig singleLogMaxSize(int bytes);

    ILogConfig processTag(String tag);

    ILogConfig logLevel(int level);

    ILogConfig logCacheMaxSiz(long bytes);

    ILogConfig logPath(String path);

    ILogConfig isCrypt(boolean crypt);

    void apply();
}
