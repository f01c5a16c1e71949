/*
 * Settings for ImageLoader, filled through the Builder. build() returns the builder's single
 * instance, so later builder calls still change a setup that has already been built. The three
 * size getters fall back to a MemorySizeCalculator when their value is 0 or less; that calculator
 * is made from ImageLoader's context on first need and then kept. By default big-image
 * auto-recycle and the recycle switch are on, the multiplier is 1 and debug is off.
 */
package com.yy.base.imageloader;

import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;

/**
 * ImageLoader的初始化配置，由{@link ImageLoader#setup()}得到的{@link Builder}生成；
 * 未设置的尺寸取自Glide的MemorySizeCalculator
 */
public class ImageLoaderSetup {

    private GlideRegistry.LoaderFactory loaderFactory;
    private boolean bigImageAutoRecycle = true;
    private float bigRecycleSizeMultiplier = 1f;
    private MemorySizeCalculator memorySizeCalculator;
    private long bitmapPoolSize;
    private long resourceCacheSize;
    private int arrayPoolCacheSize;
    private boolean debug;
    private boolean recycleSwitch = true;

    public GlideRegistry.LoaderFactory getLoaderFactory() {
        return loaderFactory;
    }

    public boolean isBigImageAutoRecycle() {
        return bigImageAutoRecycle;
    }

    public float getBigRecycleSizeMultiplier() {
        return bigRecycleSizeMultiplier;
    }

    /**
     * 未设置时按ImageLoader的Context计算
     */
    public MemorySizeCalculator getMemorySizeCalculator() {
        if (memorySizeCalculator == null) {
            // Created on first call and kept, so all three size getters read from one calculator.
            memorySizeCalculator = new MemorySizeCalculator.Builder(ImageLoader.getContext()).build();
        }
        return memorySizeCalculator;
    }

    public long getBitmapPoolSize() {
        // Example: bitmapPoolSize 0, or any negative value, gives the calculator's pool size; a
        // value of 8388608 is returned as it is.
        return bitmapPoolSize > 0 ? bitmapPoolSize : getMemorySizeCalculator().getBitmapPoolSize();
    }

    public long getResourceCacheSize() {
        return resourceCacheSize > 0 ? resourceCacheSize : getMemorySizeCalculator().getMemoryCacheSize();
    }

    public int getArrayPoolCacheSize() {
        return arrayPoolCacheSize > 0 ? arrayPoolCacheSize : getMemorySizeCalculator().getArrayPoolSizeInBytes();
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isRecycleSwitch() {
        return recycleSwitch;
    }

    public static class Builder {

        private final ImageLoaderSetup setup = new ImageLoaderSetup();

        public Builder setLoaderFactory(GlideRegistry.LoaderFactory loaderFactory) {
            setup.loaderFactory = loaderFactory;
            return this;
        }

        public Builder setBigImageAutoRecycle(boolean bigImageAutoRecycle) {
            setup.bigImageAutoRecycle = bigImageAutoRecycle;
            return this;
        }

        public Builder setBigRecycleSizeMultiplier(float bigRecycleSizeMultiplier) {
            setup.bigRecycleSizeMultiplier = bigRecycleSizeMultiplier;
            return this;
        }

        public Builder setMemorySizeCalculator(MemorySizeCalculator memorySizeCalculator) {
            setup.memorySizeCalculator = memorySizeCalculator;
            return this;
        }

        public Builder setBitmapPoolSize(long bitmapPoolSize) {
            setup.bitmapPoolSize = bitmapPoolSize;
            return this;
        }

        public Builder setResourceCacheSize(long resourceCacheSize) {
            setup.resourceCacheSize = resourceCacheSize;
            return this;
        }

        public Builder setArrayPoolCacheSize(int arrayPoolCacheSize) {
            setup.arrayPoolCacheSize = arrayPoolCacheSize;
            return this;
        }

        public Builder setDebug(boolean debug) {
            setup.debug = debug;
            return this;
        }

        public Builder setRecycleSwitch(boolean recycleSwitch) {
            setup.recycleSwitch = recycleSwitch;
            return this;
        }

        public ImageLoaderSetup build() {
            // Returns the same object on every call rather than a copy.
            return setup;
        }
    }
}
