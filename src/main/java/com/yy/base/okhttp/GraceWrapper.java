/*
 * Builds one process-wide Grace HTTP client on first use and offers helpers for posts, downloads,
 * uploads and dropping pooled connections. getGrace creates the executor first, then the client,
 * guarded by double-checked locking. The DNS, interceptor, log, listener and metric adapters, and
 * the retry strategy, read the delegate each time they run, so the delegate can be installed after
 * the client exists. If the client is built before setGraceWrapperDelegate, a stack trace is kept
 * and handed to the delegate once it arrives. After creation, network-change callbacks evict
 * pooled connections, and MD5-checked downloads hash the file off the main thread before calling
 * back on it.
 */
package com.yy.base.okhttp;

import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yy.base.env.RuntimeContext;
import com.yy.base.env.TargetBuildConstant;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.DefaultThreadFactory;
import com.yy.base.taskexecutor.YYNormalThreadPoolExecutor;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.HardwareUtils;
import com.yy.base.utils.MD5Utils;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.YYFileUtils;
import com.yy.base.utils.json.JsonParser;
import com.yy.base.utils.network.NetworkChangeListener;
import com.yy.base.utils.network.NetworkUtils;
import com.yy.grace.Call;
import com.yy.grace.Callback;
import com.yy.grace.Dns;
import com.yy.grace.Grace;
import com.yy.grace.ILog;
import com.yy.grace.MediaType;
import com.yy.grace.MultipartBody;
import com.yy.grace.Request;
import com.yy.grace.RequestBody;
import com.yy.grace.RequestEventListener;
import com.yy.grace.RequestInterceptor;
import com.yy.grace.Response;
import com.yy.grace.ResponseBody;
import com.yy.grace.RetryEventListener;
import com.yy.grace.StatEventListener;
import com.yy.grace.converter.file.FileCallback;
import com.yy.grace.converter.file.FileConverterFactory;
import com.yy.grace.converter.gson.GsonBodyConverterFactory;
import com.yy.grace.network.DefaultNetworkFactory;
import com.yy.grace.network.cronet.NetworkCronet;
import com.yy.grace.network.okhttp.NetworkOkHttp;
import com.yy.grace.networkinterceptor.BizScenc;
import com.yy.grace.networkinterceptor.DefaultNetworkDispatcher;
import com.yy.grace.networkinterceptor.NetConfigParse;
import com.yy.grace.singlerequest.metric.UniqueRequestMetric;
import com.yy.grace.strategy.DefaultRetryStrategy;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * grace/okhttp封装类
 */
public class GraceWrapper {


    /**
     * Both a Grace RequestInterceptor and an OkHttp Interceptor, so the single object the delegate
     * returns can run inside Grace (getRequestInterceptor) and inside the OkHttp client built by
     * getLegacyClient.
     */
    public static abstract class BaseGraceInterceptor extends RequestInterceptor implements Interceptor {

    }

    private static final String TAG = "GraceWrapper";
    /**
     * Copy of RuntimeContext.sIsMainProcess taken when getGrace ran with no delegate; it is sent
     * along with the premature log.
     */
    private static volatile boolean isInMainProcess = false;
    public final static String TEXT_PLAIN_CHARSET_UTF_8 = "text/plain;charset=utf-8";
    public final static String CONTENT_TYPE = "Content-Type";
    public final static String APPLICATION_JSON_CHARSET_UTF_8 = "application/json; charset=utf-8";
    public final static String APPLICATION_PROTO = "application/proto";
    /**
     * Read only by getGraceExecutorInfo as "executorExp"; newExecutorService picks its branch from
     * the GRACE_EXECUTOR_MATCH_B setting flag, not from this field.
     */
    public static boolean executorAbTestMatchB = false;
    /**
     * Stack trace recorded when the client was built with no delegate; setGraceWrapperDelegate
     * reports it and sets it back to null, so it is reported at most once.
     */
    private static volatile String sGraceGetPrematureLog;
    /**
     * Null until the first getGrace call creates it, which is why getExecutorService can return
     * null and getGraceExecutorInfo checks for it.
     */
    private static volatile ExecutorService executorService;


