/*
 * Checks that KLogUtils.init sets up file logging only for the main process: given a process name
 * other than the package, neither call sets it up, so flush reports failure, the file list is null
 * and lines sent straight to KLogUtils are lost, while an MLog line is kept and reaches the file
 * once MyApplication.initLogging runs.
 */
package com.yy.hago.xlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.yy.base.env.MyApplication;
import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A sandbox of its own (other instrumented packages) stands for a fresh process, where KLogUtils is
 * not set up yet; a plain Application keeps the start from doing it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.yy.hago.xlog")
public class KLogUtilsInitTest {

    @Test
    public void initOnlyInMainProcess() {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        String path = new File(app.getFilesDir(), "logs").getPath();
        KLogUtils.init(app, pkg, pkg + ":push", false, path);
        KLogUtils.init(app, pkg, "", false, path);
        MLog.info("T", "held");
        KLogUtils.info("T", "dropped");
        AtomicInteger failed = new AtomicInteger();
        // Before set-up, flush returns false and calls the callback once with false: that adds 1,
        // not 10, so failed ends at 1.
        assertFalse(KLogUtils.flush(success -> failed.addAndGet(success ? 10 : 1)));
        assertEquals(1, failed.get());
        assertFalse(KLogUtils.isInitialized());
        assertNull(KLogUtils.getLogFileList());

        // initLogging takes no argument, so the static context is set first.
        RuntimeContext.sApplicationContext = app;
        MyApplication.initLogging();
        assertTrue(KLogUtils.isInitialized());
        // "held" was logged through MLog before set-up and "dropped" through KLogUtils, so the
        // file shows MLog keeps early lines and KLogUtils drops them.
        String logs = KLogUtilsTest.flushAndRead();
        assertTrue(logs.contains("I/T: held"));
        assertFalse(logs.contains("dropped"));
    }
}
