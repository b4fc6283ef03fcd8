/*
 * Base activity whose onCreate makes the window full-screen, records the display size in static
 * fields and loads shared theme colors; it also provides bitmap and file helpers. loadScaledBitmap
 * reads the EXIF rotation, computes a target size that fits the longer side into a limit, then
 * decodes with power-of-two subsampling followed by one scale and rotate. These steps pass their
 * results through instance fields, so they must run in that order for one path. The save helpers
 * write PNG files to external storage, and the delete helpers also update the media store.
 */
package com.evnonex.bodystyleforman.activities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.evnonex.bodystyleforman.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FileHandlerActivity extends AppCompatActivity {
    /**
     * These fields are static, so every class sees the measurements of the last instance created.
     * contentWidth gets the same value as screenWidth.
     */
    public static int screenWidth, screenHeight, contentWidth;
    private float rotation;
    private int targetHeight;
    private int targetWidth;
    private int maxSize;
    public int activeColor, categoryDeactiveColor, drawableDeactiveColor, accentColor, deactiveColor;

    /**
     * Reads only the image bounds, not the pixels, then fits the longer side to maxSize while
     * keeping the aspect ratio. A 4000×3000 photo with maxSize 1024 has aspect 1.333 and gives
     * 1024×768. A 3000×4000 photo gives 768×1024. A square one takes the else branch and gives
     * 1024×1024.
     */
    private void decodeTargetSize(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, opts);

        float aspect = (float) opts.outWidth / opts.outHeight;

        float width, height;
        if (aspect > 1) {
            width = maxSize;
            height = width / aspect;
        } else {
            height = maxSize;
            width = height * aspect;
        }
        targetWidth = (int) width;
        targetHeight = (int) height;
    }

    /**
     * size limits the longer side in pixels. The rotation is stored in a field for
     * decodeScaledBitmap, and the result is null when decoding fails.
     */
    public Bitmap loadScaledBitmap(String path, int size) {
        maxSize = size;
        rotation = getExifRotation(path);

        decodeTargetSize(path);
        return decodeScaledBitmap(path);
    }


    /**
     * Writes bmp as a PNG under a random UUID name into folderName under the external storage
     * root, creating the folder when needed. The path is set before writing and write errors are
     * swallowed, so a returned path does not prove the file holds the image. bmp is recycled in
     * the finally block in every case, so the caller cannot use it afterwards.
     */
    public String saveBitmapToFolder(Context context, String folderName, int quality, Bitmap bmp) {
        String dirPath = Environment.getExternalStorageDirectory()
                + File.separator + folderName + File.separator;

        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 5;

            path = dirPath + UUID.randomUUID().toString() + ".png";
            File file = new File(path);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A file with the same name is deleted and created again empty before writing.
                file.delete();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
                // For PNG the quality argument has no effect, because the format is lossless.
                bmp.compress(Bitmap.CompressFormat.PNG, quality, bos);
                bos.flush();
            } catch (NullPointerException e) {

            }
            bos.close();

        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        return path;
    }

    /**
     * Always writes temp.png inside dir, replacing the previous one. It returns that path even if
     * compressing or writing threw.
     */
    public String saveTempBitmap(String dir, Bitmap bmp) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        FileOutputStream fos = null;
        String destFile = file + "/temp.png";
        try {
            fos = new FileOutputStream(destFile);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return destFile;
    }


    /**
     * Works depth first: each child of a directory is deleted, then its path is removed from the
     * media store, before the directory itself is handled.
     */
    public void deleteRecursively(File f) {
        try {
            if (f.isDirectory())
                for (File child : f.listFiles()) {
                    deleteRecursively(child);
                    removeFromMediaStore(child.getPath());
                }

            // The entry is renamed by appending the current time in milliseconds, and the renamed
            // entry is then deleted.
            File to = new File(f.getAbsolutePath() + System.currentTimeMillis());
            f.renameTo(to);
            to.delete();
        } catch (Exception e) {
            // If anything above threw, for example the loop failing when listFiles returns null,
            // the same rename-and-delete is tried once more while f still exists.
            if (f.exists()) {
                File to = new File(f.getAbsolutePath() + System.currentTimeMillis());
                f.renameTo(to);
                to.delete();
            }
        }
    }

    /**
     * Maps the three EXIF rotate tags to 90, 180 or 270 degrees. Normal, missing and flipped
     * orientations give 0, and so do read errors.
     */
    public float getExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Returns true only when an active network exists and reports itself connected; any exception
     * gives false.
     */
    public boolean isNetworkAvailable() {
        boolean isAvailable = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // test for connection
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            isAvailable = networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * Asks the media scanner to re-read the file at this path.
     */
    public void scanFile(String path) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(Uri.fromFile(new File(path)));
        sendBroadcast(scanFileIntent);
    }

    /**
     * Looks up the image row whose DATA column equals the full path. If a row is found, only the
     * first match is deleted through its content URI. Otherwise the file is deleted directly and
     * then rescanned.
     */
    public void removeFromMediaStore(String fullFileName) {
        String[] filePathColumn = {MediaStore.Images.Media._ID};
        String whereClause = MediaStore.Images.Media.DATA + " = ?";

        String[] whereArgs = {fullFileName};

        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                filePathColumn,
                whereClause,
                whereArgs, null);

        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

            Uri photoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

            resolver.delete(photoUri, null, null);
        } else {
            File file = new File(fullFileName);

            file.delete();
            scanFile(fullFileName);
        }
        cursor.close();
    }

    /**
     * Reads the file twice: the first pass reads only the bounds, the second decodes with a sample
     * size. The halving loop compares the width alone. For a 4000×3000 source and a 1024×768
     * target, 4000/2 = 2000 > 1024 halves once, then 2000/2 = 1000 stops the loop. That gives
     * inSampleSize 2 and an estimated size of 2000×1500.
     */
    Bitmap decodeScaledBitmap(String path) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(path)) {
                BitmapFactory.decodeStream(in, null, opts);
            }

            int width = opts.outWidth;
            int height = opts.outHeight;

            int newWidth = targetWidth;
            int newHeight = targetHeight;

            int scaleFactor = 1;
            while (width / 2 > newWidth) {
                width /= 2;
                height /= 2;
                scaleFactor *= 2;
            }

            opts.inJustDecodeBounds = false;
            opts.inDither = false;
            opts.inSampleSize = scaleFactor;
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap b;
            try (FileInputStream in = new FileInputStream(path)) {
                b = BitmapFactory.decodeStream(in, null, opts);
            }
            if (b == null) {
                return null;
            }

            Matrix m = new Matrix();
            // Scales from the estimated subsampled size to the exact target, which is 1024/2000 =
            // 0.512 in the example, then applies the EXIF rotation. A 90° image therefore comes
            // out 768×1024.
            m.postScale((float) newWidth / width, (float) newHeight / height);
            m.postRotate(rotation);

            return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the file cannot be opened or holds no picture.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before any content view is set, so subclasses have to
        // call super.onCreate before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //find screen width and height
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        contentWidth = metrics.widthPixels;

        //choose color
        activeColor = ContextCompat.getColor(this, R.color.activeColor);
        categoryDeactiveColor = ContextCompat.getColor(this, R.color.categoryDeactiveColor);
        drawableDeactiveColor = ContextCompat.getColor(this, R.color.drawableDeactiveColor);
        // accentColor reads the activeColor resource, so it holds the same value as activeColor.
        accentColor = ContextCompat.getColor(this, R.color.activeColor);
        deactiveColor = ContextCompat.getColor(this, R.color.deactiveColor);
    }
}
