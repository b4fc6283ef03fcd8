/*
 * Loads a picture, builds a convolved copy of it in the background, and lets the user either
 * accept that whole result (auto) or paint it in by hand (manual). SmoothTask runs the kernel off
 * the UI thread; its onPostExecute then calls initDrawing, which builds the mask and overlay
 * bitmaps sized to the snapshot, and showAutoResult. In manual mode, touches on foregroundImage
 * reach onTouch, which maps them into bitmap space. Each stroke segment is erased from the
 * overlay, letting the smoothed background show through, and is also recorded in the mask so
 * redrawOverlay can rebuild the overlay later. Saving composes the two layers, hands a bitmap to
 * SaveTask and reports the file path or a dismissal through SmoothCallback.
 */
package com.evnonex.bodystyleforman.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.glowlabels.android.ImageViewTouch;
import com.glowlabels.android.ImageViewTouchAndDraw;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.ConvolutionFilter;
import com.evnonex.bodystyleforman.util.Constants;

/**
 * Acts as click listener for the tabs and buttons, as touch listener for painting on
 * foregroundImage, and as change listener for the brush-size seek bar.
 */
public class SmoothFragment extends FileFragment implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener {

    @BindView(R.id.text_smooth_auto)
    TextView textAutoSmooth;

    @BindView(R.id.text_smooth_manual)
    TextView textManualSmooth;

    @BindView(R.id.img_smooth_clear)
    ImageView closesmooth;

    @BindView(R.id.img_smooth_done)
    ImageView savesmooth;

    @BindView(R.id.img_clear)
    ImageView imgClear;

    /**
     * May stay null; every call site checks it before use.
     */
    private SmoothCallback callback;
    private KProgressHUD progressDialog;

    @BindView(R.id.smooth_fingerpoint)
    ImageView brushCursor;
    private float touchX, touchY;
    private Paint brushPaint, eraserPaint;
    private Path strokePath;
    /**
     * Previous touch point in view coordinates; each drawn segment ends halfway between this point
     * and the new one.
     */
    private float lastX, lastY;

    /**
     * Scratch result of mergeImages; the old one is recycled before each new merge.
     */
    private Bitmap mergedBitmap;

    private Canvas mergeCanvas=null;

    @BindView(R.id.smooth_imageview_background)
    ImageViewTouch backgroundImage;

    @BindView(R.id.smooth_imageview_foreground)
    ImageViewTouch foregroundImage;

    @BindView(R.id.smooth_intensity_seekbar)
    AppCompatSeekBar mBrushSizeSeekBar;

    @BindView(R.id.smooth_imageview_compare)
    ImageViewTouch compareView;

    @BindView(R.id.compare_smooth)
    ImageView compareSmooth;

    /**
     * Base and smallest brush width in pixels; the seek bar adds its progress on top of it.
     */
    private static int defaultBrushSize = 30;
    /**
     * Top layer shown in foregroundImage: the snapshot with every painted area cut away, so the
     * smoothed background shows through there.
     */
    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;
    /**
     * Full-image result of the convolution, shown behind the overlay in manual mode.
     */
    private Bitmap autoSmoothedBitmap;
    /**
     * Separate copy of the convolved image, shown in compareView in auto mode and saved when auto
     * mode is active.
     */
    private Bitmap smoothedCopyBitmap;
    private Bitmap originalBitmap;
    /**
     * Mutable copy of the loaded image; it is the base of the overlay and the input to the
     * convolution, and composeSnapshot replaces it before a save.
     */
    private Bitmap snapshotBitmap;
    /**
     * Taken from the snapshot; every working bitmap uses this size so that layers drawn at (0,0)
     * line up pixel for pixel.
     */
    private int imageHeight = 0, imageWidth = 0;

    /**
     * Records every painted stroke at full opacity so redrawOverlay can cut the same areas out of
     * a fresh overlay.
     */
    private Bitmap maskBitmap;
    private Canvas maskCanvas;

    /**
     * Set only by initDrawing, so only the first switchPreview call after it takes the reset
     * branch.
     */
    private boolean ready = false;
    /**
     * Set together in opposite states by showAutoResult and the manual tab; both stay false until
     * SmoothTask finishes.
     */
    private boolean manualEnabled, autoMode;
    private int currentBrushSize = defaultBrushSize;

