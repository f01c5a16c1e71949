/*
 * Keeps a set of RecycleImageViews for each activity. When an activity stops, each view in its set
 * goes to the IRecycler's recycle; when it starts, each goes to recovery. The map has weak keys
 * and each set is backed by a WeakHashMap, so being listed never keeps an activity or a view
 * alive. Callers fill the sets through views(), and a subclass may rebuild a set before the stop
 * pass runs.
 */
package com.yy.base.imageloader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.yy.base.imageloader.view.RecycleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Recycles the views kept for an activity when it stops and recovers them when it starts. Both the
 * activities and the views are held weakly.
 */
class ActivityRecycler implements Application.ActivityLifecycleCallbacks {
    private final Map<Activity, Set<RecycleImageView>> mViews = new WeakHashMap<>();
    private IRecycler mRecycler;

    /**
     * Must run before any lifecycle callback, since the callbacks use mRecycler. Unregistering
     * first means a second init does not register twice, which would make each view be recycled
     * twice.
     */
    void init(Application application, IRecycler recycler) {
        mRecycler = recycler;
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
    }

    Set<RecycleImageView> views(Activity activity) {
        // Creates an empty set on first request. A null activity, as activityOf can return, is a
        // valid WeakHashMap key and gets a set of its own.
        return mViews.computeIfAbsent(activity, a -> Collections.newSetFromMap(new WeakHashMap<>()));
    }

    /**
     * The activity the view lives in, or null.
     */
    static Activity activityOf(RecycleImageView view) {
        Context context = view.getContext();
        // Unwraps nested wrappers, such as a themed wrapper around an activity, and stops at the
        // first Activity or at a base context that is not a wrapper.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Copies the set first, so a recovery call that adds or removes views in this same set
        // does not break the iteration.
        for (RecycleImageView view : new ArrayList<>(views(activity))) {
            mRecycler.recovery(view);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (RecycleImageView view : new ArrayList<>(views(activity))) {
            mRecycler.recycle(view);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
