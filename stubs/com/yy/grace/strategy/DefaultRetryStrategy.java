// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace.strategy;

import com.yy.grace.Grace;
import com.yy.grace.Request;

/**
 * Retries a failed request up to retryTimes() times, on the url getBackUpUrl gives if not null.
 */
public class DefaultRetryStrategy {
    public boolean enableRetry(Grace grace, int retryCount, Throwable e, Request.Group group) {
        return retryCount < retryTimes();
    }

    public int retryTimes() {
        return 1;
    }

    public String getBackUpUrl(String inUrl, Request.Group group) {
        return null;
    }
}
