package com.glowlabels.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ImageViewTouch with a draw mode. In IMAGE mode touches pan and zoom the picture; in DRAW mode a
 * one-finger stroke is drawn as a path onto the shown bitmap (when it is mutable), in picture
 * coordinates, so it stays in place at any zoom. The tools draw their own strokes and switch to
 * IMAGE for pan/zoom.
 */
public class ImageViewTouchAndDraw extends ImageViewTouch {

    public enum DrawMode {
        IMAGE, DRAW
    }

    private DrawMode drawMode = DrawMode.IMAGE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float[] point = new float[2];

    public ImageViewTouchAndDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(20);
    }

    public void setDrawMode(DrawMode drawMode) {
        this.drawMode = drawMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawMode == DrawMode.IMAGE || event.getPointerCount() > 1) {
            return super.onTouchEvent(event);
        }
        toBitmap(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(point[0], point[1]);
                drawPath();
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(point[0], point[1]);
                drawPath();
                path.reset();
                break;
            default:
                break;
        }
        return true;
    }

    private void toBitmap(float x, float y) {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        point[0] = x;
        point[1] = y;
        inverse.mapPoints(point);
    }

    private void drawPath() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null || !bitmap.isMutable()) {
            return;
        }
        new Canvas(bitmap).drawPath(path, paint);
        invalidate();
    }
}
