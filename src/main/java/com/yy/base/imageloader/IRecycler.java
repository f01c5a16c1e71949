package com.yy.base.imageloader;

import com.yy.base.imageloader.view.RecycleImageView;

/**
 * Empties a view's image and loads it again later; true when it did.
 */
public interface IRecycler {

    /**
     * ActivityRecycler calls recycle on stop and recovery on start, and ignores the returned
     * value.
     */
    boolean recycle(RecycleImageView recycleImageView);

    boolean recovery(RecycleImageView recycleImageView);
}
