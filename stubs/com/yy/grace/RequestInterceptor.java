// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

/**
 * Sees each request before it is sent and returns the one to send.
 */
public abstract class RequestInterceptor {
    public abstract Request<?> intercept(Request<?> request);
}
