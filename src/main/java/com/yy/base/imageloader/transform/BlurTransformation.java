/*
 * Blurs a bitmap with a separable box filter. All pixels are copied into one int array, averaged
 * along rows and then along columns over a window of 2 * radius + 1, and written into an ARGB_8888
 * bitmap of the same size taken from Glide's pool. outWidth and outHeight are not used, and the id
 * includes the radius so each radius gets its own cache key.
 */
package com.yy.base.imageloader.transform;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.util.Arrays;

/**
 * 模糊：对像素做横向和纵向各一次半径为radius的均值（box）模糊
 */
public class BlurTransformation extends YYBitmapTransformation {

    private final int radius;

    public BlurTransformation(int radius) {
        this.radius = radius;
    }

    @NonNull
    @Override
    protected String getId() {
        return getClass().getName() + radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int w = toTransform.getWidth();
        int h = toTransform.getHeight();
        int[] pixels = new int[w * h];
        toTransform.getPixels(pixels, 0, w, 0, 0, w, h);
        // Row pass: each of the h rows is w pixels long, with neighbours 1 apart and rows w apart;
        // the second call swaps these so each of the w columns is h long with step w.
        blur(pixels, w, h, 1, w);
        blur(pixels, h, w, w, 1);
        Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * 对lines条长为len的像素线做均值，线内相邻像素相隔step，相邻线起点相隔lineStep，边缘像素向外延伸
     */
    private void blur(int[] pixels, int len, int lines, int step, int lineStep) {
        int[] line = new int[len];
        int[] sum = new int[4];
        // Window size; radius 2 gives 5, so each channel becomes the integer average of five
        // samples.
        int count = radius * 2 + 1;
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < len; i++) {
                // Copies the line first, because the loop below overwrites pixels that later
                // windows still read.
                line[i] = pixels[start + i * step];
            }
            Arrays.fill(sum, 0);
            for (int i = -radius; i <= radius; i++) {
                // Primes the window for position 0 with indexes clamped to the line, so with
                // radius 2 the first pixel is counted three times.
                add(sum, line[Math.max(0, Math.min(len - 1, i))], 1);
            }
            for (int i = 0; i < len; i++) {
                int color = 0;
                for (int c = 0; c < 4; c++) {
                    color |= (sum[c] / count) << (c * 8);
                }
                pixels[start + i * step] = color;
                // Slides the window by dropping the pixel that leaves and adding the one that
                // enters, clamped at the ends, so each step costs the same whatever the radius.
                add(sum, line[Math.max(0, i - radius)], -1);
                add(sum, line[Math.min(len - 1, i + radius + 1)], 1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        for (int c = 0; c < 4; c++) {
            // The unsigned shift and the mask pick out one byte; sign -1 takes it back out of the
            // running sum.
            sum[c] += sign * ((color >>> (c * 8)) & 0xFF);
        }
    }
}
