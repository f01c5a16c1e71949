/*
 * Holds one LoaderFactory in a static field; apply runs it against Glide's registry. The field is
 * volatile, so a factory set on one thread is seen by apply on another. A factory registered after
 * apply has run never reaches Glide.
 */
package com.yy.base.imageloader;

import android.content.Context;

import com.bumptech.glide.Registry;

/**
 * 保存配置中的LoaderFactory，在Glide创建时把它注册进Glide的Registry
 */
public class GlideRegistry {

    private static volatile LoaderFactory sLoaderFactory;

    public static void registry(LoaderFactory loaderFactory) {
        sLoaderFactory = loaderFactory;
    }

    static void apply(Context context, Registry registry) {
        // Reads the field once, so the null check and the call use the same factory.
        LoaderFactory factory = sLoaderFactory;
        if (factory != null) {
            factory.register(context, registry);
        }
    }

    /**
     * 向Glide注册自定义的加载组件(ModelLoader、Decoder等)
     */
    public interface LoaderFactory {
        void register(Context context, Registry registry);
    }
}
