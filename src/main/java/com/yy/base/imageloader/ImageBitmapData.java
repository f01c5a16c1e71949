/*
 * Parameters for a load that yields a Bitmap rather than filling a view. The Builder writes
 * straight into one ImageBitmapData, and load() hands it to ImageLoader.loadBitmap together with
 * the context and view.
 */
package com.yy.base.imageloader;

import android.content.Context;
import android.widget.ImageView;

import com.yy.base.imageloader.transform.YYBitmapTransformation;

/**
 * 以Bitmap方式加载的参数
 */
public class ImageBitmapData extends BaseImageData {

    public boolean skipMemCache;
    public boolean skipDiskCache;
    public ImageLoader.BitmapLoadListener listener;
    /**
     * Passed to Glide's transform only when non-null.
     */
    public YYBitmapTransformation[] transformations;

    public ImageBitmapData(String url) {
        super(url);
    }

    /**
     * @return 交给Glide加载的对象，默认为最终链接
     */
    public Object getLoadObj() {
        // Reads url at call time, so a url changed after construction is the one that gets loaded.
        return url;
    }

    public static class Builder {

        private final Context context;
        private final ImageView imageView;
        private final ImageBitmapData data;

        public Builder(Context context, ImageView imageView, String url) {
            this.context = context;
            this.imageView = imageView;
            this.data = new ImageBitmapData(url);
        }

        public Builder setListener(ImageLoader.BitmapLoadListener listener) {
            data.listener = listener;
            return this;
        }

        /**
         * A width or height of 0 or less makes ImageInnerHandler load that side at the original
         * size.
         */
        public Builder setSize(int width, int height) {
            data.width = width;
            data.height = height;
            return this;
        }

        public Builder skipMemCache(boolean skip) {
            data.skipMemCache = skip;
            return this;
        }

        public Builder skipDiskCache(boolean skip) {
            data.skipDiskCache = skip;
            return this;
        }

        /**
         * Each call passes the same data object, so repeated loads share fields such as
         * loadSuccess.
         */
        public void load() {
            ImageLoader.loadBitmap(context, imageView, data);
        }
    }
}
