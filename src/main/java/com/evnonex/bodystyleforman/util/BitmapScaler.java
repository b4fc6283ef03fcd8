package com.evnonex.bodystyleforman.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * This utility class is used for scaling of bitmaps.
 */
public class BitmapScaler {

    /**
     * Creates a scaled bitmap object according to the specified width and height parameters.
     * @param srcBitmap Original bitmap object.
     * @param scaledWidth Width that the bitmap should be scaled to.
     * @param scaledHeight Height that the bitmap should be scaled to.
     * @return Scaled bitmap of the original bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap srcBitmap,
                                     int scaledWidth, int scaledHeight)
    {
        // Dimension of scalling should not be less than 1x1
        if (scaledWidth <= 0)
            scaledWidth = 1;
        if (scaledHeight <= 0)
            scaledHeight = 1;

        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();

        // Scaling parameters
        Matrix matrix = new Matrix();
        // The float cast avoids integer division, where 100/400 would be 0. Example: a 400x200
        // source scaled to 100x100 gives sx 0.25 and sy 0.5, so the aspect ratio is not kept.
        float sx = (float)scaledWidth/srcWidth;
        float sy = (float)scaledHeight/srcHeight;
        // The last argument to createBitmap turns on filtering, which smooths the scaled pixels.
        matrix.postScale(sx, sy);

        // Creating a new bitmap that is the scaled version of the original
        Bitmap scaledBitmap = Bitmap.createBitmap(srcBitmap, 0, 0,
                srcWidth, srcHeight, matrix, true);

        return scaledBitmap;
    }


}