    /**
     * The cast assumes the network registered under "cronet" is a NetworkCronet; any other type
     * under that key throws ClassCastException.
     */
    public static NetworkCronet cronetNetwork(@NonNull Grace grace) {
        return (NetworkCronet) grace.findNetwork("cronet");
    }

    public static NetworkOkHttp okhttpNetwork(@NonNull Grace grace) {
        return (NetworkOkHttp) grace.findNetwork("okhttp");
    }

    /**
     * Makes a new NetworkOkHttp derived from the client's "okhttp" network, adds the delegate's
     * interceptor when a delegate is set, builds it against the same Grace and returns its
     * OkHttpClient. With no delegate the client carries no extra interceptor.
     */
    public static OkHttpClient getLegacyClient(@NonNull Grace grace) {
        NetworkOkHttp networkOkHttp = okhttpNetwork(grace);
        NetworkOkHttp.NetworkOkHttpBuilder okHttpBuilder = networkOkHttp.newNetwork();
        if (graceWrapperDelegate != null) {
            okHttpBuilder.interceptor(graceWrapperDelegate.getGraceInterceptor());
        }
        return okHttpBuilder.build(grace).getOkHttpClient();
    }

    /**
     * Returns the builder unbuilt so callers can add more before building. A null postParams
     * becomes an empty map, so the POST always gets a parameter map. The empty anonymous subclass
     * records String as a generic type argument readable at run time.
     */
    public static Request.Builder<String> postForString(String url,
                                                        @Nullable Map<String, String> postParams,
                                                        @Nullable Map<String, String> headers) {
        return new Request.Builder<String>() {
        }.url(url)
                .addHeader(headers)
                .method("POST", postParams == null ? new HashMap<>() : postParams)
                ;
    }

    /**
     * Chooses one of two pools from the GRACE_EXECUTOR_MATCH_B flag, which defaults to false.
     * Phone type 1 gets the smaller limits in both branches.
     */
    public static ExecutorService newExecutorService() {
        boolean debug = RuntimeContext.sIsDebuggable;
        boolean executorMatchB = SettingFlags.getBoolean("GRACE_EXECUTOR_MATCH_B", false);

        if (executorMatchB) {
            int maxSize;
            if (RuntimeContext.getPhoneType() == 1) {
                maxSize = SettingFlags.getIntValue("grace_thread_pool_max_thread_low", 32);
            } else {
                maxSize = SettingFlags.getIntValue("grace_thread_pool_max_thread", 64);
            }
            // The queue is unbounded, so a ThreadPoolExecutor never starts threads beyond its core
            // size. The flag value (32 or 64 by default) is therefore the real thread cap, and
            // Integer.MAX_VALUE is never reached.
            ThreadPoolExecutor executorService = new ThreadPoolExecutor(maxSize, Integer.MAX_VALUE,
                    30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    (r) -> new Thread(r, "Grace"));
            // Lets even core threads die after 30 idle seconds, so an idle pool can shrink to zero
            // threads.
            executorService.allowCoreThreadTimeOut(true);
            return executorService;
        } else {
            YYNormalThreadPoolExecutor.UncaughtThrowableStrategy uncaughtThrowableStrategy;
            // Debug builds rethrow uncaught task throwables so they are visible; release builds
            // only log them.
            if (debug) {
                uncaughtThrowableStrategy = YYNormalThreadPoolExecutor.UncaughtThrowableStrategy.THROW;
            } else {
                uncaughtThrowableStrategy = YYNormalThreadPoolExecutor.UncaughtThrowableStrategy.LOG;
            }
            // The core size follows the CPU count. Example: with 8 cores the core is 16 and the
            // maximum is 20 on phone type 1, or 32 otherwise.
            int minSize = 2 * HardwareUtils.getCpuCoreCount();
            int maxSize;
            if (RuntimeContext.getPhoneType() == 1) {
                maxSize = SettingFlags.getIntValue("okhttp_dispatcher_max_thread", 20);
            } else {
                maxSize = 32;
            }
            // Keeps the maximum above the core. Example: with 16 cores the core is 32, a maximum
            // of 32 becomes 33, and a flag value of 20 on phone type 1 also becomes 33.
            if (maxSize <= minSize) {
                maxSize = minSize + 1;
            }
            return new YYNormalThreadPoolExecutor(minSize, maxSize, 30,
                    TimeUnit.SECONDS,
                    new DefaultThreadFactory("Grace"),
                    uncaughtThrowableStrategy);
        }

    }

