/*
 * Acts as a static front end over Glide: it loads images into ImageViews, loads Bitmaps for
 * listeners, keeps a custom memory cache, preloads, draws blur placeholders, saves images to files
 * and frees or reloads the images of views that leave or return to the screen. A view load fills
 * its ImageData or ImageBitmapData with a size taken from the view (checkLoadSize) and a rewritten
 * URL (checkFinalRequestUrl). It then moves to the main thread, where the data is stored as a view
 * tag under yy_image_data_id and passed to a lazily built ImageInnerHandler. All state is
 * process-wide in static fields: the setup data, the delegate, the monitors, the caches and a
 * weakly held application Context. attachApplicationContext or init must run first, because
 * getContext throws while no Context is held.
 */
package com.yy.base.imageloader;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.PerformanceData;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.yy.base.R;
import com.yy.base.imageloader.customcache.ImageCache;
import com.yy.base.imageloader.customcache.YYLruArrayPool;
import com.yy.base.imageloader.customcache.YYLruBitmapPool;
import com.yy.base.imageloader.customcache.YYLruResourceCache;
import com.yy.base.imageloader.httptohttpsstrategyimpl.HttpsSchemeTransformStrategy;
import com.yy.base.imageloader.strategy.StrategySelector;
import com.yy.base.imageloader.strategy.StrategyStatus;
import com.yy.base.imageloader.transform.BlurTransformation;
import com.yy.base.imageloader.transform.YYBitmapTransformation;
import com.yy.base.imageloader.view.RecycleImageView;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.SdkVersionUtils;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.YYFileUtils;
import com.yy.base.utils.YYImageUtils;
import com.yy.base.utils.filestorage.FileOperatorQ;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * <p> 所有加载的入口，最终都会调用该类进行加载，通过修改init函数进行定制(如果需要)
 * 在Glide基础上提供更为友好，更方便使用的调用方法:
 * 1、简单使用：
 * ImageLoader.loadImage(imageView,url);
 * 2、复杂使用:
 * 1）loadImage提供比较全的调用
 * 2) 组装ImageData进行调用
 * 3、还提供Bitmap保存和加载功能
 * 强调！！！:
 * 1、尽量减少长时间类引用
 * ImageLoader在很多要用的地方做了Listener监听，请明确你的listener引用调用，如果在acitivity退出后还在引用某个listener，请严重审查
 * 2、要设置应有图片尺寸，而不是全
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    /**
     * Verbose recycle and recovery logging needs both this public flag and the setup's debug mode
     * to be true.
     */
    public static boolean sDebugSwitch = false;
    /**
     * The pools and caches below are built on first use by their getters, and each size is read
     * from mSetupData only at that moment. A setup installed by init after the first getter call
     * does not resize an existing instance.
     */
    private static volatile YYLruResourceCache       sGlideCache;
    private static volatile YYLruBitmapPool          sBitmapPool;
    private static volatile YYLruArrayPool           sArrayPool;
    private static volatile ImageCache               sNormalCache;
    /**
     * Starts as a default setup, so debug checks and getters work before init. init replaces it
     * only when it is given non-null data.
     */
    private static volatile ImageLoaderSetup         mSetupData          = new ImageLoaderSetup();
    /**
     * Source executor that fillExecutor puts into a GlideBuilder. It stays null until setExecutor
     * receives a non-null value.
     */
    private static          GlideExecutor            sExecutor;
    /**
     * Counter behind generateLoadId. Because it starts at 0 and is incremented before being read,
     * the first id handed out is 1.
     */
    private static final    AtomicInteger            sIndex              = new AtomicInteger(0);
    /**
     * Set only while recycle nulls a view's drawable. It lets onImageDrawableUpdated skip the null
     * update that recycle causes itself.
     */
    private static          boolean                  sResetDrawableToNulling = false;
    /**
     * Copy-on-write list, so each load can take a snapshot with new ArrayList while addMonitor
     * runs on another thread.
     */
    private static final    List<IMonitor>           sMonitorList        = new CopyOnWriteArrayList<>();
    /**
     * Optional hook for format choice, business-URL checks and recycle notices. Every use checks
     * it for null first.
     */
    private static volatile ImageLoaderDelegate      sDelegate;
    /**
     * Created on first use from the mSetupData and sDelegate present at that time. Later calls
     * reuse it without passing on newer values.
     */
    private static ImageInnerHandler sImageInnerHandler;
    /**
     * Weak reference to the application Context. getContext throws if it was never set or has been
     * cleared.
     */
    private static volatile WeakReference<Context> sContextRef;


    private MemorySizeCalculator calculator;

    /**
     * 这个务必要在Application中,否则无法使用
     *
     * @param context
     */
    public static void attachApplicationContext(Context context) {
        // A null context is ignored, and any earlier context stays in place.
        if (context == null) {
            return;
        }

        MLog.info(TAG, "attach application context");
        // The application Context is stored instead of the given one, so passing an Activity does
        // not make this class hold that Activity.
        sContextRef = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * 这个一般在Application中进行
     * <p>
     * 一个进行初始化,需要注意的是，如果两个进程同时初始化，会产生两个实例
     *
     * @param data     设置初始化的一些配置项，其中包括所有Loader的注册
     * @param delegate 用于接收ImageLoader的某些请求和响应
     */
    public synchronized static void init(Context context, ImageLoaderSetup data, ImageLoaderDelegate delegate) {
        MLog.info(TAG, "init");
        attachApplicationContext(context);
        // The delegate is replaced even when null. That switches off delegate format choice,
        // business-URL warnings and recycle notices until another init call.
        sDelegate = delegate;

        // With null data the previous setup stays, and loader registration and big-image recycle
        // parameters are left unchanged.
        if (data != null) {
            mSetupData = data;

            GlideRegistry.registry(data.getLoaderFactory());

            // Auto-recycling of big images is configured from the setup's flag and size
            // multiplier. BigPicRecycler.init below attaches it only for an Application.
            BigPicRecycler.updateParams(data.isBigImageAutoRecycle(), data.getBigRecycleSizeMultiplier());
        }

        // GifHandler and BigPicRecycler are set up only when the argument itself is an
        // Application. Passing an Activity skips them, even though the stored context is still the
        // application.
        if (context instanceof Application) {
            // Adapter that sends recycle and recovery requests from GifHandler and BigPicRecycler
            // to the private recycle and recovery methods of this class.
            IRecycler recycler = new IRecycler() {
                @Override
                public boolean recycle(RecycleImageView recycleImageView) {
                    return ImageLoader.recycle(recycleImageView);
                }

                @Override
                public boolean recovery(RecycleImageView recycleImageView) {
                    return ImageLoader.recovery(recycleImageView);
                }
            };
            GifHandler.init((Application) context, recycler);
            BigPicRecycler.init((Application) context, recycler);
        }
    }

    /**
     * 设置ImageLoader的监视图器
     *
     * @param monitor
     */
    public static void addMonitor(IMonitor monitor) {
        // Null monitors are ignored.
        if (monitor == null) {
            return;
        }

        // Duplicates are detected with equals, so adding the same monitor twice keeps a single
        // entry and it gets each event once.
        if (!sMonitorList.contains(monitor)) {
            sMonitorList.add(monitor);
        }
    }

    /**
     * 生产加载的ID, 用来跟踪调用
     *
     * @return
     */
    private static int generateLoadId() {
        // Ids rise by one per load (1, 2, 3, ...). Once the counter passes Integer.MAX_VALUE it
        // wraps to negative numbers.
        return sIndex.incrementAndGet();
    }

    /**
     * 开始setup
     *
     * @return
     */
    public static ImageLoaderSetup.Builder setup() {
        return new ImageLoaderSetup.Builder();
    }

    /**
     * 当加载图片时，真正使用的Excutor
     *
     * @param glideExecutor
     */
    public static void setExecutor(GlideExecutor glideExecutor) {
        // A null executor is ignored, and the previous one is kept.
        if (glideExecutor != null) {
            sExecutor = glideExecutor;
        }
    }

    /**
     * 填充Glide内核Excutor
     *
     * @param glideBuilder
     * @return
     */
    public static boolean fillExecutor(GlideBuilder glideBuilder) {
        // Returns false and leaves the builder untouched when either argument is missing. In that
        // case Glide keeps its own default source executor.
        if (glideBuilder == null || sExecutor == null) {
            return false;
        }

        glideBuilder.setSourceExecutor(sExecutor);
        return true;
    }

    public static MemorySizeCalculator getMemorySizeCalculator() {
        return mSetupData.getMemorySizeCalculator();
    }

    /**
     * Built on the first call and sized from the setup at that time. getResourceCache and
     * getArrayCache below follow the same pattern with their own sizes.
     */
    public static YYLruBitmapPool getBitmapPool() {
        if (sBitmapPool == null) {
            sBitmapPool = new YYLruBitmapPool(mSetupData.getBitmapPoolSize());
        }
        return sBitmapPool;
    }

    public static YYLruResourceCache getResourceCache() {
        if (sGlideCache == null) {
            sGlideCache = new YYLruResourceCache(mSetupData.getResourceCacheSize());
        }
        return sGlideCache;
    }

    public static YYLruArrayPool getArrayCache(){
        if(sArrayPool == null){
            sArrayPool = new YYLruArrayPool(mSetupData.getArrayPoolCacheSize());
        }
        return sArrayPool;
    }

    /**
     * Custom memory cache behind addBitmapToCache, getBitmapFromCache and removeBitmapFromCache.
     * It is separate from Glide's caches, and building it needs getContext to succeed.
     */
    private static ImageCache getYYImageCache() {
        if (sNormalCache == null) {
            sNormalCache = new ImageCache(getContext());
        }

        return sNormalCache;
    }

    /**
     * All pause, resume, load, clear and trim calls go through this one handler instance.
     */
    private static ImageInnerHandler getImageHandler() {
        if (sImageInnerHandler == null) {
            sImageInnerHandler = new ImageInnerHandler(mSetupData, sDelegate);
        }
        return sImageInnerHandler;
    }


    /**
     * 从ImageView中获取之前正在进行加载的未完成参数
     *
     * @param imageView
     * @return
     */
    @Nullable
    public static ImageData checkData(@Nullable ImageView imageView) {
        // Bitmap loads store their data under the same tag key. For them this returns null, and
        // checkBitmapData is the counterpart.
        if (imageView != null) {
            Object tagObj = imageView.getTag(R.id.yy_image_data_id);
            if (tagObj instanceof ImageData) {
                return (ImageData) tagObj;
            }
        }

        return null;
    }

    /**
     * 获取之前保存的Glide Target
     *
     * @param imageView
     * @return
     */
    public static Target checkGlideTarget(@Nullable ImageView imageView) {
        // Reads the Target stored by setImageTargetToTag. Any other tag value, or a null view,
        // gives null.
        if (imageView != null) {
            Object tagObj = imageView.getTag(R.id.yy_glide_target_id);
            if (tagObj instanceof Target) {
                return (Target) tagObj;
            }
        }

        return null;
    }

    /**
     * 从ImageView中获取之前正在进行加载的未完成参数
     *
     * @param imageView
     * @return
     */
    public static ImageBitmapData checkBitmapData(@Nullable ImageView imageView) {
        if (imageView != null) {
            Object tagObj = imageView.getTag(R.id.yy_image_data_id);
            if (tagObj instanceof ImageBitmapData) {
                return (ImageBitmapData) tagObj;
            }
        }

        return null;
    }

    /**
     * Throws instead of returning null, so cache creation, pause/resume, saving and trimming fail
     * loudly until a context is attached. Only the two clear methods catch the exception.
     */
    static Context getContext() {
        Context context = null;
        if (sContextRef != null) {
            context = sContextRef.get();
        }
        if (context == null) {
            throw new RuntimeException("ImageLoader getContext null");
        }
        return context;
    }

    /**
     * 检查其尺寸
     *
     * @param imageView
     * @param baseImageData
     */
    private static void checkLoadSize(ImageView imageView, BaseImageData baseImageData) {
        // Fills in missing load sizes from the view. A null view or null data leaves everything
        // unchanged, so loads without a view keep the sizes they were built with.
        if (baseImageData == null || imageView == null) {
            return;
        }
        // A positive width passed by the caller is kept. Only zero or negative widths are filled
        // from the view.
        int w = baseImageData.width;
        if (w <= 0) {
            // 宽度优先级顺序 【imagView宽度 －> layoutParams宽度 -> 测量宽度 】
            w = imageView.getWidth();
            if (w <= 0) {
                if (imageView.getLayoutParams() != null) {
                    // LayoutParams width can be MATCH_PARENT (-1) or WRAP_CONTENT (-2). Both stay
                    // at or below zero and fall through to the measured width. Example: getWidth
                    // 0, params -1, measured 720 gives 720.
                    w = imageView.getLayoutParams().width;
                }
                if (w <= 0) {
                    w = imageView.getMeasuredWidth();
                }
            }
        }
        // Written back even when every source gave zero or less. checkHasResizeParam then treats
        // the load as having no size when the height is also non-positive.
        baseImageData.width = w;
        // Height follows the same order as width: view height, then LayoutParams height, then
        // measured height.
        int h = baseImageData.height;
        if (h <= 0) {
            // 高度优先级顺序 【imagView高度 －> layoutParams高度 -> 测量高度 】
            h = imageView.getHeight();
            if (h <= 0) {
                if (imageView.getLayoutParams() != null) {
                    h = imageView.getLayoutParams().height;
                }
                if (h <= 0) {
                    h = imageView.getMeasuredHeight();
                }
            }
        }
        baseImageData.height = h;
        if (mSetupData.isDebug()) {
            MLog.info(TAG, "checkLoadSize w: %d, h: %d", w, h);
        }

    }


    /**
     * 将正在进行加载的参数进行赋值
     *
     * @param imageView
     * @param imageData 可为空
     */
    static void setImageDataToTag(@Nullable ImageView imageView, @Nullable ImageData imageData) {
        // Passing null clears the tag. checkData and recycle then see no pending load for the
        // view.
        if (imageView == null) {
            return;
        }
        imageView.setTag(R.id.yy_image_data_id, imageData);
    }

    /**
     * 将正在进行加载的参数进行赋值
     *
     * @param imageView
     * @param imageData
     */
    static void setBitmapDataToTag(@Nullable ImageView imageView, @Nullable ImageBitmapData imageData) {
        // Shares the key with setImageDataToTag, so a bitmap load replaces any ImageData held by
        // the view, and the other way round.
        if (imageView == null) {
            return;
        }

        imageView.setTag(R.id.yy_image_data_id, imageData);
    }

    /**
     * 用于加载图像时拿到Target
     *
     * @param imageView
     * @param target
     */
    static void setImageTargetToTag(@Nullable ImageView imageView, @Nullable Target target) {
        if (imageView == null) {
            return;
        }
        // This Target is what clearRequest uses to cancel the load later.
        imageView.setTag(R.id.yy_glide_target_id, target);
    }

    /**
     * 加载图片过程中，当前这个ImageView被再次要求不要去填充内容了，其目的可能是被再次Request填充了
     *
     * @param imageView
     */
    public static void clearRequest(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        // When a Target was stored, the request is cleared through it and the tag is dropped so
        // the same Target is not cleared twice. Otherwise the view itself is cleared.
        Object tagObj = imageView.getTag(R.id.yy_glide_target_id);
        if (tagObj instanceof Target) {
            clear((Target) tagObj);
            imageView.setTag(R.id.yy_glide_target_id, null);
        } else {
            clear(imageView);
        }
    }

    /**
     * 检查链接是否没有做对应的处理
     *
     * @param url
     */
    private static void checkUrlHasResize(@Nullable String url) {
        // Runs only in debug mode, for non-empty URLs that lack the "resize," marker and do not
        // end in .mp4. If the delegate calls the URL a business image, the caller's stack trace is
        // logged as a warning; nothing is thrown.
        if (mSetupData.isDebug() && !TextUtils.isEmpty(url) && !url.contains("resize,") && !url.endsWith(".mp4")) {
            if (sDelegate != null && sDelegate.isBusinessTarget(url)) {
                MLog.warn("图片加载违规", Log.getStackTraceString(new RuntimeException("需要拼接尺寸：" + url)));

            }
        }
    }

    /**
     * 定制一种最终的格式
     *
     * @param imageView
     * @param imgFormatInfo
     */
    private static void checkFinalFormat(ImageView imageView, ImgFormatInfo imgFormatInfo) {
        // Null info is ignored.
        if (imgFormatInfo == null) {
            return;
        }
        /* 这里基本都尝试使用最新格式 WEBP  */
        imgFormatInfo.setFormat(ImgFormat.WEBP);

        // With no delegate, WEBP stays the format. With a delegate, its answer replaces WEBP, so
        // the delegate decides the final format for each URL.
        if (sDelegate == null) {
            return;
        }
        imgFormatInfo.setFormat(sDelegate.canUseFormat(imageView, imgFormatInfo.getOriginUrl(), imgFormatInfo));
    }

    /**
     * 获取最终加载的链接
     *
     * @param originUrl
     * @param w
     * @param h
     * @param useHeif
     */
    private static String checkFinalRequestUrl(ImageView imageView, @Nullable String originUrl, int w, int h, boolean useHeif) {
        // Null or empty URLs are returned as given and skip format and scheme rewriting.
        if (TextUtils.isEmpty(originUrl)) {
            return originUrl;
        }
        // Three steps run in order: the format is chosen, ImageFormatTransformer builds the URL
        // from the info, then the HTTPS scheme strategy rewrites the result. useHeif only shows up
        // in the debug log here.
        ImgFormatInfo imgFormatInfo = new ImgFormatInfo(originUrl, w, h);
        checkFinalFormat(imageView, imgFormatInfo);

        String finalUrl = ImageFormatTransformer.getRealRequestUrl(imgFormatInfo);
        finalUrl = StrategySelector.getStrategySelector(HttpsSchemeTransformStrategy.class).strategySelectorResult(StrategyStatus.FINAL, finalUrl);

        if (mSetupData.isDebug()) {
            MLog.info(TAG, "checkFinalLoadUrl origin url: %s, final url: %s, width: %d, height: %d, useHeif: %b, format: %s",
                    originUrl, finalUrl, w, h, useHeif, imgFormatInfo.getFormat());

            // The resize check runs only in debug mode. Parse errors from URLs with other shapes
            // are printed and swallowed, so they do not stop the load.
            try {
                checkHasResizeParam(imgFormatInfo);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return finalUrl;
    }

    /**
     * 检查是否先拼接了参数，然后又通过imageLoader再次拼接了，对此进行提示
     */
    private static void checkHasResizeParam(ImgFormatInfo imgFormatInfo) {
        // 上层不传入宽高
        if (imgFormatInfo.getWidth() <= 0 && imgFormatInfo.getHeight() <= 0) {
            // Returns only when both sizes are missing. If one side is positive, the check
            // continues, and the other side's comparison is skipped by its own greater-than-zero
            // test.
            return;
        }

        // The caller's original URL is checked, not the rewritten one, so only sizes the caller
        // wrote in itself are flagged.
        String url = imgFormatInfo.getOriginUrl();
        if (url == null) {
            return;
        }

        // Example: ".../x.jpg?x-oss-process=image/resize,w_300,h_400/format,webp" splits on "/"
        // into segments, and the last segment is "format,webp".
        String[] urlSplit = url.split("/");

        // 从后往前，找到resize后停止
        for (int i = urlSplit.length - 1; i >= 0; i--) {
            // The backward scan skips "format,webp" and stops at the first segment containing
            // "resize", here "resize,w_300,h_400".
            String split = urlSplit[i];
            if (split.contains("resize")) {
                // Splitting on commas gives "resize", "w_300" and "h_400".
                String[] parametersSplit = split.split(",");

                int w = 0, h = 0;
                for (int j = 0; j < parametersSplit.length; j++) { // 规定格式，如：xxxx.jpg?x-oss-process=image/resize,w_xxx,h_xxx/format,webp
                    // Index 0 is the "resize" word itself and carries no number.
                    if (j == 0) {
                        continue;
                    } else {
                        // substring(2) cuts a two-character prefix such as "w_" and parses the
                        // rest, so "w_300" gives 300. The first value is taken as width and every
                        // later one as height, whatever its prefix. A value that is not a number
                        // throws, and checkFinalRequestUrl catches it.
                        String parameterValue = parametersSplit[j].substring(2);
                        int tempSize = Integer.parseInt(parameterValue);

                        if (j == 1) {
                            w = tempSize;
                        } else {
                            h = tempSize;
                        }
                    }
                }

                boolean bWidth = false;
                boolean bHeight = false;

                // A side is flagged only when the URL asks for more than 1.5 times the view's
                // size. With a view 150 wide, w_300 exceeds 225 and is logged, while w_200 is not.
                double maxMultiple = 1.5;
                if (imgFormatInfo.getWidth() > 0 && w > imgFormatInfo.getWidth() * maxMultiple) {
                    bWidth = true;
                }

                if (imgFormatInfo.getHeight() > 0 && h > imgFormatInfo.getHeight() * maxMultiple) {
                    bHeight = true;
                }

                if (bWidth) {
                    MLog.error("ImageLoader_monitor", "url宽高拼接大于控件实际宽高，控件宽：%d，url宽：%d，请检查参数设置！在确定ImageView大小情况下建议直接使用ImageLoader自动拼接功能，无须上层拼接 url: %s", imgFormatInfo.getWidth(), w, url);
                }

                if (bHeight) {
                    MLog.error("ImageLoader_monitor", "url宽高拼接大于控件实际宽高，控件高：%d，url高：%d，请检查参数设置！在确定ImageView大小情况下建议直接使用ImageLoader自动拼接功能，无须上层拼接 url: %s", imgFormatInfo.getHeight(), h, url);
                }

                // Only the last resize segment is examined. The method returns after it, whether
                // or not anything was flagged.
                return;
            }
        }
    }

    /**
     * 获取最终图片链接
     *
     * @param imageView
     * @param thumbnail
     * @param w
     * @param h
     * @param useHeif
     * @return
     */
    private static Object checkFinalRequestThumbnail(ImageView imageView, @Nullable Object thumbnail, int w, int h, boolean useHeif) {
        // Only String thumbnails are rewritten, in the same way as the main URL, using the
        // thumbnail's own sizes. Any other thumbnail object is returned unchanged.
        if (thumbnail instanceof String) {
            String originThumbUrl = (String) thumbnail;
            String finalThumbUrl = checkFinalRequestUrl(imageView, originThumbUrl, w, h, useHeif);

            if (mSetupData.isDebug()) {
                MLog.info(TAG, "checkFinalRequestThumbnail origin url: %s, final url: %s, width: %d, height: %d, useHeif: %b", thumbnail, finalThumbUrl, w, h, useHeif);
            }

            return finalThumbUrl;
        }
        return thumbnail;
    }

    /**
     * Plain key: the origin string itself. Entries added without a config use it.
     */
    private static String getCacheKey(String origin) {
        return origin;
    }

    /**
     * Puts width and height in front of the key, so one source cached at two sizes gets two
     * entries. For example, ("a.jpg", 100, 200) gives "#W100#H200a.jpg". A null or empty origin is
     * returned unchanged.
     */
    private static String getCacheKey(String origin, int width, int height) {
        return TextUtils.isEmpty(origin) ? origin : ("#W" + width + "#H" + height + origin);
    }

    /**
     * 给当前缓存中增加一个记录
     *
     * @param origin
     * @param target
     */
    public static boolean addBitmapToCache(String origin, BitmapDrawable target) {
        // Empty origins are refused with false. Otherwise the drawable is stored under the plain
        // key, an existing entry with that key is replaced as ImageCache decides, and true is
        // returned.
        if (TextUtils.isEmpty(origin)) {
            return false;
        }
        getYYImageCache().addBitmapToCache(getCacheKey(origin), target);
        return true;
    }

    /**
     * 给当前缓存中增加一个记录
     *
     * @param origin
     * @param target
     */
    public static boolean addBitmapToCache(String origin, BitmapDrawable target, ImageConfig config) {
        if (TextUtils.isEmpty(origin)) {
            return false;
        }
        // Without a config the plain key is used, matching getBitmapFromCache(origin). With a
        // config, the entry is found again only with a config of the same precision width and
        // height.
        if (config == null) {
            getYYImageCache().addBitmapToCache(getCacheKey(origin), target);
        } else {
            getYYImageCache().addBitmapToCache(getCacheKey(origin, config.getImagePrecision().getWidth(), config.getImagePrecision().getHeight()), target);
        }
        return true;
    }

    /**
     * 移除对象
     *
     * @param origin
     * @param config
     */
    public static void removeBitmapFromCache(String origin, ImageConfig config) {
        // An empty origin is ignored. The key is built the same way as in addBitmapToCache, so
        // removal needs the same config that was used to add the entry.
        if (TextUtils.isEmpty(origin)) {
            return;
        }
        if (config == null) {
            getYYImageCache().removeBitmapFromCache(getCacheKey(origin));
        } else {
            getYYImageCache().removeBitmapFromCache(getCacheKey(origin, config.getImagePrecision().getWidth(), config.getImagePrecision().getHeight()));
        }
    }


    /**
     * 从内存Cache中去获取，获取不到则返回null
     *
     * @param origin
     * @return
     */
    @Nullable
    public static BitmapDrawable getBitmapFromCache(String origin) {
        return getBitmapFromCache(origin, null);
    }

    public static BitmapDrawable getBitmapFromCache(String origin, ImageConfig config) {
        if (TextUtils.isEmpty(origin)) {
            return null;
        }
        // Returns whatever the custom memory cache holds for the key. A miss gives null, and
        // nothing is loaded here.
        if (config == null) {
            return getYYImageCache().getBitmapFromMemCache(getCacheKey(origin));
        } else {
            return getYYImageCache().getBitmapFromMemCache(getCacheKey(origin, config.getImagePrecision().getWidth(), config.getImagePrecision().getHeight()));
        }
    }

    /**
     * 从Cache中移除
     * 注意：除了特殊情况下调用
     *
     * @param origin
     */
    public static void removeBitmapFromCache(String origin) {
        removeBitmapFromCache(origin, null);
    }

    /**
     * These overloads use the application Context and pass false, while the Context overloads
     * below pass true. The meaning of the flag is up to ImageInnerHandler.
     */
    public static void pauseRequests() {
        getImageHandler().pauseRequest(getContext(), false);
    }

    public static void resumeRequests() {
        getImageHandler().resumeRequest(getContext(), false);
    }

    /**
     * A null context is ignored instead of falling back to the application context.
     */
    public static void pauseRequests(Context context) {
        if (context == null) {
            return;
        }
        getImageHandler().pauseRequest(context, true);
    }

    public static void resumeRequests(Context context) {
        if (context == null) {
            return;
        }
        getImageHandler().resumeRequest(context, true);
    }

    public static ImageData.Builder with(ImageView imageView, String url) {
        return new ImageData.Builder(imageView, url);
    }

    public static ImageBitmapData.Builder withBitmap(Context context, String url, BitmapLoadListener listener) {
        return new ImageBitmapData.Builder(context, null, url)
                .setListener(listener);
    }

    /**
     * 预先加载某个图片
     *
     * @param url
     */
    public static void preloadImage(Context context, String url) {
        preloadImage(context, url, 0, 0);
    }

    /**
     * 预先加载某个图片,使用可控格式(如heif、webp等，此接口可根据参数指定加载文件的格式)
     *
     * @param context
     * @param originUrl
     * @param w
     * @param h
     * @param useHeif
     */
    public static void preloadImage(Context context, String originUrl, int w, int h, boolean useHeif) {
        // Preloads need a context and a non-empty URL. Otherwise they do nothing.
        if (context == null || TextUtils.isEmpty(originUrl)) {
            return;
        }
        // Preload URLs go through the same format and scheme rewriting as view loads, with a null
        // ImageView passed to the delegate's format check.
        String finalUrl = checkFinalRequestUrl(null, originUrl, w, h, useHeif);
        checkUrlHasResize(finalUrl);
        getImageHandler().preload(context, finalUrl, w, h);
    }

    /**
     * 预先加载某个图片
     *
     * @param context
     * @param originUrl
     * @param w
     * @param h
     */
    public static void preloadImage(Context context, String originUrl, int w, int h) {
        preloadImage(context, originUrl, w, h, false);
    }

    /**
     * 加载模糊图片
     * 注意：有可能会加载失败
     *
     * @param imageView
     * @param url
     * @param placeholderRes
     * @return 总是返回false，代表加载中
     */
    public static boolean loadBlurImage(ImageView imageView, String url, int placeholderRes) {
        // Uses the default blur radius of 25.
        return loadBlurImage(imageView, url, 25, placeholderRes);
    }

    /**
     * 加载模糊图片
     *
     * @param radius 模糊因子
     * @return 总是返回false，代表加载中
     */
    public static boolean loadBlurImage(ImageView imageView, String url, int radius, int placeholderRes) {
        // 同步先把原动画停了
        clear(imageView);

        // Tagging the view with this ImageData is what lets the blur result through, because the
        // blur listener compares the tagged data's originUrl with url.
        ImageData imageData = new ImageData(url);

        setImageDataToTag(imageView, imageData);
        checkLoadSize(imageView, imageData);
        imageData.url = checkFinalRequestUrl(imageView, url, imageData.width, imageData.height, imageData.useHeif);

        // Zero or negative resource ids leave the current drawable in place.
        // loadBlurImageByBlurPlaceholder passes 0 for this reason.
        if (placeholderRes > 0) {
            imageView.setImageResource(placeholderRes);
        }

        // The rewritten URL is the blur source, and the caller's url is the key that the listener
        // checks.
        loadBlur(imageView, imageData.url, url, radius, null, false);

        // The blur arrives asynchronously, so false is returned even when it later succeeds.
        return false;
    }


    /**
     * 根据Placeholder加载模糊图
     *
     * @param imageView
     * @param url
     * @param bytes
     */
    public static void loadBlurImageByBlurPlaceholder(ImageView imageView, String url, byte[] bytes) {
        // loadBlurImage always returns false, so the byte-array blur is always started too. It
        // runs as a thumbnail and is held back once the URL blur has set loadSuccess.
        if (!loadBlurImage(imageView, url, 0)) {
            loadBlur(imageView, bytes, url, 25, null, true);
        }
    }

    /**
     * 加载普通图片
     *
     * @param imageView
     * @param url
     * @param blurByte
     * @param w         用于指定加载的图片的宽度
     * @param h         用于指定加载的图片的高度
     */
    public static void loadImageByBlurPlaceholder(@Nullable ImageView imageView, @Nullable String url, byte[] blurByte, int w, int h) {
        // The sharp image and the blur placeholder are requested side by side. The blur is shown
        // only while the view's tagged ImageData still has this url, and only until loadSuccess is
        // set.
        ImageLoader.with(imageView, url).setSize(w, h).load();

        // URLs that isHttpRequest rejects get no blur placeholder. Only the plain load above runs.
        if (!YYImageUtils.isHttpRequest(url)) {
            MLog.debug(TAG, "loadImageByBlurPlaceholder url: %s is not http, no need load blur placeholder", url);
            return;
        }

        // Null or empty blur bytes skip the placeholder, leaving just the sharp load.
        if (blurByte == null || blurByte.length <= 0) {
            return;
        }

        loadBlur(imageView, blurByte, url, 25, null, true);
    }


    public static void loadImageByBlurPlaceholder(@Nullable ImageView imageView, @Nullable String url, @Nullable String thumbnailUrl, int w, int h) {
        ImageLoader.with(imageView, url).setSize(w, h).load();

        if (!YYImageUtils.isHttpRequest(url)) {
            MLog.debug(TAG, "loadImageByBlurPlaceholder url: %s is not http, no need load blur placeholder", url);
            return;
        }
        // A null thumbnailUrl still reaches loadBlur, which checks only the view before building
        // the request.
        loadBlur(imageView, thumbnailUrl, url, 25, null, true);
    }

    public static void loadImageByBlurPlaceholder(@Nullable ImageView imageView, @Nullable String url, @Nullable String thumbnailUrl, int w, int h, @Nullable ImageLoadListener listener) {
        // The listener is attached to the sharp load only. The blur placeholder reports to no
        // listener.
        ImageLoader.with(imageView, url).setSize(w, h).setListener(listener).load();

        if (!YYImageUtils.isHttpRequest(url)) {
            MLog.debug(TAG, "loadImageByBlurPlaceholder url: %s is not http, no need load blur placeholder", url);
            return;
        }

        loadBlur(imageView, thumbnailUrl, url, 25, null, true);
    }


    /**
     * Decodes a byte array, blurs it and shows it on the view while the view still belongs to
     * callUrl. A null view or empty bytes start nothing.
     */
    private static void loadBlur(@Nullable ImageView imageView, @Nullable byte[] bytes, @Nullable String callUrl, int radius, @Nullable BitmapLoadListener bitmapLoadListener, boolean isThumbnail) {
        if (imageView == null || bytes == null || bytes.length <= 0) {
            return;
        }

        MLog.debug(TAG, "loadBlur blurBytes: " + bytes.length);
        WeakReference<ImageView> imageViewWeakReference = new WeakReference<>(imageView);

        // Overrides getLoadObj so that the object to load is the byte array instead of a URL.
        // callUrl remains the identity that the listener compares.
        ImageBitmapData imageBitmapData = new ImageBitmapData(callUrl) {
            @Override
            public Object getLoadObj() {
                return bytes;
            }
        };

        // Holds the view weakly, so a slow decode does not keep it reachable. A collected view
        // drops the result and skips the caller's listener.
        imageBitmapData.listener = new BitmapLoadListener() {
            @Override
            public void onResourceReady(Bitmap bitmap) {
                ImageView currentImageView = imageViewWeakReference.get();
                if (currentImageView == null) {
                    MLog.debug(TAG, "loadBlur fail, view has recycled");
                } else {
                    if (!bitmap.isRecycled()) {
                        ImageData lastImageData = checkData(currentImageView);

                        // Shown only while the view's current ImageData has callUrl as originUrl,
                        // so a view reused for another image does not get a stale blur. Thumbnails
                        // are also skipped once loadSuccess is set.
                        if (lastImageData != null && TextUtils.equals(lastImageData.originUrl, callUrl)) {
                            if (!(isThumbnail && lastImageData.loadSuccess)) {
                                currentImageView.setImageBitmap(bitmap);
                            }
                        }

                    }

                    // The caller's listener gets the bitmap even when it was not shown, as long as
                    // the view is still alive.
                    if (bitmapLoadListener != null) {
                        bitmapLoadListener.onResourceReady(bitmap);
                    }
                }
            }

            @Override
            public void onLoadFailed(Exception e) {
                MLog.error(TAG, "loadBlur error, blurBytes: " + bytes.length, e);

                if (bitmapLoadListener != null) {
                    bitmapLoadListener.onLoadFailed(e);
                }
            }
        };
        // The blur is a single transformation at the given radius, applied to the decoded bitmap.
        imageBitmapData.transformations = new YYBitmapTransformation[]{new BlurTransformation(radius)};
        getImageHandler().loadBitmap(imageView.getContext(), imageBitmapData);
    }

    /**
     * Blurs the image at url and shows it on the view while the view's tagged data still has
     * callUrl as originUrl. Only a null view is rejected up front.
     */
    private static void loadBlur(@Nullable ImageView imageView, @Nullable String url, @Nullable String callUrl, int radius, @Nullable BitmapLoadListener bitmapLoadListener, boolean isThumbnail) {
        if (imageView == null) {
            return;
        }
        MLog.debug(TAG, "loadBlur blurUrl: "+ url);
        //如果从服务器下发下来的 url 本身不带 resize 标识，则其要通过 ImageLoader 开放的 Format 接口 走一遍资源处理的流程
        ImgFormatInfo info = new ImgFormatInfo(url, -1, -1);
        if (sDelegate != null){
            info.setFormat(sDelegate.canUseFormat(imageView, url, info));
        }
        String finalLoadUrl = ImageFormatTransformer.getRealRequestUrl(info);
        checkUrlHasResize(finalLoadUrl);

        WeakReference<ImageView> imageViewWeakReference = new WeakReference<>(imageView);

        ImageBitmapData imageBitmapData = new ImageBitmapData(callUrl);
        // The data is built from callUrl, the key the listener compares, and url is then
        // overwritten with the blur source to fetch.
        imageBitmapData.url = finalLoadUrl;
        imageBitmapData.transformations = new YYBitmapTransformation[]{new BlurTransformation(radius)};

        imageBitmapData.listener = new BitmapLoadListener() {
            @Override
            public void onResourceReady(Bitmap bitmap) {
                ImageView currentImageView = imageViewWeakReference.get();
                if (currentImageView == null) {
                    MLog.debug(TAG, "loadBlur fail, view has recycled");
                } else {
                    if (!bitmap.isRecycled()) {
                        ImageData lastImageData = checkData(currentImageView);

                        if (lastImageData != null && TextUtils.equals(lastImageData.originUrl, callUrl)) {
                            if (!(isThumbnail && lastImageData.loadSuccess)) {
                                currentImageView.setImageBitmap(bitmap);
                                // a shown main blur holds back a thumbnail blur that comes later
                                lastImageData.loadSuccess |= !isThumbnail;
                            }
                        }
                    }

                    if (bitmapLoadListener != null) {
                        bitmapLoadListener.onResourceReady(bitmap);
                    }
                }
            }

            @Override
            public void onLoadFailed(Exception e) {
                // Failures are logged with the blur URL and passed to the caller's listener if
                // there is one. The view is left as it is.
                MLog.error(TAG, "loadBlur error, url: " + url, e);
                if (bitmapLoadListener != null) {
                    bitmapLoadListener.onLoadFailed(e);
                }
            }
        };
        getImageHandler().loadBitmap(imageView.getContext(), imageBitmapData);
    }

    // region 图片加载调用

    /**
     * 直接加载本地的图片
     *
     * @param recycleImageView
     * @param placeholderId    对应的资源ID
     */
    public static void loadImage(ImageView recycleImageView, int placeholderId) {
        // With a null url, the placeholder resource is shown through the same builder path as a
        // URL load.
        with(recycleImageView, null)
                .placeholder(placeholderId)
                .load();
    }

    /**
     * 直接加载普通图片
     *
     * @param recycleImageView
     * @param url
     */
    public static void loadImage(ImageView recycleImageView, String url) {
        with(recycleImageView, url).load();
    }

    /**
     * 加载普通图片+占位图
     *
     * @param recycleImageView
     * @param url
     * @param placeholderId
     */
    public static void loadImage(ImageView recycleImageView, String url, int placeholderId) {
        with(recycleImageView, url)
                .placeholder(placeholderId)
                .load();
    }

    /**
     * 加载普通图片+占位图+错误图
     *
     * @param recycleImageView
     * @param url
     * @param placeholderId    对应的资源ID
     */
    public static void loadImage(ImageView recycleImageView, String url, int placeholderId, int errorID) {
        with(recycleImageView, url)
                .placeholder(placeholderId)
                .error(errorID)
                .load();
    }

    /**
     * 加载普通
     *
     * @param recycleImageView
     * @param url
     * @param placeholderId
     * @param errorId
     * @param listener
     */
    public static void loadImage(ImageView recycleImageView, String url, int placeholderId, int errorId, ImageLoadListener listener) {
        with(recycleImageView, url)
                .placeholder(placeholderId)
                .error(errorId)
                .setListener(listener)
                .load();
    }


    /**
     * 加载普通图片+占位图LOGO
     *
     * @param recycleImageView
     * @param url
     * @param placeholderDrawable
     */
    public static void loadImage(ImageView recycleImageView, String url, Drawable placeholderDrawable) {
        with(recycleImageView, url)
                .placeholder(placeholderDrawable)
                .load();
    }

    /**
     * 加载普通
     *
     * @param recycleImageView
     * @param url
     * @param loadingDrawable
     * @param errorDrawable
     * @param listener
     */
    public static void loadImage(ImageView recycleImageView, String url, Drawable loadingDrawable, Drawable errorDrawable, ImageLoadListener listener) {
        with(recycleImageView, url)
                .placeholder(loadingDrawable)
                .error(errorDrawable)
                .setListener(listener)
                .load();
    }

    // endregion


    /**
     * 加载的时候一般都先清理现场,所以外面可能需要调用
     * 注意，有可能当前View正在执行加载
     *
     * @param recycleImageView
     */
    public static void clear(ImageView recycleImageView) {
        // Any Throwable is printed and swallowed, including getContext's exception before a
        // context is attached. Load paths can therefore call clear without guarding.
        try {
            getImageHandler().clearRequest(getContext(), recycleImageView);
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * 加载的时候一般都先清理现场,所以外面可能需要调用
     * 注意，有可能当前View正在执行加载
     *
     * @param target
     */
    private static void clear(@Nullable Target<?> target) {
        try {
            getImageHandler().clearRequest(getContext(), target);
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * 清除本地缓存
     */
    public static void clearDiskCache() {
        // Uses the application context. Unlike clear, nothing here is caught, so a missing context
        // throws.
        getImageHandler().clearDiskCache(getContext(), null);
    }

    /**
     * 表明当前正在加载图片
     *
     * @param imageView
     * @param imageData
     */
    static void loadImage(ImageView imageView, ImageData imageData) {
        // Size, URL and thumbnail are resolved on the calling thread. Tagging and starting the
        // request happen on the main thread.
        if (imageData == null || imageView == null) {
            return;
        }
        checkLoadSize(imageView, imageData);
        // url is always rebuilt from originUrl, so reloading the same data again, as recovery
        // does, gives the same rewriting and not a second transform of an already rewritten URL.
        imageData.url = checkFinalRequestUrl(imageView, imageData.originUrl,
                imageData.width, imageData.height, imageData.useHeif);
        imageData.thumbnail = checkFinalRequestThumbnail(imageView, imageData.originThumbnail, imageData.thumbnailW, imageData.thumbnailH, imageData.useHeif);

        // recovery sets needCheckUrl to false, so a reload after recycling does not repeat the
        // resize warning.
        if (imageData.needCheckUrl) {
            checkUrlHasResize(imageData.url);
        }

        // Off the main thread the rest is posted, so view changes and tag updates happen on the UI
        // thread.
        if (!YYTaskExecutor.isMainThread()) {
            YYTaskExecutor.postToMainThread(() -> loadImageInner(imageView, imageData));
        } else {
            loadImageInner(imageView, imageData);
        }
    }

    /**
     * Shows the background resource while loading and again on failure, and removes it once any
     * image is ready. Both callbacks hold the view weakly.
     */
    public static void loadCorpImageWithNineBg(@Nullable ImageView imageView, @Nullable String url, int bgId) {
        if (imageView == null) {
            return;
        }
        WeakReference<ImageView> imageViewWeakReference = new WeakReference<>(imageView);
        imageView.setBackgroundResource(bgId);
        ImageLoader.with(imageView, url).setListener(new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadFailed(Exception exception) {
                ImageView currentImageView = imageViewWeakReference.get();
                if (currentImageView != null) {
                    currentImageView.setBackgroundResource(bgId);
                }
            }

            @Override
            public void onResourceReady(Object resource, boolean isFirstResource, DataSource dataSource) {
                ImageView currentImageView = imageViewWeakReference.get();
                if (currentImageView != null) {
                    currentImageView.setBackground(null);
                }
            }
        }).load();
    }

    protected static void loadImageInner(ImageView imageView, ImageData imageData) {
        // The custom cache is looked up with the plain key of originUrl only. Entries stored under
        // a config-sized key are never hit here.
        if (imageData.useCacheForOrigin) {
            BitmapDrawable drawable = getBitmapFromCache(imageData.originUrl);
            if (drawable != null) {
                MLog.debug(TAG, "loadImageInner get cache for origin url: "+ imageData.originUrl);

                if (imageView != null) {
                    // Any request still pending for the view is cancelled before the cached
                    // drawable is set, so a late result does not replace it.
                    clearRequest(imageView);
                    imageView.setImageDrawable(drawable);
                    setImageDataToTag(imageView, imageData);
                }

                if (imageData.listener != null){
                    // Cache hits report isFirstResource as true and MEMORY_CACHE. No load id is
                    // generated and no monitor is told.
                    imageData.listener.onResourceReady(drawable.getBitmap(), true, DataSource.MEMORY_CACHE);
                }
                return;
            } else {
                MLog.debug(TAG, "loadImageInner get no cache for origin url: %s", imageData.originUrl);
            }
        }

        // Only loads that reach the handler get an id, so monitor ids skip cache hits.
        imageData.loadId = generateLoadId();
        List<IMonitor> sourceList = imageData.monitors;
        // Global monitors come first, then the request's own. The merged list is a new copy, so
        // later addMonitor calls do not affect this load.
        List<IMonitor> monitors = new ArrayList<>(sMonitorList);
        if (sourceList != null && !sourceList.isEmpty()) {
            monitors.addAll(sourceList);
        }
        imageData.monitors = monitors;
        // Tagged before the handler starts, so recycle, checkData and blur listeners already see
        // this request as the view's current one.
        setImageDataToTag(imageView, imageData);

        getImageHandler().loadImage(imageView, imageData);
    }

    /**
     * @param context
     * @param url
     * @param bitmapLoadListener
     */
    public static void loadBitmap(Context context, String url, BitmapLoadListener bitmapLoadListener) {
        // The default cap is 0.85 of the full-screen precision size. If that is not positive,
        // Integer.MIN_VALUE is used.
        withBitmap(context, url, bitmapLoadListener).setSize(getDefaultMaxWidth(), getDefaultMaxHeight()).load();
    }

    /**
     * Bitmap counterpart of loadImageInner. On a cache hit the listener receives the cached
     * drawable's Bitmap, and no id or monitor event is produced.
     */
    private static void loadBitmapInner(Context context, ImageView imageView, ImageBitmapData imageBitmapData) {
        if (imageBitmapData.useCacheForOrigin) {
            BitmapDrawable drawable = getBitmapFromCache(imageBitmapData.originUrl);
            if (drawable != null) {
                MLog.debug(TAG, "loadBitmapInner get cache for origin url: "+ imageBitmapData.originUrl);

                if (imageView != null) {
                    clearRequest(imageView);
                    imageView.setImageDrawable(drawable);
                    setBitmapDataToTag(imageView, imageBitmapData);
                }

                if (imageBitmapData.listener != null){
                    imageBitmapData.listener.onResourceReady(drawable.getBitmap());
                }
                return;
            }
        }

        imageBitmapData.loadId = generateLoadId();

        List<IMonitor> sourceList = imageBitmapData.monitors;
        List<IMonitor> monitors = new ArrayList<>(sMonitorList);
        if (sourceList != null && !sourceList.isEmpty()) {
            monitors.addAll(sourceList);
        }
        imageBitmapData.monitors = monitors;
        // Without a given Context the view's Context is used. With neither, null goes to the
        // handler.
        if (context == null && imageView != null) {
            context = imageView.getContext();
        }

        // With a null view, tagging does nothing.
        setBitmapDataToTag(imageView, imageBitmapData);

        getImageHandler().loadBitmap(context, imageBitmapData);
    }

    static void loadBitmap(Context context, ImageView imageView, ImageBitmapData imageBitmapData) {
        if (imageBitmapData == null) {
            return;
        }

        // checkLoadSize does nothing for a null view, so view-less bitmap loads keep their builder
        // sizes.
        checkLoadSize(imageView, imageBitmapData);
        imageBitmapData.url = checkFinalRequestUrl(imageView, imageBitmapData.originUrl, imageBitmapData.width,
                imageBitmapData.height, imageBitmapData.useHeif);

        imageBitmapData.thumbnail = checkFinalRequestThumbnail(imageView, imageBitmapData.originThumbnail, imageBitmapData.thumbnailW, imageBitmapData.thumbnailH, imageBitmapData.useHeif);

        if (imageBitmapData.needCheckUrl) {
            checkUrlHasResize(imageBitmapData.url);
        }

        if (!YYTaskExecutor.isMainThread()) {
            YYTaskExecutor.postToMainThread(() -> loadBitmapInner(context, imageView, imageBitmapData));
        } else {
            loadBitmapInner(context, imageView, imageBitmapData);
        }
    }

    public static void loadBitmap(Context context, String url, BitmapLoadListener bitmapLoadListener, int width, int height) {
        withBitmap(context, url, bitmapLoadListener).setSize(width, height).load();
    }

    public static void loadBitmap(Context context, String url, BitmapLoadListener bitmapLoadListener, int width, int height, boolean memoryCacheSkipped) {
        // One flag controls both the memory and the disk cache.
        withBitmap(context, url, bitmapLoadListener).setSize(width, height).skipMemCache(memoryCacheSkipped).skipDiskCache(memoryCacheSkipped).load();
    }

    /**
     * 根据资源ID获取Bitmap
     *
     * @param loadingImageResID
     * @param imageView
     * @param imageConfig
     */
    public static void loadImageResource(int loadingImageResID, ImageView imageView, ImageConfig imageConfig) {
        // A null drawable, from a non-positive id, a null config or a failed decode, clears the
        // view's image.
        BitmapDrawable placeholder = getBitmapDrawable(loadingImageResID, imageConfig);
        if (imageView != null) {
            imageView.setImageDrawable(placeholder);
        }
    }

    /**
     * 预加载某个图片
     *
     * @param original
     */
    public static void preloadBitmap(String original) {
        // Sizes of -1 select the plain key and the default 0.85 caps in preloadBitmap.
        preloadBitmap(original, -1, -1);
    }

    /**
     * 根据资源ID获取Bitmap
     * 并且先从缓存中获取，拿不到再从资源解码并放入缓存
     *
     * @param loadingImageResID
     * @param imageConfig
     * @return
     */
    public static BitmapDrawable getBitmapDrawable(int loadingImageResID, ImageConfig imageConfig) {
        // Needs a positive resource id and a config. Otherwise it returns null without touching
        // the cache.
        if (loadingImageResID <= 0 || imageConfig == null) {
            return null;
        }
        // The resource id becomes the origin string. For example, id 7 at 100x200 gives
        // "#W100#H2007".
        String key = getCacheKey(String.valueOf(loadingImageResID), imageConfig.getImagePrecision().getWidth(),
                imageConfig.getImagePrecision().getHeight());
        // The key already holds the size, and getBitmapFromCache without a config uses it as is.
        // Lookup and addBitmapToCache below therefore use the same string.
        BitmapDrawable loadingBitmapDrawable = getBitmapFromCache(key);
        if (loadingBitmapDrawable == null) {
            // On a miss the resource is decoded synchronously on the calling thread.
            Bitmap loadingBitmap = ImageUtil.decodeSampledBitmapFromResourceId(getContext(),
                    loadingImageResID, imageConfig);
            // A failed decode caches nothing, so the next call tries again.
            if (loadingBitmap != null) {
                loadingBitmapDrawable = new BitmapDrawable(getContext().getResources(), loadingBitmap);
                addBitmapToCache(key, loadingBitmapDrawable);
            }
        }

        return loadingBitmapDrawable;
    }

    /**
     * 预加载某个Bitmap
     *
     * @param origin
     * @param maxWidth
     * @param maxHeight
     */
    public static void preloadBitmap(String origin, int maxWidth, int maxHeight) {
        if (TextUtils.isEmpty(origin)) {
            return;
        }

        final String key;
        final int width;
        final int height;
        // A sized key is used only when both sizes are positive. Otherwise the plain key and the
        // default caps apply; for example, a full width of 1080 gives 918.
        if (maxWidth > 0 && maxHeight > 0) {
            key = getCacheKey(origin, maxWidth, maxHeight);
            width = maxWidth;
            height = maxHeight;
        } else {
            key = getCacheKey(origin);
            width = getDefaultMaxWidth();
            height = getDefaultMaxHeight();
        }

        // Nothing is loaded if the custom cache already holds the key.
        BitmapDrawable cache = getBitmapFromCache(key);
        if (cache != null) {
            return;
        }
        // The bitmap goes only into the custom cache under key. Glide's memory and disk caches are
        // skipped for this load, and failures are ignored.
        withBitmap(getContext(), origin, new BitmapLoadListener() {
            @Override
            public void onResourceReady(Bitmap bitmap) {
                if (bitmap != null) {
                    addBitmapToCache(key, new BitmapDrawable(getContext().getResources(), bitmap));
                }
            }

            @Override
            public void onLoadFailed(Exception e) {

            }
        }).setSize(width, height)
                .skipMemCache(true)
                .skipDiskCache(true)
                .load();
    }

    /**
     * 以Bitmap方式加载到ImageView，不限制尺寸
     *
     * @param imageView
     * @param origin
     * @param loadingImageResID
     */
    public static void loadBitmap(ImageView imageView, String origin, int loadingImageResID) {
        // 尺寸暂时传入 -1
        if (imageView == null) {
            // A null view is ignored.
            return;
        }
        if (mSetupData.isDebug()) {
            MLog.debug(TAG, "loadBitmap with imageView url: %s", origin);
        }
        // Sizes of -1 are not positive, so checkLoadSize fills width and height from the view.
        loadBitmap(imageView, origin, loadingImageResID, -1, -1);
    }

    /**
     * 相比loadImage而言，需要指明进行拼接的宽度和高度
     *
     * @param imageView
     * @param origin
     * @param loadingImageResID
     * @param maxWidth
     * @param maxHeight
     */
    public static void loadBitmap(ImageView imageView, String origin, int loadingImageResID, int maxWidth, int maxHeight) {
        if (imageView == null) {
            return;
        }

        if (mSetupData.isDebug()) {
            MLog.debug(TAG, "loadBitmap with imageView url: %s, w: %d, h: %d", origin, maxWidth, maxHeight);
        }

        // The placeholder is shown at once, even when the custom cache then supplies the image on
        // the main thread.
        imageView.setImageResource(loadingImageResID);

        WeakReference<ImageView> imageViewWeakReference = new WeakReference<>(imageView);

        ImageBitmapData imageBitmapData = new ImageBitmapData(origin);
        // Glide's memory cache is skipped, but the custom cache is checked first by origin URL in
        // loadBitmapInner.
        imageBitmapData.skipMemCache = true;
        imageBitmapData.useCacheForOrigin = true;
        imageBitmapData.width = maxWidth;
        imageBitmapData.height = maxHeight;
        // The listener holds the view weakly and sets only live, non-null bitmaps. Failures are
        // only logged, so the placeholder stays.
        imageBitmapData.listener = new BitmapLoadListener() {
            @Override
            public void onResourceReady(Bitmap bitmap) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    ImageView imageView = imageViewWeakReference.get();
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }

            @Override
            public void onLoadFailed(Exception ex) {
                MLog.debug(TAG, "loadBitmap error: " + ex);
            }
        };

        // Goes through the package-level loadBitmap, so sizing, URL rewriting, tagging and
        // main-thread dispatch all apply.
        loadBitmap(ImageLoader.getContext(), imageView, imageBitmapData);
    }


    /**
     * 默认最大宽度，取全屏配置宽度的0.85倍
     * @return
     */
    private static int getDefaultMaxWidth() {
        // Example: a full precision width of 1080 gives (int)918.0, which is 918. The cast drops
        // any fraction.
        int width = (int) (ImageConfig.fullImageConfig().getImagePrecision().getWidth() * 0.85f);
        // 宽度无效时传递 Integer.MIN_VALUE 来标识
        if (width <= 0){
            width = Integer.MIN_VALUE;
        }
        return width;
    }

    /**
     * 重载，实现原理同上
     * @return
     */
    private static int getDefaultMaxHeight() {
        // Same 0.85 rule as the width. A non-positive result becomes Integer.MIN_VALUE.
        int height = (int) (ImageConfig.fullImageConfig().getImagePrecision().getHeight() * 0.85f);
        if (height <= 0){
            height = Integer.MIN_VALUE;
        }
        return height;
    }

    // region 图片保存

    /**
     * 保存图片到本地的某个文件
     * !!!请注意，建议一直在后台去执行
     *
     * @param url
     * @param saveTo
     * @throws Exception
     */
    public static void savePhotoSync(String url, File saveTo) throws Exception {
        // The main-thread check throws only in debug mode. In other builds the caller is blocked
        // by the future below.
        if (mSetupData.isDebug() && YYTaskExecutor.isMainThread()) {
            throw new RuntimeException("please don not call savePhotoSync in Main Thread!");
        }

        // Missing input is thrown as a RuntimeException instead of being reported.
        if (TextUtils.isEmpty(url) || saveTo == null) {
            throw new RuntimeException("savePhotoSync : url or saveto is null");
        }

        // Fetches the source file through Glide and waits on the future. Load failures and
        // interruption come out of get as exceptions.
        FutureTarget<File> ft = getImageHandler().loadFile(getContext(), url);
        File file = ft.get();
        if (file != null) {
            // Glide's file is copied to saveTo and stays where it is.
            YYFileUtils.copyFile(file, saveTo);

            //reset big image cache
            loadBitmap(getContext(), file.getAbsolutePath(), null);
        } else {
            throw new RuntimeException("savePhotoSync : load url error" + url);
        }
    }

    /**
     * 保存图片到本地的某个文件接口，有分区存储时保存到media
     * !!!请注意，建议一直在后台去执行
     *
     * @param url
     * @param saveTo
     * @throws Exception
     */
    public static void savePhotoSyncToMedia(String url, File saveTo, String fileName) throws Exception {
        if (mSetupData.isDebug() && YYTaskExecutor.isMainThread()) {
            throw new RuntimeException("please don not call savePhotoSyncToMedia in Main Thread!");
        }

        // Unlike savePhotoSync, a null saveTo is not rejected here. It is only used when scoped
        // storage is absent.
        if (TextUtils.isEmpty(url)) {
            throw new RuntimeException("savePhotoSyncToMedia : url or saveto is null");
        }

        FutureTarget<File> ft = getImageHandler().loadFile(getContext(), url);
        File file = ft.get();
        if (file != null) {
            // With scoped storage the file is published to media under fileName and saveTo is
            // ignored. Otherwise it is copied to saveTo.
            if (SdkVersionUtils.hasScopedStorage()) {
                FileOperatorQ.INSTANCE.saveMediaFile(file.getAbsolutePath(), false, fileName);
            } else {
                YYFileUtils.copyFile(file, saveTo);
            }

            //reset big image cache
            loadBitmap(getContext(), file.getAbsolutePath(), null);
        } else {
            throw new RuntimeException("savePhotoSyncToMedia : load url error" + url);
        }
    }

    /**
     * Loads the URL as a Bitmap, writes it as PNG on a background task and reports the result to
     * the listener on the main thread.
     */
    private static void handlePhotoSave(@NonNull String url, @NonNull File saveTo, ISavePicListener listener) {
        ImageBitmapData imageBitmapData = new ImageBitmapData(url);
        imageBitmapData.listener = new BitmapLoadListener() {
            @Override
            public void onResourceReady(Bitmap bitmap) {
                // A null bitmap takes the failure path, so the listener gets onFailed and not
                // onSuccess.
                if (bitmap == null) {
                    onLoadFailed(new Exception("bitmap is null"));
                    return;
                }

                // Encoding and file writing move off the thread that delivered the bitmap.
                YYTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(saveTo);
                            // The bitmap is written as PNG. Quality 100 is ignored for PNG, since
                            // it is lossless. A failed encode or write is reported as a failure.
                            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                                throw new IOException("compress failed: " + saveTo);
                            }

                            YYTaskExecutor.postToMainThread(() -> {
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            });

                        } catch (Exception ex) {
                            // Open, encode and write errors reuse onLoadFailed, which posts
                            // onFailed to the main thread.
                            onLoadFailed(ex);
                        } finally {
                            // The stream is closed on both success and failure. A close error is
                            // only printed, after onSuccess or onFailed has already been posted.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                });
            }

            @Override
            public void onLoadFailed(Exception e) {
                YYTaskExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFailed(e);
                        }
                    }
                });
            }
        };

        getImageHandler().loadBitmap(getContext(), imageBitmapData);
    }

    /**
     * 保存图片到本地的某个文件接口，结果通过回调在主线程返回
     *
     * @param url
     * @param saveTo
     */
    public static void savePhotoSync(String url, File saveTo, ISavePicListener listener) {
        // Missing input is reported through onFailed on the main thread instead of being thrown,
        // keeping every outcome asynchronous.
        if (TextUtils.isEmpty(url) || saveTo == null) {
            YYTaskExecutor.postToMainThread(() -> {
                if (listener != null) {
                    listener.onFailed(new Exception("savePhotoSync fail, url or saveTo is null"));
                }
            });

            return;
        }

        // From the main thread, starting the request moves to a background task. From any other
        // thread it starts right away.
        if (YYTaskExecutor.isMainThread()) {
            YYTaskExecutor.execute(() -> handlePhotoSave(url, saveTo, listener));
        } else {
            handlePhotoSave(url, saveTo, listener);
        }

    }

    /**
     * 从自定义的Drawable中获取原始的Bitmap
     * 注意，如果不是BitmapDrawable、GifDrawable或TransitionDrawable，则返回null
     *
     * @param drawable
     * @return
     */
    public static Bitmap getBitmapFromCustomDrawable(Drawable drawable) {
        try {
            if (drawable != null) {
                // For a GIF, the first frame is returned.
                if (drawable instanceof GifDrawable) {
                    return ((GifDrawable) drawable).getFirstFrame();
                } else if (drawable instanceof BitmapDrawable) {
                    return ((BitmapDrawable) drawable).getBitmap();
                } else if (drawable instanceof TransitionDrawable) {
                    TransitionDrawable td = (TransitionDrawable) drawable;
                    // For a TransitionDrawable, the first BitmapDrawable layer counting from index
                    // 0 is returned. If no layer is one, the result is null.
                    int index = td.getNumberOfLayers();
                    Drawable d = null;
                    for (int i = 0; i < index; i++) {
                        d = td.getDrawable(i);
                        if (d instanceof BitmapDrawable) {
                            return ((BitmapDrawable) d).getBitmap();
                        }
                    }
                } else {
                    return null;
                }
            }
        } catch (Exception ex) {
            // Errors are logged, and null is returned.
            MLog.error(TAG, "getBitmapFromCustomDrawable error", ex);
        }
        return null;
    }
    // endregion

    // region 内存控制

    /**
     * 清楚内存占用，直接全清
     */
    public static void clearMemory() {
        MLog.info(TAG, "clearMemory!");
        getImageHandler().clearMemory(getContext());

        // The custom cache is cleared only if it was ever created. This call never creates it.
        if (sNormalCache != null) {
            sNormalCache.cleanMemCache();
        }
    }

    /**
     * 按系统回调的级别释放内存
     *
     * @param level
     */
    public static void trimMemory(int level) {
        MLog.info(TAG, "trimMemory:  " + level);
        // Glide's side is trimmed first, at the same level.
        getImageHandler().trimMemory(getContext(), level);

        if (sNormalCache != null) {
            // At TRIM_MEMORY_BACKGROUND or above the whole custom cache is dropped; below that only
            // half of it is.
            if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                // For example, TRIM_MEMORY_BACKGROUND (40) and TRIM_MEMORY_COMPLETE (80) land
                // here.
                sNormalCache.cleanMemCache();
            } else {
                // For example, TRIM_MEMORY_UI_HIDDEN (20) and the running levels below it land
                // here.
                sNormalCache.cleanHalfMemCache();
            }
        }
    }


    /**
     * Frees a view's image while keeping its tagged load data, so recovery can reload it later.
     * Returns true only when the switch is on, the data has a non-empty url with canRecycle set,
     * and the view is not already recycled with no drawable.
     */
    private static boolean recycle(RecycleImageView recycleImageView) {
        if (recycleImageView == null) {
            return false;
        }

        String extraMsg = "";
        if (mSetupData.isDebug() && sDebugSwitch && recycleImageView instanceof RecycleImageView) {
            extraMsg = recycleImageView.getFrom();
        }

        // 该功能是否开放
        if (!mSetupData.isRecycleSwitch()) {
            MLog.warn(TAG, "recycle fail, recycle switch is off");
            return false;
        }

        if (mSetupData.isDebug() && sDebugSwitch) {
            MLog.debug(TAG, "start recycle imageView: %s", recycleImageView);
        }

        // 获取是否回收的TAG
        Object recycledObj = recycleImageView.getTag(R.id.yy_recycled);
        // A view marked recycled whose drawable is gone is refused. If it shows a drawable again,
        // recycling goes ahead once more.
        if (recycledObj instanceof Boolean && ((Boolean) recycledObj)) {
            Drawable drawable = recycleImageView.getImageDrawableInner();
            if (drawable != null) {

            } else {
                if (mSetupData.isDebug() && sDebugSwitch) {
                    MLog.info(TAG + extraMsg, "ImageView has recycled:%s", recycleImageView);
                }

                return false;
            }
        }

        Object tempTag = recycleImageView.getTag(R.id.yy_image_data_id);
        String url = "";
        boolean canRecycle = true;
        // Only views loaded through this class carry ImageData or ImageBitmapData. Any other tag
        // ends here with false.
        if (tempTag instanceof ImageData) {
            ImageData imageData = (ImageData) tempTag;
            url = imageData.url;
            canRecycle = imageData.canRecycle;
        } else if (tempTag instanceof ImageBitmapData) {
            ImageBitmapData imageData = (ImageBitmapData) tempTag;
            url = imageData.url;
            canRecycle = imageData.canRecycle;
        } else {
            if (mSetupData.isDebug() && sDebugSwitch) {
                MLog.info(TAG + extraMsg, "ImageView can not recycle:%s, %s", tempTag, recycleImageView);
            }

            return false;
        }

        // canRecycle is maintained by onImageDrawableUpdated: a null drawable set from outside
        // makes it false, and a non-null one makes it true.
        if (StringUtils.isEmpty(url) || !canRecycle) {
            if (mSetupData.isDebug() && sDebugSwitch) {
                MLog.info(TAG + extraMsg, "ImageView canRecycle:%b %s url:%s", canRecycle, recycleImageView, url);
            }

            return false;
        }

        // 回收给外层
        if (mSetupData.isDebug() && sDebugSwitch) {
            MLog.info(TAG + extraMsg, "ImageView recycle url:%s %s", recycleImageView, url);
        }

        if (sDelegate != null) {
            sDelegate.onImageRecycle();
        }

        // The flag surrounds clear and setImageDrawable(null). If that null update reaches
        // onImageDrawableUpdated, it returns early, and canRecycle and the data stay intact for
        // recovery.
        sResetDrawableToNulling = true;
        clear(recycleImageView);
        recycleImageView.setImageDrawable(null);
        // recovery checks this mark before reloading.
        recycleImageView.setTag(R.id.yy_recycled, true);
        sResetDrawableToNulling = false;

        return true;
    }

    /**
     * 当ImageView回收的时候应该是去取消加载，并且让外界感知到其置为空的状态
     *
     * @param recycleImageView
     */
    public static boolean recycleByNotVisible(RecycleImageView recycleImageView) {
        if (mSetupData.isDebug() && sDebugSwitch) {
            MLog.debug(TAG, "recycleByNotVisible imageView: " + recycleImageView.getClass().getName());
        }

        // Returns the result of recycle, so callers learn whether the image was actually freed.
        return recycle(recycleImageView);
    }

    /**
     * Reloads a view freed by recycle, using the ImageData or ImageBitmapData still in its tag.
     * Returns true only when a reload was started.
     */
    private static boolean recovery(ImageView imageView) {
        if (imageView == null) {
            return false;
        }

        // 该功能是否开放
        if (!mSetupData.isRecycleSwitch()) {
            MLog.warn(TAG, "recovery fail, recycler switch is off:%s", imageView);
            return false;
        }

        if (mSetupData.isDebug() && sDebugSwitch) {
            MLog.debug(TAG, "start recovery imageView: %s", imageView);
        }

        // 获取是否回收的TAG
        Object recycledObj = imageView.getTag(R.id.yy_recycled);
        // Only views currently marked recycled go on to reload.
        if (recycledObj instanceof Boolean && ((Boolean) recycledObj)) {

        } else {
            if (mSetupData.isDebug() && sDebugSwitch) {
                MLog.debug(TAG, "start not recovery by not recycle imageView: %s", imageView);
            }
            return false;
        }

        Object tempTag = imageView.getTag(R.id.yy_image_data_id);
        ImageData imageData = null;
        ImageBitmapData imageBitmapData = null;
        if (tempTag instanceof ImageData) {
            imageData = (ImageData) tempTag;
        } else if (tempTag instanceof ImageBitmapData) {
            imageBitmapData = (ImageBitmapData) tempTag;
        }

        if (imageData == null && imageBitmapData == null) {
            if (mSetupData.isDebug() && sDebugSwitch) {
                MLog.debug(TAG, "ImageView not recovery :%s, by data invalid", imageView);
            }
            return false;
        }
        // The rewritten url decides. An empty one means there is nothing to reload, and false is
        // returned with the recycled mark kept.
        String url = imageData != null ? imageData.url : imageBitmapData.url;

        // 当某个UI恢复，进行重新加载的时候，不要次数去check原来的URL了。
        if (StringUtils.isNotEmpty(url)) {
            if (mSetupData.isDebug() && sDebugSwitch) {
                MLog.debug(TAG, "ImageView recovery url:%s, %s,", imageView, url);
            }

            if (imageData != null) {
                // loadImage rebuilds the URL from originUrl and sizes the view again. needCheckUrl
                // set to false keeps the resize warning from firing again.
                imageData.needCheckUrl = false;
                loadImage(imageView, imageData);
            } else {
                imageBitmapData.needCheckUrl = false;
                // With a null context, loadBitmapInner falls back to the view's Context.
                loadBitmap(null, imageView, imageBitmapData);
            }

            // Clears the mark, so recycle can free this view again next time.
            imageView.setTag(R.id.yy_recycled, false);

            if (mSetupData.isDebug() && sDebugSwitch) {
                MLog.debug(TAG, "ImageView recovery url:%s, %s end", imageView, url);
            }

            return true;
        }

        return false;
    }

    /**
     * 当ImageView对应的View恢复的时候，应该发起的请求
     *
     * @param imageView
     */
    public static void recoveryByBeVisible(ImageView imageView) {
        if (mSetupData.isDebug() && sDebugSwitch) {
            MLog.debug(TAG, "recoveryByBeVisible imageView: %s", imageView);
        }

        // The result of recovery is not used here.
        recovery(imageView);
    }


    // endregion

    /**
     * 当RecyclerImageView Drawable发生变化时候，需要重新设置当前所处的状态
     *
     * @param recycleImageView
     * @param drawable
     */
    public static void onImageDrawableUpdated(ImageView recycleImageView, Drawable drawable) {
        // GifHandler hears every update, including nulls that recycle itself sets, before any
        // other check.
        if (recycleImageView instanceof RecycleImageView) {
            GifHandler.onImageDrawableUpdated((RecycleImageView) recycleImageView, drawable);
        }

        if (recycleImageView == null) {
            return;
        }

        // 回收过程中主动置空的Drawable不改变状态
        if (sResetDrawableToNulling) {
            // Only the null update is skipped during recycle. A non-null drawable set at that
            // moment is still tracked.
            if (drawable == null) {
                return;
            }
        }

        if (mSetupData.isDebug() && sDebugSwitch) {
            MLog.info(TAG, "ImageView onImageDrawableUpdated:%s", recycleImageView);
        }

        // With the switch on, a null drawable set from outside makes the load non-recyclable and
        // clears the recycled mark, while any non-null drawable makes it recyclable again. With
        // the switch off, only the mark is cleared.
        if (mSetupData.isRecycleSwitch()) {
            if (drawable == null) {
                Object tempTag = recycleImageView.getTag(R.id.yy_image_data_id);
                if (tempTag instanceof ImageData) {
                    ImageData imageData = (ImageData) tempTag;
                    imageData.canRecycle = false;
                } else if (tempTag instanceof ImageBitmapData) {
                    ImageBitmapData imageData = (ImageBitmapData) tempTag;
                    imageData.canRecycle = false;
                }

                recycleImageView.setTag(R.id.yy_recycled, false);
                if (mSetupData.isDebug() && sDebugSwitch) {
                    MLog.info(TAG, "ImageView onImageDrawableUpdated drawable == null:%s", recycleImageView);
                }

            } else {
                Object tempTag = recycleImageView.getTag(R.id.yy_image_data_id);
                if (tempTag instanceof ImageData) {
                    ImageData imageData = (ImageData) tempTag;
                    imageData.canRecycle = true;
                } else if (tempTag instanceof ImageBitmapData) {
                    ImageBitmapData imageData = (ImageBitmapData) tempTag;
                    imageData.canRecycle = true;
                }
            }
        } else {
            recycleImageView.setTag(R.id.yy_recycled, false);
        }
    }

    /**
     * 图片格式的类型
     */
    public enum ImgFormat {
        ORIGIN("origin"),
        WEBP("webp"),
        @Deprecated HEIF("heif"),
        RESIZE("resize");

        @NotNull
        private final String desc;

        /**
         * Each constant carries its format name as a lowercase string that getDesc returns.
         */
        ImgFormat(String desc) {
            this.desc = desc;
        }

        @NotNull
        public final String getDesc() {
            return desc;
        }
    }

    // region 接口

    public interface BaseLoadListener {
        /**
         * 失败
         *
         * @param e
         */
        void onLoadFailed(Exception e);
    }

    /**
     * Receives events for each load keyed by the id from generateLoadId. Global monitors from
     * addMonitor are merged with the request's own at load time.
     */
    public interface IMonitor {
        /**
         * 加载开始，将有机会计算到loadId
         *
         * @param loadId
         * @param isBitmapLoad
         */
        void onStart(int loadId, boolean isBitmapLoad, @Nullable String url, int w, int h);

        /**
         * 加载成功,有相应的性能数据被采集
         *
         * @param loadId
         */
        void onSuccess(int loadId, @Nullable String finalLoadUrl, int sourceType, boolean isFirstLoaded, @Nullable DataSource dataSource, @Nullable PerformanceData data);

        /**
         * 出错信息
         *
         * @param loadId
         * @param loadUrl
         * @param error
         */
        void onError(int loadId, @Nullable String loadUrl, Exception error);

        /**
         * Default no-op, so a monitor implements it only when it cares about HTTP errors.
         */
        default void onHappenHttpError(String url) {}

        /**
         * 加载被取消
         *
         * @param loadId
         */
        void onClear(int loadId);

    }


    /**
     * Listener for view loads. It receives Glide's final resource, whether it is the first one,
     * and where it came from.
     */
    public interface ImageLoadListener extends BaseLoadListener {
        /**
         * 获取到资源的时候，请见签名的描述
         *
         * @param resource    Glide加载到最终的资源
         * @param isFirstResource Glide对于当前的资源，是否是第一次返回
         * @param dataSource  图片对应的加载路径，见签名说明
         */
        void onResourceReady(Object resource, boolean isFirstResource, DataSource dataSource);
    }

    /**
     * Listener for bitmap loads. On a custom-cache hit it is called synchronously on the main
     * thread with the cached Bitmap.
     */
    public interface BitmapLoadListener extends BaseLoadListener {
        /**
         * 获取到资源的时候
         *
         * @param bitmap
         */
        void onResourceReady(Bitmap bitmap);
    }

    /**
     * Result callback for the listener form of savePhotoSync. Both methods are invoked on the main
     * thread.
     */
    public interface ISavePicListener {
        /**
         * 失败
         *
         * @param e
         */
        void onFailed(Exception e);

        /**
         * 成功
         */
        void onSuccess();
    }

    /**
     * delegate，用于接收ImageLoader的某些请求和响应
     */
    public interface ImageLoaderDelegate {
        /**
         * 当加载时判断是否可以使用当前格式
         *
         * @param imageView
         * @param imageUrl
         * @param imgFormatInfo
         * @return
         */
        ImgFormat canUseFormat(@Nullable ImageView imageView, @Nullable String imageUrl, @NonNull ImgFormatInfo imgFormatInfo);

        /**
         * 当前Url是否是业务提供
         *
         * @param url
         * @return true-是业务图，外层必须拼接尺寸
         */
        boolean isBusinessTarget(@Nullable String url);

        /**
         * 获取备份图片地址
         *
         * @param originUrl
         * @return
         */
        String getBackup(@Nullable String originUrl);

        /**
         * 修正空的
         *
         * @return
         */
        boolean fixEmptyUrl();

        /**
         * 动画 开关
         *
         * @return
         */
        boolean canAnim();

        /**
         * 当图片被回收到内存时候
         */
        void onImageRecycle();
    }

    // endregion

}
