/*
 * Exercises KLogUtils after set-up: level filtering and message formatting, changes to level and
 * cache size at run time, flush with and without a callback, rolling into files of at most 1 MiB
 * listed newest first, and MLog routing into the same files. Each test tags its lines with a
 * prefix plus System.nanoTime, so text that earlier tests left in the shared files cannot match.
 * flushAndRead is the common sync point: it waits for a successful flush callback and then reads
 * every log file.
 */
package com.yy.hago.xlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.yy.base.logger.MLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.athena.klog.api.LogLevel;

/**
 * File logging as the app uses it after its start (KLogUtils stays set up across tests).
 */
@RunWith(RobolectricTestRunner.class)
public class KLogUtilsTest {
    /**
     * The level the set-up starts with; the first test asserts it and
     * updateLogLevelAndResetLogCacheMaxSize puts it back in its finally block.
     */
    private static final int INFO = LogLevel.INSTANCE.getLEVEL_INFO();

    @Test
    public void linesAtOrAboveConfiguredLevelReachFile() {
        assertTrue(KLogUtils.isInitialized());
        assertEquals(INFO, KLogUtils.getLogCurLevel());
        String id = "lv" + System.nanoTime();
        KLogUtils.verbose("T", id + " v");
        KLogUtils.debug("T", id + " d %d", 1);
        KLogUtils.info("T", "%s i %d", id, 2);
        // A format that does not fit its arguments (%d given a String) does not throw; the raw
        // message is written followed by the arguments in brackets, "bad %d [x]".
        KLogUtils.info("T", id + " bad %d", "x");
        KLogUtils.warn("T", id + " w");
        KLogUtils.error("T", id + " e %s", "x");
        // The throwable is written on the line after the message, starting with its class name and
        // message.
        KLogUtils.error("T", id + " t", new IllegalStateException("boom"));
        String logs = flushAndRead();
        // Verbose and debug are below INFO, so neither line may reach the file.
        assertFalse(logs.contains(id + " v") || logs.contains(id + " d"));
        for (String line : new String[]{"I/T: " + id + " i 2", "I/T: " + id + " bad %d [x]", "W/T: " + id + " w",
                "E/T: " + id + " e x", "E/T: " + id + " t\njava.lang.IllegalStateException: boom"}) {
            assertTrue(line, logs.contains(line));
        }
        // Index 0 is the newest file; it lies in a folder named logs and its name starts with the
        // process name and a dash.
        File newest = KLogUtils.getLogFileList()[0];
        assertEquals("logs", newest.getParentFile().getName());
        assertTrue(newest.getName().startsWith(Application.getProcessName() + "-"));
    }

    @Test
    public void updateLogLevelAndResetLogCacheMaxSize() {
        String id = "up" + System.nanoTime();
        try {
            // 1100 lines of about 1 KiB make roughly 1.1 MB, more than one 1 MiB file (1,048,576
            // bytes) holds, so at least two files exist.
            fill(id, 1100);
            flushAndRead();
            assertTrue(KLogUtils.getLogFileList().length >= 2);
            // With a cache limit of 1 byte, the next flush leaves only the file being written, so
            // the list shrinks to one.
            KLogUtils.resetLogCacheMaxSize(1);
            flushAndRead();
            assertEquals(1, KLogUtils.getLogFileList().length);
            KLogUtils.updateLogLevel(LogLevel.INSTANCE.getLEVEL_VERBOSE());
            KLogUtils.verbose("T", id + " v");
            assertTrue(flushAndRead().contains(id + " v"));
            assertEquals(1, KLogUtils.getLogFileList().length);
            // At ERROR, a warn line is filtered out and must not appear after the flush.
            KLogUtils.updateLogLevel(LogLevel.INSTANCE.getLEVEL_ERROR());
            KLogUtils.warn("T", id + " w");
            assertFalse(flushAndRead().contains(id + " w"));
        } finally {
            // 50 << 20 is 52,428,800 bytes (50 MiB); both settings are restored so later tests
            // sharing this set-up do not run with a 1-byte cache or at ERROR.
            KLogUtils.resetLogCacheMaxSize(50 << 20);
            KLogUtils.updateLogLevel(INFO);
        }
    }

