// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

import java.util.Map;

/**
 * Told of each attempt of a request; requestUrl is the url asked for, url the one sent.
 */
public interface RequestEventListener {
    void onStart(Request.Group group, int requestId, String requestUrl, String url, Map<String, String> params);

    void onCancel(Request.Group group, int requestId, String requestUrl, String url, Map<String, String> params);

    void onFailure(Request.Group group, int requestId, String requestUrl, String url, Throwable throwable,
                   Map<String, String> params);

    void onResponse(Request.Group group, int requestId, String requestUrl, String url, long time,
                    Map<String, String> params);
}
