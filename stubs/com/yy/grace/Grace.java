// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

import android.content.Context;

import com.yy.grace.network.DefaultNetworkFactory;
import com.yy.grace.network.cronet.NetworkCronet;
import com.yy.grace.network.okhttp.NetworkOkHttp;
import com.yy.grace.networkinterceptor.DefaultNetworkDispatcher;
import com.yy.grace.singlerequest.metric.UniqueRequestMetric;
import com.yy.grace.strategy.DefaultRetryStrategy;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * Runs requests on its executor through one shared OkHttpClient.
 */
public class Grace {
    final List<RequestInterceptor> interceptors = new ArrayList<>();
    final AtomicInteger requestIds = new AtomicInteger();
    Executor executor;
    DefaultRetryStrategy retryStrategy = new DefaultRetryStrategy();
    Dns dns = host -> null;
    ILog log;
    RequestEventListener requestEvent;
    RetryEventListener retryEvent;
    StatEventListener statEvent;
    UniqueRequestMetric metric;
    private boolean disableHttp2;
    private NetworkOkHttp okhttp;
    private NetworkCronet cronet;

    private Grace() {
    }

    /**
     * @return the network named "okhttp" or "cronet", or null
     */
    public Object findNetwork(String name) {
        return "okhttp".equals(name) ? okhttp : "cronet".equals(name) ? cronet : null;
    }

    public <T> Call<T> newCall(Request<T> request) {
        return new Call<>(this, request);
    }

    /**
     * Closes the idle connections of the pool.
     */
    public void clearConnections() {
        client().connectionPool().evictAll();
    }

    OkHttpClient client() {
        return okhttp.getOkHttpClient();
    }

    /**
     * Converter and network factories, dispatcher, debug, cronet timeout and trustAllCert(false)
     * are taken and have no effect here.
     */
    public static class Builder {
        private final Grace grace = new Grace();

        public Builder(Context context) {
        }

        public Builder addConverterFactory(Object factory) {
            return this;
        }

        public Builder addNetworkFactory(DefaultNetworkFactory factory) {
            return this;
        }

        public Builder setNetworkDispatcher(DefaultNetworkDispatcher dispatcher) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder enableCronetTimeout(boolean enable) {
            return this;
        }

        public Builder trustAllCert(boolean trustAll) {
            return this;
        }

        public Builder executor(Executor executor) {
            grace.executor = executor;
            return this;
        }

        public Builder setRetryStrategy(DefaultRetryStrategy strategy) {
            grace.retryStrategy = strategy;
            return this;
        }

        public Builder disableHttp2(boolean disable) {
            grace.disableHttp2 = disable;
            return this;
        }

        /**
         * A null lookup result falls back to the system's DNS.
         */
        public Builder dns(Dns dns) {
            grace.dns = dns;
            return this;
        }

        public Builder addRequestInterceptor(RequestInterceptor interceptor) {
            grace.interceptors.add(interceptor);
            return this;
        }

        public Builder log(ILog log) {
            grace.log = log;
            return this;
        }

        public Builder onRequestEvent(RequestEventListener listener) {
            grace.requestEvent = listener;
            return this;
        }

        public Builder onRetryEvent(RetryEventListener listener) {
            grace.retryEvent = listener;
            return this;
        }

        public Builder onStatEvent(StatEventListener listener) {
            grace.statEvent = listener;
            return this;
        }

        public Builder uniqueRequestMetric(UniqueRequestMetric metric) {
            grace.metric = metric;
            return this;
        }

        public Grace build() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder().dns(host -> {
                List<InetAddress> found = grace.dns.lookup(host);
                return found != null ? found : okhttp3.Dns.SYSTEM.lookup(host);
            });
            if (grace.disableHttp2) {
                builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            }
            OkHttpClient client = builder.build();
            grace.okhttp = new NetworkOkHttp(client);
            grace.cronet = new NetworkCronet(client);
            return grace;
        }
    }
}
