/*
 * Wraps a target width and height in a Size, which ImageUtil treats as the smallest size a sampled
 * decode may shrink to.
 */
package com.yy.base.imageloader;

import android.util.DisplayMetrics;
import android.util.Size;

/**
 * 图片的目标精度（宽高）
 */
public class ImageConfig {

    private final Size imagePrecision;

    public ImageConfig(int width, int height) {
        imagePrecision = new Size(width, height);
    }

    /**
     * 全屏尺寸
     */
    public static ImageConfig fullImageConfig() {
        DisplayMetrics metrics = ImageLoader.getContext().getResources().getDisplayMetrics();
        // Uses the display's pixels as reported now, so the result follows the current
        // orientation.
        return new ImageConfig(metrics.widthPixels, metrics.heightPixels);
    }

    public Size getImagePrecision() {
        return imagePrecision;
    }
}
