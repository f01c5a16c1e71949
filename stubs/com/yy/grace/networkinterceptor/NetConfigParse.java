// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace.networkinterceptor;

/**
 * No network config is parsed here, so the listener is never told.
 */
public class NetConfigParse {
    public interface OnParseNetConfig {
    }

    public static void setOnParseNetConfig(OnParseNetConfig listener) {
    }
}
