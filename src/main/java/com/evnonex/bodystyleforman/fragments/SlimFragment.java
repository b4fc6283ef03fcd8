/*
 * Lets the user warp a photo, then either save the result or leave without one. onCreateView loads
 * the image named by the "srcPath" argument and shows a blocking progress HUD. One second later
 * pollRunnable hides the HUD and passes the bitmap to WarpView in refine mode. The three tabs
 * switch the WarpView mode and highlight the chosen tab, and holding the compare image turns
 * compare mode on. Done captures the view and writes it to storage in SaveTask, then reports the
 * path through Callback and removes the fragment. Clear, back and every failure report onDismiss
 * and remove the fragment instead.
 */
package com.evnonex.bodystyleforman.fragments;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.wrap.WarpView;

/**
 * The fragment is its own click and touch listener, so one onClick switch on view id and one
 * onTouch handle every bound control.
 */
public class SlimFragment extends FileFragment implements View.OnClickListener, View.OnTouchListener {
    @BindView(R.id.text_slim_refine)
    TextView textRefine;
    @BindView(R.id.text_slim_reshape)
    TextView textReshape;
    @BindView(R.id.text_slim_restore)
    TextView textRestore;
    @BindView(R.id.img_slim_clear)
    ImageView closeSlim;
    @BindView(R.id.img_slim_done)
    ImageView saveSlim;

    @BindView(R.id.img_done)
    ImageView imgDone;
    @BindView(R.id.img_clear)
    ImageView imgClear;
    @BindView(R.id.compare_slim)
    ImageView compareSlim;
    @BindView(R.id.adjustLayout)
    RelativeLayout adjustLayout;
    @BindView(R.id.signature_canvas)
    WarpView warpView;
    /**
     * Set by the host through setCallback and may stay null, so each use checks it first.
     */
    private Callback callback;

