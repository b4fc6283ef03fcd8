package com.evnonex.bodystyleforman.util;

import android.content.Context;
import android.view.MotionEvent;

public class DisplayUtils {

    /** Width of the display in px. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Distance in px between the first two pointers of the event. */
    public static double spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }
}
