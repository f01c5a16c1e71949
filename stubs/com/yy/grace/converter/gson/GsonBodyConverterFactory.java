// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace.converter.gson;

import com.google.gson.Gson;

/**
 * Marker: no caller here asks for a JSON-converted result.
 */
public class GsonBodyConverterFactory {
    public GsonBodyConverterFactory(Gson gson) {
    }
}
