// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

import java.io.File;

public class RequestBody {
    final okhttp3.RequestBody body;

    RequestBody(okhttp3.RequestBody body) {
        this.body = body;
    }

    public static RequestBody create(MediaType type, File file) {
        return new RequestBody(okhttp3.RequestBody.create(file, type == null ? null : type.type));
    }
}
