/*
 * Blurs a photo and lets the user place a round or linear blur on it before saving the result.
 * onCreateView loads a scaled source, shows it and builds a BlurOverlayManager over the blur
 * layer. It routes photo touches to that manager and starts a first BlurTask. BlurTask blurs a
 * copy of the source at the current intensity in the background, hands the result to the manager
 * and sets its mode from the three mode flags. The tabs change those flags, and releasing the
 * seekbar re-runs the blur. Saving snapshots the photo layout on the UI thread, writes it in the
 * background and closes the fragment.
 */
package com.evnonex.bodystyleforman.fragments;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatSeekBar;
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
import com.evnonex.bodystyleforman.util.BlurOverlayManager;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.util.FastBlur;
import com.evnonex.bodystyleforman.view.SquareImageView;
import com.evnonex.bodystyleforman.view.SquareRelativeLayout;

import java.lang.ref.WeakReference;

public class BlurFragment extends FileFragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener{

    @BindView(R.id.blur_layout_photo)
    SquareRelativeLayout squareLayout;

    @BindView(R.id.blur_photo)
    SquareImageView photo;

    @BindView(R.id.layout_blur)
    RelativeLayout blurLayout;

    @BindView(R.id.img_blur_clear)
    ImageView closeBlur;

    @BindView(R.id.img_blur_done)
    ImageView saveBlur;

    @BindView(R.id.text_blur_round)
    TextView circularBlur;

    @BindView(R.id.text_blur_linear)
    TextView linearBlur;

    @BindView(R.id.adjustLayout)
    RelativeLayout adjustLayout;

    @BindView(R.id.blur_intensity_seekbar)
    AppCompatSeekBar blurIntensitySeekBar;

    /**
     * linearMode, roundMode and noneMode act as one choice: onClick sets exactly one of them true,
     * and BlurTask checks them in the order none, round, linear.
     */
    private boolean linearMode;
    private boolean roundMode;
    private boolean noneMode;
    private Bitmap sourceBitmap;
    /**
     * Matches the seekbar's starting progress of 30 set in onCreateView.
     */
    private int intensity = 30;
    private Bitmap sourceCopy;
    private Bitmap blurBitmap;
    private BlurOverlayManager overlayManager;
    private BlurCallback listener;
    /**
     * Set by the first seekbar change and never cleared here. BlurTask passes it to setImages and
     * is otherwise unaffected by it.
     */
    private boolean intensityChanged;
    private KProgressHUD progressDialog;

    public BlurFragment(){
        roundMode = true;
    }

    /**
     * Frees the previous blur bitmaps before a new blur or after a save.
     */
    private void recycleBlurBitmaps(){
        recycleBitmap(sourceCopy);
        recycleBitmap(blurBitmap);
    }

    /**
     * Tints every compound drawable of the tab with SRC_IN, so each icon keeps its shape but takes
     * the given colour; missing drawable slots are null and skipped.
     */
    private void styleTab(TextView tab, int textColor, int drawableColor){
        tab.setTextColor(textColor);
        Drawable[] drawables = tab.getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            Drawable drawable = drawables[i];
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(drawableColor, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    private void dismissProgress(){
        progressDialog.dismiss();
    }

    /**
     * Reports the saved path, then removes the fragment; if a plain commit throws after the
     * activity saved its state, the removal retries with commitAllowingStateLoss.
     */
    private void deliverResult(String path){
        if(listener != null){
            listener.onImageSaved(path);
        }
        try {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FileFragment fragment = this;
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment).commit();
        } catch (Exception e){
            e.printStackTrace();
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FileFragment fragment = this;
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment).commitAllowingStateLoss();
        }
    }

    private void showProgress(){
        progressDialog.setCancellable(false);
        progressDialog.setLabel("Please wait...");
        progressDialog.setDetailsLabel("");
        progressDialog.show();
    }

    /**
     * Resets both tabs to the default colours.
     */
    private void resetTabs(){
        styleTab(circularBlur, defaultTextColor, defaultIconColor);
        styleTab(linearBlur, defaultTextColor, defaultIconColor);
    }

