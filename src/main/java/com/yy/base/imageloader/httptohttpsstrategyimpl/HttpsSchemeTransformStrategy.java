/*
 * Rewrites a link from http to https, and only at the FINAL stage; null, https and other links are
 * returned as given.
 */
package com.yy.base.imageloader.httptohttpsstrategyimpl;

import com.yy.base.imageloader.strategy.IUrlStrategy;
import com.yy.base.imageloader.strategy.StrategyStatus;

/**
 * 最终链接的http改为https
 */
public class HttpsSchemeTransformStrategy implements IUrlStrategy {

    private static final String HTTP = "http://";

    @Override
    public String handle(StrategyStatus status, String url) {
        if (status == StrategyStatus.FINAL && url != null && url.startsWith(HTTP)) {
            return "https://" + url.substring(HTTP.length());
        }
        return url;
    }
}
