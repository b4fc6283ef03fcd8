/*
 * Stand-in for the xiaopo sticker library's DrawableSticker (not served), placed by a gravity.
 * Draws the drawable through the sticker's matrix.
 */
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Draws the drawable at its intrinsic size, at least 1x1 px, through the sticker's matrix with
 * alpha clamped to 0..255.
 */
public class DrawableSticker extends Sticker {

    private Drawable drawable;
    private final int gravity;
    private int alpha = 255;

    public DrawableSticker(Drawable drawable, int gravity) {
        this.drawable = drawable;
        this.gravity = gravity;
    }

    int getGravity() {
        return gravity;
    }

    @Override
    public int getWidth() {
        return Math.max(1, drawable.getIntrinsicWidth());
    }

    @Override
    public int getHeight() {
        return Math.max(1, drawable.getIntrinsicHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public Sticker setDrawable(Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    @Override
    public Sticker setAlpha(int alpha) {
        this.alpha = Math.max(0, Math.min(255, alpha));
        return this;
    }
}