    /**
     * Volatile so the unlocked first check in getGrace sees a fully built client.
     */
    private static volatile Grace sGrace;

    /**
     * Reads its setting flags on every call, so changing a flag alters retry behaviour without
     * rebuilding the client.
     */
    private static class RetryStrategy extends DefaultRetryStrategy {

        @Override
        public boolean enableRetry(Grace grace, int retryCount, Throwable e, @Nullable Request.Group group) {
            // A NullPointerException is logged for diagnosis but still goes through the normal
            // retry decision below.
            if (e instanceof NullPointerException) {
                MLog.error(TAG, "enableRetry", e);
            }
            // A retry needs both the grace_enable_retry flag (default true) and the base
            // strategy's own verdict.
            return SettingFlags.getBoolean("grace_enable_retry", true) && super.enableRetry(grace, retryCount, e, group);
        }

        @Override
        public int retryTimes() {
            // By default one retry after the first failure.
            return SettingFlags.getIntValue("grace_error_retry_times", 1);
        }

        @Nullable
        @Override
        public String getBackUpUrl(String inUrl, @Nullable Request.Group group) {
            // Backup URLs apply only to the HTTP_SERVICE and HTTP_RPC groups, and only once a
            // delegate exists. Every other case, including GENERAL_DOWNLOAD, gets null.
            if (group == BizScenc.HTTP_SERVICE || group == BizScenc.HTTP_RPC) {
                if (graceWrapperDelegate != null) {
                    return graceWrapperDelegate.getBackupUrl(inUrl);
                }
            }
            return null;
        }

    }

    /**
     * Supplies the collaborators the adapters in this class forward to. getGraceInterceptor and
     * getDns may return null because their adapters fall back. The other getters are dereferenced
     * directly every time an event fires.
     */
    public interface GraceWrapperDelegate {
        BaseGraceInterceptor getGraceInterceptor();

        Dns getDns();

        RequestEventListener getRequestEventListener();

        StatEventListener getStatEventListener();

        UniqueRequestMetric getUniqueRequestMetric();

        ILog getLog();

        RetryEventListener getRetryEventListener();

        void reportGraceGetPrematureLog(String log, boolean isMainProcess);

        @Nullable
        String getBackupUrl(String url);
    }

    /**
     * Volatile because it is set once from setup code and read by adapters on network and executor
     * threads.
     */
    private static volatile GraceWrapperDelegate graceWrapperDelegate;

    /**
     * The pending log is read into a local before it is reported and cleared. When a log is
     * pending, delegate must be non-null because it is called directly. In debug builds the
     * exception is thrown after the delegate is stored, so the delegate stays installed anyway.
     */
    public static void setGraceWrapperDelegate(GraceWrapperDelegate delegate) {
        graceWrapperDelegate = delegate;
        String prematureLog = sGraceGetPrematureLog;
        if (prematureLog != null) {//getGrace()先于 graceWrapperDelegate设置
            delegate.reportGraceGetPrematureLog(prematureLog, isInMainProcess);
            sGraceGetPrematureLog = null;
            if (RuntimeContext.sIsDebuggable) {
                throw new RuntimeException("调用getGrace太早了，请查看原因");
            }
        }
    }


    /**
     * Passes the listener straight to NetConfigParse's static hook; nothing is stored here.
     */
    public static void setNetworkConfigListener(NetConfigParse.OnParseNetConfig configListener) {
        NetConfigParse.setOnParseNetConfig(configListener);
    }


