// Small stand-in for the klog/athena log service (tv.athena.klog.api), which no registry serves.
package tv.athena.klog.api;

import java.io.File;

public interface ILogService {
    ILogConfig config();

    /**
     * @return the log files of the process, newest first
     */
    File[] fileLogList(String processName);

    void flush();

    /**
     * Calls back once, true when everything written before this call is on disk.
     */
    void flush(IKLogFlush callback);

    /**
     * Writes one line if its {@link LogLevel} is at or above the configured level.
     */
    void log(int level, String tag, String message);
}
