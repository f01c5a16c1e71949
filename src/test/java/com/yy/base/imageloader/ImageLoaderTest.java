package com.yy.base.imageloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
    private static final AtomicInteger RUN = new AtomicInteger();
    private static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    private static final AtomicReference<Registry> REGISTRY = new AtomicReference<>();
    private static final ImageLoader.IMonitor MONITOR = new ImageLoader.IMonitor() {
        public void onStart(int id, boolean bitmap, String url, int w, int h) {
            EVENTS.add("start " + id + " " + bitmap + " " + url + " " + w + "x" + h);
        }

        public void onSuccess(int id, String url, int type, boolean first, DataSource source, PerformanceData data) {
            EVENTS.add("success " + id + " " + url + " " + source);
        }

        public void onError(int id, String url, Exception error) {
            EVENTS.add("error " + id);
        }

        public void onClear(int id) {
            EVENTS.add("clear " + id);
        }
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private Application app;
    private String executorName;
    private String backupFor;
    private File picture;
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a fresh process: the handler takes this setup and delegate, Glide is built anew with a new executor
        ImageLoader.init(app, ImageLoader.setup().setLoaderFactory((c, r) -> REGISTRY.set(r)).build(), new Delegate());
        Field handler = ImageLoader.class.getDeclaredField("sImageInnerHandler");
        handler.setAccessible(true);
        handler.set(null, null);
        executorName = "yy" + RUN.incrementAndGet() + "x";
        ImageLoader.setExecutor(GlideExecutor.newSourceBuilder().setName(executorName).build());
        Glide.tearDown();
        ImageLoader.addMonitor(MONITOR);
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(CERT.certificate()).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write(png))
                        .setBodyDelay(request.getPath().contains("slow") ? 3 : 0, TimeUnit.SECONDS);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        picture = tmp.newFile("a.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        png = Files.readAllBytes(picture.toPath());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private class Delegate implements ImageLoader.ImageLoaderDelegate {
        public ImageLoader.ImgFormat canUseFormat(ImageView v, String url, ImgFormatInfo info) {
            return ImageLoader.ImgFormat.WEBP;
        }

        public boolean isBusinessTarget(String url) {
            return false;
        }

        public String getBackup(String url) {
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
    }

    public static class Media extends ContentProvider {
        static ContentValues values;
        static File file;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues v) {
            values = v;
            return Uri.withAppendedPath(uri, "1");
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    private final ImageLoader.ImageLoadListener listener = new ImageLoader.ImageLoadListener() {
        public void onResourceReady(Object resource, boolean first, DataSource source) {
            calls.add("ready " + source);
        }

        public void onLoadFailed(Exception e) {
            calls.add("failed");
        }
    };

    private final ImageLoader.BitmapLoadListener bitmaps = new ImageLoader.BitmapLoadListener() {
        public void onResourceReady(Bitmap bitmap) {
            calls.add(bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        public void onLoadFailed(Exception e) {
            calls.add("failed");
        }
    };

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private static boolean shows(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable;
    }

    private ImageView view() {
        ImageView view = new ImageView(app);
        view.layout(0, 0, 30, 20);
        return view;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private ImageView load(String url) throws InterruptedException {
        ImageView view = view();
        ImageLoader.with(view, url).setSize(30, 20).load();
        await(() -> shows(view));
        return view;
    }

    @Test
    public void initWithSetupAndDelegate_monitorsSeeTheLoad() throws Exception {
        EVENTS.clear();
        ImageView view = load(picture.getPath());
        assertSame(Glide.get(app).getRegistry(), REGISTRY.get());
        int id = ImageLoader.checkData(view).loadId;
        assertEquals(List.of("start " + id + " false " + picture.getPath() + " 30x20",
                "success " + id + " " + picture.getPath() + " LOCAL"), EVENTS);
    }

    @Test
    public void loadImage_placeholderErrorListenerAndBackup() throws Exception {
        Drawable loading = new ColorDrawable(Color.BLUE);
        Drawable error = new ColorDrawable(Color.BLACK);
        ImageView good = view();
        ImageLoader.loadImage(good, picture.getPath(), loading, error, listener);
        assertSame(loading, good.getDrawable());
        await(() -> shows(good));
        assertEquals(30, good.getDrawable().getIntrinsicWidth());
        ImageView missing = view();
        ImageLoader.loadImage(missing, tmp.getRoot() + "/none.png", loading, error, listener);
        await(() -> missing.getDrawable() == error);
        backupFor = tmp.getRoot() + "/gone.png";
        ImageView backedUp = view();
        ImageLoader.loadImage(backedUp, backupFor, android.R.drawable.ic_delete, android.R.drawable.ic_lock_lock, listener);
        await(() -> shows(backedUp) && calls.size() == 3);
        assertEquals(List.of("ready LOCAL", "failed", "ready MEMORY_CACHE"), calls);
    }

    @Test
    public void finalUrl_rewrittenBySizeFormatAndHttps() throws Exception {
        load(url("/p.png"));
        RecordedRequest request = server.takeRequest();
        assertEquals("/p.png?x-oss-process=image/resize,w_30,h_20/format,webp", request.getPath());
        assertEquals("https", request.getRequestUrl().scheme());
    }

    @Test
    public void loadBitmap_allFormsAndWithBitmap() throws Exception {
        String path = picture.getPath();
        ImageLoader.loadBitmap(app, path, bitmaps, 30, 20);
        ImageLoader.loadBitmap(app, path, bitmaps, 30, 20, true);
        ImageLoader.withBitmap(app, path, bitmaps).setSize(15, 10).load();
        await(() -> calls.size() == 3);
        ImageLoader.loadBitmap(app, path, bitmaps);
        await(() -> calls.size() == 4);
        ImageView original = view();
        ImageView sized = view();
        ImageLoader.loadBitmap(original, path, android.R.drawable.ic_delete);
        ImageLoader.loadBitmap(sized, path, android.R.drawable.ic_delete, 15, 10);
        await(() -> shows(original) && shows(sized) && ((BitmapDrawable) sized.getDrawable()).getBitmap().getWidth() == 15);
        assertEquals(60, ((BitmapDrawable) original.getDrawable()).getBitmap().getWidth());
        System.out.println("BITMAPS " + calls);
    }

    @Test
    public void blurLoads_showBlurredPictures() throws Exception {
        ImageLoader.BitmapLoadListener none = null;
        ImageView blur = view();
        ImageLoader.loadBlurImage(blur, url("/b.png"), android.R.drawable.ic_delete);
        ImageView bytes = view();
        ImageLoader.loadBlurImageByBlurPlaceholder(bytes, url("/c.png"), png);
        ImageView[] thumbs = {view(), view(), view()};
        String thumb = "https://127.0.0.1:" + server.getPort() + "/t.png";
        ImageLoader.loadImageByBlurPlaceholder(thumbs[0], url("/d.png"), png, 30, 20);
        ImageLoader.loadImageByBlurPlaceholder(thumbs[1], url("/e.png"), thumb, 30, 20);
        ImageLoader.loadImageByBlurPlaceholder(thumbs[2], url("/f.png"), thumb, 30, 20, listener);
        await(() -> shows(blur) && shows(bytes) && shows(thumbs[0]) && shows(thumbs[1]) && calls.size() == 1);
        System.out.println("BLUR " + server.getRequestCount() + " " + calls);
    }

    @Test
    public void preload_imageIntoGlideCacheAndBitmapIntoCustomCache() throws Exception {
        long cached = ImageLoader.getResourceCache().getCurrentSize();
        ImageLoader.preloadImage(app, url("/pre.png"), 30, 20);
        await(() -> ImageLoader.getResourceCache().getCurrentSize() > cached);
        load(url("/pre.png"));
        assertEquals(1, server.getRequestCount());
        ImageLoader.preloadBitmap(picture.getPath());
        ImageLoader.preloadBitmap(picture.getPath(), 15, 10);
        await(() -> ImageLoader.getBitmapFromCache(picture.getPath()) != null
                && ImageLoader.getBitmapFromCache(picture.getPath(), new ImageConfig(15, 10)) != null);
        assertEquals(15, ImageLoader.getBitmapFromCache(picture.getPath(), new ImageConfig(15, 10)).getIntrinsicWidth());
    }

    @Test
    public void savePhoto_toFileAndToMedia() throws Exception {
        Media.file = tmp.newFile("media.png");
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        File file = new File(tmp.getRoot(), "saved.png");
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                ImageLoader.savePhotoSync(url("/s.png"), file);
                ImageLoader.savePhotoSyncToMedia(url("/s.png"), null, "m.png");
            } catch (Exception e) {
                failure.set(e);
            }
        });
        thread.start();
        await(() -> !thread.isAlive());
        if (failure.get() != null) { failure.get().printStackTrace(System.out); ((com.bumptech.glide.load.engine.GlideException) failure.get().getCause()).getRootCauses().forEach(t -> t.printStackTrace(System.out)); }
        assertNull(failure.get());
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));
        assertArrayEquals(png, Files.readAllBytes(Media.file.toPath()));
        assertEquals("m.png", Media.values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        File bitmapFile = new File(tmp.getRoot(), "bitmap.png");
        ImageLoader.savePhotoSync(url("/s.png"), bitmapFile, new ImageLoader.ISavePicListener() {
            public void onFailed(Exception e) {
                calls.add("failed");
            }

            public void onSuccess() {
                calls.add("saved");
            }
        });
        await(() -> calls.size() == 1);
        assertEquals("saved", calls.get(0));
        assertEquals(60, BitmapFactory.decodeFile(bitmapFile.getPath()).getWidth());
    }

    @Test
    public void clearAndPauseResumeRequests() throws Exception {
        EVENTS.clear();
        ImageView slow = view();
        ImageLoader.with(slow, url("/slow.png")).setSize(30, 20).load();
        await(() -> server.getRequestCount() == 1);
        ImageLoader.clearRequest(slow);
        assertTrue(EVENTS.contains("clear " + ImageLoader.checkData(slow).loadId));
        ImageLoader.clear(load(picture.getPath()));
        ImageLoader.pauseRequests();
        ImageView paused = view();
        ImageLoader.with(paused, url("/p.png")).setSize(30, 20).load();
        ImageLoader.pauseRequests(app);
        ImageView pausedByContext = view();
        ImageLoader.with(pausedByContext, url("/q.png")).setSize(30, 20).load();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.getRequestCount());
        ImageLoader.resumeRequests();
        await(() -> shows(paused) && shows(pausedByContext));
        ImageLoader.pauseRequests(app);
        ImageLoader.with(paused, url("/r.png")).setSize(30, 20).load();
        Thread.sleep(300);
        assertEquals(3, server.getRequestCount());
        ImageLoader.resumeRequests(app);
        await(() -> server.getRequestCount() == 4);
    }

    @Test
    public void clearDiskCacheClearMemoryAndTrimMemory() throws Exception {
        ImageLoader.clear(load(url("/c.png")));
        assertTrue(ImageLoader.getResourceCache().getCurrentSize() > 0);
        ImageLoader.trimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals(0, ImageLoader.getResourceCache().getCurrentSize());
        ImageLoader.clear(load(url("/c.png")));
        assertEquals(1, server.getRequestCount());
        ImageLoader.clearMemory();
        assertEquals(0, ImageLoader.getResourceCache().getCurrentSize());
        File dir = new File(Glide.get(app).getContext().getCacheDir(), DiskCache.Factory.DEFAULT_DISK_CACHE_DIR);
        assertTrue(dir.list().length > 0);
        ImageLoader.clearDiskCache();
        await(() -> dir.list() == null || dir.list().length == 0);
        load(url("/c.png"));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void loadCorpImageWithNineBg_backgroundUntilLoaded() throws Exception {
        EVENTS.clear();
        ImageView good = view();
        ImageLoader.loadCorpImageWithNineBg(good, picture.getPath(), android.R.drawable.btn_default);
        assertNotNull(good.getBackground());
        await(() -> good.getBackground() == null && shows(good));
        ImageView bad = view();
        ImageLoader.loadCorpImageWithNineBg(bad, tmp.getRoot() + "/none.png", android.R.drawable.btn_default);
        await(() -> EVENTS.contains("error " + ImageLoader.checkData(bad).loadId));
        assertNotNull(bad.getBackground());
    }

    @Test
    public void executorAndPools_areTheOnesGlideUses() throws Exception {
        assertFalse(ImageLoader.fillExecutor(null));
        assertTrue(ImageLoader.fillExecutor(new GlideBuilder()));
        load(url("/x.png"));
        assertSame(ImageLoader.getBitmapPool(), Glide.get(app).getBitmapPool());
        assertSame(ImageLoader.getArrayCache(), Glide.get(app).getArrayPool());
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().contains(executorName)));
    }
}