    /**
     * Null until getGrace has built the client for the first time.
     */
    public static ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Returns an empty string before the executor exists. Otherwise it casts to ThreadPoolExecutor
     * and produces one bracketed line of counters, pool sizes and the executorAbTestMatchB value.
     */
    public static String getGraceExecutorInfo() {
        if (executorService == null) {
            return "";
        }
        ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executorService;
        return "[activeCount:" + threadPoolExecutor.getActiveCount()
                + "; taskCount:" + threadPoolExecutor.getTaskCount()
                + "; queueSize:" + threadPoolExecutor.getQueue().size()
                + "; completedTaskCount:" + threadPoolExecutor.getCompletedTaskCount()
                + "; poolSize: " + threadPoolExecutor.getPoolSize()
                + "; maxPoolSize: " + threadPoolExecutor.getMaximumPoolSize()
                + "; executorExp = " + GraceWrapper.executorAbTestMatchB + "]";
    }

    /**
     * Double-checked locking means the build, the executor, the premature-log capture and the
     * network listener each happen only once per process. Later calls just return sGrace.
     */
    public static Grace getGrace() {
        if (sGrace == null) {
            synchronized (GraceWrapper.class) {
                if (sGrace == null) {
                    // The executor is created before the builder because the builder's executor()
                    // call needs it.
                    executorService = newExecutorService();
                    MLog.debug(TAG, "getGrace");
                    // HTTP/2 is disabled only when TargetBuildConstant.enableHttp2 equals 2, and
                    // certificate trust-all is explicitly off. The retry strategy and the DNS,
                    // interceptor, log, event and metric adapters are fixed objects, each
                    // consulting the delegate on its own calls.
                    Grace.Builder graceBuilder = new Grace.Builder(RuntimeContext.sApplicationContext)
                            .addConverterFactory(new FileConverterFactory())
                            .addConverterFactory(new GsonBodyConverterFactory(JsonParser.getGson()))
                            .addNetworkFactory(new DefaultNetworkFactory())
                            .setNetworkDispatcher(new DefaultNetworkDispatcher())
                            .debug(RuntimeContext.sIsDebuggable)
                            .enableCronetTimeout(SettingFlags.getBoolean("grace_cronet_timeout_enable", true))
                            .executor(executorService)
                            .setRetryStrategy(new RetryStrategy())
                            .disableHttp2(TargetBuildConstant.enableHttp2 == 2)
                            .trustAllCert(false)
                            .dns(getGraceDns())
                            .addRequestInterceptor(getRequestInterceptor())
                            .log(getGraceLog())
                            .onRequestEvent(getGraceRequestEvent())
                            .onRetryEvent(getGraceRetryEvent())
                            .onStatEvent(getGraceStatEvent())
                            .uniqueRequestMetric(getUniqueRequestMetric());
                    sGrace = graceBuilder.build();

                    // No delegate yet means early requests run with null DNS answers, unmodified
                    // requests, dropped logs and stats switched off. The stack trace shows which
                    // caller forced the build.
                    if (graceWrapperDelegate == null) {
                        sGraceGetPrematureLog = Log.getStackTraceString(new Exception("getGrace too early"));
                        isInMainProcess = RuntimeContext.sIsMainProcess;
                    }

                    // Registered inside the lock, so the network listener is added only once.
                    listenNetworkChanged();
                }
            }
        }
        return sGrace;

    }

    /**
     * Forwards each single-request metric callback to the delegate's metric. Callbacks that arrive
     * before a delegate is set are discarded.
     */
    private static UniqueRequestMetric getUniqueRequestMetric() {
        return new UniqueRequestMetric() {

            @Override
            public void onJoinSingleRequestQueue(@NonNull Request<?> request) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getUniqueRequestMetric().onJoinSingleRequestQueue(request);
                }
            }

