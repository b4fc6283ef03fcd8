/*
 * Lets the user rotate and crop a picture, then writes the result to a given destination. Every
 * setting is read from intent extras whose keys are EXTRA_PREFIX plus a suffix. onCreate decodes
 * the whole input into sourceBitmap and keeps outputUri for saveAndFinish. The turn and done
 * buttons act on the same crop view. openInput and openOutput choose between plain file streams
 * and the content resolver based on the Uri scheme. Both loading and saving failures go through
 * finishWithError, so the caller receives a single error result code either way.
 */
package com.evnonex.bodystyleforman.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evnonex.bodystyleforman.R;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The editor's rotate screen, started by CropBuilder for request 69 with the uCrop-style extras.
 * It shows the input picture under a crop frame of the asked aspect ratio (0/0: the picture's own),
 * which FreeStyleCrop lets the user reshape, and turns both by 90 degrees per tap. Done writes the
 * turned picture cut to the frame to the output Uri in the asked format and quality, no larger than
 * the asked max size, and returns RESULT_OK with the output Uri; a failure returns 96 with the
 * Throwable. Cancel returns RESULT_CANCELED.
 */
public class RotateActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept apart from RESULT_OK (-1) and RESULT_CANCELED (0) so the caller can tell a failure from
     * a cancel.
     */
    private static final int RESULT_ERROR = 96;
    /**
     * Callers must build their extra keys as this prefix, a dot and the name, or the extras read
     * back as defaults.
     */
    private static final String EXTRA_PREFIX = "com.yalantis.ucrop";

    private CropImageView rotateImage;
    private Bitmap sourceBitmap;
    private Uri outputUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rotate);
        rotateImage = findViewById(R.id.rotate_image);
        findViewById(R.id.rotate_turn).setOnClickListener(this);
        findViewById(R.id.rotate_done).setOnClickListener(this);
        findViewById(R.id.rotate_cancel).setOnClickListener(this);
        // With this flag the screen offers only done and cancel.
        if (getIntent().getBooleanExtra(EXTRA_PREFIX + ".HideBottomControls", false)) {
            findViewById(R.id.rotate_turn).setVisibility(View.GONE);
        }

        Uri inputUri = getIntent().getParcelableExtra(EXTRA_PREFIX + ".InputUri");
        outputUri = getIntent().getParcelableExtra(EXTRA_PREFIX + ".OutputUri");
        try {
            // Missing Uris are turned into an exception here so they reach the same error result
            // as a bad picture.
            if (inputUri == null || outputUri == null) {
                throw new IllegalArgumentException("Input or output Uri missing");
            }
            // The stream is closed in the finally block even if decoding throws.
            InputStream in = openInput(inputUri);
            try {
                sourceBitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            // decodeStream returns null for data it cannot decode, which is reported as an
            // IOException naming the Uri.
            if (sourceBitmap == null) {
                throw new IOException("Unreadable picture: " + inputUri);
            }
        } catch (Exception e) {
            finishWithError(e);
            // Returning here keeps the view from being set up after the activity has already
            // finished.
            return;
        }
        rotateImage.setImageBitmap(sourceBitmap);
        float ratioX = getIntent().getFloatExtra(EXTRA_PREFIX + ".AspectRatioX", 0);
        // Both default to 0, and a ratio is applied only when both values are positive, so 0/0
        // keeps the picture's own shape.
        float ratioY = getIntent().getFloatExtra(EXTRA_PREFIX + ".AspectRatioY", 0);
        if (ratioX > 0 && ratioY > 0) {
            // Float ratios are scaled by 1000 and rounded to the integers setCustomRatio takes,
            // for example 1.5:1 becomes 1500:1000, keeping three decimals.
            rotateImage.setCustomRatio(Math.round(ratioX * 1000), Math.round(ratioY * 1000));
        }
        // Free mode is set after the ratio.
        if (getIntent().getBooleanExtra(EXTRA_PREFIX + ".FreeStyleCrop", false)) {
            rotateImage.setCropMode(CropImageView.CropMode.FREE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rotate_turn) {
            // Each tap adds another 90 degrees; the turn is applied to the crop when saving.
            rotateImage.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
        } else if (id == R.id.rotate_done) {
            saveAndFinish();
        } else if (id == R.id.rotate_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Scales the turned and cut picture down to MaxSizeX x MaxSizeY when both are given and it is larger,
     * then compresses it to the output Uri.
     */
    private void saveAndFinish() {
        try {
            Bitmap result = rotateImage.getCroppedBitmap();
            int maxX = getIntent().getIntExtra(EXTRA_PREFIX + ".MaxSizeX", 0);
            int maxY = getIntent().getIntExtra(EXTRA_PREFIX + ".MaxSizeY", 0);
            // Scaling happens only when both limits are given and a side exceeds its limit.
            // Example: a 4000x3000 crop with a 1920x1080 limit gives scale min(0.48, 0.36) = 0.36,
            // so the result is 1440x1080.
            if (maxX > 0 && maxY > 0 && (result.getWidth() > maxX || result.getHeight() > maxY)) {
                float scale = Math.min(maxX / (float) result.getWidth(), maxY / (float) result.getHeight());
                // Math.max(1, ...) keeps a very thin crop from rounding a side down to zero.
                result = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(result.getWidth() * scale)),
                        Math.max(1, Math.round(result.getHeight() * scale)), true);
            }
            String formatName = getIntent().getStringExtra(EXTRA_PREFIX + ".CompressionFormatName");
            // A null name falls back to JPEG; an unknown name makes valueOf throw, which the catch
            // turns into an error result.
            Bitmap.CompressFormat format = formatName == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(formatName);
            int quality = getIntent().getIntExtra(EXTRA_PREFIX + ".CompressionQuality", 90);
            OutputStream out = openOutput(outputUri);
            try {
                // A false return from compress is treated as a failure, and the stream is still
                // closed by the finally block.
                if (!result.compress(format, quality, out)) {
                    throw new IOException("Cannot compress the picture");
                }
            } finally {
                out.close();
            }
            // The caller gets back the same output Uri it passed in, under the prefixed key.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PREFIX + ".OutputUri", outputUri));
            finish();
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private InputStream openInput(Uri uri) throws IOException {
        // A Uri without a scheme is treated as a plain file path.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = getContentResolver().openInputStream(uri);
        // A null stream from the resolver becomes an IOException, so it follows the same error
        // path.
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("Cannot write " + uri);
        }
        return out;
    }

    private void finishWithError(Throwable error) {
        // The Throwable travels as a Serializable extra under the prefixed Error key.
        setResult(RESULT_ERROR, new Intent().putExtra(EXTRA_PREFIX + ".Error", error));
        finish();
    }
}
