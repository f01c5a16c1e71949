// Small stand-in for the klog/athena log service (tv.athena.klog), which no registry serves.
package tv.athena.klog.impl;

import android.os.Process;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.athena.klog.api.IKLogFlush;
import tv.athena.klog.api.ILogConfig;
import tv.athena.klog.api.ILogService;

/**
 * Appends lines to "processTag-N.log" files under the log path on one writer thread. A file rolls
 * at the single size; the oldest files are deleted once all of them pass the cache size.
 */
public class LogService implements ILogService {
    private static final String LEVELS = "VDIWE";
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "klog-writer");
        thread.setDaemon(true);
        return thread;
    });
    private final SimpleDateFormat mDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private final Config mConfig = new Config();
    // Applied settings and the open file; used on the writer thread only, but for mPath.
    private int mLevel;
    private int mSingleSize;
    private long mCacheSize;
    private String mTag;
    private volatile String mPath;
    private File mFile;
    private OutputStream mOut;
    private long mSize;

    @Override
    public ILogConfig config() {
        return mConfig;
    }

    @Override
    public File[] fileLogList(String processName) {
        String path = mPath;
        File[] files = path == null ? null : new File(path).listFiles((dir, name) -> index(processName, name) >= 0);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, (a, b) -> Long.compare(index(processName, b.getName()), index(processName, a.getName())));
        return files;
    }

    @Override
    public void flush() {
        mWriter.execute(this::flushOut);
    }

    @Override
    public void flush(IKLogFlush callback) {
        mWriter.execute(() -> callback.callback(flushOut()));
    }

    @Override
    public void log(int level, String tag, String message) {
        long time = System.currentTimeMillis();
        mWriter.execute(() -> write(level, time, tag, message));
    }

    private void write(int level, long time, String tag, String message) {
        if (level < mLevel || mPath == null) {
            return;
        }
        byte[] line = (mDate.format(new Date(time)) + ' ' + LEVELS.charAt(level) + '/' + tag + ": " + message + '\n')
                .getBytes(StandardCharsets.UTF_8);
        try {
            if (mOut == null || mSize > 0 && mSize + line.length > mSingleSize) {
                roll();
            }
            mOut.write(line);
            mSize += line.length;
        } catch (IOException e) {
            close();
        }
    }

    /**
     * Closes the current file and opens the next one, numbered after the newest.
     */
    private void roll() throws IOException {
        close();
        File[] files = fileLogList(mTag);
        long next = files.length == 0 ? 1 : index(mTag, files[0].getName()) + 1;
        new File(mPath).mkdirs();
        mFile = new File(mPath, mTag + "-" + next + ".log");
        mOut = new BufferedOutputStream(new FileOutputStream(mFile));
        mSize = 0;
        trim();
    }

    /**
     * Keeps the newest files that fit in the cache size, and always the open one.
     */
    private void trim() {
        File[] files = fileLogList(mTag);
        long total = 0;
        for (File file : files) {
            total += file.length();
            if (total > mCacheSize && !file.equals(mFile)) {
                file.delete();
            }
        }
    }

    private boolean flushOut() {
        try {
            if (mOut != null) {
                mOut.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void close() {
        if (mOut != null) {
            try {
                mOut.close();
            } catch (IOException ignored) {
                // the buffered lines are lost; the next line opens a new file
            }
            mOut = null;
        }
    }

    private static long index(String tag, String name) {
        Matcher m = Pattern.compile(Pattern.quote(tag) + "-(\\d+)\\.log").matcher(name);
        return m.matches() ? Long.parseLong(m.group(1)) : -1;
    }

    private final class Config implements ILogConfig {
        private int mPriority;
        private int mSingle;
        private String mProcessTag;
        private int mLogLevel;
        private long mCache;
        private String mLogPath;

        @Override
        public ILogConfig setPriority(int priority) {
            mPriority = priority;
            return this;
        }

        @Override
        public ILogConfig singleLogMaxSize(int bytes) {
            mSingle = bytes;
            return this;
        }

        @Override
        public ILogConfig processTag(String tag) {
            mProcessTag = tag;
            return this;
        }

        @Override
        public ILogConfig logLevel(int level) {
            mLogLevel = level;
            return this;
        }

        @Override
        public ILogConfig logCacheMaxSiz(long bytes) {
            mCache = bytes;
            return this;
        }

        @Override
        public ILogConfig logPath(String path) {
            mLogPath = path;
            return this;
        }

        /**
         * Lines are written plain; the only caller asks for that.
         */
        @Override
        public ILogConfig isCrypt(boolean crypt) {
            return this;
        }

        @Override
        public void apply() {
            int priority = mPriority;
            int single = mSingle;
            int level = mLogLevel;
            long cache = mCache;
            String tag = mProcessTag;
            String path = mLogPath;
            mWriter.execute(() -> {
                Process.setThreadPriority(priority);
                if (!Objects.equals(tag, mTag) || !Objects.equals(path, mPath)) {
                    close();
                }
                mLevel = level;
                mSingleSize = single;
                mCacheSize = cache;
                mTag = tag;
                mPath = path;
                trim();
            });
        }
    }
}
