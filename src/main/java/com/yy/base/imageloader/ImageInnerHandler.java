/*
 * Turns ImageData and ImageBitmapData into Glide requests. Every entry goes through glide(), which
 * builds Glide once from ImageLoader's pools, memory calculator and executors and then applies the
 * registered LoaderFactory. Each load fires onStart first; its request listener then fires
 * onSuccess or onError to the monitors before calling the caller's listener. onClear tells the
 * monitors when a request is cleared while still running.
 */
package com.yy.base.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.yy.base.R;
import com.yy.base.taskexecutor.YYTaskExecutor;

import java.io.File;
import java.util.function.Consumer;

/**
 * ImageLoader在Glide上的实现。Glide在第一次使用时用ImageLoader的缓存池、内存计算器与线程池创建；
 * 监视器onSuccess的sourceType：GIF为1，其余为0
 */
public class ImageInnerHandler {

    private final ImageLoaderSetup mSetup;
    private final ImageLoader.ImageLoaderDelegate mDelegate;

    public ImageInnerHandler(ImageLoaderSetup setup, ImageLoader.ImageLoaderDelegate delegate) {
        mSetup = setup;
        mDelegate = delegate;
    }

    private Glide glide(Context context) {
        // The check and the build share one class-wide lock, so threads racing here build Glide
        // only once. GlideRegistry.apply runs only in the building branch, directly after init and
        // before any request from this class.
        synchronized (ImageInnerHandler.class) {
            if (!Glide.isInitialized()) {
                GlideBuilder builder = new GlideBuilder()
                        .setBitmapPool(ImageLoader.getBitmapPool())
                        .setMemoryCache(ImageLoader.getResourceCache())
                        .setArrayPool(ImageLoader.getArrayCache())
                        .setMemorySizeCalculator(ImageLoader.getMemorySizeCalculator())
                        .setLogLevel(mSetup.isDebug() ? Log.DEBUG : Log.INFO);
                ImageLoader.fillExecutor(builder);
                Glide.init(context, builder);
                GlideRegistry.apply(context, Glide.get(context).getRegistry());
            }
        }
        return Glide.get(context);
    }

    private RequestManager with(Context context) {
        // Builds the configured Glide first, because Glide.with on an uninitialised Glide would
        // build a default one.
        glide(context);
        return Glide.with(context);
    }

