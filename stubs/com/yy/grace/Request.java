// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;

/**
 * A request whose result type T is String (the body text), File (written to filePath) or
 * ResponseBody (the open body).
 */
public class Request<T> {
    final Map<String, String> headers = new LinkedHashMap<>();
    String url;
    String method = "GET";
    Map<String, String> params;
    okhttp3.RequestBody body;
    String filePath;
    Group group;
    long connectTimeout;
    long readTimeout;
    long writeTimeout;
    Type type;

    private Request() {
    }

    /**
     * A kind of request (see BizScenc).
     */
    public static class Group {
        private final String name;

        public Group(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Subclass it anonymously, {@code new Request.Builder<String>() {}}, so T can be read.
     */
    public abstract static class Builder<T> {
        private final Request<T> request = new Request<>();

        public Builder<T> url(String url) {
            request.url = url;
            return this;
        }

        public Builder<T> addHeader(Map<String, String> headers) {
            if (headers != null) {
                request.headers.putAll(headers);
            }
            return this;
        }

        /**
         * Sends params as a form body.
         */
        public Builder<T> method(String method, Map<String, String> params) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            request.method = method;
            request.params = params;
            request.body = form.build();
            return this;
        }

        public Builder<T> get() {
            request.method = "GET";
            request.body = null;
            return this;
        }

        public Builder<T> post(RequestBody body) {
            request.method = "POST";
            request.body = body.body;
            return this;
        }

        public Builder<T> filePath(String filePath) {
            request.filePath = filePath;
            return this;
        }

        public Builder<T> group(Group group) {
            request.group = group;
            return this;
        }

        public Builder<T> connectTimeout(long time, TimeUnit unit) {
            request.connectTimeout = unit.toMillis(time);
            return this;
        }

        public Builder<T> readTimeout(long time, TimeUnit unit) {
            request.readTimeout = unit.toMillis(time);
            return this;
        }

        public Builder<T> writeTimeout(long time, TimeUnit unit) {
            request.writeTimeout = unit.toMillis(time);
            return this;
        }

        public Request<T> build() {
            request.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            return request;
        }
    }
}
