package com.yy.base.imageloader.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.yy.base.imageloader.ImageLoader;

/**
 * An ImageView that tells ImageLoader of each drawable change; it is recycled when it leaves the
 * window and recovered when it comes back.
 */
public class RecycleImageView extends ImageView {

    public RecycleImageView(Context context) {
        super(context);
    }

    public RecycleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // setImageBitmap and setImageIcon go through setImageDrawable; resources and uris do not.
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        ImageLoader.onImageDrawableUpdated(this, drawable);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // There is no drawable argument here, so the drawable is read after super has resolved the
        // resource.
        ImageLoader.onImageDrawableUpdated(this, getDrawable());
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // The same applies to uris: the loader is told of whatever super decoded.
        ImageLoader.onImageDrawableUpdated(this, getDrawable());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Recovery runs after super, once the view is attached again.
        ImageLoader.recoveryByBeVisible(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Recycling runs before super, while the view is still attached.
        ImageLoader.recycleByNotVisible(this);
        super.onDetachedFromWindow();
    }

    /**
     * Reads ImageView's own getDrawable, so any getDrawable override in a subclass is bypassed.
     */
    public Drawable getImageDrawableInner() {
        return super.getDrawable();
    }

    /**
     * For debug logs: where this view comes from.
     */
    public String getFrom() {
        return " from:" + getContext().getClass().getName();
    }
}
