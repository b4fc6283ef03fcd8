package com.evnonex.bodystyleforman.wrap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture and warps it under the finger. Mode 0 (Reshape) pushes the pixels under the brush
 * along the drag, mode 2 (Refine) does the same with a smaller, softer brush, and mode 3 (Restore)
 * brushes the pixels back toward the original. The view sizes itself to the picture's aspect
 * ratio, so its drawing (drawing cache) is the result.
 */
public class WarpView extends View {
    public static final int MODE_RESHAPE = 0;
    public static final int MODE_REFINE = 2;
    public static final int MODE_RESTORE = 3;

    private int mode = MODE_REFINE;
    private boolean compareMode;
    private Bitmap originalBitmap;
    private Bitmap warpedBitmap;
    private int[] originalPixels;
    private int[] warpedPixels;
    private int bitmapWidth, bitmapHeight;
    private float lastX, lastY;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dstRect = new Rect();

    public WarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Keeps its own copies: the caller may recycle the bitmap it passed.
     */
    public void setWarpBitmap(Bitmap bitmap) {
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        warpedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        originalPixels = new int[bitmapWidth * bitmapHeight];
        originalBitmap.getPixels(originalPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        warpedPixels = originalPixels.clone();
        requestLayout();
        invalidate();
    }

    /**
     * While true the unwarped picture is shown.
     */
    public void setCompareMode(boolean compareMode) {
        this.compareMode = compareMode;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (warpedBitmap == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Fits the picture into the space given, keeping its aspect ratio.
        float maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? bitmapWidth : MeasureSpec.getSize(widthMeasureSpec);
        float maxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? bitmapHeight : MeasureSpec.getSize(heightMeasureSpec);
        float scale = Math.min(maxWidth / bitmapWidth, maxHeight / bitmapHeight);
        setMeasuredDimension(Math.max(1, Math.round(bitmapWidth * scale)), Math.max(1, Math.round(bitmapHeight * scale)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap shown = compareMode ? originalBitmap : warpedBitmap;
        if (shown == null || shown.isRecycled()) {
            return;
        }
        dstRect.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(shown, null, dstRect, bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (warpedBitmap == null || compareMode || getWidth() == 0 || getHeight() == 0) {
            return true;
        }
        // Touches are mapped from view to picture pixels.
        float x = event.getX() * bitmapWidth / getWidth();
        float y = event.getY() * bitmapHeight / getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_RESTORE) {
                    restore(x, y);
                } else {
                    push(lastX, lastY, x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                warpedBitmap.setPixels(warpedPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                invalidate();
                break;
        }
        return true;
    }

    private float brushRadius() {
        float size = Math.min(bitmapWidth, bitmapHeight);
        return mode == MODE_RESHAPE ? size / 6f : mode == MODE_REFINE ? size / 10f : size / 8f;
    }

    /**
     * Falloff of the brush: 1 at the centre, 0 at the radius. Refine's is softer (squared).
     */
    private float weight(float distance, float radius) {
        if (distance >= radius) {
            return 0;
        }
        float t = 1 - (distance * distance) / (radius * radius);
        return mode == MODE_REFINE ? t * t * t : t * t;
    }

    /**
     * Each pixel in the brush takes the colour found back along the drag, weighted by the falloff,
     * so the picture moves with the finger.
     */
    private void push(float cx, float cy, float dx, float dy) {
        float radius = brushRadius();
        int[] source = warpedPixels.clone();
        int left = Math.max(0, (int) (cx - radius)), right = Math.min(bitmapWidth - 1, (int) (cx + radius));
        int top = Math.max(0, (int) (cy - radius)), bottom = Math.min(bitmapHeight - 1, (int) (cy + radius));
        for (int py = top; py <= bottom; py++) {
            for (int px = left; px <= right; px++) {
                float w = weight((float) Math.hypot(px - cx, py - cy), radius);
                if (w > 0) {
                    warpedPixels[py * bitmapWidth + px] = sample(source, px - dx * w, py - dy * w);
                }
            }
        }
    }

    private void restore(float cx, float cy) {
        float radius = brushRadius();
        int left = Math.max(0, (int) (cx - radius)), right = Math.min(bitmapWidth - 1, (int) (cx + radius));
        int top = Math.max(0, (int) (cy - radius)), bottom = Math.min(bitmapHeight - 1, (int) (cy + radius));
        for (int py = top; py <= bottom; py++) {
            for (int px = left; px <= right; px++) {
                float d = (float) Math.hypot(px - cx, py - cy);
                if (d < radius) {
                    // Full strength inside half the radius, fading out toward the edge.
                    float w = Math.min(1f, 2f * (1 - d / radius));
                    int i = py * bitmapWidth + px;
                    warpedPixels[i] = blend(warpedPixels[i], originalPixels[i], w);
                }
            }
        }
    }

    /**
     * Bilinear sample, clamped to the picture's edges.
     */
    private int sample(int[] pixels, float x, float y) {
        x = Math.max(0, Math.min(bitmapWidth - 1, x));
        y = Math.max(0, Math.min(bitmapHeight - 1, y));
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(x0 + 1, bitmapWidth - 1), y1 = Math.min(y0 + 1, bitmapHeight - 1);
        float fx = x - x0, fy = y - y0;
        int top = blend(pixels[y0 * bitmapWidth + x0], pixels[y0 * bitmapWidth + x1], fx);
        int bottom = blend(pixels[y1 * bitmapWidth + x0], pixels[y1 * bitmapWidth + x1], fx);
        return blend(top, bottom, fy);
    }

    private static int blend(int from, int to, float t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xff, b = (to >>> shift) & 0xff;
            result |= (Math.round(a + (b - a) * t) & 0xff) << shift;
        }
        return result;
    }
}
