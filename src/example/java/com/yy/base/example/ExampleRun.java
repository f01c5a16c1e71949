/*
 * Runs the library end to end under Robolectric. It loads the picture named by the "picture"
 * property into an ImageView and pumps the main looper until a drawable appears. It then downloads
 * the "url" property into the cache folder and waits on a latch, and finally writes one log line,
 * flushes the log and prints each log file. Every wait has a limit, so the run ends even when a
 * step never completes.
 */
package com.yy.base.example;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.ImageLoader;
import com.yy.base.okhttp.GraceWrapper;
import com.yy.grace.Call;
import com.yy.grace.Callback;
import com.yy.grace.Response;
import com.yy.hago.xlog.KLogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example, kept out of the test run: Robolectric starts MyApplication as Android would, then this
 * does the host's part on the picture file (-Dpicture) and the http url (-Durl) given on the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ImageView imageView = new ImageView(RuntimeContext.sApplicationContext);
        // Fixed 200x200 layout params give Glide's view target a size to read without waiting for
        // a layout pass.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        ImageLoader.loadImage(imageView, System.getProperty("picture"));
        // Runs at most 100 rounds of 50 ms, about five seconds. Each round idles the main looper
        // so that posted callbacks, such as the one that sets the drawable, get to run.
        for (int i = 0; i < 100 && imageView.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Drawable drawable = imageView.getDrawable();
        System.out.println("drawable: " + (drawable == null ? "none"
                : drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight()));

        // The same file is read again in the log line below for its byte count.
        File file = new File(RuntimeContext.sApplicationContext.getCacheDir(), "download");
        // Both callbacks count down, so await returns on success and on failure alike.
        CountDownLatch downloaded = new CountDownLatch(1);
        GraceWrapper.downloadFile(System.getProperty("url"), file.getPath(), new Callback<File>() {
            @Override
            public void onResponse(Call<File> call, Response<File> response) {
                System.out.println("downloaded: " + response.body().length() + " bytes");
                downloaded.countDown();
            }

            @Override
            public void onFailure(Call<File> call, Throwable throwable) {
                System.out.println("download failed: " + throwable);
                downloaded.countDown();
            }
        });
        // After 20 seconds without a callback, await returns false and the run goes on;
        // file.length() is then 0 if nothing was written.
        downloaded.await(20, TimeUnit.SECONDS);

        KLogUtils.info("ExampleRun", "drawable %s, file %s bytes", drawable, file.length());
        CountDownLatch flushed = new CountDownLatch(1);
        // The latch is released whatever the flush reports, so the file list below is printed
        // either way.
        KLogUtils.flush(success -> flushed.countDown());
        flushed.await(10, TimeUnit.SECONDS);
        for (File log : KLogUtils.getLogFileList()) {
            System.out.println("log file: " + log + " (" + log.length() + " bytes)");
        }
    }
}
