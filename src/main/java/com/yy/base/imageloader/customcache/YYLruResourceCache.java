/*
 * Glide's LruResourceCache with a maxSize budget, under its own type.
 */
package com.yy.base.imageloader.customcache;

import com.bumptech.glide.load.engine.cache.LruResourceCache;

/**
 * ImageLoader交给Glide使用的LruResourceCache
 */
public class YYLruResourceCache extends LruResourceCache {

    public YYLruResourceCache(long maxSize) {
        super(maxSize);
    }
}
