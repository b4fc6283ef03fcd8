/*
 * Serves as a base fragment that caches screen size and theme colours in onCreate and offers
 * bitmap helpers to its subclasses. loadScaledBitmap reads the EXIF orientation, fits the image
 * into a target box, then decodes a downsampled, scaled and rotated copy of the file. saveBitmap
 * writes a bitmap as PNG into the temp directory and recycles it. The loading steps share state
 * through the maxDimension, targetWidth, targetHeight and rotation fields, so they must run in the
 * order loadScaledBitmap uses, and two loads running at once on one instance would overwrite each
 * other's values.
 */
package com.evnonex.bodystyleforman.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.Constants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Subclasses read the public size and colour fields, which stay zero until onCreate has run.
 */
public class FileFragment extends Fragment {

    public int screenWidth;
    public int screenHeight;

    public int whiteColor;
    public int accentColor;

    public int categoryDeactiveColor;
    public int drawableDeactiveColor;
    // names the tool fragments use for the same colours: selected = accent, unselected/default/
    // normal = the deactive text and icon colours
    public int selectedColor;
    public int unselectedTextColor;
    public int unselectedIconColor;
    public int defaultTextColor;
    public int defaultIconColor;
    public int normalTextColor;
    public int normalIconColor;
    public int displayWidth;
    /**
     * Static, so every instance shares it; loadScaledBitmap divides the requested size by it, so a
     * request of 2048 gives a long edge of 1024 pixels.
     */
    private static float sizeDivisor = 2;
    private int maxDimension;
    private int targetWidth;
    private int targetHeight;
    private float rotation;

    /**
     * Reads only the image bounds and fits them into a maxDimension square while keeping the
     * aspect ratio: a 4000x3000 image with maxDimension 1024 has ratio 1.333, giving targetWidth
     * 1024 and targetHeight 768; a square image takes the else branch and becomes 1024x1024.
     */
    private void computeTargetSize(final String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Bounds come from the unrotated file, so for a photo with an EXIF rotation of 90 the box
        // is laid out before rotation and the returned bitmap has its width and height swapped.
        final float ratio = (float) options.outWidth / (float) options.outHeight;
        if (ratio > 1.0f) {
            targetWidth = maxDimension;
            targetHeight = (int) (maxDimension / ratio);
        } else {
            targetHeight = maxDimension;
            targetWidth = (int) (maxDimension * ratio);
        }
    }

    /**
     * Needs targetWidth, targetHeight and rotation set first. Returns null when the file cannot be
     * opened or decoded.
     */
    private Bitmap decodeScaledBitmap(final String filePath) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(filePath)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int width = options.outWidth;
            int height = options.outHeight;
            final int dstWidth = targetWidth;
            final int dstHeight = targetHeight;
            int inSampleSize = 1;
            // Double the sample size while the halved width still exceeds the target width
            while (true) {
                if ((width / 2) <= dstWidth) {
                    break;
                }
                // For the 4000-wide source and a 1024 target: 2000 > 1024, so width becomes 2000
                // and the sample size 2; then 1000 <= 1024 ends the loop, so the decode runs at
                // half size.
                width /= 2;
                height /= 2;
                inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = inSampleSize;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap sampledSrcBitmap;
            try (FileInputStream in = new FileInputStream(filePath)) {
                sampledSrcBitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (sampledSrcBitmap == null) return null;
            final Matrix matrix = new Matrix();
            // Scales the tracked sampled size exactly to the target; in the example, 1024/2000 and
            // 768/1500 both give 0.512. The rotation is appended after the scale, so it turns the
            // already scaled image.
            matrix.postScale((float) dstWidth / width, (float) dstHeight / height);
            matrix.postRotate(rotation);
            return Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(),
                    sampledSrcBitmap.getHeight(), matrix, true);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the EXIF orientation tag to degrees for the three pure rotations; normal, mirrored or
     * missing orientations and read failures all give 0.
     */
    public float getExifRotation(final String filePath) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);
            int attributeInt = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (attributeInt == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (attributeInt == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (attributeInt == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            } else
                return 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The order matters: decodeScaledBitmap reads the rotation and target size that the two steps
     * before it write. Returns null when decoding fails.
     */
    public Bitmap loadScaledBitmap(final String filePath, final int maxDimension) {
        this.maxDimension = (int) (maxDimension / sizeDivisor);
        this.rotation = getExifRotation(filePath);
        computeTargetSize(filePath);
        return decodeScaledBitmap(filePath);
    }

    /**
     * Writes the bitmap as PNG to the temp directory as fileName plus .png, replacing any file
     * already there, and always recycles the passed bitmap in finally, so callers must not use it
     * afterwards; PNG is lossless, so the compressor ignores quality.
     */
    public String saveBitmap(Context context, String fileName, int quality, Bitmap bitmap) {
        String dirPath = Constants.tempDirPath;
        File tempDir = new File(dirPath);
        // If the directory cannot be created, opening the stream below throws, the exception is
        // swallowed, and the path is still returned.
        tempDir.mkdirs();
        String filePath = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 5;
            // Plain string concatenation, so the temp directory path must end with a separator.
            filePath = dirPath + fileName + ".png";
            File file = new File(filePath);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                file.delete();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileOutputStream fos = new FileOutputStream(file);
            final BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
                bos.flush();
            } catch (final NullPointerException e) {
            }
            bos.close();
        } catch (Exception e) {
            // The path is returned even when saving failed
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return filePath;
    }

    /**
     * Recycles only a non-null bitmap that is still live, so calling it again on the same bitmap
     * does nothing.
     */
    public void recycleBitmap(Bitmap bitmap) {
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same guard as recycleBitmap; anything recycle throws is logged, not rethrown.
     */
    public void recycleBitmapSafely(Bitmap bitmap) {
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getActivity() must be non-null here; the metrics give the window's current size, so
        // after a rotation the values change only when the fragment is created again.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        displayWidth = displayMetrics.widthPixels;

        whiteColor = ContextCompat.getColor(getActivity(), R.color.white);
        accentColor = ContextCompat.getColor(getActivity(), R.color.colorAccent);
        categoryDeactiveColor = ContextCompat.getColor(getActivity(), R.color.categoryDeactiveColor);
        drawableDeactiveColor = ContextCompat.getColor(getActivity(), R.color.drawableDeactiveColor);
        selectedColor = accentColor;
        // The chained assignment gives all three text aliases the same value, and the next line
        // does the same for the icon aliases.
        unselectedTextColor = defaultTextColor = normalTextColor = categoryDeactiveColor;
        unselectedIconColor = defaultIconColor = normalIconColor = drawableDeactiveColor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }
}
