package com.yy.base.imageloader;

import android.app.Application;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.yy.base.imageloader.view.RecycleImageView;

import java.util.Set;

/**
 * Views showing a GIF are recycled when their activity stops and recovered when it starts.
 */
public class GifHandler {
    private static final ActivityRecycler sRecycler = new ActivityRecycler();

    public static void init(Application application, IRecycler recycler) {
        sRecycler.init(application, recycler);
    }

    /**
     * A GIF makes the view kept, another drawable lets it go; null (as set by recycling) changes nothing.
     */
    public static void onImageDrawableUpdated(RecycleImageView view, Drawable drawable) {
        // A view that is not inside an activity lands in the null-key set and is never recycled.
        Set<RecycleImageView> views = sRecycler.views(ActivityRecycler.activityOf(view));
        if (drawable instanceof GifDrawable) {
            views.add(view);
        } else if (drawable != null) {
            views.remove(view);
        }
    }
}