    /**
     * delegate.fixEmptyUrl()为true时空链接按null加载：Glide立即失败并显示错误图（没有时为占位图）；
     * delegate.canAnim()为false时GIF只显示第一帧
     */
    public void loadImage(ImageView imageView, ImageData data) {
        onStart(data, false);
        Context context = imageView.getContext();
        glide(context);
        // Binding to the view lets Glide tie the request to the lifecycle of the view's fragment
        // or activity.
        RequestManager manager = Glide.with(imageView);
        // With fixEmpty, an empty url becomes a null model, so Glide fails at once and shows the
        // error image, or the placeholder if there is none.
        boolean fixEmpty = TextUtils.isEmpty(data.url) && mDelegate != null && mDelegate.fixEmptyUrl();
        RequestBuilder<Drawable> builder = size(manager.load(fixEmpty ? null : data.url), data.width, data.height);
        builder = builder.placeholder(drawable(context, data.placeholder, data.placeholderId))
                .error(drawable(context, data.error, data.errorId));
        if (data.thumbnail != null) {
            // The thumbnail gets its own override size, taken from thumbnailW and thumbnailH.
            builder = builder.thumbnail(size(manager.load(data.thumbnail), data.thumbnailW, data.thumbnailH));
        }
        if (mDelegate != null && !mDelegate.canAnim()) {
            builder = builder.dontAnimate();
        }
        // The target that into returns is passed to ImageLoader.setImageTargetToTag.
        ImageLoader.setImageTargetToTag(imageView, builder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model,
                                        @NonNull Target<Drawable> target, boolean isFirstResource) {
                onError(data, e);
                String backup = mDelegate == null ? null : mDelegate.getBackup(data.originUrl);
                // 备用链接只尝试一次：再次失败时url已等于备用链接
                if (!TextUtils.isEmpty(backup) && !backup.equals(data.url)) {
                    // Example: originUrl and url are both "a" and getBackup returns "b". url
                    // becomes "b" and the load is posted again, firing onStart once more. If "b"
                    // fails too, backup equals url and the failure reaches the listener. Returning
                    // true stops Glide from showing the error image between attempts.
                    data.url = backup;
                    // Posting starts the new request after this callback has returned.
                    YYTaskExecutor.postToMainThread(() -> loadImage(imageView, data));
                    return true;
                }
                if (data.listener != null) {
                    data.listener.onLoadFailed(e);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target,
                                           @NonNull DataSource dataSource, boolean isFirstResource) {
                onSuccess(data, resource, dataSource, isFirstResource);
                if (data.listener != null) {
                    data.listener.onResourceReady(resource, isFirstResource, dataSource);
                }
                // Returning false lets Glide set the drawable on the view.
                return false;
            }
        }).into(imageView));
    }

    /**
     * 未给出的宽高按原图尺寸加载
     */
    public void loadBitmap(Context context, ImageBitmapData data) {
        onStart(data, true);
        RequestManager manager = with(context);
        // skipMemCache is passed as it is; the disk cache is turned off only when skipDiskCache is
        // true.
        RequestBuilder<Bitmap> builder = manager.asBitmap().load(data.getLoadObj()).skipMemoryCache(data.skipMemCache);
        if (data.skipDiskCache) {
            builder = builder.diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        if (data.transformations != null) {
            builder = builder.transform(data.transformations);
        }
        if (data.thumbnail != null) {
            builder = builder.thumbnail(size(manager.asBitmap().load(data.thumbnail), data.thumbnailW, data.thumbnailH));
        }
        builder.listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model,
                                        @NonNull Target<Bitmap> target, boolean isFirstResource) {
                onError(data, e);
                if (data.listener != null) {
                    data.listener.onLoadFailed(e);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull Bitmap resource, @NonNull Object model, Target<Bitmap> target,
                                           @NonNull DataSource dataSource, boolean isFirstResource) {
                onSuccess(data, resource, dataSource, isFirstResource);
                if (data.listener != null) {
                    data.listener.onResourceReady(resource);
                }
                return false;
            }
        }).into(new CustomTarget<Bitmap>(data.width > 0 ? data.width : Target.SIZE_ORIGINAL,
                data.height > 0 ? data.height : Target.SIZE_ORIGINAL) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    public void preload(Context context, String url, int width, int height) {
        RequestBuilder<Drawable> builder = with(context).load(url);
        // Without two positive sides, preload() loads at the original size.
        if (width > 0 && height > 0) {
            builder.preload(width, height);
        } else {
            builder.preload();
        }
    }

    public FutureTarget<File> loadFile(Context context, String url) {
        // The future's get() blocks until the file is in Glide's disk cache.
        return with(context).downloadOnly().load(url).submit();
    }

    public void clearRequest(Context context, ImageView imageView) {
        // Monitors are told first, because once the request is cleared isRunning no longer reports
        // it as running.
        onClear(imageView, ImageLoader.checkGlideTarget(imageView));
        with(context).clear(imageView);
    }

    public void clearRequest(Context context, Target<?> target) {
        // A target that is not a ViewTarget has no view and so no tagged data, so no monitor hears
        // of the clear.
        onClear(target instanceof ViewTarget ? ((ViewTarget<?, ?>) target).getView() : null, target);
        with(context).clear(target);
    }

    /**
     * @param recursive 同时暂停该context下子Fragment的请求
     */
    public void pauseRequest(Context context, boolean recursive) {
        RequestManager manager = with(context);
        if (recursive) {
            manager.pauseRequestsRecursive();
        } else {
            manager.pauseRequests();
        }
    }

    public void resumeRequest(Context context, boolean recursive) {
        RequestManager manager = with(context);
        if (recursive) {
            manager.resumeRequestsRecursive();
        } else {
            manager.resumeRequests();
        }
    }

    /**
     * 在后台线程清除，完成后在主线程回调callback
     */
    public void clearDiskCache(Context context, @Nullable Runnable callback) {
        // Glide is obtained on the calling thread; the disk wipe itself runs on a worker thread,
        // as Glide requires.
        Glide glide = glide(context);
        YYTaskExecutor.execute(() -> {
            glide.clearDiskCache();
            if (callback != null) {
                YYTaskExecutor.postToMainThread(callback);
            }
        });
    }

    public void clearMemory(Context context) {
        glide(context).clearMemory();
    }

    public void trimMemory(Context context, int level) {
        glide(context).trimMemory(level);
    }

    /**
     * 资源图由View的Context取得
     */
    @Nullable
    private static Drawable drawable(Context context, @Nullable Drawable drawable, int resId) {
        // Example: with drawable null and resId 0, the result is null, meaning no image.
        return drawable != null || resId == 0 ? drawable : context.getDrawable(resId);
    }

    private static <T> RequestBuilder<T> size(RequestBuilder<T> builder, int width, int height) {
        // Example: 300x0 keeps the builder unchanged, so the target decides the size.
        return width > 0 && height > 0 ? builder.override(width, height) : builder;
    }

    private static void onStart(BaseImageData data, boolean isBitmapLoad) {
        each(data, m -> m.onStart(data.loadId, isBitmapLoad, data.url, data.width, data.height));
    }

    private static void onSuccess(BaseImageData data, Object resource, DataSource dataSource, boolean isFirst) {
        data.loadSuccess = true;
        // The result is marked a success before the monitors hear of it. Monitors get 1 for a
        // GifDrawable and 0 otherwise, and null as the last argument.
        each(data, m -> m.onSuccess(data.loadId, data.url, resource instanceof GifDrawable ? 1 : 0, isFirst,
                dataSource, null));
    }

    private static void onError(BaseImageData data, Exception e) {
        each(data, m -> m.onError(data.loadId, data.url, e));
    }

    /**
     * 被清除的请求仍在进行时通知监视器
     */
    private static void onClear(@Nullable View view, @Nullable Target<?> target) {
        Request request = target == null ? null : target.getRequest();
        // The load's data is read from the view's yy_image_data_id tag.
        Object data = view == null ? null : view.getTag(R.id.yy_image_data_id);
        if (request != null && request.isRunning() && data instanceof BaseImageData) {
            each((BaseImageData) data, m -> m.onClear(((BaseImageData) data).loadId));
        }
    }

    private static void each(BaseImageData data, Consumer<ImageLoader.IMonitor> action) {
        // Null monitors means no events are sent.
        if (data.monitors != null) {
            for (ImageLoader.IMonitor monitor : data.monitors) {
                action.accept(monitor);
            }
        }
    }
}
