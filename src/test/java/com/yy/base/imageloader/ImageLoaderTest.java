/*
 * Robolectric tests that drive ImageLoader loads end to end. Each test builds a fresh ImageLoader
 * and Glide and serves one 60x40 PNG both from a temp file and from a local HTTPS MockWebServer.
 * It then polls the main looper until the expected drawable, listener call or monitor event
 * appears. Calls records listener and delegate output in call order, and the static EVENTS records
 * monitor events, so tests clear it or look for their own load id.
 */
package com.yy.base.imageloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.PerformanceData;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.executor.GlideExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
    /**
     * Counts setUp calls, so each test's executor gets its own thread name such as yy3x, which the
     * first test searches for.
     */
    private static int run;
    /**
     * Filled by the loader factory given to ImageLoader.init with the Registry it receives, so a
     * test can compare it with Glide's.
     */
    private static Registry registry;
    /**
     * Static, so it outlives each test and keeps events from earlier ones until cleared.
     */
    private static final Monitor EVENTS = new Monitor();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A new server per test, shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private final Calls calls = new Calls();
    private Application app;
    /**
     * The one link for which getBackup answers with the local picture path; while null, no load
     * has a backup.
     */
    private String backupFor;
    /**
     * A 60x40 PNG written in setUp; its width of 60 is what the tests check as the original size.
     */
    private File picture;
    /**
     * The picture's bytes, served by the mock server and compared against saved files.
     */
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as in a new process: a handler with this delegate, a new Glide
        ImageLoader.init(app, ImageLoader.setup().setLoaderFactory((c, r) -> registry = r).build(), calls);
        resetHandler();
        // A source executor with a per-test name; the first test finds its threads by that name to
        // show Glide runs work on it.
        ImageLoader.setExecutor(GlideExecutor.newSourceBuilder().setName("yy" + ++run + "x").build());
        // Drops Glide's singleton so it is built again on next use; the first test checks that the
        // new instance carries the setup's pools, registry and executor.
        Glide.tearDown();
        ImageLoader.addMonitor(EVENTS);
        // Server and client trust the same certificate, so TLS handshakes with the mock server
        // succeed.
        SSLSocketFactory tls = new HandshakeCertificates.Builder().heldCertificate(CERT)
                .addTrustedCertificate(CERT.certificate()).build().sslSocketFactory();
        server.useHttps(tls, false);
        // Process-wide: every HttpsURLConnection made afterwards uses this factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls);
        // Port 0 picks a free port, which url() reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // A new ARGB_8888 bitmap whose pixels are all zero; only its size matters here.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picture = tmp.newFile("a.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        png = Files.readAllBytes(picture.toPath());
        ((QueueDispatcher) server.getDispatcher()).setFailFast(response());
    }

    private MockResponse response() {
        // A new response on each call with the PNG as body; it is the reply for requests when
        // nothing is queued, and the base for delayed replies.
        return new MockResponse().setBody(new Buffer().write(png));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Resets the static handler field again after each test, as setUp does after init.
        resetHandler();
    }

    private static void resetHandler() throws Exception {
        // The field is private and static, so it is reached by reflection and set to null with no
        // instance.
        Field handler = ImageLoader.class.getDeclaredField("sImageInnerHandler");
        handler.setAccessible(true);
        handler.set(null, null);
    }

    private static class Monitor extends CopyOnWriteArrayList<String> implements ImageLoader.IMonitor {
        /**
         * Records a line such as "start 7 false /path 30x20", so a test can compare the exact
         * sequence.
         */
        public void onStart(int id, boolean bitmap, String url, int w, int h) {
            add("start " + id + " " + bitmap + " " + url + " " + w + "x" + h);
        }

        public void onSuccess(int id, String url, int type, boolean first, DataSource source, PerformanceData data) {
            // Only id, link and data source are kept; the first-load flag, type and performance
            // data are ignored.
            add("success " + id + " " + url + " " + source);
        }

        public void onError(int id, String url, Exception error) {
            add("error " + id);
        }

        public void onClear(int id) {
            add("clear " + id);
        }
    }

    /**
     * Serves as the listener for every load kind and as ImageLoader's delegate. It records "ready
     * SOURCE", a "WxH" size for bitmaps, "failed" and "saved" in call order.
     */
    private class Calls extends CopyOnWriteArrayList<String> implements ImageLoader.ImageLoadListener,
            ImageLoader.BitmapLoadListener, ImageLoader.ISavePicListener, ImageLoader.ImageLoaderDelegate {
        public ImageLoader.ImgFormat canUseFormat(ImageView v, String url, ImgFormatInfo info) {
            // Always asks for WEBP, which shows up as format,webp in the request path checked by
            // finalUrl_sizeFormatAndHttps.
            return ImageLoader.ImgFormat.WEBP;
        }

        public boolean isBusinessTarget(String url) {
            return false;
        }

        public String getBackup(String url) {
            // Answers only for backupFor, so just that one load can fall back to the local
            // picture.
            return url != null && url.equals(backupFor) ? picture.getPath() : null;
        }

        public boolean fixEmptyUrl() {
            return true;
        }

        public boolean canAnim() {
            return false;
        }

        public void onImageRecycle() {
        }

        public void onResourceReady(Object resource, boolean first, DataSource source) {
            add("ready " + source);
        }

        public void onResourceReady(Bitmap bitmap) {
            add(bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        public void onLoadFailed(Exception e) {
            add("failed");
        }

        public void onFailed(Exception e) {
            add("failed");
        }

        public void onSuccess() {
            add("saved");
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so posted
        // callbacks run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle and assert fail the test if the condition never held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private static boolean shows(ImageView view) {
        // Treats any BitmapDrawable on the view as a loaded picture.
        return view.getDrawable() instanceof BitmapDrawable;
    }

    private ImageView view() {
        ImageView view = new ImageView(app);
        // Laid out to 30x20 so the view has a size, the same one that setSize(30, 20) asks for in
        // most loads.
        view.layout(0, 0, 30, 20);
        return view;
    }

    private String url(String path) {
        // The server only speaks HTTPS, so loads of these http links reach it only after the link
        // is rewritten to https.
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private ImageView load(String url) throws InterruptedException {
        ImageView view = view();
        // Loads at 30x20 and waits until a bitmap is shown.
        ImageLoader.with(view, url).setSize(30, 20).load();
        await(() -> shows(view));
        return view;
    }

    @Test
    public void init_glideGetsSetupPoolsAndExecutor_monitorsSeeLoads() throws Exception {
        // EVENTS keeps events from earlier tests, so it is emptied before this load.
        EVENTS.clear();
        ImageView view = load(picture.getPath());
        // The registry captured by the loader factory is Glide's own, so Glide was built through
        // ImageLoader's setup.
        assertSame(Glide.get(app).getRegistry(), registry);
        // Glide uses the bitmap and array pools that ImageLoader exposes.
        assertSame(ImageLoader.getBitmapPool(), Glide.get(app).getBitmapPool());
        assertSame(ImageLoader.getArrayCache(), Glide.get(app).getArrayPool());
        // Some live thread carries this run's executor name, so Glide ran work on the executor set
        // in setUp.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().contains("yy" + run + "x")));
        int id = ImageLoader.checkData(view).loadId;
        // A local file gives exactly one start, with the bitmap flag false and the 30x20 size, and
        // one success from LOCAL.
        assertEquals(List.of("start " + id + " false " + picture.getPath() + " 30x20",
                "success " + id + " " + picture.getPath() + " LOCAL"), EVENTS);
    }

    @Test
    public void loadImage_placeholderErrorAndBackup() throws Exception {
        Drawable loading = new ColorDrawable(Color.BLUE);
        Drawable error = new ColorDrawable(Color.BLACK);
        ImageView good = view();
        ImageLoader.loadImage(good, picture.getPath(), loading, error, calls);
        // The loading placeholder is already set when loadImage returns.
        assertSame(loading, good.getDrawable());
        await(() -> shows(good));
        ImageView missing = view();
        ImageLoader.loadImage(missing, tmp.getRoot() + "/none.png", loading, error, calls);
        // A missing file ends with the error drawable.
        await(() -> missing.getDrawable() == error);
        // Only this missing path has a backup, so its load falls back to the local picture.
        backupFor = tmp.getRoot() + "/gone.png";
        ImageView backedUp = view();
        ImageLoader.loadImage(backedUp, backupFor, android.R.drawable.ic_delete, android.R.drawable.ic_lock_lock, calls);
        await(() -> shows(backedUp) && calls.size() == 3);
        // The missing file reports failed, and the backed-up load is served from the memory cache,
        // since it is the same file the first load decoded.
        assertEquals(List.of("ready LOCAL", "failed", "ready MEMORY_CACHE"), calls);
    }

    @Test
    public void finalUrl_sizeFormatAndHttps() throws Exception {
        // The http link of p.png is loaded at 30x20.
        load(url("/p.png"));
        // The request reached the HTTPS server with the requested size and the WEBP format from
        // Calls in its query.
        assertEquals("/p.png?x-oss-process=image/resize,w_30,h_20/format,webp", server.takeRequest().getPath());
    }

    @Test
    public void loadBitmapAndWithBitmap() throws Exception {
        String path = picture.getPath();
        // Three bitmap loads of the same file, two at 30x20 and one at 15x10 through the builder.
        ImageLoader.loadBitmap(app, path, calls, 30, 20);
        ImageLoader.loadBitmap(app, path, calls, 30, 20, true);
        ImageLoader.withBitmap(app, path, calls).setSize(15, 10).load();
        await(() -> calls.size() == 3);
        // Sorted because the loads may finish in any order; string order puts 15x10 before 30x20.
        assertEquals(List.of("15x10", "30x20", "30x20"), calls.stream().sorted().toList());
        // For the load without a size, only its completion is checked.
        ImageLoader.loadBitmap(app, path, calls);
        await(() -> calls.size() == 4);
        ImageView original = new ImageView(app);
        ImageView sized = view();
        // This view was never laid out, and its bitmap keeps the picture's full width of 60.
        ImageLoader.loadBitmap(original, path, android.R.drawable.ic_delete);
        // An explicit 15x10 gives a bitmap 15 pixels wide.
        ImageLoader.loadBitmap(sized, path, android.R.drawable.ic_delete, 15, 10);
        await(() -> shows(original) && ((BitmapDrawable) sized.getDrawable()).getBitmap().getWidth() == 15);
        assertEquals(60, ((BitmapDrawable) original.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void blurLoads_showPictures() throws Exception {
        ImageView blur = view();
        ImageLoader.loadBlurImage(blur, url("/b.png"), android.R.drawable.ic_delete);
        ImageView bytes = view();
        ImageLoader.loadBlurImageByBlurPlaceholder(bytes, url("/c.png"), png);
        ImageView[] thumbs = {view(), view(), view()};
        // An https link used directly as the thumbnail source.
        String thumb = url("/t.png").replace("http:", "https:");
        ImageLoader.loadImageByBlurPlaceholder(thumbs[0], url("/d.png"), png, 30, 20);
        ImageLoader.loadImageByBlurPlaceholder(thumbs[1], url("/e.png"), thumb, 30, 20);
        ImageLoader.loadImageByBlurPlaceholder(thumbs[2], url("/f.png"), thumb, 30, 20, calls);
        // Four views must show pictures, and the one load with a listener must report once.
        await(() -> shows(blur) && shows(bytes) && shows(thumbs[0]) && shows(thumbs[1]) && calls.size() == 1);
        // the placeholder's blur shows until the picture's blur comes, and never covers it
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40x20 placeholder, narrower than the 60-pixel picture, so width tells the two blurs
        // apart.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] small = out.toByteArray();
        // The next reply is held back 1 second so that the placeholder's blur shows first.
        server.enqueue(response().setBodyDelay(1, TimeUnit.SECONDS));
        ImageView first = view();
        ImageLoader.loadBlurImageByBlurPlaceholder(first, url("/w.png"), small);
        // Width 40 first, from the placeholder, then 60, from the picture.
        await(() -> width(first) == 40);
        await(() -> width(first) == 60);
        ImageView late = view();
        // A link already loaded earlier in this test, with the small placeholder again.
        ImageLoader.loadBlurImageByBlurPlaceholder(late, url("/b.png"), small);
        // Gives a late placeholder time to land if it would.
        Thread.sleep(300);
        await(() -> shows(late));
        // The picture's 60 still shows, not the placeholder's 40.
        assertEquals(60, width(late));
    }

    private static int width(ImageView view) {
        // Width of the shown bitmap, or 0 while none is shown.
        return shows(view) ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void preloadImageAndBitmap() throws Exception {
        // Resource cache size before preloading; growth past it shows the preload finished.
        long cached = ImageLoader.getResourceCache().getCurrentSize();
        ImageLoader.preloadImage(app, url("/pre.png"), 30, 20);
        await(() -> ImageLoader.getResourceCache().getCurrentSize() > cached);
        load(url("/pre.png"));
        // The view load is served from the preloaded entry, so the server sees only one request.
        assertEquals(1, server.getRequestCount());
        ImageLoader.preloadBitmap(picture.getPath());
        ImageLoader.preloadBitmap(picture.getPath(), 15, 10);
        // Matches the size of the second preloadBitmap, so looking up by this config finds that
        // entry.
        ImageConfig config = new ImageConfig(15, 10);
        await(() -> ImageLoader.getBitmapFromCache(picture.getPath()) != null
                && ImageLoader.getBitmapFromCache(picture.getPath(), config) != null);
        // The sized entry is 15 pixels wide.
        assertEquals(15, ImageLoader.getBitmapFromCache(picture.getPath(), config).getIntrinsicWidth());
    }

    @Test
    public void savePhoto() throws Exception {
        var resolver = shadowOf(app.getContentResolver());
        // With the id counter at 0 the first insert gets id 1, the uri whose output stream is
        // captured next.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), media);
        String url = url("/s.png").replace("http:", "https:");
        File file = new File(tmp.getRoot(), "saved.png");
        // The sync saves run on a worker thread while await keeps idling the main looper.
        var saved = Executors.newSingleThreadExecutor().submit(() -> {
            ImageLoader.savePhotoSync(url, file);
            ImageLoader.savePhotoSyncToMedia(url, null, "m.png");
            return null;
        });
        await(saved::isDone);
        // get rethrows any exception the saves threw.
        saved.get();
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));
        // Both the file and the MediaStore entry receive the served bytes unchanged.
        assertArrayEquals(png, media.toByteArray());
        // The given name becomes the inserted DISPLAY_NAME.
        assertEquals("m.png", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // Deleted so the listener version must write the file again.
        file.delete();
        ImageLoader.savePhotoSync(url, file, calls);
        await(() -> calls.size() == 1);
        assertEquals(List.of("saved"), calls);
        // The listener version writes a decodable file of the picture's width, 60.
        assertEquals(60, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void clearPauseResumeAndCaches() throws Exception {
        // The first reply is held back 1 second so the request is still running when it is
        // cleared.
        server.enqueue(response().setBodyDelay(1, TimeUnit.SECONDS));
        ImageView view = view();
        ImageLoader.with(view, url("/slow.png")).setSize(30, 20).load();
        await(() -> server.getRequestCount() == 1);
        ImageLoader.clearRequest(view);
        // clearRequest reports a clear event for the view's load id.
        assertTrue(EVENTS.contains("clear " + ImageLoader.checkData(view).loadId));
        // While paused, a new load must not reach the server within 300 ms.
        ImageLoader.pauseRequests();
        ImageLoader.with(view, url("/p.png")).setSize(30, 20).load();
        Thread.sleep(300);
        assertEquals(1, server.getRequestCount());
        // Resuming lets the held load through, making the second request.
        ImageLoader.resumeRequests();
        await(() -> shows(view));
        // Pausing by context holds the next load the same way, so the count stays at 2 until
        // resume.
        ImageLoader.pauseRequests(app);
        ImageLoader.with(view, url("/q.png")).setSize(30, 20).load();
        Thread.sleep(300);
        assertEquals(2, server.getRequestCount());
        ImageLoader.resumeRequests(app);
        await(() -> shows(view));
        ImageLoader.clear(view);
        assertNull(view.getDrawable());
        // The cleared picture stays in the resource cache.
        assertTrue(ImageLoader.getResourceCache().getCurrentSize() > 0);
        ImageLoader.trimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        // Trimming at background level empties the resource cache.
        assertEquals(0, ImageLoader.getResourceCache().getCurrentSize());
        // q.png comes back without a new request and is cleared again, refilling the resource
        // cache for clearMemory.
        ImageLoader.clear(load(url("/q.png")));
        ImageLoader.clearMemory();
        assertEquals(0, ImageLoader.getResourceCache().getCurrentSize());
        // Glide's default disk cache folder inside the app's cache directory.
        File dir = new File(Glide.get(app).getContext().getCacheDir(), DiskCache.Factory.DEFAULT_DISK_CACHE_DIR);
        ImageLoader.clearDiskCache();
        // Disk clearing finishes asynchronously, so this waits until the folder is empty.
        await(() -> dir.list().length == 0);
        load(url("/q.png"));
        // With memory and disk emptied, q.png is fetched again: slow.png, p.png, q.png and q.png
        // again make four requests.
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void loadCorpImageWithNineBg() throws Exception {
        // A nine-patch background expected while the picture loads.
        int bg = android.R.drawable.btn_default;
        ImageView good = view();
        ImageLoader.loadCorpImageWithNineBg(good, picture.getPath(), bg);
        // The background is set before the load completes.
        assertNotNull(good.getBackground());
        // On success the background is removed and the picture is shown.
        await(() -> good.getBackground() == null && shows(good));
        ImageView bad = view();
        ImageLoader.loadCorpImageWithNineBg(bad, tmp.getRoot() + "/none.png", bg);
        // Waits for the error event of this view's own load id.
        await(() -> EVENTS.contains("error " + ImageLoader.checkData(bad).loadId));
        // On failure the background stays.
        assertNotNull(bad.getBackground());
    }
}
