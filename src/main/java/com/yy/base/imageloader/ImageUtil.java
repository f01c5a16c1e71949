/*
 * Decodes a resource image at the largest power-of-two reduction that still keeps both sides at or
 * above the ImageConfig size.
 */
package com.yy.base.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片解码工具
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * 按2的幂缩小采样解码资源图片，使结果的宽高仍不小于config的精度
     *
     * @return 解码失败时为null
     */
    public static Bitmap decodeSampledBitmapFromResourceId(Context context, int resId, ImageConfig config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        int width = config.getImagePrecision().getWidth();
        int height = config.getImagePrecision().getHeight();
        int sampleSize = 1;
        // Example: a 4000x3000 image with config 1000x700. 2000x1500 fits, so the sample is 2;
        // 1000x750 fits, so it is 4; 500 falls below 1000, so it stays 4 and the result is
        // 1000x750. If the bounds are not read, outWidth is -1 and the sample stays 1.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }
}