    private void hideProgress() {
        progressDialog.dismiss();
    }

    private void showProgress() {
        progressDialog.setCancellable(false);
        progressDialog.setLabel("Please wait...");
        progressDialog.setDetailsLabel("");
        progressDialog.show();
    }


    /**
     * Draws a white circle centered in a size-by-size bitmap; the radius is reduced by 2 so the 2
     * px stroke stays inside the edge. For example, size 50 gives radius 23 around (25,25).
     */
    private Bitmap createCursorBitmap(int size, int arcRadius, Paint.Style paintStyle) {
        Bitmap emptyBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Bitmap cursorBitmap = emptyBitmap.copy(emptyBitmap.getConfig(), true);
        Canvas canvas = new Canvas(cursorBitmap);
        Paint circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(paintStyle);
        circlePaint.setStrokeWidth(2f);
        canvas.drawCircle(size / 2, size / 2, arcRadius - 2, circlePaint);
        return cursorBitmap;
    }

    /**
     * Kernel weights add up to 8 x 1 + 5 = 13, so a divisor of 13 keeps overall brightness while
     * the centre pixel keeps 5/13 of its weight.
     */
    private Bitmap applyConvolution(Bitmap src, double value) {
        double[][] kernel = new double[][]{{1.0, 1.0, 1.0}, {1.0, 5.0, 1.0}, {1.0, 1.0, 1.0}};
        ConvolutionFilter filter = new ConvolutionFilter(3);
        filter.setKernel(kernel);
        filter.divisor = 13.0;
        filter.offset = 1.0;
        return ConvolutionFilter.applyConvolution(src, filter);
    }

    /**
     * Starts a new stroke at the touch point; nothing is drawn until continueStroke receives a
     * point at least 1 px away.
     */
    private void startStroke(float x, float y) {
        strokePath.reset();
        strokePath.moveTo(x, y);
        lastX = x;
        lastY = y;
        eraserPaint.setStrokeWidth(defaultBrushSize);
        brushPaint.setStrokeWidth(defaultBrushSize);
    }

    private void resetTabStyles() {
        styleTab(textAutoSmooth, drawableDeactiveColor, categoryDeactiveColor);
        styleTab(textManualSmooth, drawableDeactiveColor, categoryDeactiveColor);
    }

    private void selectAutoTab() {
        styleTab(textAutoSmooth, accentColor, accentColor);
        styleTab(textManualSmooth, drawableDeactiveColor, categoryDeactiveColor);
    }

    private void selectManualTab() {
        styleTab(textAutoSmooth, drawableDeactiveColor, categoryDeactiveColor);
        styleTab(textManualSmooth, accentColor, accentColor);
    }