    private void selectRoundTab(){
        styleTab(circularBlur, selectedColor, selectedColor);
        styleTab(linearBlur, defaultTextColor, defaultIconColor);
    }

    private void selectLinearTab(){
        styleTab(circularBlur, defaultTextColor, defaultIconColor);
        styleTab(linearBlur, selectedColor, selectedColor);
    }

    /**
     * The layout is passed in and the snapshot is taken in the task's onPreExecute, so it is still
     * read on the UI thread. If starting the task throws, the editor closes without saving.
     */
    private void startSave(){
        try {
            new SaveBlurTask(squareLayout).execute();
        } catch (Exception e){
            e.printStackTrace();
            dismissFragment();
        }
    }

    private class SaveBlurTask extends AsyncTask<Void, Void, String>{

        private Bitmap snapshot;
        /**
         * Only a weak reference is held, so a pending task does not keep the layout alive;
         * onPreExecute resolves it once into layout.
         */
        private final WeakReference<SquareRelativeLayout> layoutRef;
        private SquareRelativeLayout layout;

        public SaveBlurTask(SquareRelativeLayout view){
            layoutRef = new WeakReference<>(view);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                if (snapshot != null) {
                    // The source is freed before writing because the editor closes after this
                    // task.
                    recycleBitmap(sourceBitmap);
                    // Writes the snapshot at quality 100 under Constants.toolBlur; without a
                    // snapshot, or on any exception, the null path makes onPostExecute dismiss
                    // instead of delivering.
                    return saveBitmap(getActivity(), Constants.toolBlur, 100, snapshot);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            layout = layoutRef.get();
            if(layout != null){
                // The drawing cache is the rendered layout, photo plus blur overlay, which is what
                // gets saved; onPostExecute destroys it afterwards.
                layout.setDrawingCacheEnabled(true);
                snapshot = layout.getDrawingCache();
            }
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            if (getActivity() == null) return;
            dismissProgress();
            recycleBlurBitmaps();
            saveBlur.setEnabled(true);
            // The drawing cache is only destroyed if the layout was still around when the snapshot
            // was taken.
            if (layout != null) {
                layout.destroyDrawingCache();
            }
            if(path != null){
                deliverResult(path);
            } else {
                dismissFragment();
            }
        }
    }

