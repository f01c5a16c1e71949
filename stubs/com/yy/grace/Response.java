// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

/**
 * A successful (2xx) result.
 */
public final class Response<T> {
    private final T body;

    Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
