// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace.converter.file;

import com.yy.grace.Callback;

/**
 * A callback of a file download that sees its progress and can cancel it.
 */
public interface FileCallback<T> extends Callback<T> {
    void onProgress(long current, long total);

    boolean isCancel();
}
