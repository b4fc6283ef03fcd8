/*
 * Lets the user put a cut-out picture over a new background and save the result. onCreate decodes
 * the picture from the "pathformerse" extra into sourceBitmap. The user's choice puts a background
 * into backImage and resizes imageFrame to match it; the background can be none, a gallery or
 * picker image, a camera photo, one of twelve presets or a solid colour. SaveImageTask then writes
 * either the untouched sourceBitmap or a snapshot of finalView as a PNG under Photos and opens
 * EditorActivity with request code 30. onActivityResult sends each returning picker, gallery and
 * camera result to the shared loading path (loadBitmap, then showImage); isProcessing and isLocked
 * are shared guards across these handlers.
 */
package com.evnonex.bodystyleforman.cutndcrop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.activities.EditorActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Receives picker results through onImagesChosen and onError after multiPicker.submit is called
 * from onActivityResult.
 */
public class ImageMerseActivity extends AppCompatActivity implements View.OnClickListener, ImagePickerCallback {

    /**
     * Only files whose canonical path lies under this directory are deleted by onBackPressed.
     */
    public static String backgroundRemoverDir = Environment.getExternalStorageDirectory() + "/BackgroundRemover/";
    RelativeLayout galleryLayout;
    /**
     * previewWidth and previewHeight are written by computeScaledSize and read by
     * decodeRotatedBitmap, so they always describe the most recently measured image.
     */
    int screenWidth, previewWidth, previewHeight, sdkVersion;
    public float rotation;
    public Uri fileUri;
    public String filePath;
    View layoutView;
    Display display;
    ProgressDialog progressDialog;
    Bitmap sourceBitmap = null;
    Bitmap cachedBitmap = null;
    /**
     * Holds the drawable resource id of the chosen preset, or -1 when the background is not a
     * preset, so that tapping the same preset again does nothing.
     */
    int selectedBackground = -1;
    String mersePath = null;
    private ImageView backImage;
    /**
     * defaultSize is set to the screen width in onCreate and is the target length for an image's
     * longer side.
     */
    private int galleryRequestCode = 1, defaultSize;
    public Uri imageUri = null;
    private Context context;
    private LinearLayout effectsLayout;
    private TextView seekText;
    private SeekBar seekBar;
    public int fillColor = Color.YELLOW;
    private int seekMin = 100, seekMax = 255;
    private float contrast = 1.0f, brightness = 0.0f;
    public int unusedColor = Color.WHITE;
    /**
     * When true, saving copies sourceBitmap as it is instead of capturing the composed finalView.
     */
    private boolean useOriginal = true;
    private RelativeLayout finalView;
    private FrameLayout imageFrame;
    private com.kbeanie.multipicker.api.ImagePicker multiPicker;
    private InterstitialAd interstitialAd;
    /**
     * While isLocked is true, the click handlers return at once and the background panel consumes
     * touches.
     */
    private boolean isProcessing = false, isLocked = false;

    /**
     * Builds an ARGB_8888 bitmap of the given size filled entirely with one colour; the colour
     * picker uses it to make a square background of screen width.
     */
    private Bitmap createColorBitmap(int color, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas();
        c.setBitmap(b);
        c.drawColor(color);
        return b;
    }

