package com.glowlabels.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Pan/zoom image view of the editor tools, built on the served imagezoom ImageViewTouch (one
 * finger pans, two fingers pinch-zoom). Differences from the served view, as its callers need:
 * getDrawable() is always a BitmapDrawable, setImageBitmap keeps the user's pan/zoom (tools
 * redraw the picture on every touch), and setImageBitmapReset chooses between fitting the picture
 * again and a given display matrix. getImageMatrix() is the full mapping (base fit x pan/zoom).
 */
public class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the bitmap with the current pan/zoom kept. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmapReset(bitmap, false, null);
    }

    public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
        setImageBitmapReset(bitmap, reset, null);
    }

    /**
     * With a display matrix, the picture takes that pan/zoom; without one, reset fits the picture
     * to the view again and no reset keeps the current pan/zoom.
     */
    public void setImageBitmapReset(Bitmap bitmap, boolean reset, Matrix displayMatrix) {
        Matrix next = displayMatrix;
        if (next == null && !reset && getDrawable() != null) {
            next = getDisplayMatrix();
        }
        Drawable drawable = bitmap == null ? null : new BitmapDrawable(getResources(), bitmap);
        setImageDrawable(drawable, next, -1, -1);
        if (getWidth() > 0) {
            // lay the new picture out now rather than on the next layout pass, so the drawable,
            // its matrix and the touch handling are current at once
            onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        }
    }

    /** The pan/zoom on top of the fitted picture, including one set but not yet laid out. */
    @Override
    public Matrix getDisplayMatrix() {
        if (mNextMatrix != null) {
            return new Matrix(mNextMatrix);
        }
        return super.getDisplayMatrix();
    }
}