    private void styleTab(TextView textView, int textColor, int drawableColor) {
        textView.setTextColor(textColor);
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(drawableColor, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.img_smooth_clear:
                resetTabStyles();
                cancelAndClose();
                break;
            case R.id.img_smooth_done:
                // Stays disabled until SaveTask.onPostExecute re-enables it, which stops a second
                // tap from starting a parallel save.
                savesmooth.setEnabled(false);
                try {
                    resetTabStyles();
                    startSave();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Auto mode leaves the layers as they are; compareView is placed over them showing the
            // smoothed copy.
            case R.id.text_smooth_auto:
                try {
                    mBrushSizeSeekBar.setVisibility(View.INVISIBLE);
                    showAutoResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.text_smooth_manual:
                try {
                    autoMode = false;
                    manualEnabled = true;
                    selectManualTab();
                    brushCursor.setVisibility(View.VISIBLE);
                    compareView.setVisibility(View.INVISIBLE);
                    mBrushSizeSeekBar.setVisibility(View.VISIBLE);

                    // redrawOverlay recycles and replaces overlayBitmap, so foregroundImage must get
                    // the new bitmap after this call and not before.
                    redrawOverlay();

                    if (autoSmoothedBitmap != null && !autoSmoothedBitmap.isRecycled()) {
                        backgroundImage.setImageBitmap(autoSmoothedBitmap);
                    }
                    if (overlayBitmap != null && !overlayBitmap.isRecycled()) {

                        foregroundImage.setImageBitmap(overlayBitmap);
                    }

                    // Painting only works from here on, because onCreateView cleared the touch
                    // listener.
                    foregroundImage.setOnTouchListener(this);
                    // Mask strokes must use normal source-over drawing so that their alpha
                    // accumulates in maskBitmap.
                    brushPaint.setXfermode(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smooth, container, false);
        ButterKnife.bind(this, view);
        progressDialog = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        try {
            // Any exception while loading is treated as a missing image.
            originalBitmap = loadScaledBitmap(getArguments().getString("srcPath"), screenWidth);
        } catch (Exception e) {
            e.printStackTrace();
            originalBitmap = null;
        }

        if (originalBitmap == null) {
            // The method goes on to wire the listeners, then returns before starting SmoothTask
            // because originalBitmap is null.
            cancelAndClose();
        }
        textAutoSmooth.setOnClickListener(this);
        textManualSmooth.setOnClickListener(this);
        closesmooth.setOnClickListener(this);
        savesmooth.setOnClickListener(this);
        imgClear.setOnClickListener(this);
        mBrushSizeSeekBar.setOnSeekBarChangeListener(this);
        // Holding the button shows the unedited original. On release, auto mode shows the smoothed
        // copy again, while manual mode hides compareView to reveal the painted layers.
        compareSmooth.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    compareView.setVisibility(View.VISIBLE);
                    compareView.setImageBitmap(originalBitmap);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (autoMode) {

                        compareView.setVisibility(View.VISIBLE);
                        compareView.setImageBitmap(smoothedCopyBitmap);
                    } else {
                        compareView.setVisibility(View.INVISIBLE);
                    }
                    return true;
            }
            return true;
        });
        if (originalBitmap != null) {
            // Works on a mutable ARGB_8888 copy, so originalBitmap stays unchanged for comparison.
            snapshotBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            backgroundImage.setScaleType(ImageView.ScaleType.MATRIX);
            foregroundImage.setScaleType(ImageView.ScaleType.MATRIX);
            compareView.setScaleType(ImageView.ScaleType.MATRIX);
            compareView.setImageBitmap(originalBitmap);
            imageWidth = snapshotBitmap.getWidth();
            imageHeight = snapshotBitmap.getHeight();
            // No painting is possible until the user picks the manual tab.
            foregroundImage.setOnTouchListener(null);
            brushCursor.setImageBitmap(createCursorBitmap(currentBrushSize, currentBrushSize / 2, Paint.Style.STROKE));
            brushCursor.setVisibility(View.GONE);
        } else {
            return view;
        }
        // Started only once the snapshot and its size are set, because the task and the later
        // initDrawing read both.
        new SmoothTask().execute();
        return view;
    }

    /**
     * Must run after the snapshot exists, because the mask and overlay take its size. The overlay
     * starts as an exact copy of the snapshot, while the mask starts fully transparent.
     */
    public void initDrawing() {
        brushPaint = new Paint();
        brushPaint.setColor(Color.RED);
        brushPaint.setAntiAlias(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeWidth(defaultBrushSize);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        // The 15 px normal blur gives strokes soft edges in both the mask and the overlay cut.
        brushPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        brushPaint.setFilterBitmap(false);

        eraserPaint = new Paint();
        // With DST_IN, the destination keeps only as much alpha as the source has; alpha 0
        // therefore clears the overlay under the stroke, feathered by the blur.
        eraserPaint.setAlpha(0);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        eraserPaint.setAntiAlias(true);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeWidth(defaultBrushSize);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        eraserPaint.setFilterBitmap(false);

        strokePath = new Path();

        maskBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas();
        maskCanvas.setBitmap(maskBitmap);

        overlayBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        overlayCanvas = new Canvas();
        overlayCanvas.setBitmap(overlayBitmap);
        overlayCanvas.drawBitmap(snapshotBitmap, 0, 0, null);

        ready = true;
        // Mode 1 puts the smoothed image behind the overlay; with ready still true, this takes the
        // reset branch.
        switchPreview(0, 1);
    }

    // Mode 1 shows the smoothed image behind the overlay, mode 2 the unsmoothed snapshot.
    public void switchPreview(int mergeLayers, int mode) {
        // The first pass resets the views' zoom through setImageBitmapReset and returns early, so
        // it never attaches the touch listener.
        if (ready) {
            ready = false;
            switch (mode) {
                case 1:
                    if (autoSmoothedBitmap != null && !autoSmoothedBitmap.isRecycled()) {
                        backgroundImage.setImageBitmapReset(autoSmoothedBitmap, true, null);
                    }
                    if (overlayBitmap == null || overlayBitmap.isRecycled()) {
                        return;
                    }
                    foregroundImage.setImageBitmapReset(overlayBitmap, true, null);
                    return;
                case 2:
                    if (snapshotBitmap != null && !snapshotBitmap.isRecycled()) {
                        backgroundImage.setImageBitmapReset(snapshotBitmap, true, null);
                    }
                    if (overlayBitmap == null || overlayBitmap.isRecycled()) {
                        return;
                    }
                    foregroundImage.setImageBitmapReset(overlayBitmap, true, null);
                    return;
                default:
                    return;
            }
        }

        // A nonzero mergeLayers bakes the two displayed layers into the overlay; both views must hold
        // BitmapDrawables or the casts throw.
        if (mergeLayers != 0) {
            // The background is drawn first and the foreground on top of it, so the overlay's
            // transparent cuts take the background's pixels.
            mergeImages(((BitmapDrawable) backgroundImage.getDrawable()).getBitmap(), ((BitmapDrawable) foregroundImage.getDrawable()).getBitmap());
        }

        switch (mode) {
            case 1:
                if (autoSmoothedBitmap != null && !autoSmoothedBitmap.isRecycled()) {
                    backgroundImage.setImageBitmap(autoSmoothedBitmap);
                }
                if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                    foregroundImage.setImageBitmap(overlayBitmap);
                }
                break;
            case 2:
                if (snapshotBitmap != null && !snapshotBitmap.isRecycled()) {
                    backgroundImage.setImageBitmap(snapshotBitmap);
                }
                if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                    foregroundImage.setImageBitmap(overlayBitmap);
                }
                break;
            default:
                return;
        }
        foregroundImage.setOnTouchListener(this);
    }