    /**
     * Decodes in two passes. The first reads only the bounds and picks a power-of-two sample size;
     * the second decodes at that size. A matrix then scales the result to exactly previewWidth by
     * previewHeight and rotates it by the given degree, and a mutable copy is returned.
     */
    private Bitmap decodeRotatedBitmap(String path, float degree) {
        Bitmap bitmap = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (FileInputStream fs = new FileInputStream(path)) {
            BitmapFactory.decodeStream(fs, null, o);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            return null;
        }
        // A failed bounds decode leaves both dimensions non-positive, so such a file is rejected
        // here.
        if (o.outWidth <= 0 && o.outHeight <= 0) {
            return null;
        }
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Keeps halving while half the width still exceeds previewWidth. Example: a width of 4000
        // with previewWidth 1080 gives one halving to 2000 and stops because 1000 <= 1080, so
        // scale is 2.
        while (true) {
            if (width_tmp / 2 <= previewWidth) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        // These ratios map the sampled size onto the preview size; in the example above, ratioX is
        // 1080 / 2000 = 0.54.
        float ratioX = (float) previewWidth / width_tmp;
        float ratioY = (float) previewHeight / height_tmp;

        // decode with inSampleSize
        o.inJustDecodeBounds = false;
        o.inDither = false;
        o.inSampleSize = scale;
        o.inScaled = false;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;

        try (FileInputStream fs = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(fs, null, o);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(ratioX, ratioY);
        // The rotation is applied after the scaling, so for 90 or 270 degrees the returned bitmap
        // is previewHeight wide and previewWidth tall.
        matrix.postRotate(degree);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * The file is named by the current time in whole seconds, so two saves within the same second
     * write the same file. The path is returned even when writing fails, which is why openEditor
     * checks that the file exists.
     */
    private String saveBitmapToPhotos(Bitmap bitmap) {
        String saveDir = Environment.getExternalStorageDirectory() + "/Photos/";
        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = dir + "/" + System.currentTimeMillis() / 1000 + ".png";
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Looks up the DATA column for the URI; a null cursor, an empty result or a missing column all
     * end in the catch, and null is returned.
     */
    private String getRealPathFromUri(Uri uri) {
        String result = null;

        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
            cursor.close();
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Shown while the multi picker processes submitted data; onImagesChosen and onError dismiss it
     * through hideProgress.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Downloading file");
        progressDialog.setMessage("please wait.");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Inflates a new background panel each time and replaces whatever galleryLayout held before.
     */
    private void showBackgroundLayout() {
        layoutView = getLayoutInflater()
                .inflate(R.layout.backgroundlayout, null);
        galleryLayout.removeAllViews();
        galleryLayout.addView(layoutView);
        galleryLayout.setVisibility(View.VISIBLE);

        layoutView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isLocked) {
                    return true;
                }
                return false;
            }
        });

    }


    /**
     * The catch also covers the case where progressDialog was never created because showProgress
     * was not called.
     */
    private void hideProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the layout with the button's tag as an integer. Tag 1 removes the background, 2
     * opens the picker, 3 opens the camera, 16 opens the colour picker, and tags 4 to 15 select
     * presets bg1 to bg12.
     */
    public void Bg_gallery_click(View v) {

        if (isLocked) {
            return;
        }

        int btnNum = Integer.parseInt(v.getTag().toString());

        final int[] backgrounds = new int[]{
                R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4,
                R.drawable.bg5, R.drawable.bg6, R.drawable.bg7, R.drawable.bg8,
                R.drawable.bg9, R.drawable.bg10, R.drawable.bg11, R.drawable.bg12
        };

        switch (btnNum) {

            // With no background, saving falls back to the unmodified sourceBitmap.
            case 1:
                backImage.setImageBitmap(null);
                useOriginal = true;
                break;

            case 2:
                useOriginal = false;
                selectedBackground = -1;
                // isProcessing blocks a second picker launch until a result arrives. It is reset
                // in onImagesChosen(), onError(), in the picker and gallery result branches and on
                // RESULT_CANCELED.
                if (!isProcessing) {
                    isProcessing = true;
                    multiPicker.pickImage();
                }
                break;

            case 3:
                selectedBackground = -1;
                useOriginal = false;
                launchCamera();
                break;
            case 16:
                selectedBackground = -1;
                showColorPicker(false);
                useOriginal = false;
                break;
            default:
                // The preset index is tag minus 4, so tag 7 selects backgrounds[3], which is bg4.
                if (selectedBackground == backgrounds[btnNum - 4]) {
                    return;
                }
                try {
                    selectedBackground = backgrounds[btnNum - 4];
                    backImage.setImageResource(selectedBackground);
                    // The frame takes the drawable's intrinsic size, so the captured finalView
                    // matches the background's dimensions.
                    ViewGroup.LayoutParams fr = imageFrame.getLayoutParams();
                    fr.height = backImage.getDrawable().getIntrinsicHeight();
                    fr.width = backImage.getDrawable().getIntrinsicWidth();
                    useOriginal = false;
                } catch (OutOfMemoryError e) {
                    // If memory runs out, the image is cleared rather than left partly loaded.
                    System.gc();
                    backImage.setImageResource(0);
                } catch (Exception e) {
                }
                break;

        }

    }

    /**
     * The photo target is a timestamped JPEG in the external storage root. fileUri is kept in the
     * instance state so that request code 2 can still find the file if the activity is recreated
     * while the camera is open.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // create a file to save the image
        fileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), String.valueOf(System.currentTimeMillis()) + ".jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
        startActivityForResult(intent, 2);
    }


    /**
     * Handles tags from the layout: 1 clears the preset selection, 2 opens the background panel
     * and 3 starts saving.
     */
    public void Onclick_merse(View v) {

        if (isLocked) {
            return;
        }

        int buttonNum = Integer.parseInt(v.getTag().toString());

        switch (buttonNum) {

            case 1:
                selectedBackground = -1;
                break;
            case 2:
                selectedBackground = -1;
                showBackgroundLayout();

                break;

            case 3:
                new SaveImageTask().execute(new Void[0]);
                break;
            default:
                break;

        }
    }

    /**
     * Decodes at full resolution with no sampling or rotation; the first pass only confirms that
     * the file can be opened. The result is a mutable ARGB_8888 copy, or null.
     */
    private Bitmap decodeBitmap(String path) {
        Bitmap bitmap = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (FileInputStream fs = new FileInputStream(path)) {
            BitmapFactory.decodeStream(fs, null, o);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            return null;
        }

        o.inJustDecodeBounds = false;
        o.inDither = false;
        o.inScaled = false;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (FileInputStream fs = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(fs, null, o);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        if (bitmap != null) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        return bitmap;
    }

    /**
     * Works depth first: each child is removed before its parent, and the media-store entry for
     * each child is then cleared by path.
     */
    public void deleteRecursive(File fileOrDirectory) {


        try {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                    deleteMediaEntry(child.getPath());
                }

            // rename before deleting so the old path is released at once
            File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
            fileOrDirectory.renameTo(to);
            to.delete();
        } catch (Exception e) {
            // This fallback also runs when listFiles returns null and the loop throws, so the top
            // entry is still renamed and deleted.
            if (fileOrDirectory.exists()) {
                File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
                fileOrDirectory.renameTo(to);
                to.delete();
            }
        }


    }

    /**
     * A null path and an unsupported extension produce different messages; only paths that pass
     * isImageFile are decoded and placed as the background.
     */
    private void showImage(String path) {
        if (path != null) {
            if (isImageFile(path)) {
                Bitmap bitmap = loadBitmap(path);
                if (bitmap != null) {
                    backImage.setImageBitmap(bitmap);
                    ViewGroup.LayoutParams fr = imageFrame.getLayoutParams();
                    fr.height = backImage.getDrawable().getIntrinsicHeight();
                    fr.width = backImage.getDrawable().getIntrinsicWidth();
                }
            } else {
                Toast.makeText(context, "Image format not supported..", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "unsupported media file.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Only the first chosen image is used; an empty list throws inside the try and shows the
     * "Unsupported file." message.
     */
    @Override
    public void onImagesChosen(final List<ChosenImage> images) {
        hideProgress();
        try {
            isProcessing = false;
            showImage(images.get(0).getOriginalPath());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Unsupported file.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens with the last chosen colour. Cancelling keeps the previous background, while OK
     * replaces it with a square of that colour.
     */
    void showColorPicker(boolean alphaSupport) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, fillColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                fillColor = color;
                Bitmap drawBitmap = createColorBitmap(fillColor, screenWidth, screenWidth);
                if (drawBitmap != null) {
                    backImage.setImageBitmap(drawBitmap);
                    ViewGroup.LayoutParams fr = imageFrame.getLayoutParams();
                    fr.height = backImage.getDrawable().getIntrinsicHeight();
                    fr.width = backImage.getDrawable().getIntrinsicWidth();
                }
            }
        });
        dialog.show();
    }

    /*
     * Checking file is image or not
     */
    public boolean isImageFile(String path) {
        // The check is case-insensitive and relies only on the extension, so content URIs without
        // one return false.
        if ((path.toLowerCase(Locale.getDefault()).endsWith(".jpg")) || (path.toLowerCase(Locale.getDefault()).endsWith(".png"))
                || (path.toLowerCase(Locale.getDefault()).endsWith(".bmp")) || (path.toLowerCase(Locale.getDefault()).endsWith(".jpeg"))) {
            return true;
        }
        return false;
    }


    /**
     * load bitmap from the path
     */

    public Bitmap loadBitmap(String path) {

        Bitmap bitmap = null;
        if (path != null) {
            try {
                rotation = getExifRotation(path);
                computeScaledSize(path);

                bitmap = decodeRotatedBitmap(path, rotation);
                if (bitmap == null) {
                    Toast.makeText(getApplicationContext(), "Image format not supported", Toast.LENGTH_SHORT)
                            .show();
                    return null;
                }

            } catch (OutOfMemoryError e) {
                Toast.makeText(getApplicationContext(), "Insufficient memory, please free some memory space", Toast.LENGTH_SHORT)
                        .show();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Image format not supported", Toast.LENGTH_SHORT)
                        .show();
            }
        }
        return bitmap;
    }

    /**
     * Only the three pure rotations are mapped; any other orientation, including mirrored ones,
     * and any read error give 0.
     */
    private float getExifRotation(String path) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /*
     * View width and hight for specified image and frame
     */

    private void computeScaledSize(String path) {

        float sc = 1.0f;
        float tw, th;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float dw = options.outWidth;
        float dh = options.outHeight;
        if (dw / dh > 1.0f) {
            sc = defaultSize / dw;
            tw = defaultSize;
            th = sc * dh;
        } else {
            sc = defaultSize / dh;
            th = defaultSize;
            tw = sc * dw;
        }
        previewWidth = (int) tw;
        previewHeight = (int) th;
    }

    /**
     * Asks the media scanner to refresh its record for this path, for example after a file has
     * been removed directly.
     */
    public void scanMediaFile(String path) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(path));
        scanFileIntent.setData(contentUri);
        sendBroadcast(scanFileIntent);
    }

    /**
     * If the media store has a row for the path, that row is deleted through the content resolver.
     * Otherwise the file is deleted directly and a rescan is requested.
     */
    public void deleteMediaEntry(String filePath) {

        String[] projection = {MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = {filePath};
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null, null);
        } else {
            File file = new File(filePath);
            file.delete();
            scanMediaFile(filePath);
        }
        c.close();
    }

