/*
 * Checks when a RecycleImageView gives up its drawable, marked by the yy_recycled tag, and that it
 * loads the image again afterwards. Each case drives a real Activity through a Robolectric
 * controller: show writes a picture of the given size into the cache directory with ImageIO,
 * attaches a new view, loads the file at the given size and waits until a drawable appears.
 * Recycling is triggered by detaching the view or by stopping the activity, and is checked with
 * the recycle switch turned off, after the caller cleared the image, and for large pictures and
 * gifs. await polls the main looper, because load results arrive as callbacks posted to it.
 */
package com.yy.base.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.yy.base.R;
import com.yy.base.imageloader.view.RecycleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RecycleTest {
    /**
     * A field initializer, so every test gets a new activity that is already created, started and
     * resumed.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();

    @Test
    public void viewLeavingScreenIsRecycledAndComesBack() throws Exception {
        RecycleImageView view = show("a.png", 100, 100);
        remove(view);
        assertRecycled(view);

        // Re-attaching the recycled view starts a reload; once it finishes the tag reads FALSE.
        controller.get().addContentView(view, new ViewGroup.LayoutParams(100, 100));
        await(view);
        assertEquals(Boolean.FALSE, view.getTag(R.id.yy_recycled));
    }

    @Test
    public void nothingRecycledWithSwitchOffOrImageClearedFromOutside() throws Exception {
        // Re-initialising with the switch off disables recycling; the finally block restores the
        // default setup so later tests run with recycling on.
        ImageLoader.init(RuntimeEnvironment.getApplication(), ImageLoader.setup().setRecycleSwitch(false).build(), null);
        try {
            RecycleImageView view = show("a.png", 100, 100);
            remove(view);
            assertNotNull(view.getDrawable());
            assertNotEquals(Boolean.TRUE, view.getTag(R.id.yy_recycled));
        } finally {
            ImageLoader.init(RuntimeEnvironment.getApplication(), ImageLoader.setup().build(), null);
        }

        RecycleImageView view = show("b.png", 100, 100);
        // Clearing the image from outside means there is nothing to recycle, so detaching leaves
        // the tag unset.
        view.setImageDrawable(null);
        remove(view);
        assertNotEquals(Boolean.TRUE, view.getTag(R.id.yy_recycled));
        controller.get().addContentView(view, new ViewGroup.LayoutParams(100, 100));
        // Gives any reload time to run and its callbacks a chance to be handled, so the null check
        // below shows that re-attaching restores nothing.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(view.getDrawable());
    }

    @Test
    public void bigPictureRecycledWhileActivityStopped() throws Exception {
        // Both pictures show in 100x100 views, but the big one is loaded at 600, and stopping the
        // activity recycles only that one.
        RecycleImageView big = show("big.png", 600, 600);
        RecycleImageView small = show("small.png", 100, 100);
        controller.pause().stop();
        assertRecycled(big);
        assertNotNull(small.getDrawable());
        // Starting the activity again reloads the big picture.
        controller.start();
        await(big);
    }

    @Test
    public void gifRecycledWhileActivityStopped() throws Exception {
        // An 8x8 gif still decodes to a GifDrawable; stopping recycles it and the reload yields a
        // GifDrawable again.
        RecycleImageView gif = show("a.gif", 8, 100);
        assertTrue(gif.getDrawable() instanceof GifDrawable);
        controller.pause().stop();
        assertRecycled(gif);
        controller.start();
        await(gif);
        assertTrue(gif.getDrawable() instanceof GifDrawable);
    }

    private RecycleImageView show(String name, int pictureSize, int loadSize) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The text after the first dot serves as the ImageIO format name, so "a.png" is written as
        // png and "a.gif" as gif.
        String format = name.substring(name.indexOf('.') + 1);
        ImageIO.write(new BufferedImage(pictureSize, pictureSize, BufferedImage.TYPE_BYTE_INDEXED), format, file);
        RecycleImageView view = new RecycleImageView(controller.get());
        controller.get().addContentView(view, new ViewGroup.LayoutParams(100, 100));
        // The view is attached before the load begins, and the load size sets the size of the
        // decoded picture independently of the file's size.
        ImageLoader.with(view, file.getAbsolutePath()).setSize(loadSize, loadSize).load();
        await(view);
        return view;
    }

    private static void assertRecycled(RecycleImageView view) {
        assertNull(view.getDrawable());
        assertEquals(Boolean.TRUE, view.getTag(R.id.yy_recycled));
    }

    private static void remove(RecycleImageView view) {
        ((ViewGroup) view.getParent()).removeView(view);
    }

    private static void await(RecycleImageView view) throws InterruptedException {
        // Up to 500 rounds of 10 ms (about 5 seconds), running posted main-thread work each round;
        // the assert then fails if nothing arrived.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(view.getDrawable());
    }
}
