/*
 * Draws two parallel white lines, one radius above and one below the centre, then turns both by
 * rotation degrees about that centre. setData and updateLine only store the geometry and do not
 * invalidate, so a caller must request the redraw.
 */
package com.evnonex.bodystyleforman.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the two edge lines of the linear focus band while it is adjusted.
 */
public class LineView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    private float rotation;
    private float radius;

    public LineView(Context context, int baseSize, double scaleFactor) {
        super(context);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        // Stroke width is 2 times scaleFactor; for example, 1.5 gives 3 px.
        linePaint.setStrokeWidth((float) (2 * scaleFactor));
    }

    public void setData(float cx, float cy, float rotation, float radius) {
        centerX = cx;
        centerY = cy;
        this.rotation = rotation;
        this.radius = radius;
    }

    public void updateLine(float cx, float cy, float rotation, float radius) {
        setData(cx, cy, rotation, radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Width plus height is longer than the view's diagonal, so the lines still cross the whole
        // view at any angle; for example, 1080x1080 gives 2160 against about 1527.
        float reach = getWidth() + getHeight();
        // Save and restore keep the rotation from carrying over to later drawing on this canvas.
        canvas.save();
        canvas.rotate(rotation, centerX, centerY);
        canvas.drawLine(centerX - reach, centerY - radius, centerX + reach, centerY - radius, linePaint);
        canvas.drawLine(centerX - reach, centerY + radius, centerX + reach, centerY + radius, linePaint);
        canvas.restore();
    }
}
