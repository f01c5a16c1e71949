package com.yy.base.env;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.yy.base.imageloader.ImageLoader;
import com.yy.base.logger.memorycachelog.MemoryCacheLogManager;
import com.yy.hago.xlog.KLogUtils;

import java.io.File;

/**
 * The start: fills RuntimeContext, sets up file logging and the image loader.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before initLogging, which returns without doing anything while this context
        // is null.
        RuntimeContext.sApplicationContext = this;
        RuntimeContext.sIsDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The main process is the one whose process name equals the package name.
        RuntimeContext.sIsMainProcess = getPackageName().equals(getProcessName());
        initLogging();
        ImageLoader.init(this, ImageLoader.setup().build(), null);
    }

    /**
     * Sets up file logging in this app's "logs" folder; lines held before that are written out.
     */
    public static void initLogging() {
        Context context = RuntimeContext.sApplicationContext;
        if (context == null) {
            return;
        }
        KLogUtils.init(context, context.getPackageName(), getProcessName(), RuntimeContext.sIsDebuggable,
                new File(context.getFilesDir(), "logs").getAbsolutePath());
        // The held lines are flushed only when logging really started. Otherwise they stay where
        // they are.
        if (KLogUtils.isInitialized()) {
            MemoryCacheLogManager.flush(false);
        }
    }
}
