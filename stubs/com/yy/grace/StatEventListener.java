// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

import java.util.HashMap;

/**
 * Gets url, group and time of each attempt with its result, while switched on.
 */
public interface StatEventListener {
    void stat(HashMap<String, String> params, String result);

    boolean isSwitchOn();
}
