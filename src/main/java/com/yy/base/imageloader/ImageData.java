/*
 * Parameters for loading into an ImageView: placeholder and error images given either as a
 * resource id or as a drawable, plus a listener. The Builder fills one ImageData, and load()
 * passes it to ImageLoader.loadImage.
 */
package com.yy.base.imageloader;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 加载到ImageView的参数
 */
public class ImageData extends BaseImageData {

    /**
     * Used only when placeholder is null and the id is non-zero; a drawable given directly wins
     * over the id.
     */
    int placeholderId;
    Drawable placeholder;
    /**
     * Same rule as placeholderId: it is used only when error is null and the id is non-zero.
     */
    int errorId;
    Drawable error;
    public ImageLoader.ImageLoadListener listener;

    public ImageData(String url) {
        super(url);
    }

    public static class Builder {

        private final ImageView imageView;
        private final ImageData data;

        public Builder(ImageView imageView, String url) {
            this.imageView = imageView;
            this.data = new ImageData(url);
        }

        /**
         * The override applies only when both values are above 0; otherwise Glide sizes the image
         * from the view.
         */
        public Builder setSize(int width, int height) {
            data.width = width;
            data.height = height;
            return this;
        }

        public Builder placeholder(int resId) {
            data.placeholderId = resId;
            return this;
        }

        public Builder placeholder(Drawable drawable) {
            data.placeholder = drawable;
            return this;
        }

        public Builder error(int resId) {
            data.errorId = resId;
            return this;
        }

        public Builder error(Drawable drawable) {
            data.error = drawable;
            return this;
        }

        public Builder setListener(ImageLoader.ImageLoadListener listener) {
            data.listener = listener;
            return this;
        }

        public void load() {
            ImageLoader.loadImage(imageView, data);
        }
    }
}
