/*
 * Draws the image through a BitmapShader onto a circle inscribed in the view's smaller side, then
 * strokes a white ring just outside that circle; drawables that are not bitmaps, or a zero size,
 * fall back to plain ImageView drawing.
 */
package com.evnonex.bodystyleforman.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Shows its bitmap cut to a circle with a white border of borderWidth px around it.
 */
public class CircularImageView1 extends AppCompatImageView {
    private Paint imagePaint;
    private Paint borderPaint;
    /**
     * Border width in px; setBorderWidth redraws at once, and the image circle shrinks by the same
     * amount.
     */
    private int borderWidth = 4;

    public CircularImageView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int size = Math.min(getWidth(), getHeight());
        if (!(drawable instanceof BitmapDrawable) || size == 0) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The bitmap is scaled to cover the inner circle, which leaves room for the border.
        float radius = size / 2f - borderWidth;
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Scales the bitmap's shorter side to the circle's diameter: a 100 px view with a 4 px
        // border gives radius 46, and a 200x300 bitmap gets scale 92/200 = 0.46.
        float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
        matrix.setScale(scale, scale);
        // Puts the bitmap's top-left at the corner of the inner circle's box, so the longer side's
        // excess is cut off at the right or bottom.
        matrix.postTranslate(size / 2f - radius, size / 2f - radius);
        shader.setLocalMatrix(matrix);
        imagePaint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, radius, imagePaint);
        borderPaint.setStrokeWidth(borderWidth);
        // The stroke is centred half a border width outside the image, so with radius 46 and
        // border 4 it covers 46 to 50 and ends at the view's edge.
        canvas.drawCircle(size / 2f, size / 2f, radius + borderWidth / 2f, borderPaint);
    }
}
