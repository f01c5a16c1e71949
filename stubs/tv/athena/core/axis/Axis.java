// Small stand-in for the klog/athena service locator (tv.athena.core.axis), which no registry serves.
package tv.athena.core.axis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the service of an interface: its known implementation class, created once on first use.
 */
public final class Axis {
    public static final Companion Companion = new Companion();
    private static final Map<String, String> IMPLEMENTATIONS =
            Map.of("tv.athena.klog.api.ILogService", "tv.athena.klog.impl.LogService");
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static final class Companion {
        /**
         * @return the service, or null when no implementation is known for the interface
         */
        @SuppressWarnings("unchecked")
        public <T> T getService(Class<T> api) {
            String impl = IMPLEMENTATIONS.get(api.getName());
            return impl == null ? null : (T) SERVICES.computeIfAbsent(api, a -> {
                try {
                    return Class.forName(impl).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
