/*
 * Glide's LruBitmapPool with a maxSize budget, under its own type.
 */
package com.yy.base.imageloader.customcache;

import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;

/**
 * ImageLoader交给Glide使用的LruBitmapPool
 */
public class YYLruBitmapPool extends LruBitmapPool {

    public YYLruBitmapPool(long maxSize) {
        super(maxSize);
    }
}
