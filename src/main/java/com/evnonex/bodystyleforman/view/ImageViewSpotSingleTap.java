package com.evnonex.bodystyleforman.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Zoomable image that reports each single tap in bitmap pixels to its TapListener and draws the
 * round patches it is given over the image. A patch is the round cut of the picture's square whose
 * top-left corner is its point (the caller records the point 4 px up and left of the tap), so it
 * holds the tapped spot; it is laid over the tap as a soft disc of the skin around the spot (the
 * average colour of the patch's outer ring). In compare mode the patches are hidden and the
 * compare bitmap, if any, is shown over the image.
 */
public class ImageViewSpotSingleTap extends ImageViewTouch {

    public interface TapListener {
        void onSpotTap(float[] coords, float pressure);
    }

    private static final int TAP_OFFSET = 4;

    private TapListener tapListener;
    private boolean compareMode = false;
    private Bitmap compareBitmap;
    private ArrayList<Point> points = new ArrayList<>();
    private ArrayList<Bitmap> patches = new ArrayList<>();
    private ArrayList<Integer> sizes = new ArrayList<>();
    private final Map<Bitmap, Integer> skinColors = new WeakHashMap<>();
    private final Paint patchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageViewSpotSingleTap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTapListener(TapListener listener) {
        this.tapListener = listener;
    }

    /**
     * Each patch comes with its own size (setPatches), so the current brush size is not kept.
     */
    public void setBrushSize(int brushSize) {
    }

    /**
     * The lists are the caller's own; they are read again on every draw, so undo shows at once.
     * paths are not drawn: each patch is placed by its point, and always drawn as applied.
     */
    public void setPatches(boolean applying, ArrayList<Path> paths, ArrayList<Point> points,
                           ArrayList<Bitmap> patches, ArrayList<Integer> sizes) {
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
                Integer color = skinColors.get(patch);
                if (color == null) {
                    if (patch == null || patch.isRecycled()) {
                        continue;
                    }
                    color = ringColor(patch);
                    skinColors.put(patch, color);
                }
                float radius = sizes.get(i) / 2f;
                float centerX = points.get(i).x + TAP_OFFSET;
                float centerY = points.get(i).y + TAP_OFFSET;
                // opaque over the inner 60%, fading out to the edge so the disc blends in
                patchPaint.setShader(new RadialGradient(centerX, centerY, radius,
                        new int[]{color, color, color & 0x00FFFFFF}, new float[]{0f, 0.6f, 1f},
                        Shader.TileMode.CLAMP));
                canvas.drawCircle(centerX, centerY, radius, patchPaint);
            }
        }
        canvas.restoreToCount(saveCount);
    }

    /** Average colour of the patch's opaque pixels in the outer ring (past 60% of the radius). */
    private static int ringColor(Bitmap patch) {
        int width = patch.getWidth();
        int height = patch.getHeight();
        int[] pixels = new int[width * height];
        patch.getPixels(pixels, 0, width, 0, 0, width, height);
        float cx = width / 2f, cy = height / 2f, inner = 0.6f * Math.min(cx, cy);
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
                if ((pixel >>> 24) == 0xFF && dx * dx + dy * dy >= inner * inner) {
                    r += (pixel >> 16) & 0xFF;
                    g += (pixel >> 8) & 0xFF;
                    b += pixel & 0xFF;
                    n++;
                }
            }
        }
        if (n == 0) {
            return 0;
        }
        return 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }
}
