/*
 * Keeps BitmapDrawables in memory by string key in an LruCache whose budget is counted in bitmap
 * bytes. Once the summed size passes the limit, the least recently used entries are evicted.
 * Callers can add, look up, remove, empty or halve it.
 */
package com.yy.base.imageloader.customcache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * 自有的BitmapDrawable内存缓存，容量为应用内存级别的1/8，按位图字节数计
 */
public class ImageCache {

    private final LruCache<String, BitmapDrawable> memCache;

    public ImageCache(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes, so a class of 256 gives 256 * 1024 * 1024 / 8 = 33554432
        // bytes, or 32 MB.
        memCache = new LruCache<String, BitmapDrawable>(am.getMemoryClass() * 1024 * 1024 / 8) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Counts allocated bytes, so each entry is measured in the same unit as the byte
                // budget above.
                return value.getBitmap().getAllocationByteCount();
            }
        };
    }

    public void addBitmapToCache(String key, BitmapDrawable drawable) {
        memCache.put(key, drawable);
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return memCache.get(key);
    }

    public void removeBitmapFromCache(String key) {
        memCache.remove(key);
    }

    public void cleanMemCache() {
        memCache.evictAll();
    }

    /**
     * 释放一半当前占用
     */
    public void cleanHalfMemCache() {
        // size() here is the byte total summed from sizeOf, so least recently used entries are
        // evicted until at most half those bytes remain.
        memCache.trimToSize(memCache.size() / 2);
    }
}
