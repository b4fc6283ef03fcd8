package com.glowlabels.android;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ImageViewTouch with a draw mode. The tools draw their own strokes and only ever set IMAGE, the
 * pan and zoom of ImageViewTouch, so that is the one mode there is.
 */
public class ImageViewTouchAndDraw extends ImageViewTouch {

    public enum DrawMode {
        IMAGE
    }

    public ImageViewTouchAndDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawMode(DrawMode drawMode) {
    }
}
