/*
 * Draws a white stroked circle at the stored centre and radius. setData and setCircle only store
 * values; neither calls invalidate.
 */
package com.evnonex.bodystyleforman.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the outline of the round focus area while it is adjusted.
 */
public class RoundView extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    private float radius;

    public RoundView(Context context, int baseSize, double scaleFactor) {
        super(context);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.STROKE);
        // Stroke width is 2 times scaleFactor; for example, 2.0 gives 4 px.
        circlePaint.setStrokeWidth((float) (2 * scaleFactor));
    }

    public void setData(float cx, float cy, float radius) {
        centerX = cx;
        centerY = cy;
        this.radius = radius;
    }

    /**
     * Same effect as setData.
     */
    public void setCircle(float cx, float cy, float radius) {
        setData(cx, cy, radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, circlePaint);
    }
}
