/*
 * Shows a picked image in a GPU view and lets the user preview filters from a horizontal list
 * built from sixteen icons. On Done it renders the filtered image off the main thread, saves it
 * and hands the saved path to the owner. The source path and URI come from the fragment arguments.
 * The decoded bitmap is read only for its aspect ratio. The view loads the image from the URI one
 * second later, behind a progress dialog. Each list tap asks FilterProvider for a filter by
 * position, and applyFilter swaps it into the view. Cancel, Back and a failed save report
 * onDismiss; a successful save reports onImageSaved; all of them then remove the fragment.
 */
package com.evnonex.bodystyleforman.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.adapter.FilterAdapter;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.util.FilterProvider;
import com.evnonex.bodystyleforman.util.RecyclerItemClickListener;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * This is an Image Filters Fragment
 */
public class LiveFiltersFragment extends FileFragment implements View.OnClickListener {
    /**
     * Built once in onCreateView and reused for both the initial image load and the save task.
     */
    private KProgressHUD progressHud;
    private String srcPath;
    /**
     * Only used to measure the aspect ratio; it is recycled right after that, and again when a
     * save finishes.
     */
    private Bitmap srcBitmap;
    private Uri srcUri;
    private FilterCallback callback;
    @BindView(R.id.img_livefilters_clear)
    ImageView filterCancelBtn;
    @BindView(R.id.img_livefilters_done)
    ImageView filterDoneBtn;
    @BindView(R.id.live_filters_gallery)
    RecyclerView filtersList;
    @BindView(R.id.gpu_livefilter)
     GPUImageView mGPUImageView;
    /**
     * The filter currently set on the view, kept so applyFilter can skip a filter of the same
     * class.
     */
    GPUImageFilter gpuFilter;
    // Icons of the filters shown in the list
    private int[] filterIcons = new int[]{
            R.drawable.old, R.drawable.amaro, R.drawable.brannan,
            R.drawable.earlybird, R.drawable.hefe, R.drawable.hudson, R.drawable.inkwell, R.drawable.lomo,
            R.drawable.lord_kelvin, R.drawable.nashville, R.drawable.rise, R.drawable.sierra, R.drawable.sutro,
            R.drawable.toaster, R.drawable.valencial, R.drawable.xproll
    };


    /**
     * Schedules delayedImageRunnable; posts come from onCreateView and from the runnable itself.
     */
    private Handler handler = new Handler();
    /**
     * With the start value of 1, the first run a second after onCreateView brings the count to 0
     * and loads the image at once. A higher value would repost every 1000 ms until it reaches 0.
     */
    private int pendingCount = 1; // Start from one to initiate from handler

