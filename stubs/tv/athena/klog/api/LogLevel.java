// Small stand-in for the klog/athena log service (tv.athena.klog.api), which no registry serves.
package tv.athena.klog.api;

public final class LogLevel {
    public static final LogLevel INSTANCE = new LogLevel();

    private LogLevel() {
    }

    public int getLEVEL_VERBOSE() {
        return 0;
    }

    public int getLEVEL_DEBUG() {
        return 1;
    }

    public int getLEVEL_INFO() {
        return 2;
    }

    public int getLEVEL_WARN() {
        return 3;
    }

    public int getLEVEL_ERROR() {
        return 4;
    }
}
