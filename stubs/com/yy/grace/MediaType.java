// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

public final class MediaType {
    final okhttp3.MediaType type;

    MediaType(okhttp3.MediaType type) {
        this.type = type;
    }

    /**
     * @return null when the string is not a media type
     */
    public static MediaType parse(String string) {
        okhttp3.MediaType type = okhttp3.MediaType.parse(string);
        return type == null ? null : new MediaType(type);
    }
}
