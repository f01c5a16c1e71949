// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

public interface RetryEventListener {
    void onRetrySuccess(String url);

    void onRetryError(String url, Exception exception);

    void onBackupUrlError(String url, Exception exception);
}