    /**
     * Tells the listener first, then removes the fragment, falling back to commitAllowingStateLoss
     * when commit is refused after state saving.
     */
    private void dismissFragment(){
        if(listener != null){
            listener.onDismiss();
        }
        try {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FileFragment fragment = this;
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment).commit();
        } catch (Exception e){
            e.printStackTrace();
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FileFragment fragment = this;
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment).commitAllowingStateLoss();
        }
    }

    public void setListener(BlurCallback listener){
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        BlurTask blurTask;
        switch (view.getId()) {
            case R.id.img_blur_done:
                resetTabs();
                // The done button stays disabled until SaveBlurTask finishes, which prevents a
                // second save while one is running.
                saveBlur.setEnabled(false);
                startSave();
                break;
            case R.id.img_blur_clear:
                resetTabs();
                dismissFragment();
                break;
            case R.id.text_blur_round:
                selectRoundTab();
                noneMode = false;
                roundMode = true;
                linearMode = false;
                adjustLayout.setVisibility(View.VISIBLE);
                // Children in blurLayout mean an overlay already exists, so only the mode changes;
                // otherwise a blur is computed first and BlurTask applies round mode from the
                // flags set above.
                if (blurLayout.getChildCount() > 0) {
                    overlayManager.setMode(2);
                } else {
                    blurTask = new BlurTask();
                    blurTask.execute();
                }
                break;
            case R.id.text_blur_linear:
                selectLinearTab();
                noneMode = false;
                roundMode = false;
                linearMode = true;
                adjustLayout.setVisibility(View.VISIBLE);

                // Same check as the round tab, but the mode set here is linear.
                if (blurLayout.getChildCount() > 0) {
                    overlayManager.setMode(1);
                } else {
                    blurTask = new BlurTask();
                    blurTask.execute();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_blur, container, false);
        ButterKnife.bind(this, view);

        progressDialog = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        try{
            // Any failure, such as missing arguments, leaves sourceBitmap null and closes the
            // editor right away.
            sourceBitmap = loadScaledBitmap(getArguments().getString("srcPath"), screenWidth);
        } catch (Exception e){
            e.printStackTrace();
            sourceBitmap = null;
        }

        if(sourceBitmap != null){
            photo.setImageBitmap(sourceBitmap);
        } else {
            dismissFragment();
        }

        overlayManager = new BlurOverlayManager(this, blurLayout);

        // Every touch on the photo goes to the overlay manager, and its return value decides
        // whether the touch is consumed.
        photo.setOnTouchListener((view1, motionEvent) -> overlayManager.onTouch(motionEvent));

        selectRoundTab();

        new BlurTask().execute();

        closeBlur.setOnClickListener(this);
        saveBlur.setOnClickListener(this);

        circularBlur.setOnClickListener(this);
        linearBlur.setOnClickListener(this);

        // Progress is set before the listener is attached, so this start value does not fire
        // onProgressChanged or mark intensityChanged. Example: a later drag to 45 gives intensity
        // 45, and the maximum here is 70.
        blurIntensitySeekBar.setProgress(30);
        blurIntensitySeekBar.setMax(70);
        blurIntensitySeekBar.setOnSeekBarChangeListener(this);

        return view;
    }

    /**
     * Only records the value; the blur is recomputed once the finger lifts, in
     * onStopTrackingTouch, not on every step.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        intensity = i;
        intensityChanged = true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        new BlurTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    // Only the release of Back closes the editor, in the same way dismissFragment
                    // does; returning true consumes the key.
                    if ((keyEvent.getAction() == KeyEvent.ACTION_UP) && (i == KeyEvent.KEYCODE_BACK)) {
                        if(listener != null){
                            listener.onDismiss();
                        }
                        try {
                            FragmentManager manager = getActivity().getSupportFragmentManager();
                            FileFragment fragment = BlurFragment.this;
                            FragmentTransaction transaction = manager.beginTransaction();
                            transaction.remove(fragment).commit();
                            return true;
                        } catch (Exception e){
                            e.printStackTrace();
                            FragmentManager manager = getActivity().getSupportFragmentManager();
                            FileFragment fragment = BlurFragment.this;
                            FragmentTransaction transaction = manager.beginTransaction();
                            transaction.remove(fragment).commitAllowingStateLoss();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    private class BlurTask extends AsyncTask<Void, Void, Bitmap[]> {

        @Override
        protected Bitmap[] doInBackground(Void... voids) {
            try {
                // Old bitmaps are freed before new ones are made, so each run keeps at most one
                // blur alive. The blur works on a mutable ARGB_8888 copy of the source, leaving
                // sourceBitmap untouched.
                recycleBlurBitmaps();
                sourceCopy = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                blurBitmap = FastBlur.blur(sourceCopy, intensity);
                recycleBitmap(sourceCopy);
                // setImages takes two bitmaps, and the same blur is passed as both.
                return new Bitmap[]{blurBitmap, blurBitmap};
            } catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected void onPostExecute(Bitmap[] result) {
            super.onPostExecute(result);
            dismissProgress();
            // A failed blur returns null; the progress dialog still closes, but the overlay and
            // mode stay as they were.
            if(result != null){
                overlayManager.setImages(intensityChanged, result[0], result[1]);
                overlayManager.applyBlurs();
                // Modes: 0 = none, 1 = linear, 2 = round
                if (noneMode) {
                    overlayManager.setMode(0);
                } else if (roundMode) {
                    overlayManager.setMode(2);
                } else if (linearMode) {
                    overlayManager.setMode(1);
                }
            }
        }
    }

    /**
     * onDismiss runs whenever the editor closes: on cancel, back or a failed save.
     * onImageSaved receives the path of a saved file.
     */
    public interface BlurCallback {
        void onDismiss();
        void onImageSaved(String path);
    }
}
