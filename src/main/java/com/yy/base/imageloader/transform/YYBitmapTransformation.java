/*
 * Ties a transformation's equality, hash code and disk cache key to the one string from getId. Two
 * instances with the same id therefore count as the same transformation in Glide's caches.
 */
package com.yy.base.imageloader.transform;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * ImageLoader的位图变换基类：相等性与缓存key都由{@link #getId()}决定
 */
public abstract class YYBitmapTransformation extends BitmapTransformation {

    /**
     * @return 变换类型及其参数的唯一标识
     */
    @NonNull
    protected abstract String getId();

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The id's UTF-8 bytes go into the digest, so changing an id changes the disk cache keys.
        messageDigest.update(getId().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof YYBitmapTransformation && getId().equals(((YYBitmapTransformation) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
