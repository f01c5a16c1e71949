// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace.singlerequest.metric;

import com.yy.grace.Request;

/**
 * Metrics of requests; this stand-in runs each request on its own (no shared queue), so only
 * onRequestSuccess and errorCallback are called.
 */
public interface UniqueRequestMetric {
    void onJoinSingleRequestQueue(Request<?> request);

    void errorCallback(Request<?> request, Throwable t);

    void onRequestSuccess(Request<?> request);

    void onMainRequestThrowException(Request<?> request, Throwable t);

    void onMainRequestCopyDataError(Throwable t);

    void onByte2File(int from, String filePath);
}
