package com.evnonex.bodystyleforman.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Draws the blurred picture over the photo, placed as a fit-centre ImageView of the same size
 * places it, except a circle where the sharp photo below shows. The circle edge is hard while
 * adjusting (sharp 0) and soft afterwards (sharp 1).
 */
public class RoundBlurView extends View {
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private int sharp;
    private float centerX;
    private float centerY;
    private float radius;
    private Bitmap blurredBitmap;

    public RoundBlurView(Context context, int baseSize, double scaleFactor) {
        super(context);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * blurred is drawn outside the circle (BlurFragment hands the same bitmap as source); a null
     * or recycled bitmap draws nothing, so the photo stays sharp.
     */
    public void setData(int sharp, float cx, float cy, float radius, Bitmap blurred, Bitmap source) {
        this.sharp = sharp;
        centerX = cx;
        centerY = cy;
        this.radius = radius;
        blurredBitmap = blurred != null ? blurred : source;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (blurredBitmap == null || blurredBitmap.isRecycled() || getWidth() == 0) {
            return;
        }
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        matrix.setRectToRect(new RectF(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(blurredBitmap, matrix, bitmapPaint);
        if (radius > 0) {
            float edge = sharp == 1 ? 0.75f : 0.999f;
            clearPaint.setShader(new RadialGradient(centerX, centerY, radius,
                    new int[]{Color.BLACK, Color.BLACK, Color.TRANSPARENT},
                    new float[]{0.0f, edge, 1.0f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(centerX, centerY, radius, clearPaint);
        }
        canvas.restoreToCount(layer);
    }
}
