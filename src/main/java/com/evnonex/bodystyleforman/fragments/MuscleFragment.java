/*
 * Lets the user reshape part of a photo with a bulge distortion filter. A seek bar sets the
 * strength and a touch sets the center. The source image comes from the fragment arguments. The
 * bitmap decoded from the path is used only for the aspect ratio, while the view loads the image
 * from the URI. Two done buttons start the same save task: img_done saves and keeps editing on the
 * saved file, while img_muscle_done saves, hands the path to the owner and closes. Cancel and Back
 * report onDismiss and remove the fragment.
 */
package com.evnonex.bodystyleforman.fragments;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.util.FilterProvider;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;

public class MuscleFragment extends FileFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener , View.OnTouchListener {
    /**
     * Created each time applyFilter installs a filter of a new class; null until then, so strength
     * updates are skipped.
     */
    private FilterProvider.FilterAdjuster filterAdjuster;
    private Bitmap srcBitmap;
    private KProgressHUD progressHud;
    private MuscleCallback callback;
    private String srcPath;
    private Uri srcUri;
    /**
     * Set by the button that started the save, and read by onProcessed to choose between staying
     * open and closing.
     */
    private boolean keepOpenAfterSave;
    /**
     * Start strength handed to applyFilter; onCreateView then halves it for the seek bar.
     */
    private int progress = 100;
    private GPUImageFilter gpuFilter;
    @BindView(R.id.muscle_seekbar)
    AppCompatSeekBar muscleSeekBar;
    @BindView(R.id.img_done)
    ImageView imgDone;
    @BindView(R.id.img_clear)
    ImageView imgClear;
    @BindView(R.id.img_muscle_done)
    ImageView imgmuscleDone;
    @BindView(R.id.img_muscle_clear)
    ImageView imgmuscleClear;
    @BindView(R.id.muscleLayout)
    RelativeLayout muscleLayout;
    @BindView(R.id.gpuimage)
    GPUImageView mGPUImageView;

    //To close the fragment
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

    // To apply filter
    private void applyFilter(GPUImageFilter filter, int progress) {
        // Reveals the strength controls and moves the seek bar to match the value being applied.
        muscleLayout.setVisibility(View.VISIBLE);
        muscleSeekBar.setProgress(progress);
        // As in the other filter fragments, a new filter is installed only when none is set or its
        // class differs, and only then does it get a fresh adjuster set to progress.
        if (gpuFilter == null || (filter != null && !gpuFilter.getClass().equals(filter.getClass()))) {
            this.gpuFilter = filter;
            mGPUImageView.setFilter(gpuFilter);
            filterAdjuster = new FilterProvider.FilterAdjuster(gpuFilter);
            filterAdjuster.adjust(progress);
        }
        mGPUImageView.requestRender();
    }

    //Hide progress
    private void hideProgress() {
        progressHud.dismiss();
    }

    //To hand the saved image to the callback and close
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

    //To show the progress bar
    private void showProgress() {
        progressHud.setCancellable(false);
        progressHud.setLabel("Please wait...");
        progressHud.setDetailsLabel("");
        progressHud.show();
    }

    /**
     * Receives normalized coordinates from onTouch; filters other than the bulge ignore them.
     */
    void onTouchPoint(PointF touchPoint) {
        // Touch points are forwarded only when the current filter is a bulge filter. Others ignore
        // touches.
        if (gpuFilter instanceof GPUImageBulgeDistortionFilter) {
            ((GPUImageBulgeDistortionFilter) gpuFilter).setCenter(touchPoint);
            mGPUImageView.requestRender();
        }
    }

