/*
 * Shows a bitmap at its own pixel size and records a finger stroke over it as a Path, closed when
 * the finger lifts. Touch handling, drawing and reset all read or change the path under a lock on
 * the path object, and getCroppedImage copies it under the same lock before cutting. The cut masks
 * the bitmap with the path and trims the result to the path's bounds clipped to the picture;
 * setLocked stops new strokes so a finished selection stays put.
 */
package com.evnonex.bodystyleforman.cutndcrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Freehand selection for CropActivity. The picture is drawn 1:1, so touches are in bitmap pixels;
 * the user traces a path that is closed on lifting the finger.
 */
public class FreehandCropView extends View {

    private final Bitmap bitmap;
    private final Path path = new Path();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Counts the stroke's vertices: 1 for the down point plus one per move event; resetCrop sets
     * it back to 0.
     */
    private int points = 0;
    private boolean closed = false;
    private boolean locked = false;

    public FreehandCropView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        linePaint.setColor(Color.WHITE);
        linePaint.setShadowLayer(2, 0, 0, Color.BLACK);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
        synchronized (path) {
            canvas.drawPath(path, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            // Returning false makes a locked view ignore the gesture, so the current path stays
            // unchanged.
            return false;
        }
        synchronized (path) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each new touch discards the previous selection and starts a fresh stroke.
                    path.reset();
                    path.moveTo(event.getX(), event.getY());
                    points = 1;
                    closed = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    points++;
                    break;
                case MotionEvent.ACTION_UP:
                    path.close();
                    // A tap or a two-point stroke encloses no area.
                    closed = points > 2;
                    break;
            }
        }
        invalidate();
        return true;
    }

    public void resetCrop() {
        synchronized (path) {
            path.reset();
            points = 0;
            closed = false;
        }
        invalidate();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * The pixels inside the traced path, trimmed to its bounds and transparent outside it; null
     * when there is no closed selection over the picture.
     */
    public Bitmap getCroppedImage() {
        Path selection;
        synchronized (path) {
            if (!closed) {
                return null;
            }
            // The crop works on a copy, so a stroke begun meanwhile cannot change the selection
            // being cut.
            selection = new Path(path);
        }
        RectF bounds = new RectF();
        selection.computeBounds(bounds, true);
        Rect area = new Rect();
        // roundOut widens to whole pixels, so bounds from 10.4 to 20.2 become 10 to 21.
        bounds.roundOut(area);
        // Clips the area to the picture; a path lying wholly outside it gives null.
        if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Shifts bitmap coordinates so the area's top-left pixel lands at 0,0 of the result.
        canvas.translate(-area.left, -area.top);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawPath(selection, paint);
        // The path was painted opaque as a mask; SRC_IN keeps bitmap pixels only where that mask
        // has alpha, and its anti-aliased edge gives partly transparent border pixels.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
