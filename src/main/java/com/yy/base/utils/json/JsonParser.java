/*
 * Holds one default-configured Gson instance that every caller of getGson shares.
 */
package com.yy.base.utils.json;

import com.google.gson.Gson;

public class JsonParser {
    private static final Gson sGson = new Gson();

    public static Gson getGson() {
        return sGson;
    }
}
