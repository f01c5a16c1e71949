// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace.network.okhttp;

import com.yy.grace.Grace;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * The "okhttp" network of a Grace.
 */
public class NetworkOkHttp {
    private final OkHttpClient client;

    public NetworkOkHttp(OkHttpClient client) {
        this.client = client;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    /**
     * @return a builder of a new network whose client shares this one's pool and settings
     */
    public NetworkOkHttpBuilder newNetwork() {
        return new NetworkOkHttpBuilder(client.newBuilder());
    }

    public static class NetworkOkHttpBuilder {
        private final OkHttpClient.Builder builder;

        NetworkOkHttpBuilder(OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        public NetworkOkHttpBuilder interceptor(Interceptor interceptor) {
            builder.addInterceptor(interceptor);
            return this;
        }

        public NetworkOkHttp build(Grace grace) {
            return new NetworkOkHttp(builder.build());
        }
    }
}