    /**
     * Draws picture1 and then picture2 at (0,0) into a new image-sized bitmap, and copies the
     * result into a freshly created overlay. The overlay is recreated only when one already
     * exists.
     */
    protected void mergeImages(Bitmap picture1, Bitmap picture2) {

        if (mergedBitmap != null) {
            mergedBitmap.recycle();
            mergedBitmap = null;
        }
        mergedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        mergeCanvas = new Canvas();
        mergeCanvas.setBitmap(mergedBitmap);
        mergeCanvas.drawBitmap(picture1, 0f, 0f, null);
        mergeCanvas.drawBitmap(picture2, 0f, 0f, null);

        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
            overlayBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        }

        overlayCanvas = new Canvas();
        overlayCanvas.setBitmap(overlayBitmap);
        overlayCanvas.drawBitmap(mergedBitmap, 0f, 0f, null);
    }

    public void setCallback(SmoothCallback callback) {
        this.callback = callback;
    }

    /**
     * Each move draws only the newest curve piece and then restarts the path at its end, so
     * earlier pieces are not drawn again. Moves under 1 px on both axes are ignored.
     */
    private void continueStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if (dx >= 1 || dy >= 1) {
            // The last point is the control point and the midpoint is the end. For example, going
            // from (10,10) to (20,14) curves to (15,12), and the next piece starts there.
            strokePath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            brushPaint.setStrokeWidth(currentBrushSize);
            eraserPaint.setStrokeWidth(currentBrushSize);
            // The same piece is cut from the overlay and recorded in the mask; both canvases carry
            // the inverse view matrix that onTouch sets.
            overlayCanvas.drawPath(strokePath, eraserPaint);
            maskCanvas.drawPath(strokePath, brushPaint);
            strokePath.reset();
            strokePath.moveTo((lastX + x) / 2, (lastY + y) / 2);
            lastX = x;
            lastY = y;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            // Back removes this fragment, just as cancel does, after notifying the callback.
            view.setOnKeyListener((view1, keyCode, keyEvent) -> {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (callback != null) {
                        callback.onDismiss();
                    }
                    try {
                        // commit throws IllegalStateException once the activity has saved its
                        // state; the fallback commitAllowingStateLoss still removes the fragment.
                        getActivity().getSupportFragmentManager().beginTransaction().remove(SmoothFragment.this).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        getActivity().getSupportFragmentManager().beginTransaction().remove(SmoothFragment.this).commitAllowingStateLoss();
                    }
                    return true;
                }
                return false;
            });
        }
    }

    // Rebuilds the overlay from the snapshot; XOR clears it wherever the mask was painted.
    protected void redrawOverlay() {

        // Wherever the destination is opaque, XOR makes the result transparent in proportion to
        // the mask's alpha, so the blurred stroke edges are only partly cleared.
        Paint xfermodePaint = new Paint();
        xfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
            overlayBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        }
        overlayCanvas = new Canvas();
        overlayCanvas.setBitmap(overlayBitmap);
        overlayCanvas.drawBitmap(snapshotBitmap, 0f, 0f, null);
        overlayCanvas.drawBitmap(maskBitmap, 0f, 0f, xfermodePaint);
    }

    /**
     * The result is kept in fields instead of being returned; onPostExecute runs on the UI thread
     * and builds the drawing state there.
     */
    private class SmoothTask extends AsyncTask<Void, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... p1) {
            if (autoSmoothedBitmap != null) {
                autoSmoothedBitmap.recycle();
                autoSmoothedBitmap = null;
            }
            // Reads snapshotBitmap, so that bitmap must not be replaced or recycled while the task
            // runs.
            autoSmoothedBitmap = applyConvolution(snapshotBitmap, 5.0);
            // Copy made so that compare and auto save use a bitmap separate from the one the
            // background view shows.
            smoothedCopyBitmap = autoSmoothedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            hideProgress();
            selectAutoTab();
            initDrawing();
            showAutoResult();
        }
    }

    /**
     * Puts compareView with the smoothed copy over the layers and hides the brush cursor; touches
     * on foregroundImage are not cleared here.
     */
    private void showAutoResult() {
        autoMode = true;
        manualEnabled = false;
        selectAutoTab();
        brushCursor.setVisibility(View.GONE);
        compareView.setVisibility(View.VISIBLE);
        compareView.setImageBitmap(smoothedCopyBitmap);
    }

    /**
     * composeSnapshot runs in both modes. Auto then saves the smoothed copy, and manual saves the
     * newly composed snapshot; if neither flag is set, nothing is saved.
     */
    private void startSave() {
        try {
            composeSnapshot();
            if (autoMode) {
                new SaveTask(smoothedCopyBitmap).execute();
            } else if (manualEnabled) {
                new SaveTask(snapshotBitmap).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            cancelAndClose();
        }
    }

    private class SaveTask extends AsyncTask<Void, Integer, String> {

        /**
         * The bitmap is chosen by startSave and written unchanged.
         */
        private Bitmap sourceBitmap;

        public SaveTask(Bitmap sourceBitmap) {
            this.sourceBitmap = sourceBitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            resetTabStyles();
            showProgress();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                if (sourceBitmap != null) {
                    // Quality 100 is passed on to saveBitmap; a null return or any exception
                    // yields a null result.
                    return saveBitmap(getActivity(), Constants.toolSmooth, 100, sourceBitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Stops if the fragment has already left its activity, since the steps below need it.
            if (getActivity() == null) return;
            hideProgress();
            // Bitmaps are recycled before the result is handed over, so later steps must not touch
            // them.
            recycleBitmaps();
            savesmooth.setEnabled(true);

            // A null path means the save failed; in that case the user gets the same exit as
            // cancel.
            if (result != null) {
                deliverResult(result);
            } else {
                cancelAndClose();
            }
        }
    }


    /**
     * Notifies the callback with the saved path, then removes the fragment, using the same commit
     * fallback as the back key.
     */
    private void deliverResult(String path) {
        if (callback != null) {
            callback.onImageSaved(path);
        }
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(SmoothFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(SmoothFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * Frees the working bitmaps, calls onDismiss, then removes the fragment with the same commit
     * fallback.
     */
    private void cancelAndClose() {
        recycleBitmaps();
        if (callback != null) {
            callback.onDismiss();
        }
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(SmoothFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(SmoothFragment.this).commitAllowingStateLoss();
        }
    }

    private void recycleBitmaps() {
        recycleBitmap(originalBitmap);
        recycleBitmap(snapshotBitmap);
        recycleBitmap(overlayBitmap);
        recycleBitmap(autoSmoothedBitmap);
        recycleBitmap(mergedBitmap);
        recycleBitmap(maskBitmap);
    }

    /**
     * The values come back in row-major 3x3 order: index 0 is scale x, 2 is translate x, 4 is
     * scale y and 5 is translate y.
     */
    public static float[] getMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    private void resetPath() {
        strokePath.reset();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Attached only to foregroundImage, so this cast needs that view to be an
        // ImageViewTouchAndDraw at run time.
        ImageViewTouchAndDraw img = (ImageViewTouchAndDraw) v;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Map view touch coordinates onto the bitmap using the view's current image matrix
        Matrix invertedMatrix = new Matrix();
        Matrix matrix = new Matrix(img.getImageMatrix());
        invertedMatrix.reset();
        float[] imgMatrixValues = getMatrixValues(matrix);
        matrix.invert(matrix);
        float[] invertedMatrixValues = getMatrixValues(matrix);

        // Builds view-to-bitmap mapping as translate then inverse scale; rotation and skew are
        // ignored. For example, scale 2 and offset (100,50) map touch (300,250) to pixel
        // (100,100).
        invertedMatrix.postTranslate(-imgMatrixValues[2], -imgMatrixValues[5]);
        invertedMatrix.postScale(invertedMatrixValues[0], invertedMatrixValues[4]);

        // Setting the matrix on both canvases lets the stroke code draw in raw view coordinates
        // while landing on bitmap pixels.
        overlayCanvas.setMatrix(invertedMatrix);
        maskCanvas.setMatrix(invertedMatrix);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                startStroke(touchX, touchY);
                // The cursor is offset by half the default size, (int)(30/2) = 15 px, whatever the
                // current brush size is.
                layoutParams.leftMargin = (int) (touchX - (float) (defaultBrushSize / 2));
                layoutParams.topMargin = (int) (touchY - (float) (defaultBrushSize / 2));
                brushCursor.setLayoutParams(layoutParams);
                break;

            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                continueStroke(touchX, touchY);
                layoutParams.leftMargin = (int) (touchX - (float) (defaultBrushSize / 2));
                layoutParams.topMargin = (int) (touchY - (float) (defaultBrushSize / 2));
                brushCursor.setLayoutParams(layoutParams);
                break;

            // Clears the path so the next touch-down starts a new stroke.
            case MotionEvent.ACTION_UP:
                resetPath();
                break;
        }

        // Re-setting the bitmap makes the view redraw with the newly drawn strokes.
        img.setImageBitmap(overlayBitmap);
        return true;
    }

    /**
     * onImageSaved receives the saved file path; onDismiss is called on cancel or back.
     */
    public interface SmoothCallback {
        void onImageSaved(String path);
        void onDismiss();
    }

    /**
     * Both views must hold BitmapDrawables, or the casts throw; the result is the background with
     * the foreground drawn over it. The drawn bitmaps and the temporary image are then passed to
     * recycleBitmap, and only the copy stored in snapshotBitmap is kept.
     */
    private void composeSnapshot() {
        Bitmap bgBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
        Bitmap fgBitmap = ((BitmapDrawable) foregroundImage.getDrawable()).getBitmap();

        Bitmap snapshot = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(snapshot);
        canvas.drawBitmap(bgBitmap, 0, 0, null);
        canvas.drawBitmap(fgBitmap, 0, 0, null);

        snapshotBitmap = snapshot.copy(Bitmap.Config.ARGB_8888, true);
        recycleBitmap(bgBitmap);
        recycleBitmap(fgBitmap);
        recycleBitmap(snapshot);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Width is the seek bar progress plus 30; for example, progress 20 gives a 50 px brush and
        // a 50 px cursor circle.
        currentBrushSize = progress + defaultBrushSize;
        brushPaint.setStrokeWidth(currentBrushSize);
        eraserPaint.setStrokeWidth(currentBrushSize);
        brushCursor.setImageBitmap(createCursorBitmap(currentBrushSize, currentBrushSize / 2, Paint.Style.STROKE));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