    /**
     * Clears the picker guard so that the picker can be opened again.
     */
    @Override
    public void onError(String errorMessage) {
        hideProgress();
        isProcessing = false;

    }
    /**
     * Used for content URIs from the photos provider, which give no file path. The stream is
     * decoded on a worker thread, saved as a PNG under Photos and then shown through showImage.
     */
    private class StreamSaveTask extends AsyncTask {
        ProgressDialog progressDialog;
        InputStream inputStream = null;

        public StreamSaveTask(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Downloading file");
            progressDialog.setMessage("please wait.");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        /**
         * Any decode or close error returns null; a null path then reaches showImage and shows the
         * unsupported media message.
         */
        protected String decodeAndSave(Void... params) {

            try {
                Bitmap b = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                return saveBitmapToPhotos(b);
            } catch (Exception e) {
            }

            return null;
        }

        /**
         * Stores the saved path in filePath before showing it.
         */
        protected void showSavedImage(String savedPath) {
            super.onPostExecute(savedPath);
            try {
                progressDialog.dismiss();
                filePath = savedPath;
                showImage(filePath);
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Adapts the raw AsyncTask signature to the typed helper; the same applies to
            // onPostExecute below.
            return decodeAndSave((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showSavedImage((String) o);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: Picker.PICK_IMAGE_DEVICE is the multi picker, galleryRequestCode (1) is the gallery, 2 is the
        // camera and 30 is the editor. Code 30 is checked outside the RESULT_OK block, so the
        // interstitial shows whatever the editor returned.
        if (resultCode == Activity.RESULT_OK) {

            // Results without data show a message here. Otherwise the data goes to multiPicker,
            // which answers through onImagesChosen or onError.
            if (resultCode == Activity.RESULT_OK && requestCode == Picker.PICK_IMAGE_DEVICE) {
                // The picker calls back neither way for a result without data.
                if (data == null) {
                    Toast.makeText(context, "unsupported media file.", Toast.LENGTH_SHORT).show();
                    isProcessing = false;
                    return;
                }
                showProgress();
                if (multiPicker == null) {
                    multiPicker = new com.kbeanie.multipicker.api.ImagePicker(this);
                    multiPicker.setImagePickerCallback(this);
                }
                multiPicker.submit(data);
            }

            // Gallery results are resolved in one of three ways: by parsing the URI string, by
            // copying the stream for photos-provider URIs, or by a media-store lookup.
            if (requestCode == galleryRequestCode) {
                if (data == null) {
                    Toast.makeText(context, "unsupported media file.", Toast.LENGTH_SHORT).show();
                    isProcessing = false;
                    return;
                }
                Uri selectedImage = data.getData();

                if (isImageFile(selectedImage.toString())) {
                    String decodeuri = URLDecoder.decode(selectedImage.toString());
                    try {
                        String pathurl = decodeuri.split("//")[1];
                        String scndpath = pathurl.substring(pathurl.indexOf("/") + 1);
                        filePath = "/" + scndpath;
                    } catch (Exception e) {
                        filePath = null;
                    }
                } else if (selectedImage.toString().startsWith("content://com.google.android.apps.photos.content")) {

                    InputStream inputStream = null;

                    try {
                        inputStream = getContentResolver().openInputStream(selectedImage);
                        new StreamSaveTask(inputStream).execute(new Void[0]);
                    } catch (Exception exception) {
                        Toast.makeText(context, "unsupported media file.", Toast.LENGTH_SHORT).show();
                        isProcessing = false;
                        return;
                    }

                    isProcessing = false;
                    return;

                } else {
                    try {
                        filePath = getRealPathFromUri(selectedImage);
                    } catch (Exception e) {
                        filePath = null;
                    }
                }
                showImage(filePath);
                isProcessing = false;
            }

            // Loads the camera photo only if its file exists; if it is missing, nothing is shown.
            if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
                // load the captured camera photo as background
                try {
                    if (fileUri != null) {
                        if (new File(fileUri.getPath()).exists()) {
                            String path = fileUri.getPath();
                            if (path != null) {
                                Bitmap bitmap = loadBitmap(path);
                                if (bitmap != null) {
                                    backImage.setImageBitmap(bitmap);
                                    ViewGroup.LayoutParams fr = imageFrame.getLayoutParams();
                                    fr.height = backImage.getDrawable().getIntrinsicHeight();
                                    fr.width = backImage.getDrawable().getIntrinsicWidth();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Please try again.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Please try again.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        }
        // Clears the guard for any cancelled result so that the picker can be opened again.
        if (resultCode == RESULT_CANCELED) {
            isProcessing = false;
        }

        if (requestCode == 30) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Removes the incoming picture's file only when it lies inside backgroundRemoverDir. A null
     * imageUri throws inside the try, and going back still proceeds.
     */
    @Override
    public void onBackPressed() {
        try {
            File target = new File(imageUri.getPath());
            if (isInsideDir(target, backgroundRemoverDir)) {
                deleteRecursive(target);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Requiring a separator after the base stops
     * a sibling such as "/BackgroundRemoverX/a.png" from matching "/BackgroundRemover".
     */
    private boolean isInsideDir(File file, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Does nothing beyond the lock check.
     */
    @Override
    public void onClick(View v) {
        if (isLocked) {
            return;
        }
    }

    /**
     * The screen width must be read before any image is loaded, because it sets defaultSize for
     * computeScaledSize.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_merse);


        finalView = findViewById(R.id.finalview);

        imageFrame = findViewById(R.id.imageframe);
// get screen dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        defaultSize = screenWidth;

        context = this;
        backImage = findViewById(R.id.backframe);

        galleryLayout = findViewById(R.id.gallery);
        galleryLayout.setVisibility(View.GONE);

        effectsLayout = findViewById(R.id.effects_seeklayout);
        effectsLayout.setVisibility(View.GONE);
        seekText = findViewById(R.id.seek_txt);
        sdkVersion = Build.VERSION.SDK_INT;


        seekBar = findViewById(R.id.effects_seek);


        // The picker is created here so the picker button can use it before any result arrives.
        // The multi picker branch rebuilds it only if it is null.
        multiPicker = new com.kbeanie.multipicker.api.ImagePicker(this);
        // The picker only needs the original path, so thumbnails and metadata are not generated.
        multiPicker.shouldGenerateThumbnails(false);
        multiPicker.shouldGenerateMetadata(false);
        multiPicker.setImagePickerCallback(this);


        if (imageUri == null) {
            try {
                // Getting intent image
                Intent imageIntent = getIntent();
                mersePath = imageIntent.getExtras().getString("pathformerse");
                imageUri = Uri.parse(imageIntent.getExtras().getString("uriformerse"));
            } catch (Exception e) {
            }
        }


        // The activity finishes only when a URI arrived but the picture could not be decoded;
        // without a URI it continues with a null sourceBitmap.
        if (imageUri != null) {
            if (mersePath != null) {
                sourceBitmap = decodeBitmap(mersePath);
            }
            if (sourceBitmap == null) {
                finish();
            }
        }
        ((ImageView) findViewById(R.id.merse_picture)).setImageBitmap(sourceBitmap);


        findViewById(R.id.bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedBackground = -1;
                showBackgroundLayout();

            }
        });


        // Starts the same save-and-edit flow as tag 3 of Onclick_merse.
        findViewById(R.id.donefinal)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SaveImageTask().execute(new Void[0]);
                    }
                });



        display = getWindowManager().getDefaultDisplay();
    }



    private class SaveImageTask extends AsyncTask {

        ProgressDialog progressDialog;
        String savedPath;
        Bitmap capturedBitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ImageMerseActivity.this);
            progressDialog.setMessage("Please wait, saving image.");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The composed view is captured here on the UI thread; the worker only saves it.
            if (!useOriginal) {
                // The drawing cache must be built on the UI thread, which is why the capture
                // happens here rather than in the worker.
                finalView.setDrawingCacheEnabled(true);
                finalView.buildDrawingCache(true);
                capturedBitmap = finalView.getDrawingCache();
            }

        }


        /**
         * Runs on the worker thread. The result is the saved file of the composed picture when a
         * bitmap was obtained and null otherwise. With useOriginal, sourceBitmap must be non-null.
         */
        protected String computeSavedPath(Void... params) {

            Bitmap returnBitmap = null;
            if (useOriginal) {
                returnBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                returnBitmap = capturedBitmap;
            }


            if (returnBitmap != null) {
                savedPath = saveBitmapToPhotos(returnBitmap);
            }
            return savedPath;

        }

        /**
         * Opens the editor only if the saved file exists, passing its path as "srcPath", the mode
         * "merse" and its file URI. Request code 30 makes onActivityResult show the interstitial
         * ad when the editor returns.
         */
        protected void openEditor(String savedPath) {
            super.onPostExecute(savedPath);
            progressDialog.dismiss();
            if (savedPath != null) {
                File savedImageFile = new File(savedPath);
                if (savedImageFile.exists()) {

                    Uri savedImage = Uri.fromFile(savedImageFile);

                    Intent intent = new Intent(ImageMerseActivity.this, EditorActivity.class);
                    intent.putExtra("srcPath", savedPath);
                    intent.putExtra("crop", "merse");
                    intent.setData(savedImage);
                    startActivityForResult(intent, 30);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return computeSavedPath((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            openEditor((String) o);
        }
    }

    /**
     * Restores the camera target and the incoming picture URI under the same keys used by
     * onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fileUri = savedInstanceState.getParcelable("file_uri");
        imageUri = savedInstanceState.getParcelable("image_uri");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("file_uri", fileUri);
        outState.putParcelable("image_uri", imageUri);
    }

}
