// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

import java.io.Closeable;
import java.io.InputStream;

/**
 * A response body handed over open; the receiver reads and closes it.
 */
public final class ResponseBody implements Closeable {
    private final okhttp3.ResponseBody body;

    ResponseBody(okhttp3.ResponseBody body) {
        this.body = body;
    }

    public InputStream byteStream() {
        return body.byteStream();
    }

    @Override
    public void close() {
        body.close();
    }
}
