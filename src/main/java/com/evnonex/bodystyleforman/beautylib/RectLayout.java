/*
 * Draws a white rounded rectangle with 30 px corners over its whole area, behind its child views.
 * setWillNotDraw(false) makes the layout call onDraw, which it skips by default.
 */
package com.evnonex.bodystyleforman.beautylib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RectLayout extends LinearLayout {

	private RectF rect;
	private Paint paintBackground;

	public RectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RectLayout(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		
		
		// The size is 0 here because the layout has not been measured yet, so onDraw resets the
		// rect to the current size on each draw.
		rect = new RectF(0,0,getWidth(),getHeight());
		paintBackground= new Paint(Paint.ANTI_ALIAS_FLAG );
		paintBackground.setColor(Color.WHITE);
		setWillNotDraw(false);
		
		
	}
	
	
	 @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        rect.set(0, 0, getWidth(), getHeight());
	        canvas.drawRoundRect(rect, 30.0f, 30.0f, paintBackground);
	    }
	 
	
}
