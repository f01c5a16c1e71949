// Small stand-in for the klog/athena runtime info holder (tv.athena.util), which no registry serves.
package tv.athena.util;

import android.content.Context;

/**
 * What the process knows about itself, filled once at start.
 */
public final class RuntimeInfo {
    public static final RuntimeInfo INSTANCE = new RuntimeInfo();
    public Context sAppContext;
    public String sProcessName;
    public String sPackageName;
    public boolean sIsMainProcess;
    public boolean sIsDebuggable;

    private RuntimeInfo() {
    }

    public RuntimeInfo appContext(Context context) {
        sAppContext = context;
        return this;
    }

    public RuntimeInfo processName(String name) {
        sProcessName = name;
        return this;
    }

    public RuntimeInfo packageName(String name) {
        sPackageName = name;
        return this;
    }

    public RuntimeInfo isMainProcess(boolean main) {
        sIsMainProcess = main;
        return this;
    }

    public RuntimeInfo isDebuggable(boolean debuggable) {
        sIsDebuggable = debuggable;
        return this;
    }
}
