/*
 * Image view whose onDraw paints a stroked blue circle and does not call super.onDraw, so the
 * view's drawable is not drawn. Every constructor builds the paint once through initPaint, so
 * drawing allocates no Paint.
 */
package com.evnonex.bodystyleforman.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class CircularImageView2 extends AppCompatImageView {
    private Paint paint;
    private int borderWidth = 4 ;

    public CircularImageView2(Context context) {
        super(context);
        initPaint();
    }

    public CircularImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public CircularImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }


    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
    }

    @SuppressLint("DrawAllocation")
    @Override public void onDraw(Canvas canvas) {

        int w = getWidth();
        int h = getHeight();

        // The radius comes from the width alone. For a 100 by 100 view, the circle is centred at
        // 45,45 with radius 42, so it spans 3 to 87 on each axis.
        canvas.drawCircle( w/2 -5, h/2 -5, ( w/2 -8) , paint);




    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
