/*
 * Tests the static ImageLoader helpers under Robolectric: the in-memory bitmap cache keyed by url
 * and optional size, trimming that cache by memory level, decoding a drawable resource at a
 * requested size, extracting a Bitmap from plain and layered drawables, the url rewrite done by
 * ImageFormatTransformer, and the pixels produced by BlurTransformation. The cache is static and
 * shared by every test in the class, so trimMemoryDropsHalfThenAll clears it before counting
 * entries, and the other cache test uses its own key.
 */
package com.yy.base.imageloader;

import static com.yy.base.imageloader.ImageLoader.ImgFormat.ORIGIN;
import static com.yy.base.imageloader.ImageLoader.ImgFormat.RESIZE;
import static com.yy.base.imageloader.ImageLoader.ImgFormat.WEBP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.yy.base.imageloader.transform.BlurTransformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderUtilTest {

    /**
     * A platform drawable, so decoding needs no resources from this module.
     */
    private static final int RES = android.R.drawable.ic_menu_add;

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Each call makes a fresh 4x4 bitmap, so assertSame can tell stored entries apart.
     */
    private BitmapDrawable drawable() {
        return new BitmapDrawable(ctx.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void bitmapCacheKeysByOriginAndSize() {
        BitmapDrawable plain = drawable();
        BitmapDrawable sized = drawable();
        ImageConfig config = new ImageConfig(200, 300);
        assertTrue(ImageLoader.addBitmapToCache("u", plain));
        assertTrue(ImageLoader.addBitmapToCache("u", sized, config));
        assertSame(plain, ImageLoader.getBitmapFromCache("u"));
        assertSame(sized, ImageLoader.getBitmapFromCache("u", config));
        // A config that differs only in width (100 against 200) is a miss, so width takes part in
        // the key.
        assertNull(ImageLoader.getBitmapFromCache("u", new ImageConfig(100, 300)));
        // Removal is keyed the same way: this drops only the sized entry, and the plain one needs
        // its own remove.
        ImageLoader.removeBitmapFromCache("u", config);
        assertNull(ImageLoader.getBitmapFromCache("u", config));
        ImageLoader.removeBitmapFromCache("u");
        assertNull(ImageLoader.getBitmapFromCache("u"));
    }

    @Test
    public void trimMemoryDropsHalfThenAll() {
        // Without emptying the shared cache first, leftover entries would change which half a trim
        // drops.
        ImageLoader.clearMemory();
        BitmapDrawable newer = drawable();
        // Inserted first, so "old" is the less recently used of the two entries.
        ImageLoader.addBitmapToCache("old", drawable());
        ImageLoader.addBitmapToCache("new", newer);
        // Level 20 drops the older half: with two entries only "old" goes, while level 80 below
        // empties the cache.
        ImageLoader.trimMemory(20);
        assertNull(ImageLoader.getBitmapFromCache("old"));
        assertSame(newer, ImageLoader.getBitmapFromCache("new"));
        ImageLoader.trimMemory(80);
        assertNull(ImageLoader.getBitmapFromCache("new"));
    }

    @Test
    public void resourceIsDecodedSampledAndCached() {
        // Decoded with a bound far above the icon's size, this bitmap serves as the full-size
        // reference.
        Bitmap full = ImageLoader.getBitmapDrawable(RES, new ImageConfig(4000, 4000)).getBitmap();
        ImageView view = new ImageView(ctx);
        ImageConfig quarter = new ImageConfig(full.getWidth() / 4, full.getHeight() / 4);
        ImageLoader.loadImageResource(RES, view, quarter);
        BitmapDrawable shown = (BitmapDrawable) view.getDrawable();
        assertEquals(full.getWidth() / 4, shown.getBitmap().getWidth());
        // loadImageResource stores the decoded drawable, so a lookup with the same id and config
        // returns that very instance.
        assertSame(shown, ImageLoader.getBitmapDrawable(RES, quarter));
        // Resource id 0 yields null rather than a decode error.
        assertNull(ImageLoader.getBitmapDrawable(0, quarter));
    }

    @Test
    public void bitmapFromCustomDrawable() {
        BitmapDrawable bd = drawable();
        assertSame(bd.getBitmap(), ImageLoader.getBitmapFromCustomDrawable(bd));
        Drawable[] layers = {new ColorDrawable(Color.RED), bd};
        // A TransitionDrawable is searched through its layers, so the bitmap is found even though
        // a ColorDrawable comes first.
        assertSame(bd.getBitmap(), ImageLoader.getBitmapFromCustomDrawable(new TransitionDrawable(layers)));
        // A drawable with no bitmap anywhere gives null.
        assertNull(ImageLoader.getBitmapFromCustomDrawable(new ColorDrawable(Color.RED)));
    }

    /**
     * Builds the format info for a url and size, sets the requested format and returns the url the
     * loader would actually request.
     */
    private static String url(String url, int w, int h, ImageLoader.ImgFormat format) {
        ImgFormatInfo info = new ImgFormatInfo(url, w, h);
        info.setFormat(format);
        return ImageFormatTransformer.getRealRequestUrl(info);
    }

    @Test
    public void urlRewriteRules() {
        // The url already has a query, so the parameter is joined with "&"; a height of 0 leaves
        // only the width term w_30.
        assertEquals("http://h/a?b=1&x-oss-process=image/resize,w_30", url("http://h/a?b=1", 30, 0, RESIZE));
        // ORIGIN asks for the image as stored, so the url is not touched.
        assertEquals("http://h/a", url("http://h/a", 30, 20, ORIGIN));
        // With both sizes 0 there is nothing to resize to, and the url is unchanged.
        assertEquals("http://h/a", url("http://h/a", 0, 0, RESIZE));
        // Only remote urls are rewritten; a file url passes through.
        assertEquals("file:///a", url("file:///a", 30, 20, WEBP));
        String done = "http://h/a?x-oss-process=image/resize,w_9";
        // A url that already carries a processing parameter is left as is rather than given a
        // second one.
        assertEquals(done, url(done, 30, 20, WEBP));
    }

    @Test
    public void blurSmoothsSharpEdge() {
        // One row, black in x 0..3 and white in x 4..7, so the blur only changes the pixels next
        // to the edge.
        Bitmap src = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            src.setPixel(x, 0, x < 4 ? Color.BLACK : Color.WHITE);
        }
        BlurTransformation blur = new BlurTransformation(1);
        // The transform runs through a Glide BitmapResource backed by the loader's bitmap pool, as
        // it would inside a real load.
        Bitmap out = blur.transform(ctx, BitmapResource.obtain(src, ImageLoader.getBitmapPool()), 8, 1).get();
        assertEquals(0, Color.red(out.getPixel(0, 0)));
        // Radius 1 averages three neighbours: x=3 sees black, black, white, giving 255/3 = 85; x=4
        // sees black, white, white, giving 170; the ends stay 0 and 255.
        assertEquals(85, Color.red(out.getPixel(3, 0)));
        assertEquals(170, Color.green(out.getPixel(4, 0)));
        assertEquals(255, Color.blue(out.getPixel(7, 0)));
        // equals compares the radius, so two transformations with radius 1 are equal and radius 2
        // differs.
        assertEquals(blur, new BlurTransformation(1));
        assertNotEquals(blur, new BlurTransformation(2));
    }
}
