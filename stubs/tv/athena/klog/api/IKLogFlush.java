// Small stand-in for the klog/athena log service (tv.athena.klog.api), which no registry serves.
package tv.athena.klog.api;

public interface IKLogFlush {
    void callback(boolean isFlush);
}