            @Override
            public void errorCallback(@NonNull Request<?> request, @Nullable Throwable t) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getUniqueRequestMetric().errorCallback(request, t);
                }
            }

            @Override
            public void onRequestSuccess(@NonNull Request<?> request) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getUniqueRequestMetric().onRequestSuccess(request);
                }
            }

            @Override
            public void onMainRequestThrowException(@NonNull Request<?> request, @Nullable Throwable t) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getUniqueRequestMetric().onMainRequestThrowException(request, t);
                }
            }

            @Override
            public void onMainRequestCopyDataError(@Nullable Throwable t) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getUniqueRequestMetric().onMainRequestCopyDataError(t);
                }
            }

            @Override
            public void onByte2File(int from, @NonNull String filePath) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getUniqueRequestMetric().onByte2File(from, filePath);
                }
            }
        };
    }

    /**
     * Stats are forwarded only when a delegate exists. isSwitchOn reports false until then, so
     * statistics start off.
     */
    private static StatEventListener getGraceStatEvent() {
        return new StatEventListener() {
            @Override
            public void stat(HashMap<String, String> params, String result) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getStatEventListener().stat(params, result);
                }
            }

            @Override
            public boolean isSwitchOn() {
                if (graceWrapperDelegate != null) {
                    return graceWrapperDelegate.getStatEventListener().isSwitchOn();
                }
                return false;
            }
        };
    }

    /**
     * Retry outcomes and backup-URL failures are forwarded to the delegate's listener, or dropped
     * when no delegate is set.
     */
    private static RetryEventListener getGraceRetryEvent() {
        return new RetryEventListener() {
            @Override
            public void onRetrySuccess(String url) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getRetryEventListener().onRetrySuccess(url);
                }
            }

            @Override
            public void onRetryError(String url, Exception exception) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getRetryEventListener().onRetryError(url, exception);
                }
            }

            @Override
            public void onBackupUrlError(String url, Exception exception) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getRetryEventListener().onBackupUrlError(url, exception);
                }
            }
        };
    }

    /**
     * Forwards start, cancel, failure and response events with their full arguments to the
     * delegate's request listener. Events with no delegate are lost.
     */
    private static RequestEventListener getGraceRequestEvent() {
        return new RequestEventListener() {
            @Override
            public void onStart(Request.Group group, int requestId, String requestUrl, String url, Map<String, String> params) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getRequestEventListener().onStart(group,requestId,requestUrl,url,params);
                }
            }

            @Override
            public void onCancel(Request.Group group, int requestId, String requestUrl, String url, Map<String, String> params) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getRequestEventListener().onCancel(group,requestId,requestUrl,url,params);
                }
            }

            @Override
            public void onFailure(Request.Group group, int requestId, String requestUrl, String url, Throwable throwable, Map<String, String> params) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getRequestEventListener().onFailure(group,requestId,requestUrl,url,throwable,params);
                }
            }

            @Override
            public void onResponse(Request.Group group, int requestId, String requestUrl, String url, long time, Map<String, String> params) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getRequestEventListener().onResponse(group,requestId,requestUrl,url,time,params);
                }
            }
        };
    }

    /**
     * Every log level and overload forwards to the delegate's logger. Without a delegate, Grace's
     * log output is silently dropped.
     */
    private static ILog getGraceLog() {
        return new ILog() {
            @Override
            public void i(Object id, String msg, Object... args) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getLog().i(id, msg, args);
                }
            }

            @Override
            public void d(Object id, String msg, Object... args) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getLog().d(id, msg, args);
                }
            }

            @Override
            public void e(Object id, String msg, Object... args) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getLog().e(id, msg, args);
                }
            }

            @Override
            public void i(Object id, String msg) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getLog().i(id, msg);
                }
            }

            @Override
            public void d(Object id, String msg) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getLog().d(id, msg);
                }
            }

            @Override
            public void e(Object id, String msg, Throwable e) {
                if (graceWrapperDelegate != null) {
                    graceWrapperDelegate.getLog().e(id, msg, e);
                }
            }
        };
    }

    /**
     * Looks up the delegate's interceptor on every request. With no delegate, or a null
     * interceptor, the request passes through unchanged.
     */
    private static RequestInterceptor getRequestInterceptor() {
        return new RequestInterceptor() {

            @NonNull
            @Override
            public Request<?> intercept(Request<?> request) {
                BaseGraceInterceptor interceptor = null;
                if (graceWrapperDelegate != null) {
                    interceptor = graceWrapperDelegate.getGraceInterceptor();
                }
                if (interceptor != null) {
                    return interceptor.intercept(request);
                }
                return request;
            }
        };
    }

    /**
     * Resolves through the delegate's Dns at lookup time. It returns null, not an empty list, when
     * there is no delegate or the delegate's Dns is null.
     */
    private static Dns getGraceDns() {
        return new Dns() {
            @Override
            public List<InetAddress> lookup(String host) throws UnknownHostException {
                Dns dns = null;
                if (graceWrapperDelegate != null) {
                    dns = graceWrapperDelegate.getDns();
                }
                if (dns != null) {
                    return dns.lookup(host);
                }
                return null;
            }
        };
    }

    /**
     * Only notifications that report a connected or connecting network count. The first such
     * notification just clears mFirstTime, and each later one evicts all pooled connections.
     * Disconnected or null notifications are ignored and do not use up the first-time skip.
     */
    private static void listenNetworkChanged() {
        MLog.debug(TAG, "listenNetworkChanged");
        NetworkUtils.addNetworkChangeListener(new NetworkChangeListener() {
            private boolean mFirstTime = true;

            @Override
            public void onChange(int type, NetworkInfo networkInfo) {
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    MLog.debug(TAG, "network change type: " + type + ", evictAll idle connection");
                    if (mFirstTime) {
                        // 跳过第一次回调，不清理连接
                        MLog.debug(TAG, "network change fist time, do nothing");
                        mFirstTime = false;
                    } else {
                        evictConnectionPoolAll();
                    }
                }
            }
        });
    }

    /**
     * Hashes the downloaded file on a YYTaskExecutor background task so the main thread never
     * reads the file. Both outcomes are then posted to the main thread. The compare ignores case,
     * so an upper-case hex hash matches a lower-case one.
     */
    private static void handleFileMd5Verify(Call<File> call, Response<File> response, Callback<File> callback, String fileMd5) {

        YYTaskExecutor.execute(() -> {
            File file = response.body();
            String md5 = MD5Utils.fileMd5(file);
            if (StringUtils.equalsIgnoreCase(fileMd5, md5)) {
                YYTaskExecutor.postToMainThread(() -> {
                    callback.onResponse(call, response);

                });
            } else {
                // On a mismatch the bad file is deleted before the failure is reported. The
                // exception message carries both the expected and the computed hash.
                YYFileUtils.delete(file);
                YYTaskExecutor.postToMainThread(() -> callback.onFailure(call, new Exception("File Md5 error! origin md5 " + fileMd5 + " file md5 " + md5)));

            }
        });
    }

    /**
     * 主动回收所有连接
     */
    public static void evictConnectionPoolAll() {
        // Goes through getGrace, so calling this before any request builds the shared client as a
        // side effect.
        getGrace().clearConnections();
    }

    /**
     * The content type string is parsed into a MediaType and the file becomes the body.
     */
    public static RequestBody getUploadBody(String contentType, File file) {
        return RequestBody.create(MediaType.parse(contentType), file);
    }

    public static MultipartBody.Part getUploadPart(String name, String value) {
        return MultipartBody.Part.createFormData(name, value);
    }

    /**
     * Wraps the file in a body from getUploadBody and adds it as a named form-data part with the
     * given file name.
     */
    public static MultipartBody.Part getUploadPart(String name, String fileName, String contentType, File file) {
        RequestBody body = GraceWrapper.getUploadBody(contentType, file);
        return MultipartBody.Part.createFormData(name, fileName, body);
    }


    /**
     * An empty or null fileMd5 falls back to the unverified overload. Otherwise the callback is
     * wrapped so that success first passes through handleFileMd5Verify, which then calls the
     * original callback.
     */
    public static void downloadFile(String url, String path, @NonNull String fileMd5, Callback<File> callback) {
        if (TextUtils.isEmpty(fileMd5)) {
            downloadFile(url, path, callback);
            return;
        }

        Callback<File> newCallback;
        // A FileCallback keeps its progress and cancel hooks in the wrapper so the download can
        // still report progress and be cancelled. Only onResponse is diverted to the MD5 check.
        if (callback instanceof FileCallback) {
            FileCallback fileCallback = (FileCallback) callback;
            newCallback = new FileCallback<File>() {

                @Override
                public void onProgress(long current, long total) {
                    fileCallback.onProgress(current, total);
                }

                @Override
                public boolean isCancel() {
                    return fileCallback.isCancel();
                }

                @Override
                public void onResponse(Call<File> call, Response<File> response) {
                    handleFileMd5Verify(call, response, callback, fileMd5);
                }

                @Override
                public void onFailure(Call<File> call, Throwable throwable) {
                    fileCallback.onFailure(call, throwable);
                }
            };
        } else {
            newCallback = new Callback<File>() {

                @Override
                public void onResponse(Call<File> call, Response<File> response) {
                    handleFileMd5Verify(call, response, callback, fileMd5);
                }

                @Override
                public void onFailure(Call<File> call, Throwable throwable) {
                    // Failures reach the caller only when a callback was given.
                    if (callback != null) {
                        callback.onFailure(call, throwable);
                    }
                }
            };
        }

        //加group
        Request<File> request = new Request.Builder<File>() {
        }
                .get()
                .url(url)
                .filePath(path)
                .group(BizScenc.GENERAL_DOWNLOAD)
                .build();
        // The request carries the GENERAL_DOWNLOAD group, which RetryStrategy gives no backup URL.
        // The verified and unverified paths build identical requests and differ only in the
        // callback.
        Call<File> call = getGrace().newCall(request);
        call.enqueue(newCallback);

    }

    /**
     * The callback receives Grace's result directly, with no integrity check on the saved file.
     */
    public static void downloadFile(String url, String path, Callback<File> callback) {
        Request<File> request = new Request.Builder<File>() {
        }
                .get()
                .url(url)
                .filePath(path)
                .group(BizScenc.GENERAL_DOWNLOAD)
                .build();

        Call<File> call = getGrace().newCall(request);
        call.enqueue(callback);


    }

    /**
     * Blocks the calling thread until the response arrives, and IOException from execute
     * propagates. No filePath is set, so the raw ResponseBody is returned to the caller.
     */
    public static Response<ResponseBody> downloadFileSync(String url) throws IOException {
        Request<ResponseBody> request = new Request.Builder<ResponseBody>() {
        }
                .get()
                .url(url)
                .group(BizScenc.GENERAL_DOWNLOAD)
                .build();

        Call<ResponseBody> call = getGrace().newCall(request);
        return call.execute();
    }

    /**
     * Timeouts are in milliseconds. A value of zero or less keeps the Grace default. A null grace
     * uses the shared instance, and null parts give an empty form body.
     */
    public static void upload(Grace grace, String url, long connectTimeout, long readTimeout, long writeTimeout,
                              Map<String, String> header, List<MultipartBody.Part> parts, Callback<String> callback) {
        // The body always has FORM type, and parts are added in list order.
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (parts != null) {
            for (MultipartBody.Part part : parts) {
                multipartBodyBuilder.addPart(part);
            }
        }

        Request.Builder<String> requestBuilder = new Request.Builder<String>() {
        }.url(url)
                .addHeader(header)
                .post(multipartBodyBuilder.build());

        // Each timeout is applied only to this request, and only when positive.
        if (connectTimeout > 0) {
            requestBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        }
        if (readTimeout > 0) {
            requestBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        }
        if (writeTimeout > 0) {
            requestBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        }
        Request<String> request = requestBuilder.build();
        // getGrace runs even when a grace was passed, so the shared client is built either way.
        Grace uploadGrace = getGrace();
        if (grace != null) {
            uploadGrace = grace;
        }
        Call<String> call = uploadGrace.newCall(request);
        call.enqueue(callback);
    }
}
