package com.yy.base.utils;

public class YYImageUtils {
    public static boolean isHttpRequest(String url) {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }
}