    // Loads the image once the countdown reaches zero
    private Runnable delayedImageRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run uses up one pending step before deciding whether to load or wait again.
            pendingCount--;
            if (pendingCount == 0) {

                hideProgress();

                mGPUImageView.setImage(srcUri);
                // Drops any other queued copy of this runnable so the image is set only once.
                handler.removeCallbacks(delayedImageRunnable);
            } else {
                //re-initiate runnable again
                handler.postDelayed(delayedImageRunnable, 1000);
            }
        }
    };

    private void setupViews() {
        filterCancelBtn.setOnClickListener(this);
        filterDoneBtn.setOnClickListener(this);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        filtersList.setLayoutManager(manager);
        FilterAdapter filterAdapter = new FilterAdapter(getActivity(), filterIcons);
        filtersList.setAdapter(filterAdapter);
        // The tapped adapter position is passed unchanged to onFilterSelected.
        filtersList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), (view, position) -> LiveFiltersFragment.this.onFilterSelected(position)));
    }

    /**
     * The owner is told first, then the fragment is removed. commit throws IllegalStateException
     * once the activity state is saved, so the catch retries with commitAllowingStateLoss.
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
     * Same removal as closeFragment, but reports the saved path instead of a dismissal.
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

    private void applyFilter(GPUImageFilter filter) {
        try {
            // A filter is installed when none is set yet, or when the new one is non-null and of
            // another class. Tapping Amaro twice keeps the first instance. A null filter only gets
            // through while gpuFilter is still null.
            if (gpuFilter == null || (filter != null && !gpuFilter.getClass().equals(filter.getClass()))) {
                this.gpuFilter = filter;
                mGPUImageView.setFilter(gpuFilter);
            }
        } catch (Exception e) {
            // A failure here is printed and swallowed, leaving the previous filter on screen.
            e.printStackTrace();
        }
    }

    private void hideProgress() {
        progressHud.dismiss();
    }

    private void showProgress() {
        progressHud.setCancellable(false);
        progressHud.setLabel("Please wait...");
        progressHud.setDetailsLabel("");
        progressHud.show();
    }

    /**
     * position is the list position. The filter arrives through a callback, where it is applied and the
     * view is refreshed.
     */
    protected void onFilterSelected(int position) {
        // The filter arrives through the callback, so rendering is requested only after it has
        // been applied.
        new FilterProvider().getImageFilter(position, getActivity().getApplicationContext(), filter -> {
            applyFilter(filter);
            mGPUImageView.requestRender();
        });
    }

    public void setCallback(FilterCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.img_livefilters_clear :
                // Cancel button clicked
                closeFragment();
                break;
            case R.id.img_livefilters_done:
                // Done button clicked
                filterDoneBtn.setEnabled(false);
                // Disabling Done keeps a second save task from starting while one runs;
                // onProcessed enables it again.
                new ApplyFilterTask().execute();
                break;
            default :
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_livefilters, container, false);
        ButterKnife.bind(this, view);
        setupViews();
        progressHud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setAnimationSpeed(2).setDimAmount(0.5F);
        // The arguments must hold both srcPath and srcUri; nothing here checks that the bundle
        // exists.
        srcPath = getArguments().getString("srcPath");
        srcUri = Uri.parse(getArguments().getString("srcUri"));
        try {
            // Decoded at screen width only to get its proportions. Any failure leaves srcBitmap
            // null, which takes the close branch below.
            srcBitmap = loadScaledBitmap(srcPath, screenWidth);
        } catch (Exception e) {
            e.printStackTrace();
            srcBitmap = null;
        }
        if (srcUri != null && srcBitmap != null) {
            // For a 1080 by 1920 bitmap this gives 0.5625, which sizes the GPU view to the
            // picture's shape.
            float ratio = (float) srcBitmap.getWidth() / (float) srcBitmap.getHeight();
            // The bitmap can go because the view later loads the full image from srcUri, not from
            // this bitmap.
            recycleBitmap(srcBitmap);
            mGPUImageView.setRatio(ratio);
        } else {
            closeFragment();
        }
        //Show Progress
        showProgress();
        //starting Handler
        handler.postDelayed(delayedImageRunnable, 1000);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root must be focusable and focused, or its key listener never sees the Back key.
        View root = getView();
        if (root != null) {
            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener((v, keyCode, event) -> {
                // Only the key release is handled, so a single Back press dismisses once and is
                // consumed with true.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (callback != null) {
                            callback.onDismiss();
                        }
                        try {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(LiveFiltersFragment.this).commit();
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            getActivity().getSupportFragmentManager().beginTransaction().remove(LiveFiltersFragment.this).commitAllowingStateLoss();
                            return  true;
                        }

                    }
                }
                return false;
            });
        }

    }

    /**
     * Lets the owner react. onDismiss covers cancel, Back and a failed save. onImageSaved gets
     * the path of a saved result.
     */
    public interface FilterCallback {
        void onDismiss();
        void onImageSaved(String targetPath);
    }

    /**
     * onPreExecute shows the progress dialog, doInBackground renders and saves, and onPostExecute
     * cleans up and closes on the main thread.
     */
    private class ApplyFilterTask extends AsyncTask<Void, Void, String> {
        private Bitmap resultBitmap;

        @Override
        protected String doInBackground(Void... params) {
            return processImage(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onProcessed(result);
        }

        protected String processImage (Void... params) {
            try {
                // A failed render leaves resultBitmap null, which makes the task return a null
                // path.
                resultBitmap = mGPUImageView.getGPUImage().getBitmapWithFilterApplied();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String resultPath = null;
                if (resultBitmap != null) {
                    // The path is returned only when saveBitmap succeeds; any exception falls
                    // through to null.
                    resultPath = saveBitmap(getActivity(), Constants.toolFilters, 100, resultBitmap);
                }
                return resultPath;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProcessed(String result) {
            super.onPostExecute(result);
            // If the fragment is already detached by the time the task ends, it skips all UI work
            // and callbacks.
            if (getActivity() == null) return;
            hideProgress();
            recycleBitmap(srcBitmap);
            recycleBitmap(resultBitmap);
            filterDoneBtn.setEnabled(true);
            // A null path counts as a failed save and is reported through onDismiss.
            if (result != null) {
                deliverResult(result);
            } else {
                closeFragment();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }
}
