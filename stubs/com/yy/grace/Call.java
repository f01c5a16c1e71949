// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

import com.yy.grace.converter.file.FileCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;

/**
 * One request on a Grace. A failed attempt (an IOException or a non-2xx answer) is retried as the
 * retry strategy says.
 */
public final class Call<T> {
    private final Grace grace;
    private final Request<T> request;

    Call(Grace grace, Request<T> request) {
        this.grace = grace;
        this.request = request;
    }

    /**
     * Runs on the calling thread.
     */
    public Response<T> execute() throws IOException {
        return new Response<>(run(null));
    }

    /**
     * Runs on the Grace executor; the callback is called on that thread.
     */
    @SuppressWarnings("unchecked")
    public void enqueue(Callback<T> callback) {
        grace.executor.execute(() -> {
            Response<T> response;
            try {
                response = new Response<>(run(callback instanceof FileCallback ? (FileCallback<T>) callback : null));
            } catch (Exception e) {
                callback.onFailure(this, e);
                return;
            }
            callback.onResponse(this, response);
        });
    }

    @SuppressWarnings("unchecked")
    private T run(FileCallback<T> fileCallback) throws IOException {
        Request<T> req = request;
        for (RequestInterceptor interceptor : grace.interceptors) {
            req = (Request<T>) interceptor.intercept(req);
        }
        int id = grace.requestIds.incrementAndGet();
        String url = req.url;
        boolean backup = false;
        for (int retry = 0; ; retry++) {
            long start = System.currentTimeMillis();
            grace.requestEvent.onStart(req.group, id, req.url, url, req.params);
            grace.log.i(id, req.method + " " + url);
            try {
                T body = fetch(req, url, fileCallback);
                long time = System.currentTimeMillis() - start;
                grace.requestEvent.onResponse(req.group, id, req.url, url, time, req.params);
                if (retry > 0) {
                    grace.retryEvent.onRetrySuccess(url);
                }
                stat(req, url, time, "success");
                grace.metric.onRequestSuccess(req);
                return body;
            } catch (IOException e) {
                grace.log.e(id, "failed " + url, e);
                stat(req, url, System.currentTimeMillis() - start, e.toString());
                if (backup) {
                    grace.retryEvent.onBackupUrlError(url, e);
                } else if (retry > 0) {
                    grace.retryEvent.onRetryError(url, e);
                }
                boolean canceled = fileCallback != null && fileCallback.isCancel();
                if (canceled) {
                    grace.requestEvent.onCancel(req.group, id, req.url, url, req.params);
                } else {
                    grace.requestEvent.onFailure(req.group, id, req.url, url, e, req.params);
                }
                if (canceled || !grace.retryStrategy.enableRetry(grace, retry, e, req.group)) {
                    grace.metric.errorCallback(req, e);
                    throw e;
                }
                String backupUrl = grace.retryStrategy.getBackUpUrl(url, req.group);
                backup = backupUrl != null;
                if (backup) {
                    url = backupUrl;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private T fetch(Request<T> req, String url, FileCallback<T> fileCallback) throws IOException {
        OkHttpClient base = grace.client();
        OkHttpClient client = base.newBuilder()
                .connectTimeout(orDefault(req.connectTimeout, base.connectTimeoutMillis()), TimeUnit.MILLISECONDS)
                .readTimeout(orDefault(req.readTimeout, base.readTimeoutMillis()), TimeUnit.MILLISECONDS)
                .writeTimeout(orDefault(req.writeTimeout, base.writeTimeoutMillis()), TimeUnit.MILLISECONDS)
                .build();
        okhttp3.Response response = client.newCall(new okhttp3.Request.Builder().url(url)
                .headers(Headers.of(req.headers)).method(req.method, req.body).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " " + url);
        }
        if (req.type == ResponseBody.class) {
            return (T) new ResponseBody(response.body());
        }
        try (okhttp3.ResponseBody body = response.body()) {
            return (T) (req.type == File.class ? write(body, new File(req.filePath), fileCallback) : body.string());
        }
    }

    private static long orDefault(long millis, long defaultMillis) {
        return millis > 0 ? millis : defaultMillis;
    }

    /**
     * A failed or canceled download leaves no file behind.
     */
    private File write(okhttp3.ResponseBody body, File file, FileCallback<T> fileCallback) throws IOException {
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        long total = body.contentLength();
        long current = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (fileCallback != null && fileCallback.isCancel()) {
                    throw new IOException("Canceled");
                }
                out.write(buffer, 0, n);
                current += n;
                if (fileCallback != null) {
                    fileCallback.onProgress(current, total);
                }
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }

    private void stat(Request<T> req, String url, long time, String result) {
        if (grace.statEvent.isSwitchOn()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", url);
            params.put("group", String.valueOf(req.group));
            params.put("time", String.valueOf(time));
            grace.statEvent.stat(params, result);
        }
    }
}
