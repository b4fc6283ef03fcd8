package com.evnonex.bodystyleforman.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;

/**
 * Zoomable image that reports each single tap in bitmap pixels to its TapListener and draws the
 * round patches it is given over the image, each centred on its point. In compare mode the
 * patches are hidden and the compare bitmap, if any, is shown over the image.
 */
public class ImageViewSpotSingleTap extends ImageViewTouch {

    public interface TapListener {
        void onSpotTap(float[] coords, float pressure);
    }

    private TapListener tapListener;
    private int brushSize = 10;
    private boolean applying = false;
    private boolean compareMode = false;
    private Bitmap compareBitmap;
    private ArrayList<Point> points = new ArrayList<>();
    private ArrayList<Bitmap> patches = new ArrayList<>();
    private ArrayList<Integer> sizes = new ArrayList<>();
    private final Paint patchPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ImageViewSpotSingleTap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewSpotSingleTap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTapListener(TapListener listener) {
        this.tapListener = listener;
    }

    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
    }

    /**
     * The lists are the caller's own; they are read again on every draw, so undo shows at once.
     * paths are not drawn: each patch is placed by its point.
     */
    public void setPatches(boolean applying, ArrayList<Path> paths, ArrayList<Point> points,
                           ArrayList<Bitmap> patches, ArrayList<Integer> sizes) {
        this.applying = applying;
        this.points = points;
        this.patches = patches;
        this.sizes = sizes;
        invalidate();
    }

    /**
     * Leaves compare mode so the next draw (such as a drawing-cache snapshot) holds every patch.
     */
    public void applyPatches() {
        compareMode = false;
        invalidate();
    }

    public void setCompareMode(boolean compareMode, Bitmap compareBitmap) {
        this.compareMode = compareMode;
        this.compareBitmap = compareBitmap;
        invalidate();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (tapListener != null && getDrawable() != null && !compareMode) {
            Matrix inverse = new Matrix();
            getImageViewMatrix().invert(inverse);
            float[] coords = {e.getX(), e.getY()};
            inverse.mapPoints(coords);
            tapListener.onSpotTap(coords, e.getPressure());
        }
        return super.onSingleTapConfirmed(e);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            return;
        }
        int saveCount = canvas.save();
        canvas.concat(getImageViewMatrix());
        if (compareMode) {
            if (compareBitmap != null && !compareBitmap.isRecycled()) {
                canvas.drawBitmap(compareBitmap, 0, 0, null);
            }
        } else {
            int count = Math.min(points.size(), Math.min(patches.size(), sizes.size()));
            for (int i = 0; i < count; i++) {
                Bitmap patch = patches.get(i);
                if (patch == null || patch.isRecycled()) {
                    continue;
                }
                float half = sizes.get(i) / 2f;
                Point point = points.get(i);
                canvas.drawBitmap(patch, point.x - half, point.y - half, patchPaint);
            }
        }
        canvas.restoreToCount(saveCount);
    }
}
