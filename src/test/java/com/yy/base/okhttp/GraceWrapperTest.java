/*
 * Tests GraceWrapper, the static holder of the shared Grace client, against a MockWebServer on
 * loopback. A dynamic proxy plays GraceWrapperDelegate and every interface object it hands out,
 * logging each call as its name plus arguments into calls, so tests check listener events by
 * counting prefixes. GraceWrapper and NetworkUtils keep static state, so setUp and tearDown reset
 * those fields by reflection around each server start and shutdown. Cases cover the single client
 * and the report of an early getGrace, form POSTs, file downloads with a digest check and cancel,
 * synchronous downloads, multipart uploads and timeouts, the legacy OkHttp client, connection pool
 * eviction, backup url retries and executor sizing flags.
 */
package com.yy.base.okhttp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.yy.base.taskexecutor.YYNormalThreadPoolExecutor;
import com.yy.base.utils.network.NetworkUtils;
import com.yy.grace.Call;
import com.yy.grace.Grace;
import com.yy.grace.Request;
import com.yy.grace.Response;
import com.yy.grace.ResponseBody;
import com.yy.grace.converter.file.FileCallback;
import com.yy.grace.networkinterceptor.BizScenc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class GraceWrapperTest {
    /**
     * Callbacks log from network threads while the test thread reads, hence a copy-on-write list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();
    /**
     * Stays null unless a test sets it, and getBackupUrl returns whatever it holds at call time.
     */
    private String backupUrl;

    /**
     * Serves both interceptor roles the delegate provides: the Grace form only logs, while the
     * OkHttp form adds an X-Legacy header that the legacy client test looks for.
     */
    private final GraceWrapper.BaseGraceInterceptor interceptor = new GraceWrapper.BaseGraceInterceptor() {
        @Override
        public Request<?> intercept(Request<?> request) {
            calls.add("graceIntercept");
            return request;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            return chain.proceed(chain.request().newBuilder().header("X-Legacy", "1").build());
        }
    };

    /** Records the calls on the delegate and its listeners. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // Each call logs as its name plus its arguments, for example "lookup[grace.test]", or the
        // bare name with none; a method returning an interface gets a fresh recorder, so listeners
        // the wrapper obtains from the delegate log as well, and every other unlisted method
        // returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            calls.add(m.getName() + (a == null ? "" : Arrays.deepToString(a)));
            return switch (m.getName()) {
                case "getGraceInterceptor" -> interceptor;
                case "getBackupUrl" -> backupUrl;
                case "isSwitchOn" -> true;
                // Only the made-up host grace.test is mapped to loopback, so a request to it
                // proves the delegate's Dns was used.
                case "lookup" -> "grace.test".equals(a[0]) ? List.of(InetAddress.getByName("127.0.0.1")) : null;
                default -> m.getReturnType().isInterface() ? recorder(m.getReturnType()) : null;
            };
        });
    }

    /**
     * Holds one outcome: the body on success or the throwable on failure, and either one releases
     * the latch; cancel is what isCancel reports, and progress keeps the last byte count.
     */
    private static class Result<T> implements FileCallback<T> {
        final CountDownLatch done = new CountDownLatch(1);
        Object outcome;
        boolean cancel;
        long progress;

        @Override
        public void onProgress(long current, long total) {
            progress = current;
        }

        @Override
        public boolean isCancel() {
            return cancel;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            outcome = response.body();
            done.countDown();
        }

        @Override
        public void onFailure(Call<T> call, Throwable throwable) {
            outcome = throwable;
            done.countDown();
        }

        Object await() throws InterruptedException {
            // Up to 100 waits of 50 ms, idling the main looper between them because callbacks may
            // be posted there; if time runs out, the outcome is still null.
            for (int i = 0; i < 100 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            return outcome;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Resetting before start clears anything a previously failed test left behind.
        reset();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        reset();
    }

    /** Statics outlive tests: no Grace, delegate or network listener is left from another test. */
    private static void reset() throws Exception {
        // The executor is shut down before its field is cleared, so its threads end and are not
        // carried into the next test.
        if (GraceWrapper.getExecutorService() != null) {
            GraceWrapper.getExecutorService().shutdown();
        }
        // With these fields null, the next getGrace builds a new client and executor and has no
        // delegate.
        for (String name : new String[]{"sGrace", "graceWrapperDelegate", "sGraceGetPrematureLog", "executorService"}) {
            field(GraceWrapper.class, name).set(null, null);
        }
        ((List<?>) field(NetworkUtils.class, "sListeners").get(null)).clear();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void setDelegate() {
        // Every call installs a new recorder as the delegate.
        GraceWrapper.setGraceWrapperDelegate(recorder(GraceWrapper.GraceWrapperDelegate.class));
    }

    private long count(String prefix) {
        return calls.stream().filter(c -> c.startsWith(prefix)).count();
    }

    private String url(String path) {
        // The server listens on a random port, chosen when setUp starts it.
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private static MockResponse ok(String body) {
        return new MockResponse().setBody(body);
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    private static SharedPreferences.Editor flags() {
        // The preferences file the wrapper reads its flags from; commit writes synchronously, so
        // the next call already sees the value.
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting_flags", Context.MODE_PRIVATE).edit();
    }

    private static String post(String url, Request.Group group) throws IOException {
        // No form fields or headers; the group picks the retry rules, and the call runs
        // synchronously and returns the body as text.
        return GraceWrapper.getGrace().newCall(GraceWrapper.postForString(url, null, null).group(group).build())
                .execute().body();
    }

    @Test
    public void getGraceIsOneInstanceAndReportsAnEarlyCallOnce() {
        // Called before any delegate exists, which the wrapper treats as too early.
        Grace grace = GraceWrapper.getGrace();
        assertSame(grace, GraceWrapper.getGrace());
        assertNotNull(GraceWrapper.cronetNetwork(grace));
        setDelegate();
        setDelegate();
        // The early access is reported once, when the first delegate is set; setting a delegate
        // again adds no second report.
        assertEquals(1, count("reportGraceGetPrematureLog"));
        assertTrue(calls.get(0).contains("getGrace too early"));
    }

    @Test
    public void postForStringSendsTheFormAndGivesTheText() throws Exception {
        setDelegate();
        server.enqueue(ok("hello"));
        server.enqueue(ok("again"));
        assertEquals("hello", GraceWrapper.getGrace().newCall(GraceWrapper.postForString("http://grace.test:"
                + server.getPort() + "/p", Map.of("a", "1"), Map.of("X-H", "v")).build()).execute().body());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        // The map becomes a url-encoded form body.
        assertEquals("a=1", recorded.getBody().readUtf8());
        assertEquals("v", recorded.getHeader("X-H"));
        // The delegate's Dns gives null for localhost: the system DNS answers.
        assertEquals("again", post("http://localhost:" + server.getPort() + "/p", null));
        // With null parameters the POST goes out with an empty body.
        assertEquals(0, server.takeRequest().getBodySize());
        assertTrue(calls.containsAll(List.of("lookup[grace.test]", "lookup[localhost]")));
        // Every listed event is logged twice, once for each of the two requests.
        for (String event : new String[]{"graceIntercept", "onStart", "onResponse", "stat", "onRequestSuccess", "i["}) {
            assertEquals(event, 2, count(event));
        }
    }

    @Test
    public void downloadFileChecksTheMd5AndCanBeCanceled() throws Exception {
        setDelegate();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        for (int i = 0; i < 4; i++) {
            server.enqueue(ok("file-data"));
        }
        Result<File> plain = new Result<>();
        GraceWrapper.downloadFile(url("/f"), dir + "/plain", plain);
        assertEquals("file-data", Files.readString(((File) plain.await()).toPath()));

        Result<File> match = new Result<>();
        // The digest matches the served body, so the file is kept.
        GraceWrapper.downloadFile(url("/f"), dir + "/match", "88E736842AE0A2204BBD0D096EFC003C", match);
        assertTrue(((File) match.await()).isFile());
        // The last progress value equals the full body length: "file-data" is 9 bytes.
        assertEquals(9, match.progress);

        Result<File> mismatch = new Result<>();
        GraceWrapper.downloadFile(url("/f"), dir + "/mismatch", "0123", mismatch);
        // A wrong digest fails the download with a message quoting the expected value, and the
        // partly written file is deleted.
        assertTrue(((Exception) mismatch.await()).getMessage().startsWith("File Md5 error! origin md5 0123"));
        assertFalse(new File(dir, "mismatch").exists());

        Result<File> canceled = new Result<>();
        // Set before the download starts; isCancel returning true makes it fail with an
        // IOException, and nothing is left on disk.
        canceled.cancel = true;
        GraceWrapper.downloadFile(url("/f"), dir + "/canceled", canceled);
        assertTrue(canceled.await() instanceof IOException);
        assertFalse(new File(dir, "canceled").exists());
        assertEquals(1, count("onCancel"));
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void downloadFileSyncHandsTheBodyOverOpen() throws Exception {
        server.enqueue(ok("sync"));
        // The response comes back with its body still open, so the caller reads it and must close
        // it, done here by try-with-resources.
        try (ResponseBody body = GraceWrapper.downloadFileSync(url("/s")).body()) {
            assertEquals("sync", new String(body.byteStream().readAllBytes()));
        }
        server.enqueue(status(404));
        server.enqueue(status(404));
        // Two 404 responses are queued because the failing call reaches the server twice, giving 1
        // + 2 = 3 requests in all.
        assertTrue(assertThrows(IOException.class, () -> GraceWrapper.downloadFileSync(url("/x"))).getMessage()
                .contains("HTTP 404"));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void uploadSendsTheParts() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.txt");
        Files.writeString(file.toPath(), "content");
        server.enqueue(ok("uploaded"));
        Result<String> sent = new Result<>();
        GraceWrapper.upload(null, url("/u"), 1000, 1000, 1000, null, List.of(GraceWrapper
                .getUploadPart("field", "value"), GraceWrapper.getUploadPart("file", "up.txt", "text/plain", file)), sent);
        assertEquals("uploaded", sent.await());
        RecordedRequest recorded = server.takeRequest();
        assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = recorded.getBody().readUtf8();
        // (?s) lets .* cross line breaks, so the pattern checks the field and then the file part
        // in order across the whole multipart body.
        assertTrue(body, body.matches("(?s).*name=\"field\".*value.*filename=\"up.txt\".*content.*"));
        // A read timeout shorter than the server's delay fails the call (after its one retry).
        for (int i = 0; i < 2; i++) {
            // The 1-second header delay exceeds the 200 ms timeout passed below.
            server.enqueue(ok("late").setHeadersDelay(1, TimeUnit.SECONDS));
        }
        Result<String> late = new Result<>();
        GraceWrapper.upload(null, url("/u"), 0, 200, 0, null, null, late);
        assertTrue(late.await() instanceof SocketTimeoutException);
    }

    @Test
    public void legacyClientAddsTheDelegateInterceptor() throws Exception {
        server.enqueue(ok(""));
        server.enqueue(ok(""));
        okhttp3.Request request = new okhttp3.Request.Builder().url(url("/l")).build();
        // No delegate is set, so the legacy client has no extra interceptor and the header is
        // absent.
        GraceWrapper.getLegacyClient(GraceWrapper.getGrace()).newCall(request).execute().close();
        assertNull(server.takeRequest().getHeader("X-Legacy"));
        setDelegate();
        // Once a delegate is set, a newly made legacy client includes the delegate's interceptor
        // and sends X-Legacy: 1.
        GraceWrapper.getLegacyClient(GraceWrapper.getGrace()).newCall(request).execute().close();
        assertEquals("1", server.takeRequest().getHeader("X-Legacy"));
    }

    @Test
    public void evictsOnRequestAndOnTheSecondNetworkChange() throws Exception {
        // The pool inside the client of Grace's OkHttp network; it is observed directly to count
        // idle connections.
        ConnectionPool pool = GraceWrapper.okhttpNetwork(GraceWrapper.getGrace()).getOkHttpClient().connectionPool();
        server.enqueue(ok(""));
        server.enqueue(ok(""));
        post(url("/c"), null);
        // The finished keep-alive connection stays in the pool as idle.
        assertEquals(1, pool.idleConnectionCount());
        GraceWrapper.evictConnectionPoolAll();
        assertEquals(0, pool.idleConnectionCount());
        // Refills the pool to one idle connection before the network changes.
        post(url("/c"), null);
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnect is ignored, the first connect skipped, the second evicts.
        for (boolean up : new boolean[]{false, true, true}) {
            String state = up ? "CONNECTED" : "DISCONNECTED";
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state),
                    ConnectivityManager.TYPE_WIFI, 0, up, NetworkInfo.State.valueOf(state)));
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Checked before idling, so this shows the state left by the previous broadcast: still
            // 1 after the disconnect and after the first connect; only idling after the second
            // connect brings the count to 0.
            assertEquals(1, pool.idleConnectionCount());
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, pool.idleConnectionCount());
    }

    @Test
    public void failedServiceCallsRetryOnTheBackupUrl() throws Exception {
        setDelegate();
        MockWebServer backup = new MockWebServer();
        backup.start(InetAddress.getByName("127.0.0.1"), 0);
        backupUrl = "http://127.0.0.1:" + backup.getPort() + "/b";
        // A 500 from the primary server on an HTTP_SERVICE call is retried on the backup url,
        // which answers.
        server.enqueue(status(500));
        backup.enqueue(ok("from backup"));
        assertEquals("from backup", post(url("/s"), BizScenc.HTTP_SERVICE));
        assertTrue(calls.contains("onRetrySuccess[" + backupUrl + "]"));
        server.enqueue(status(500));
        // When the backup also fails, the call throws and onBackupUrlError is logged once.
        backup.enqueue(status(503));
        assertThrows(IOException.class, () -> post(url("/s"), BizScenc.HTTP_RPC));
        assertEquals(1, count("onBackupUrlError"));
        // Other groups are retried on their own url; the grace_enable_retry flag turns retries off.
        server.enqueue(status(500));
        // Groups with no backup url are retried once on the same server, and the second answer is
        // returned.
        server.enqueue(ok("second"));
        assertEquals("second", post(url("/s"), BizScenc.GENERAL_DOWNLOAD));
        flags().putBoolean("grace_enable_retry", false).commit();
        // With retries off, a single 500 fails the call.
        server.enqueue(status(500));
        assertThrows(IOException.class, () -> post(url("/s"), BizScenc.HTTP_SERVICE));
        // Primary requests: 1 + 1 + 2 + 1 = 5; backup requests: the service and rpc retries, 2.
        assertEquals(5, server.getRequestCount());
        assertEquals(2, backup.getRequestCount());
        backup.shutdown();
    }

    @Test
    public void newExecutorServiceFollowsTheFlag() {
        ThreadPoolExecutor normal = (ThreadPoolExecutor) GraceWrapper.newExecutorService();
        // Default sizing: core = 2 × processors, max = max(32, core + 1), so 4 processors give 8
        // and 32 and 16 give 32 and 33.
        int core = 2 * Runtime.getRuntime().availableProcessors();
        assertTrue(normal instanceof YYNormalThreadPoolExecutor);
        assertEquals(core, normal.getCorePoolSize());
        assertEquals(Math.max(32, core + 1), normal.getMaximumPoolSize());
        // With GRACE_EXECUTOR_MATCH_B on, the core size comes from grace_thread_pool_max_thread.
        flags().putBoolean("GRACE_EXECUTOR_MATCH_B", true).putInt("grace_thread_pool_max_thread", 8).commit();
        ThreadPoolExecutor matchB = (ThreadPoolExecutor) GraceWrapper.newExecutorService();
        assertEquals(8, matchB.getCorePoolSize());
        // Before any client and executor exist there is nothing to report, so the info is empty.
        assertEquals("", GraceWrapper.getGraceExecutorInfo());
        GraceWrapper.getGrace();
        // After getGrace creates the executor, the info reports its counters, all zero while it is
        // idle.
        assertTrue(GraceWrapper.getGraceExecutorInfo().startsWith("[activeCount:0; taskCount:0;"));
    }
}
