/*
 * Decides which views count as big only at stop time. The anonymous subclass empties the
 * activity's set, walks the window's view tree to collect every RecycleImageView whose drawable
 * area exceeds the limit, and then lets the base class recycle them. The next start recovers that
 * same set. The static switch and multiplier can change at any time and affect only later stops.
 */
package com.yy.base.imageloader;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.yy.base.imageloader.view.RecycleImageView;

import java.util.Set;

/**
 * While auto-recycle is on, views showing a picture bigger than the screen times the multiplier are
 * recycled when their activity stops and recovered when it starts.
 */
public class BigPicRecycler {
    private static boolean sAutoRecycle;
    private static float sMultiplier;
    private static final ActivityRecycler sRecycler = new ActivityRecycler() {
        @Override
        public void onActivityStopped(Activity activity) {
            Set<RecycleImageView> views = views(activity);
            // The set is rebuilt on every stop, so only views that are big right now get recycled.
            // With auto-recycle off, the set stays empty and neither stop nor start touches any
            // view.
            views.clear();
            if (sAutoRecycle) {
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                // Example: a 1080x1920 screen with multiplier 1 gives a limit of 2,073,600 pixels.
                // A 2000x1500 drawable (3,000,000) is collected; a 1500x1000 one is not.
                collect(activity.getWindow().getDecorView(), views,
                        (float) metrics.widthPixels * metrics.heightPixels * sMultiplier);
            }
            super.onActivityStopped(activity);
        }
    };

    public static void init(Application application, IRecycler recycler) {
        sRecycler.init(application, recycler);
    }

    public static void updateParams(boolean autoRecycle, float multiplier) {
        sAutoRecycle = autoRecycle;
        sMultiplier = multiplier;
    }

    private static void collect(View view, Set<RecycleImageView> views, float limit) {
        if (view instanceof RecycleImageView) {
            Drawable drawable = ((RecycleImageView) view).getImageDrawableInner();
            // The float cast comes before the multiply, so large sizes cannot overflow int. A
            // drawable without an intrinsic size reports -1, which keeps the product at or below
            // 1.
            if (drawable != null && (float) drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() > limit) {
                views.add((RecycleImageView) view);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views, limit);
            }
        }
    }
}
