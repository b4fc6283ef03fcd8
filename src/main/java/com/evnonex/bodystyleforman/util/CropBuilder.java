/*
 * Builds an Intent that opens RotateActivity with a Bundle of crop settings stored under fixed
 * string keys, and reads the output URI or an error back out of a result Intent. of() stores the
 * input and output URIs, then withAspectRatio and withOptions add entries to the same Bundle.
 * getIntent or start copies that Bundle into the Intent's extras, so every setting has to be made
 * before starting.
 */
package com.evnonex.bodystyleforman.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.evnonex.bodystyleforman.activities.RotateActivity;

public class CropBuilder {


    /**
     * Collects optional crop settings in its own Bundle, and nothing is sent until withOptions
     * merges it into a builder. Each setter overwrites any earlier value under the same key.
     */
    public static class Options {
        private final Bundle bundle = new Bundle();

        public Bundle getOptions() {
            return this.bundle;
        }

        public void setCompressionQuality(int compressQuality) {
            this.bundle.putInt("com.yalantis.ucrop.CompressionQuality", compressQuality);
        }

        public void setCompressFormat(Bitmap.CompressFormat format) {
            this.bundle.putString("com.yalantis.ucrop.CompressionFormatName", format.name());
        }

        public void setHideBottomControls(boolean hideBottomControls) {
            this.bundle.putBoolean("com.yalantis.ucrop.HideBottomControls", hideBottomControls);
        }

        public void setFreeStyleCrop(boolean isFreeStyleCrop) {
            this.bundle.putBoolean("com.yalantis.ucrop.FreeStyleCrop", isFreeStyleCrop);
        }

        /**
         * Alias that writes the same key as setFreeStyleCrop, just as setHideControls writes the
         * same key as setHideBottomControls.
         */
        public void setFreeStyleCropEnabled(boolean enabled) {
            setFreeStyleCrop(enabled);
        }

        public void setHideControls(boolean hide) {
            setHideBottomControls(hide);
        }

        /**
         * Width and height go to two separate keys, and no range check is made here.
         */
        public void setMaxResultSize(int width, int height) {
            this.bundle.putInt("com.yalantis.ucrop.MaxSizeX", width);
            this.bundle.putInt("com.yalantis.ucrop.MaxSizeY", height);
        }
    }

    /**
     * Everything put here becomes an Intent extra when getIntent runs.
     */
    private Bundle options = new Bundle();
    /**
     * There is one Intent per builder, so repeated getIntent calls refill and return the same
     * object.
     */
    private Intent intent = new Intent();

    public static CropBuilder of(Uri imageUri, Uri destinationUri) {
        return new CropBuilder(imageUri, destinationUri);
    }

    /**
     * Private, so instances come only from of().
     */
    private CropBuilder(Uri imageUri, Uri destinationUri) {
        this.options.putParcelable("com.yalantis.ucrop.InputUri", imageUri);
        this.options.putParcelable("com.yalantis.ucrop.OutputUri", destinationUri);
    }

    /**
     * Stores the ratio as two floats, for example 16 and 9 for a wide crop, and a later call
     * replaces both values.
     */
    public CropBuilder withAspectRatio(float x, float y) {
        this.options.putFloat("com.yalantis.ucrop.AspectRatioX", x);
        this.options.putFloat("com.yalantis.ucrop.AspectRatioY", y);
        return this;
    }

    /**
     * 0/0 keeps the source picture's aspect ratio.
     */
    public CropBuilder useSourceAspectRatio() {
        return withAspectRatio(0, 0);
    }

    /**
     * putAll copies every entry of the Options bundle, and on a key clash the Options value
     * replaces what the builder already held.
     */
    public CropBuilder withOptions(Options options) {
        this.options.putAll(options.getOptions());
        return this;
    }

    /**
     * setClass points the Intent at RotateActivity, and putExtras copies the builder's entries as
     * they are at call time, so options set afterwards need another getIntent call.
     */
    public Intent getIntent(Context context) {
        this.intent.setClass(context, RotateActivity.class);
        this.intent.putExtras(this.options);
        return this.intent;
    }

    /**
     * Uses request code 69, which the caller's result handling must match to recognise the crop
     * result.
     */
    public void start(Activity activity) {
        startForResult(activity, 69);
    }

    public void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(getIntent(activity), requestCode);
    }

    /**
     * Reads back the parcelable under the same output key the constructor wrote, and gives null if
     * the result has no such extra.
     */
    public static Uri getOutputUri(Intent intent) {
        return (Uri) intent.getParcelableExtra("com.yalantis.ucrop.OutputUri");
    }

    /**
     * Returns the Throwable stored as a serializable extra under the error key, or null when none
     * was put.
     */
    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra("com.yalantis.ucrop.Error");
    }
}