    public void setCallback(MuscleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if ( id == R.id.img_muscle_clear) {
            closeFragment();
        } else if (id == R.id.img_muscle_done) {
            // Only this button disables itself during the save, and the saved path is then
            // delivered and the fragment closed.
            keepOpenAfterSave = false;
            imgmuscleDone.setEnabled(false);
            new ApplyMuscleTask().execute();
        } else if (id == R.id.img_done) {
            // Saves without closing; the result replaces the shown image so editing continues from
            // it.
            keepOpenAfterSave = true;
            new ApplyMuscleTask().execute();
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_muscle, container, false);
        ButterKnife.bind(this, view);
        progressHud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setAnimationSpeed(2).setDimAmount(0.5F);
        srcPath = getArguments().getString("srcPath");
        srcUri = Uri.parse(getArguments().getString("srcUri"));
        try {
            srcBitmap = loadScaledBitmap(srcPath, screenWidth);
        } catch (Exception e) {
            e.printStackTrace();
            srcBitmap = null;
        }
        // Only the ratio is taken from the decoded bitmap; the view draws from srcUri. Touch
        // handling is attached only when both sources are valid.
        if (srcUri != null && srcBitmap != null) {
            float ratio = (float) srcBitmap.getWidth() / (float) srcBitmap.getHeight();
            recycleBitmap(srcBitmap);
            mGPUImageView.setRatio(ratio);
            mGPUImageView.setImage(srcUri);
            mGPUImageView.setOnTouchListener(this);
        } else {
            closeFragment();
        }
        // Installs the bulge filter at strength 100. The seek bar listener is not set yet, so the
        // setProgress calls here do not reach onProgressChanged.
        applyFilter(FilterProvider.createFilter(getActivity(), FilterProvider.FilterType.BULGE_DISTORTION), progress);
        // Since the listener is not attached, the adjuster is set to 50 directly as well. The
        // filter starts at half strength, and the bar shows 50.
        muscleSeekBar.setProgress(progress / 2);
        if (filterAdjuster != null) {
            filterAdjuster.adjust(progress/2);
        }
        mGPUImageView.requestRender();

        //Seek Bar Listener
        muscleSeekBar.setOnSeekBarChangeListener(this);
        // Tints the img_done icon with the inherited accent color.
        imgDone.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));

        imgDone.setOnClickListener(this);
        imgClear.setOnClickListener(this);
        imgmuscleClear.setOnClickListener(this);
        imgmuscleDone.setOnClickListener(this);
        return  view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // i is the seek bar position. filterAdjuster is null until a filter has been applied.
        if (filterAdjuster != null) {
            // Each bar move sends the raw position to the adjuster, and the view is redrawn so the
            // change shows at once.
            filterAdjuster.adjust(i);
        }
        mGPUImageView.requestRender();
    }
    @Override
    public void onResume() {
        super.onResume();
        View root = getView();
        if (root != null) {
            // Focus on the root is needed for its key listener to receive Back.
            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener((v, keyCode, event) -> {
                // Only the release of Back is consumed; it reports onDismiss and removes the
                // fragment, with the same state-loss fallback as closeFragment.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (callback != null) {
                            callback.onDismiss();
                        }
                        try {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(MuscleFragment.this).commit();
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            getActivity().getSupportFragmentManager().beginTransaction().remove(MuscleFragment.this).commitAllowingStateLoss();
                            return  true;
                        }
                    }
                }
                return false;
            });
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Converts pixels to the 0 to 1 range of the view. A touch at 540, 960 in a 1080 by 1920
        // view becomes 0.5, 0.5. Returning true keeps receiving move events, so the center follows
        // the finger.
        onTouchPoint(new PointF(event.getX() / v.getWidth(), event.getY() / v.getHeight()));
        return true;
    }

    private class ApplyMuscleTask extends AsyncTask<Void, Void, String> {
        private Bitmap resultBitmap;

        @Override
        protected String doInBackground(Void... params) {
            return processImage(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onProcessed(result);
        }

        protected String processImage(Void... params) {
            try {
                // A failed render leaves resultBitmap null, so no file is written and the task
                // returns null.
                resultBitmap = mGPUImageView.getGPUImage().getBitmapWithFilterApplied();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String resultPath = null;
                if (resultBitmap != null) {
                    resultPath = saveBitmap(getActivity(), Constants.toolMuscle, 100, resultBitmap);
                }
                return resultPath;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProcessed(String result) {
            super.onPostExecute(result);
            // Skips all UI work if the fragment is no longer attached when the save ends.
            if (getActivity() == null) return;
            hideProgress();
            if (result != null) {
                // The saved file becomes the new source. The current filter then draws on top of
                // the already saved result.
                srcUri = Uri.fromFile(new File(result));
                mGPUImageView.setImage(srcUri);
                imgmuscleDone.setEnabled(true);
                // When the save came from img_done, the fragment stays open here; a null result
                // likewise leaves it open.
                if (!keepOpenAfterSave) {
                    if (result != null) {
                        recycleBitmap(srcBitmap);
                        //To hand the saved image on when the muscle done button was clicked
                        deliverResult(result);
                    } else {
                        //To close the fragment
                        closeFragment();
                    }
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    /**
     *Interface used to communicate between classes
     */
    public interface MuscleCallback {
        // On cancel clear all filters
        void onDismiss();

        // Receives the path of the saved image
        void onImageSaved(String targetPath);
    }
}
