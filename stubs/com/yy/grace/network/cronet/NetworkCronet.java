// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace.network.cronet;

import com.yy.grace.network.okhttp.NetworkOkHttp;

import okhttp3.OkHttpClient;

/**
 * The "cronet" network; here it runs on the same OkHttpClient.
 */
public class NetworkCronet extends NetworkOkHttp {
    public NetworkCronet(OkHttpClient client) {
        super(client);
    }
}
