/*
 * Shows the source image in a GPU preview and lets the user tune one adjustment at a time with a
 * single seek bar, then writes the filtered result to a file. A label tap in onClick picks a tool:
 * it highlights that label, sets the bar range and the mode flags, and hands a new filter to
 * applyFilter. applyFilter swaps the filter and its adjuster only when the filter class changes.
 * onProgressChanged reads the shared flags to turn bar positions into adjuster intensity. Saving
 * runs in SaveImageTask off the UI thread, and its result either reloads the preview or ends the
 * screen through AdjustCallback.
 */
package com.evnonex.bodystyleforman.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.util.FilterProvider;
import com.evnonex.bodystyleforman.util.FilterProvider.FilterAdjuster;
import com.evnonex.bodystyleforman.util.FilterProvider.FilterType;

import java.io.File;
import java.lang.ref.WeakReference;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class AdjustFragment extends FileFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    @BindView(R.id.text_brightness) TextView txtBrightness;
    @BindView(R.id.text_contrast) TextView txtContrast;
    @BindView(R.id.text_saturation) TextView txtSaturation;
    @BindView(R.id.text_hue) TextView txtHue;
    @BindView(R.id.text_sharpen) TextView txtSharpen;
    @BindView(R.id.text_highlights) TextView txtHighlights;
    @BindView(R.id.text_shadows) TextView txtShadows;
    @BindView(R.id.text_vignette) TextView txtVignette;
    @BindView(R.id.img_done) ImageView imgDone;
    @BindView(R.id.img_clear) ImageView imgClear;
    @BindView(R.id.img_adjust_done) ImageView imgAdjustDone;
    @BindView(R.id.img_adjust_clear) ImageView imgAdjustClear;
    @BindView(R.id.adjustLayout) RelativeLayout adjustLayout;
    @BindView(R.id.adjust_seekbar)
    AppCompatSeekBar adjustSeekBar;
    @BindView(R.id.gpuimage)
    GPUImageView mGPUImageView;
    private Context context;
    private Uri imageUri;
    /**
     * Filter currently on the preview; applyFilter compares its class with an incoming filter's
     * class to decide whether to swap.
     */
    private GPUImageFilter filter;
    /**
     * Wraps the current filter and is rebuilt together with it in applyFilter, so
     * onProgressChanged always drives the filter being shown.
     */
    private FilterAdjuster filterAdjuster;
    /**
     * When brightnessMode or contrastMode is set, onProgressChanged adds 25 to the bar value;
     * onClick clears both flags at the start of every tap.
     */
    private boolean brightnessMode;
    private boolean contrastMode;
    /**
     * Bar range for the active tool: 50 for brightness and vignette, 75 for contrast, 100
     * otherwise; applyFilter places the thumb at half of it.
     */
    private int seekBarMax = 100;
    /**
     * Path of the last saved file, set in SaveImageTask.onSaved and handed to deliverResult.
     */
    private String outputPath;
    private KProgressHUD progressHud;
    /**
     * True for a save from img_done, which keeps the screen open on the saved image; false for
     * img_adjust_done, which closes the screen once the save finishes.
     */
    private boolean keepOpenAfterSave;

    private AdjustCallback callback;
    /**
     * Scaled copy of the source, used in onCreateView only to measure the aspect ratio before it
     * is recycled.
     */
    private Bitmap originalBitmap;

    /**
     * Opens the screen on the brightness tool with the same setup as onClick's brightness case:
     * bar max 50, thumb at 25, which the offset turns into intensity 50.
     */
    private void initBrightness() {
        brightnessMode = true;
        seekBarMax = 50;
        selectBrightness();
        applyFilter(FilterProvider.createFilter(context, FilterType.BRIGHTNESS), seekBarMax);
    }

    /**
     * Colours a tool label's text and tints each of its compound drawables; SRC_IN keeps each
     * icon's shape and replaces its colour. Empty drawable slots are null and are skipped.
     */
    private void highlightLabel(TextView textView, int textColor, int iconColor) {
        textView.setTextColor(textColor);
        for (Drawable icon : textView.getCompoundDrawables()) {
            if (icon != null) {
                icon.setColorFilter(new PorterDuffColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN));
            }
        }
    }

    private void applyFilter(GPUImageFilter newFilter, int value) {
        adjustLayout.setVisibility(View.VISIBLE);
        // With integer division the thumb lands at value / 2, so a max of 75 puts it at 37.
        adjustSeekBar.setMax(value);
        adjustSeekBar.setProgress(value / 2);
        try {
            // The filter is replaced when none is set yet or when newFilter has a different class.
            // Tapping the same tool again keeps the current filter object and adjuster, but the
            // bar is still moved back to the middle.
            if (filter == null || (newFilter != null && !filter.getClass().equals(newFilter.getClass()))) {
                filter = newFilter;
                mGPUImageView.setFilter(filter);
                filterAdjuster = new FilterAdjuster(filter);
                // Pushes the midpoint through the same mapping a drag uses, so a new filter starts
                // at the middle intensity; for contrast, progress 37 plus the offset of 25 gives
                // intensity 62.
                onProgressChanged(adjustSeekBar, adjustSeekBar.getProgress(), false);
            }
            mGPUImageView.requestRender();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifies the caller through onDismiss first, then removes this fragment.
     */
    private void closeFragment() {
        if (callback != null) {
            callback.onDismiss();
        }

        // commit() throws IllegalStateException once the activity has saved its state; the
        // fallback still removes the fragment by using commitAllowingStateLoss.
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(AdjustFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(AdjustFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * Same removal as closeFragment, but it reports the saved file path through onImageSaved
     * instead of onDismiss.
     */
    private void deliverResult(String path) {
        if (callback != null) {
            callback.onImageSaved(path);
        }

        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(AdjustFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(AdjustFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * The spinner can't be cancelled, so the user can't dismiss it while SaveImageTask is still
     * writing; hideProgress dismisses it in onSaved.
     */
    private void showProgress() {
        progressHud.setCancellable(false);
        progressHud.setLabel("Please wait...");
        progressHud.setDetailsLabel("");
        progressHud.show();
    }

    /**
     * Returns all eight labels to the unselected colours; runs before closing or saving.
     */
    private void resetLabels() {
        highlightLabel(txtBrightness, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtContrast, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSaturation, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSharpen, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHue, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHighlights, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtShadows, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtVignette, unselectedTextColor, unselectedIconColor);
    }

    /**
     * Each select method repaints all eight labels and gives the selected colour to exactly one of
     * them, so only one tool appears active at a time.
     */
    private void selectVignette() {
        highlightLabel(txtBrightness, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtContrast, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSaturation, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSharpen, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHue, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHighlights, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtShadows, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtVignette, selectedColor, selectedColor);
    }

    private void selectShadows() {
        highlightLabel(txtBrightness, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtContrast, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSaturation, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSharpen, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHue, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHighlights, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtShadows, selectedColor, selectedColor);
        highlightLabel(txtVignette, unselectedTextColor, unselectedIconColor);
    }

    private void selectHighlights() {
        highlightLabel(txtBrightness, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtContrast, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSaturation, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSharpen, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHue, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHighlights, selectedColor, selectedColor);
        highlightLabel(txtShadows, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtVignette, unselectedTextColor, unselectedIconColor);
    }

    private void selectSharpen() {
        highlightLabel(txtBrightness, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtContrast, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSaturation, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSharpen, selectedColor, selectedColor);
        highlightLabel(txtHue, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHighlights, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtShadows, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtVignette, unselectedTextColor, unselectedIconColor);
    }

    private void selectHue() {
        highlightLabel(txtBrightness, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtContrast, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSaturation, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSharpen, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHue, selectedColor, selectedColor);
        highlightLabel(txtHighlights, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtShadows, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtVignette, unselectedTextColor, unselectedIconColor);
    }

    private void selectSaturation() {
        highlightLabel(txtBrightness, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtContrast, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSaturation, selectedColor, selectedColor);
        highlightLabel(txtSharpen, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHue, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHighlights, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtShadows, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtVignette, unselectedTextColor, unselectedIconColor);
    }

    private void selectContrast() {
        highlightLabel(txtBrightness, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtContrast, selectedColor, selectedColor);
        highlightLabel(txtSaturation, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSharpen, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHue, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHighlights, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtShadows, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtVignette, unselectedTextColor, unselectedIconColor);
    }

    private void selectBrightness() {
        highlightLabel(txtBrightness, selectedColor, selectedColor);
        highlightLabel(txtContrast, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSaturation, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtSharpen, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHue, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtHighlights, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtShadows, unselectedTextColor, unselectedIconColor);
        highlightLabel(txtVignette, unselectedTextColor, unselectedIconColor);
    }

    private void hideProgress() {
        progressHud.dismiss();
    }

    /**
     * With no callback set, closing and saving still remove the fragment, but nothing is notified.
     */
    public void setAdjustCallback(AdjustCallback callback) {
        this.callback = callback;
    }

    /**
     * seekBarMax and both mode flags are reset before the switch, so a tool that doesn't set
     * them gets a 100-wide bar with no offset in onProgressChanged.
     */
    @Override
    public void onClick(View v) {
        seekBarMax = 100;
        brightnessMode = false;
        contrastMode = false;
        switch (v.getId()) {
            // Saves and keeps the screen open on the saved image for further edits.
            case R.id.img_done:
                keepOpenAfterSave = true;
                new SaveImageTask(AdjustFragment.this).execute();
                break;
            // Same setup as initBrightness.
            case R.id.text_brightness:
                brightnessMode = true;
                seekBarMax = 50;
                selectBrightness();
                applyFilter(FilterProvider.createFilter(context, FilterType.BRIGHTNESS), seekBarMax);
                break;
            // Vignette uses a 50-wide bar with no offset, so its starting intensity is 25.
            case R.id.text_vignette:
                seekBarMax = 50;
                selectVignette();
                applyFilter(FilterProvider.createFilter(context, FilterType.VIGNETTE), seekBarMax);
                break;
            // Shadows, highlights, sharpen, hue and saturation keep the default 100-wide bar and
            // start at intensity 50.
            case R.id.text_shadows:
                selectShadows();
                applyFilter(FilterProvider.createFilter(context, FilterType.HIGHLIGHT_SHADOW), seekBarMax);
                break;
            case R.id.text_highlights:
                selectHighlights();
                applyFilter(FilterProvider.createFilter(context, FilterType.WHITE_BALANCE), seekBarMax);
                break;
            case R.id.text_sharpen:
                selectSharpen();
                applyFilter(FilterProvider.createFilter(context, FilterType.SHARPEN), seekBarMax);
                break;
            case R.id.text_hue:
                selectHue();
                applyFilter(FilterProvider.createFilter(context, FilterType.HUE), seekBarMax);
                break;
            case R.id.text_saturation:
                selectSaturation();
                applyFilter(FilterProvider.createFilter(context, FilterType.SATURATION), seekBarMax);
                break;
            // Contrast gets a 75-wide bar; with the offset, its full range maps to intensities 25
            // to 100.
            case R.id.text_contrast:
                contrastMode = true;
                seekBarMax = 75;
                selectContrast();
                applyFilter(FilterProvider.createFilter(context, FilterType.CONTRAST), seekBarMax);
                break;
            // Discards the adjustments without saving and reports onDismiss.
            case R.id.img_adjust_clear:
                resetLabels();
                closeFragment();
                break;
            // Saves and then closes: onSaved sees keepOpenAfterSave as false and reports the path
            // through onImageSaved.
            case R.id.img_adjust_done:
                keepOpenAfterSave = false;
                resetLabels();
                new SaveImageTask(AdjustFragment.this).execute();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_adjust, container, false);
        ButterKnife.bind(this, rootView);
        // Kept for the FilterProvider.createFilter calls made on each tool tap.
        context = getActivity();
        progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        // Both the srcPath and srcUri arguments are read. The path is decoded only to measure the
        // image; GPUImageView loads the image from the URI.
        String srcPath = getArguments().getString("srcPath");
        imageUri = Uri.parse(getArguments().getString("srcUri"));
        try {
            // If loading fails, originalBitmap stays null and the check below closes the fragment.
            originalBitmap = loadScaledBitmap(srcPath, screenWidth);
        } catch (Exception e) {
            e.printStackTrace();
            originalBitmap = null;
        }
        if (imageUri != null && originalBitmap != null) {
            // The aspect ratio comes from the scaled bitmap, so a 1080x1920 image gives 0.5625,
            // and setRatio sizes the preview to match. Only the ratio is needed, so the bitmap is
            // recycled right away.
            float aspectRatio = (float) originalBitmap.getWidth() / (float) originalBitmap.getHeight();
            recycleBitmap(originalBitmap);

            mGPUImageView.setImage(imageUri);
            mGPUImageView.setRatio(aspectRatio);
        } else {
            // closeFragment does not end this method: listeners are still attached and brightness
            // is still applied on the view being returned.
            closeFragment();
        }

        txtBrightness.setOnClickListener(this);
        txtContrast.setOnClickListener(this);
        txtSaturation.setOnClickListener(this);
        txtHue.setOnClickListener(this);
        txtSharpen.setOnClickListener(this);
        txtHighlights.setOnClickListener(this);
        txtShadows.setOnClickListener(this);
        txtVignette.setOnClickListener(this);
        adjustSeekBar.setOnSeekBarChangeListener(this);
        imgDone.setOnClickListener(this);
        imgClear.setOnClickListener(this);
        imgAdjustClear.setOnClickListener(this);
        imgAdjustDone.setOnClickListener(this);
        // Starts on brightness so that a filter and an adjuster exist before the first drag.
        initBrightness();

        return rootView;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        Log.d("progress value : ", i + "");
        // Brightness and contrast use a shortened seek bar whose values start at 25
        if (brightnessMode || contrastMode) {
            // Brightness's 0..50 becomes 25..75 and contrast's 0..75 becomes 25..100; other tools
            // pass the raw bar value.
            i = 25 + i;
        }
        // filterAdjuster is null only until the first filter swap; the preview is re-rendered in
        // either case.
        if (filterAdjuster != null) {
            filterAdjuster.setIntensity(i);
        }
        mGPUImageView.requestRender();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view is made focusable and given focus so hardware key events reach its key
        // listener.
        View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener((v, keyCode, event) -> {
                // Acts only on key release. A back release is handled like closeFragment,
                // reporting onDismiss and removing the fragment, and returning true marks the
                // release as handled.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (callback != null) {
                            callback.onDismiss();
                        }

                        try {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(AdjustFragment.this).commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                            getActivity().getSupportFragmentManager().beginTransaction().remove(AdjustFragment.this).commitAllowingStateLoss();
                        }
                        return true;
                    }
                }
                return false;
            });
        }
    }

    /**
     * Captures the filtered image and writes it to a file off the UI thread. The fragment is held
     * through a WeakReference, so if the fragment is gone when a step runs, that step does
     * nothing.
     */
    private static class SaveImageTask extends AsyncTask<Void, Void, String> {
        private WeakReference<AdjustFragment> fragmentRef;
        /**
         * Filtered frame read in saveImage; if reading fails it stays null, and the task returns a
         * null path.
         */
        private Bitmap bitmap;

        public SaveImageTask(AdjustFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Runs on the UI thread before the background work, so the spinner appears first.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentRef.get() != null) {
                fragmentRef.get().showProgress();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return saveImage(params);
        }

        protected String saveImage(Void... params) {
            if (fragmentRef.get() != null) {
                try {
                    // Renders the current image with the active filter into a new bitmap.
                    bitmap = fragmentRef.get().mGPUImageView.getGPUImage().getBitmapWithFilterApplied();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (bitmap != null) {
                        // Returns the path that saveBitmap reports, passing Constants.toolAdjust
                        // and 100 along; any exception here gives a null result.
                        return fragmentRef.get().saveBitmap(fragmentRef.get().getActivity(), Constants.toolAdjust, 100, bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }


        /**
         * Handles the save result on the UI thread.
         */
        protected void onSaved(String savedPath) {
            super.onPostExecute(savedPath);
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                try {
                    // A null savedPath makes new File throw NullPointerException, so a failed save
                    // lands in the catch below, which hides the spinner and closes through
                    // onDismiss.
                    fragmentRef.get().imageUri = Uri.fromFile(new File(savedPath));
                    fragmentRef.get().outputPath = savedPath;
                    fragmentRef.get().hideProgress();
                    fragmentRef.get().adjustLayout.setVisibility(View.INVISIBLE);
                    // The preview reloads from the saved file, and a plain GPUImageFilter, whose
                    // class differs from the tool filters, replaces the adjustment so it isn't
                    // applied to the image a second time.
                    fragmentRef.get().mGPUImageView.setImage(fragmentRef.get().imageUri);
                    fragmentRef.get().applyFilter(new GPUImageFilter(), fragmentRef.get().seekBarMax);
                    // Only a save started by img_adjust_done reaches this closing branch; img_done
                    // leaves the screen open on the saved image.
                    if (!fragmentRef.get().keepOpenAfterSave) {
                        if (fragmentRef.get().outputPath != null) {
                            fragmentRef.get().recycleBitmap(fragmentRef.get().originalBitmap);
                            fragmentRef.get().deliverResult(fragmentRef.get().outputPath);
                        } else {
                            fragmentRef.get().closeFragment();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fragmentRef.get().hideProgress();
                    fragmentRef.get().closeFragment();
                }
            }
        }

        /**
         * Delegates to onSaved, which runs here on the UI thread.
         */
        @Override
        protected void onPostExecute(String s) {
            onSaved(s);
        }
    }

    /**
     * onDismiss fires when the screen closes without a result: clear button, back key, failed load
     * or failed save. onImageSaved receives the saved file path.
     */
    public interface AdjustCallback {
        void onDismiss();

        void onImageSaved(String path);
    }
}