    @Test
    public void flushAndFlushWithCallback() throws Exception {
        String id = "fl" + System.nanoTime();
        KLogUtils.info("T", id + " a");
        // Plain flush gives no completion signal, so the file is polled up to 50 times at 100 ms,
        // about 5 seconds in all.
        KLogUtils.flush();
        for (int i = 0; i < 50 && !readAll().contains(id + " a"); i++) {
            Thread.sleep(100);
        }
        assertTrue(readAll().contains(id + " a"));
        KLogUtils.info("T", id + " b");
        AtomicInteger calls = new AtomicInteger();
        AtomicBoolean written = new AtomicBoolean();
        CountDownLatch done = new CountDownLatch(1);
        // The callback reads the files itself, so written is true only if line b is already on
        // disk when success is reported; flush returns true here because logging is set up.
        assertTrue(KLogUtils.flush(success -> {
            written.set(success && readAll().contains(id + " b"));
            calls.incrementAndGet();
            done.countDown();
        }));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Waits for one more flush so the earlier callback has surely finished before its results
        // are checked.
        flushAndRead();
        assertTrue(written.get());
        assertEquals(1, calls.get());
    }

    @Test
    public void rolledFilesNewestFirstAndTwoForCrash() throws Exception {
        String id = "ro" + System.nanoTime();
        // 3300 lines of about 1 KiB make roughly 3.3 MB, more than three files of 1 MiB (3,145,728
        // bytes), so files[0] to files[2] all exist.
        fill(id, 3300);
        flushAndRead();
        File[] files = KLogUtils.getLogFileList();
        // The last line written, number 3299, must be in the newest file.
        assertTrue(read(files[0]).contains(id + " 3299 "));
        // The first line number in each file falls from files[0] to files[2], which proves the
        // list runs newest first.
        assertTrue(first(files[0], id) > first(files[1], id) && first(files[1], id) > first(files[2], id));
        // files[1] has been rolled over and is full, so its size shows the 1 << 20 =
        // 1,048,576-byte cap.
        assertTrue(files[1].length() <= 1 << 20);
        // The files for a crash report are the paths of the two newest files, newest first.
        assertEquals(Arrays.asList(files[0].getPath(), files[1].getPath()), KLogUtils.getNewFileToCrash());
    }

    @Test
    public void mlogLinesReachFile() {
        String id = "ml" + System.nanoTime();
        MLog.info("M", "%s info", id);
        MLog.error("M", id + " err", new RuntimeException("x"));
        String logs = flushAndRead();
        assertTrue(logs.contains("I/M: " + id + " info"));
        assertTrue(logs.contains("E/M: " + id + " err\njava.lang.RuntimeException: x"));
    }

    /**
     * Flushes through KLogUtils, checks the callback said true, and returns the text of all files.
     */
    static String flushAndRead() {
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean ok = new AtomicBoolean();
        KLogUtils.flush(success -> {
            ok.set(success);
            done.countDown();
        });
        try {
            // Waits at most 5 seconds and also fails if the callback reported false; an interrupt
            // becomes an assertion failure.
            assertTrue(done.await(5, TimeUnit.SECONDS) && ok.get());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return readAll();
    }

    private static String readAll() {
        StringBuilder text = new StringBuilder();
        // Files are read in list order, newest first, so text from several files is joined in that
        // order.
        for (File file : KLogUtils.getLogFileList()) {
            text.append(read(file));
        }
        return text.toString();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Info lines of about 1 KiB each, numbered.
     */
    private static void fill(String id, int lines) {
        String pad = "x".repeat(1000);
        for (int i = 0; i < lines; i++) {
            KLogUtils.info("T", "%s %d %s", id, i, pad);
        }
    }

    private static int first(File file, String id) {
        // Gives the line number of the first line of this test's id in a file; the assertion fails
        // the test when the file holds none.
        Matcher m = Pattern.compile(id + " (\\d+) ").matcher(read(file));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }
}
