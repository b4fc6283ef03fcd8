/*
 * Shows two photo cells and builds a side-by-side PNG collage from them. A tap on a cell stores
 * that cell's index in pickingCell and then starts the picker. The result comes back through
 * onActivityResult to the picker, which calls onImagesChosen or onError. A successful choice
 * decodes a reduced copy for display and keeps the file path in cellPaths. Save decodes both paths
 * again, fits each photo into its half of a white 1024x512 canvas, writes the PNG and finishes
 * with the file's path.
 */
package com.electronics.templates.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.Constants;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The collage screen: a template of two photo cells side by side. A tap on a cell picks its photo;
 * Save draws both into one PNG in the app folder and returns its path as STORED_FILE_PATH.
 */
public class TemplateMainActivity extends AppCompatActivity implements ImagePickerCallback {

    /**
     * Used both as the decode target in decodeScaled and as the side of each square half, so the
     * collage is 2 * 512 by 512.
     */
    private static final int CELL_SIZE = 512;

    private ImagePicker imagePicker;
    private ImageView[] cells;
    /**
     * Holds one entry per cell and stays null until that cell gets a photo that decodes;
     * saveCollage works from these paths, not from the shown bitmaps.
     */
    private final String[] cellPaths = new String[2];
    /**
     * Holds the cell index set by the last tap; onImagesChosen reads it, so it must be set before
     * pickImage runs.
     */
    private int pickingCell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_main);
        // Thumbnails and metadata are turned off because only the original path is used.
        imagePicker = new ImagePicker(this);
        imagePicker.shouldGenerateThumbnails(false);
        imagePicker.shouldGenerateMetadata(false);
        imagePicker.setImagePickerCallback(this);

        cells = new ImageView[]{findViewById(R.id.template_cell_left),
                findViewById(R.id.template_cell_right)};
        for (int i = 0; i < cells.length; i++) {
            final int cell = i;
            cells[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickingCell = cell;
                    imagePicker.pickImage();
                }
            });
        }
        findViewById(R.id.template_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCollage();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and cancelled picks, are ignored here apart from the super call.
        if (requestCode == Picker.PICK_IMAGE_DEVICE && resultCode == RESULT_OK) {
            imagePicker.submit(data);
        }
    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // Only the first chosen image is used.
        String path = list.get(0).getOriginalPath();
        Bitmap bitmap = decodeScaled(path);
        if (bitmap == null) {
            Toast.makeText(this, "Image format not supported..", Toast.LENGTH_SHORT).show();
            return;
        }
        // The path is stored only after a successful decode, so a failed pick keeps the cell's
        // earlier photo and path.
        cellPaths[pickingCell] = path;
        cells[pickingCell].setImageBitmap(bitmap);
    }

    @Override
    public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void saveCollage() {
        // Both cells must have a photo before anything is drawn or written.
        if (cellPaths[0] == null || cellPaths[1] == null) {
            Toast.makeText(this, "Pick a photo for both cells", Toast.LENGTH_SHORT).show();
            return;
        }
        Bitmap collage = Bitmap.createBitmap(CELL_SIZE * 2, CELL_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collage);
        // White shows in the margins left when a photo's aspect ratio does not match the square
        // half.
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < 2; i++) {
            Bitmap photo = decodeScaled(cellPaths[i]);
            // A photo that no longer decodes leaves its half white instead of stopping the save.
            if (photo == null) {
                continue;
            }
            // Fits the photo into its square half, centred.
            float scale = Math.min((float) CELL_SIZE / photo.getWidth(), (float) CELL_SIZE / photo.getHeight());
            int w = Math.round(photo.getWidth() * scale);
            int h = Math.round(photo.getHeight() * scale);
            // Example: a 1000x750 decode gives scale 0.512 and a 512x384 rectangle, so left = i *
            // 512 and top = (512 - 384) / 2 = 64.
            int left = i * CELL_SIZE + (CELL_SIZE - w) / 2;
            int top = (CELL_SIZE - h) / 2;
            canvas.drawBitmap(photo, null, new Rect(left, top, left + w, top + h), null);
            photo.recycle();
        }
        File dir = new File(Constants.appDirPath);
        // The result of mkdirs is not checked; if the folder cannot be created, the stream below
        // fails and the catch reports it.
        dir.mkdirs();
        // The millisecond timestamp keeps each save from overwriting earlier collages.
        File file = new File(dir, "Collage_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            collage.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not save the collage", Toast.LENGTH_SHORT).show();
            return;
        } finally {
            // Runs on both paths, including the early return in the catch, so the large canvas
            // bitmap is always released.
            collage.recycle();
        }
        // Reached only after a successful write, so the caller gets a path to a complete file.
        setResult(RESULT_OK, new Intent().putExtra("STORED_FILE_PATH", file.getAbsolutePath()));
        finish();
    }

    /**
     * Decodes the picture at about cell size (a power-of-two sample size); null when it is no
     * image.
     */
    private Bitmap decodeScaled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Example: for 4000x3000 the sample goes 1, 2, 4 and stops before 8 (4000/8 = 500 < 512),
        // so the decode is about 1000x750. The loop only doubles while both halved sides stay at
        // least 512.
        int sample = 1;
        while (options.outWidth / (sample * 2) >= CELL_SIZE && options.outHeight / (sample * 2) >= CELL_SIZE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
