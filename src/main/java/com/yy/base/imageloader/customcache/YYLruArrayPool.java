/*
 * Forwards every ArrayPool call to one wrapped LruArrayPool built with maxSize, so this type can
 * be handed to Glide while the pooling stays in Glide's own implementation.
 */
package com.yy.base.imageloader.customcache;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;

/**
 * ImageLoader交给Glide使用的数组池；Glide的LruArrayPool是final，故委托给它
 */
public class YYLruArrayPool implements ArrayPool {

    private final LruArrayPool pool;

    public YYLruArrayPool(int maxSize) {
        pool = new LruArrayPool(maxSize);
    }

    @Deprecated
    @Override
    public <T> void put(T array, Class<T> arrayClass) {
        // The arrayClass argument is not passed on; the deprecated form goes to the wrapped pool's
        // single-argument put.
        pool.put(array);
    }

    @Override
    public <T> void put(T array) {
        pool.put(array);
    }

    @Override
    public <T> T get(int size, Class<T> arrayClass) {
        return pool.get(size, arrayClass);
    }

    @Override
    public <T> T getExact(int size, Class<T> arrayClass) {
        return pool.getExact(size, arrayClass);
    }

    @Override
    public void clearMemory() {
        pool.clearMemory();
    }

    @Override
    public void trimMemory(int level) {
        pool.trimMemory(level);
    }
}