    /**
     * Sets the label color, then gives each non-null compound drawable an SRC_IN filter, so the
     * icon's pixels take drawableColor and keep their own alpha; any of the four drawable slots
     * may be empty.
     */
    private void tintTextView(TextView textView, int textColor, int drawableColor) {
        textView.setTextColor(textColor);
        Drawable[] allDrawables = textView.getCompoundDrawables();
        for (Drawable drawable : allDrawables) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(drawableColor, PorterDuff.Mode.SRC_IN));
            }

        }
    }

    /**
     * Every exit path calls one of these before this fragment removes itself: onDismiss when
     * editing ends without a result, onImageSaved with the saved file path.
     */
    public interface Callback {
        void onDismiss();

        void onImageSaved(String path);
    }

    /**
     * Reports the dismissal before removing the fragment; if commit throws, the removal is retried
     * with commitAllowingStateLoss so the fragment still goes away.
     */
    private void closeFragment() {
        if (callback != null)
            callback.onDismiss();
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Runs the same removal steps as closeFragment but reports the saved path instead of a
     * dismissal.
     */
    private void deliverResult(String path) {
        if (callback != null)
            callback.onImageSaved(path);
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private Handler handler = new Handler();
    private Bitmap warpBitmap;
    /**
     * Number of one-second ticks before the bitmap is handed over; starting at 1, the first tick
     * brings it to 0 and finishes.
     */
    private int pendingLoads = 1;

    // Counts down once per second; at zero hands the loaded bitmap to the warp view or closes.
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {

            pendingLoads--;
            // With a start value of 2, the first tick would leave 1 and post again, and the second
            // tick would finish one second later.
            if (pendingLoads == 0) {
                dismissProgress();
                // A null bitmap leaves nothing to edit, so the fragment dismisses itself.
                if (warpBitmap != null) {
                    warpView.setMode(WarpView.MODE_REFINE);
                    warpView.setWarpBitmap(warpBitmap);
                    warpView.invalidate();
                } else {
                    closeFragment();
                }

                // Drops any queued copy of this runnable so the polling stops.
                handler.removeCallbacks(this);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Keeps the file write off the main thread: onPreExecute dims the tabs and shows the HUD,
     * doInBackground calls saveInBackground, and onPostExecute calls finishSave back on the main
     * thread.
     */
    private class SaveTask extends AsyncTask<Void, Void, String> {
        private Bitmap bitmap;

        public SaveTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Returns the path from saveBitmap, or null when the bitmap is null or saving throws.
         */
        String saveInBackground(Void... params) {
            try {
                if (bitmap != null)
                    return saveBitmap(getActivity(), Constants.toolSlim, 100, bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        void finishSave(String result) {
            super.onPostExecute(result);
            // Re-enables the done button, which onClick disabled to stop a second save while this
            // one ran.
            saveSlim.setEnabled(true);
            try {
                dismissProgress();
                // A null result means nothing was written, so the host gets onDismiss instead of
                // onImageSaved.
                if (result != null) {
                    deliverResult(result);
                } else {
                    closeFragment();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void[] params) {
            return saveInBackground(params);
        }

        @Override
        protected void onPostExecute(String s) {
            finishSave(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            resetTabColors();
            showProgress();
        }
    }


    private void dismissProgress() {
        progressHud.dismiss();
    }

    private void showProgress() {
        // Not cancellable, so the user cannot dismiss the HUD during loading or saving.
        progressHud.setCancellable(false);
        progressHud.setLabel("Please wait...");
        progressHud.setDetailsLabel("");
        progressHud.show();
    }

    /**
     * The capture runs on the main thread because it reads the view's drawing cache; only the
     * write goes to the background. If the capture fails, the fragment dismisses itself.
     */
    private void saveImage() {


        try {
            Bitmap bitmap = captureWarpView();
            new SaveTask(bitmap).execute();
        } catch (Exception e) {
            e.printStackTrace();
            closeFragment();
        }
    }

    /**
     * Dims all three tabs; runs before closing or saving so no tab stays highlighted.
     */
    private void resetTabColors() {
        tintTextView(textRefine, categoryDeactiveColor, drawableDeactiveColor);
        tintTextView(textReshape, categoryDeactiveColor, drawableDeactiveColor);
        tintTextView(textRestore, categoryDeactiveColor, drawableDeactiveColor);
    }

    /**
     * Each highlight method tints one tab with accentColor and dims the other two; onClick pairs
     * each one with the matching WarpView mode.
     */
    private void highlightRefine() {
        tintTextView(textRefine, accentColor, accentColor);
        tintTextView(textReshape, categoryDeactiveColor, drawableDeactiveColor);
        tintTextView(textRestore, categoryDeactiveColor, drawableDeactiveColor);
    }

    private void highlightReshape() {
        tintTextView(textRefine, categoryDeactiveColor, drawableDeactiveColor);
        tintTextView(textReshape, accentColor, accentColor);
        tintTextView(textRestore, categoryDeactiveColor, drawableDeactiveColor);
    }

    private void highlightRestore() {
        tintTextView(textRefine, categoryDeactiveColor, drawableDeactiveColor);
        tintTextView(textReshape, categoryDeactiveColor, drawableDeactiveColor);
        tintTextView(textRestore, accentColor, accentColor);
    }

    /**
     * Copies the drawing cache into a new bitmap before destroyDrawingCache, so the result
     * outlives the cache. It then passes the source warpBitmap to recycleBitmap, which makes the
     * capture the last step before saving.
     */
    public Bitmap captureWarpView() {
        warpView.postInvalidate();
        warpView.setDrawingCacheEnabled(true);
        warpView.buildDrawingCache();
        Bitmap capture = Bitmap.createBitmap(warpView.getDrawingCache());
        warpView.destroyDrawingCache();
        recycleBitmap(warpBitmap);
        return capture;

    }

    /**
     * The exit paths read this field when they run, so a callback set after creation still gets
     * the result.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_slim_refine:
                highlightRefine();
                warpView.setMode(WarpView.MODE_REFINE);
                break;
            case R.id.text_slim_reshape:
                highlightReshape();
                warpView.setMode(WarpView.MODE_RESHAPE);
                break;
            case R.id.text_slim_restore:
                highlightRestore();
                warpView.setMode(WarpView.MODE_RESTORE);
                break;
            case R.id.img_slim_clear:
                resetTabColors();
                closeFragment();
                break;
            // Disables the button first so repeated taps cannot start a second SaveTask before
            // finishSave re-enables it.
            case R.id.img_slim_done:
                resetTabColors();
                saveSlim.setEnabled(false);
                saveImage();
                break;
            // img_done only dims the tabs; it neither saves nor closes.
            case R.id.img_done:
                resetTabColors();
                break;
        }
    }

    private KProgressHUD progressHud;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slim, container, false);
        ButterKnife.bind(this, view);
        // The HUD is created here and reused by showProgress and dismissProgress, so neither may
        // run before onCreateView.
        progressHud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setAnimationSpeed(2).setDimAmount(0.5f);
        try {
            // Loads the image from the srcPath argument, scaled against screenWidth; a missing
            // argument or a load error throws, and the catch treats that as no image.
            warpBitmap = loadScaledBitmap(getArguments().getString("srcPath"), screenWidth);
        } catch (Exception e) {
            e.printStackTrace();
            warpBitmap = null;
        }
        // Without an image the fragment removes itself and returns early, so no listener is wired
        // and the poll never starts.
        if (warpBitmap == null) {
            closeFragment();
            return view;
        }

        // The HUD stays up until the first pollRunnable tick, one second later, hands the bitmap
        // to warpView.
        showProgress();
        handler.postDelayed(pollRunnable, 1000);

        textRefine.setOnClickListener(this);
        textReshape.setOnClickListener(this);
        textRestore.setOnClickListener(this);
        closeSlim.setOnClickListener(this);
        saveSlim.setOnClickListener(this);
        imgClear.setOnClickListener(this);
        imgDone.setOnClickListener(this);
        compareSlim.setOnTouchListener(this);

        // Highlights refine to match the mode that pollRunnable sets on warpView.
        highlightRefine();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view takes focus so it receives key events; releasing the back key runs the
        // same dismiss-and-remove steps as closeFragment.
        View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (callback != null)
                        callback.onDismiss();
                    try {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                    }
                    // Consumes the back key so the activity does not handle it as well.
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Compare mode lasts only while the finger is down; other actions, such as moves, leave it
        // unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                warpView.setCompareMode(true);
                break;
            case MotionEvent.ACTION_UP:
                warpView.setCompareMode(false);
                break;
        }
        // Returning true claims the gesture, so ACTION_UP also reaches this listener.
        return true;
    }
}
