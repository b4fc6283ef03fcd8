/*
 * Lets the user blur or whiten parts of a photo by painting over it. The original is loaded and a
 * processed copy of the whole image is made: FastBlur for the "blur" option, or a GPUImage
 * whitening filter for any other option. The processed copy sits in the lower view, and an
 * editable copy of the original sits in the upper mask view. Strokes clear the mask so the
 * processed layer shows through. Switching tabs first bakes the visible composite into a fresh
 * mask and then swaps the lower layer between processed and original, so erase strokes bring
 * original pixels back. Saving runs a SaveTask that flattens both layers to a file, recycles the
 * bitmaps and passes the path to the Listener before the fragment is removed.
 */
package com.evnonex.bodystyleforman.fragments;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.glowlabels.android.ImageViewTouchAndDraw;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.util.FastBlur;
import com.evnonex.bodystyleforman.util.FilterProvider;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * Two stacked views: blurImg shows the blurred or original bitmap, maskImg shows an editable mask
 * copy of the original on top. Strokes clear the mask to reveal the lower layer; zoom mode moves
 * both views together.
 */
public class BeautyBlurFragment extends FileFragment implements View.OnClickListener
        , View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    @BindView(R.id.text_blur_zoom)
    TextView btnZoom;
    @BindView(R.id.text_blur_apply)
    TextView btnBlur;
    @BindView(R.id.text_blur_erase)
    TextView btnErase;
    @BindView(R.id.img_blur_done)
    ImageView saveBlur;
    @BindView(R.id.img_blur_clear)
    ImageView closeBlur;
    @BindView(R.id.blur_intensity_seekbar)
    AppCompatSeekBar blurIntensitySeekBar;
    @BindView(R.id.brush_size_seekbar)
    AppCompatSeekBar brushSizeSeekBar;
    @BindView(R.id.whitten_size_seekbar)
    AppCompatSeekBar whittenSizeSeekBar;
    @BindView(R.id.blur_image)
    ImageViewTouchAndDraw blurImg;
    @BindView(R.id.blur_image1)
    ImageViewTouchAndDraw maskImg;
    @BindView(R.id.blur_adjust_text)
    TextView titleText;
    @BindView(R.id.layout_seekbar)
    LinearLayout seekbarLayout;

    /**
     * Receives the saved path or a dismissal; may be null, and every callback site checks for
     * that.
     */
    private Listener listener;

    /**
     * Erasing brush built in setupDrawing; its stroke width follows the size sliders once a drag
     * ends.
     */
    private Paint brushPaint;
    /**
     * Draws onto maskBitmap; replaced each time mergeLayers rebuilds the mask, and its matrix is
     * set on every drawing touch to map view coordinates into bitmap space.
     */
    private Canvas drawCanvas;
    private Path strokePath;
    /**
     * Previous touch point in view coordinates, used by continueStroke as the control point of the
     * next curve.
     */
    private float lastX, lastY;

    /**
     * Size of sourceBitmap, set in onCreateView before setupDrawing; the mask and merged bitmaps
     * are always allocated at this size.
     */
    private int imageWidth = 0, imageHeight = 0;
    /**
     * zoomMode sends touches to pan and zoom instead of drawing; eraseMode is set by the erase tab
     * in the blur option and stops the intensity slider from re-blurring.
     */
    boolean zoomMode = false, eraseMode = false;
    /**
     * maskBitmap is the upper, erasable layer; mergedBitmap is scratch space where mergeLayers
     * flattens both layers.
     */
    private Bitmap maskBitmap = null,
            mergedBitmap = null;
    private Canvas mergedCanvas = null;


    /**
     * Recorded by onProgressChanged and applied only when the drag stops.
     */
    private int blurIntensity = 0;
    private int brushSize = 70;


    /**
     * Processed version of the whole image, shown as the lower layer in mode 1; null if the
     * whitening filter failed.
     */
    private Bitmap blurredBitmap = null;
    /**
     * "blur" selects blurring; any other value is treated as whitening.
     */
    private String option;
    /**
     * True only between setupDrawing and the first updateImages call, which takes the
     * setImageBitmapReset path instead of merging.
     */
    private boolean drawingReady = false;


    /**
     * Mode for the first updateImages call: 1 shows the processed layer, 2 the original.
     */
    private int initMode = 1;

    private KProgressHUD progressHud;

    private void showProgress() {
        progressHud.setCancellable(false);
        progressHud.setLabel("Please wait...");
        progressHud.setDetailsLabel("");
        progressHud.show();

    }

    private void hideProgress() {
        progressHud.dismiss();
    }

    /**
     * Starts a new stroke at the touch point; nothing is drawn until the first move.
     */
    private void beginStroke(float startX, float startY) {
        strokePath.reset();
        strokePath.moveTo(startX, startY);
        lastX = startX;
        lastY = startY;
    }

    /**
     * Draws one smoothed segment per move: a quadratic curve from the previous midpoint, bent
     * toward the last point, ending at the midpoint between last and current. For last (10,10) and
     * touch (20,14) the curve ends at (15,12), which becomes the start of the next segment. Moves
     * under one pixel on both axes are skipped, so the last point does not creep.
     */
    private void continueStroke(float touchX, float touchY) {
        float currentX = touchX;
        float currentY = touchY;

        float distanceX = Math.abs(currentX - lastX);
        float distanceY = Math.abs(currentY - lastY);

        if (distanceX >= 1 || distanceY >= 1) {

            strokePath.quadTo(lastX, lastY, (currentX + lastX) / 2, (currentY + lastY) / 2);
            // Drawn at once and the path restarted, so the path never holds more than one segment.
            drawCanvas.drawPath(strokePath, brushPaint);
            strokePath.reset();
            strokePath.moveTo((currentX + lastX) / 2, (currentY + lastY) / 2);
            lastX = currentX;
            lastY = currentY;
        }
    }

    /**
     * Reports success, then removes the fragment. commit throws IllegalStateException once the
     * activity state has been saved, so the removal is retried with commitAllowingStateLoss.
     */
    private void deliverResult(String filePath) {
        if (listener != null) {
            listener.onImageSaved(filePath);
        }
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyBlurFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyBlurFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * Sets the label color and tints each compound drawable with SRC_IN, which keeps the
     * drawable's shape and alpha but replaces its colors.
     */
    private void applyTint(TextView view, int textColor, int drawableColor) {
        view.setTextColor(textColor);
        for (Drawable drawable : view.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(drawableColor, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    /**
     * Shows no tab as selected; used at start, on save and on close.
     */
    private void resetTabColors() {
        applyTint(btnZoom, categoryDeactiveColor, drawableDeactiveColor);
        applyTint(btnBlur, categoryDeactiveColor, drawableDeactiveColor);
        applyTint(btnErase, categoryDeactiveColor, drawableDeactiveColor);
    }

    private void highlightZoomTab() {
        applyTint(btnZoom, accentColor, accentColor);
        applyTint(btnBlur, categoryDeactiveColor, drawableDeactiveColor);
        applyTint(btnErase, categoryDeactiveColor, drawableDeactiveColor);
    }

    private void highlightBlurTab() {
        applyTint(btnZoom, categoryDeactiveColor, drawableDeactiveColor);
        applyTint(btnBlur, accentColor, accentColor);
        applyTint(btnErase, categoryDeactiveColor, drawableDeactiveColor);
    }

    private void highlightEraseTab() {
        applyTint(btnZoom, categoryDeactiveColor, drawableDeactiveColor);
        applyTint(btnBlur, categoryDeactiveColor, drawableDeactiveColor);
        applyTint(btnErase, accentColor, accentColor);
    }

    /**
     * Runs when a stroke ends. It clears any partial path and shows again the controls that
     * onTouch hid: the blur sliders for the blur option, or the single size slider for whitening.
     */
    private void updateControlVisibility() {
        strokePath.reset();
        if (!whittenMode) {
            seekbarLayout.setVisibility(View.VISIBLE);
            whittenSizeSeekBar.setVisibility(View.INVISIBLE);
        } else {
            seekbarLayout.setVisibility(View.INVISIBLE);
            whittenSizeSeekBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * If the task cannot start, the edit is abandoned and the listener gets onDismiss.
     */
    private void startSave() {
        try {
            new SaveTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
            closeFragment();
        }
    }

    /**
     * Frees each owned bitmap that is not yet recycled and nulls its field; after this,
     * composeResult and mergeLayers cannot run.
     */
    private void recycleBitmaps() {
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
            maskBitmap = null;
            System.gc();
        }
        if (mergedBitmap != null && !mergedBitmap.isRecycled()) {
            mergedBitmap.recycle();
            mergedBitmap = null;
            System.gc();
        }
        if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
            blurredBitmap.recycle();
            blurredBitmap = null;
            System.gc();
        }
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
            sourceBitmap = null;
            System.gc();
        }
    }


    /**
     * Flattens the two layers at source size. The bitmap now in the lower view is drawn first and
     * the mask on top at the origin, so cleared mask pixels show the lower layer. Runs on the save
     * task's worker thread, before recycleBitmaps.
     */
    private Bitmap composeResult() {

        Bitmap result = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Bitmap bottomImage = ((BitmapDrawable) blurImg.getDrawable()).getBitmap();

        Canvas canvas = new Canvas();
        canvas.setBitmap(result);
        canvas.drawBitmap(bottomImage, 0, 0, null);
        canvas.drawBitmap(maskBitmap, 0, 0, null);
        return result;
    }


    /**
     * Tells the listener the edit was dismissed and removes the fragment, with the same commit
     * fallback as deliverResult.
     */
    private void closeFragment() {
        if (listener != null) {
            listener.onDismiss();
        }
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyBlurFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyBlurFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * Runs the whitening filter from FilterProvider through GPUImage over the image; any Exception
     * or OutOfMemoryError yields null.
     */
    public Bitmap applyGpuFilter(Bitmap sourceBitmap) {
        try {
            FilterProvider provider = new FilterProvider();
            GPUImage gpuImage = new GPUImage(getActivity());
            gpuImage.setFilter(provider.createWhiteningFilter(getActivity()));
            gpuImage.setImage(sourceBitmap);
            return gpuImage.getBitmapWithFilterApplied(sourceBitmap);
        } catch (Exception ex) {
        } catch (OutOfMemoryError e) {
        }
        return null;
    }

    /**
     * Builds the brush and the first mask, then shows both layers. The paint has alpha 0 with
     * DST_IN, which keeps destination pixels scaled by source alpha, so every stroke clears the
     * mask to transparent; the BlurMaskFilter feathers the stroke edge. The mask starts as a copy
     * of the original, so an opaque original hides the lower layer until strokes clear it. Needs
     * sourceBitmap, imageWidth, imageHeight and blurredBitmap set first.
     */
    public void setupDrawing() {
        brushPaint = new Paint();
        brushPaint.setAlpha(0);
        brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        brushPaint.setAntiAlias(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        // Starting width, matching the size sliders' initial value of 55.
        brushPaint.setStrokeWidth(55);

        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        brushPaint.setFilterBitmap(false);
        strokePath = new Path();

        maskBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas();
        drawCanvas.setBitmap(maskBitmap);
        drawCanvas.drawBitmap(sourceBitmap, 0, 0, null);

        drawingReady = true;
        updateImages(0, initMode);
    }

    /**
     * Puts the lower layer for mode (1 processed, 2 original) and the mask into the views. The
     * first call after setupDrawing goes through setImageBitmapReset; later calls use
     * setImageBitmap. When action is non-zero, mergeLayers first bakes the visible composite into
     * a new mask, so edits made over the old lower layer survive the swap. Any other mode returns
     * before the mask view is touched.
     */
    public void updateImages(int action, int mode) {
        if (drawingReady) {
            // Cleared before the switch, so even an unknown mode sends later calls down the merge
            // path.
            drawingReady = false;
            switch (mode) {
                case 1:
                    blurImg.setImageBitmapReset(blurredBitmap, true, null);
                    break;
                case 2:
                    blurImg.setImageBitmapReset(sourceBitmap, true, null);
                    break;
                default:
                    return;
            }
            maskImg.setImageBitmapReset(maskBitmap, true, null);
        } else {
            if (action != 0) {
                Bitmap newSrc = ((BitmapDrawable) blurImg.getDrawable()).getBitmap();
                Bitmap newMask = ((BitmapDrawable) maskImg.getDrawable()).getBitmap();
                mergeLayers(newSrc, newMask);
            }
            switch (mode) {
                case 1:
                    blurImg.setImageBitmap(blurredBitmap);
                    break;
                case 2:
                    blurImg.setImageBitmap(sourceBitmap);
                    break;
                default:
                    return;
            }
            maskImg.setImageBitmap(maskBitmap);
            maskImg.setOnTouchListener(this);
        }
    }

    /**
     * Replaces the mask with the flattened view of both layers. newBitmap and then newMaskBitmap
     * are drawn into mergedBitmap, and a fresh maskBitmap gets a copy of that. Example: in blur
     * mode with a circle erased, the new mask holds a blurred circle inside the original, so when
     * the lower layer becomes the original, erasing there restores original pixels. newMaskBitmap
     * is normally the current maskBitmap, so it is drawn before it is recycled.
     */
    protected void mergeLayers(Bitmap newBitmap, Bitmap newMaskBitmap) {
        if (mergedBitmap != null) {
            mergedBitmap.recycle();
            mergedBitmap = null;
        }
        mergedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        mergedCanvas = new Canvas();
        mergedCanvas.setBitmap(mergedBitmap);
        mergedCanvas.drawBitmap(newBitmap, 0, 0, null);
        mergedCanvas.drawBitmap(newMaskBitmap, 0, 0, null);

        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
            maskBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        }
        // drawCanvas has to follow the new mask, or later strokes would target the recycled
        // bitmap.
        drawCanvas = new Canvas();
        drawCanvas.setBitmap(maskBitmap);
        drawCanvas.drawBitmap(mergedBitmap, 0, 0, null);
    }

    private final float defaultScale = 1.0f;
    private Bitmap sourceBitmap = null;

    /**
     * Without a listener, save and dismiss still remove the fragment but report nothing.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Tab buttons switch the tool. Zoom only sets zoomMode and hides the sliders. Blur and erase
     * turn drawing back on and call updateImages with action 1, which keeps the current composite
     * while the lower layer becomes the processed image (mode 1) or the original (mode 2). In
     * whitening, eraseMode is left unchanged.
     */
    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        switch (viewId) {

            case R.id.text_blur_zoom:
                highlightZoomTab();
                seekbarLayout.setVisibility(View.INVISIBLE);
                whittenSizeSeekBar.setVisibility(View.INVISIBLE);
                if (!zoomMode) {
                    zoomMode = true;
                }
                break;
            case R.id.text_blur_apply:
                highlightBlurTab();
                zoomMode = false;
                if (!whittenMode) {
                    eraseMode = false;
                    seekbarLayout.setVisibility(View.VISIBLE);
                    whittenSizeSeekBar.setVisibility(View.INVISIBLE);
                } else {
                    seekbarLayout.setVisibility(View.INVISIBLE);
                    whittenSizeSeekBar.setVisibility(View.VISIBLE);
                }

                updateImages(1, 1);
                break;
            case R.id.text_blur_erase:
                highlightEraseTab();
                zoomMode = false;
                if (!whittenMode) {
                    eraseMode = true;
                    seekbarLayout.setVisibility(View.VISIBLE);
                    whittenSizeSeekBar.setVisibility(View.INVISIBLE);
                } else {
                    seekbarLayout.setVisibility(View.INVISIBLE);
                    whittenSizeSeekBar.setVisibility(View.VISIBLE);
                }
                updateImages(1, 2);
                break;
            case R.id.img_blur_done:
                resetTabColors();
                // Disabled so a second tap cannot start another save; SaveTask.onPostExecute
                // enables it again.
                saveBlur.setEnabled(false);
                startSave();

                break;
            case R.id.img_blur_clear:
                resetTabColors();
                closeFragment();
                break;

        }
    }

    /**
     * Loads the source, wires the controls, builds the processed layer and the first mask. If
     * reading the arguments or decoding the image fails, the fragment closes at once and the
     * unpopulated view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_beauty_blur, container, false);
        ButterKnife.bind(this, rootView);
        progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        try {
            String path = getArguments().getString("srcPath");
            // Scaled by the inherited loader against the screen width; the mask and merged bitmaps
            // are later allocated at this bitmap's size.
            sourceBitmap = loadScaledBitmap(path, screenWidth);

            option = getArguments().getString("option");
        } catch (Exception e) {
            e.printStackTrace();
            sourceBitmap = null;
        }

        if (sourceBitmap == null) {
            closeFragment();
            return rootView;
        }

        // The MATRIX scale type lets both views be zoomed by their own matrices, which onTouch
        // inverts to map strokes.
        blurImg.setScaleType(ImageView.ScaleType.MATRIX);
        maskImg.setScaleType(ImageView.ScaleType.MATRIX);
        imageWidth = sourceBitmap.getWidth();
        imageHeight = sourceBitmap.getHeight();


        btnZoom.setOnClickListener(BeautyBlurFragment.this);
        btnBlur.setOnClickListener(BeautyBlurFragment.this);
        btnErase.setOnClickListener(BeautyBlurFragment.this);
        saveBlur.setOnClickListener(BeautyBlurFragment.this);
        closeBlur.setOnClickListener(BeautyBlurFragment.this);


        maskImg.setOnTouchListener(BeautyBlurFragment.this);

        blurIntensitySeekBar.setOnSeekBarChangeListener(this);
        // Intensity runs from 0 to 70; the brush and whitening sizes run from 0 to 55 and start at
        // 55, the paint's initial width.
        blurIntensitySeekBar.setProgress(1);
        blurIntensitySeekBar.setMax(70);

        brushSizeSeekBar.setOnSeekBarChangeListener(this);
        brushSizeSeekBar.setProgress(55);
        brushSizeSeekBar.setMax(55);

        whittenSizeSeekBar.setOnSeekBarChangeListener(this);
        whittenSizeSeekBar.setProgress(55);
        whittenSizeSeekBar.setMax(55);

        // Both slider groups stay hidden until a blur or erase tab is chosen.
        seekbarLayout.setVisibility(View.GONE);
        whittenSizeSeekBar.setVisibility(View.GONE);

        if (option.equals("blur")) {
            whittenMode = false;
            titleText.setText("Blur");
            // The first processed layer uses 70, the intensity slider's maximum.
            blurredBitmap = FastBlur.blur(sourceBitmap, 70);
        } else {
            whittenMode = true;
            titleText.setText("Whitten");
            // Whitening reuses the blur tab, giving it its own icon and label.
            btnBlur.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_beauty_whitten), null, null);
            btnBlur.setText("Whitten");
            blurredBitmap = applyGpuFilter(sourceBitmap);
        }
        // Must follow the processed layer, since setupDrawing shows that layer straight away.
        setupDrawing();

        resetTabColors();
        return rootView;
    }

    /**
     * True unless option is "blur"; chooses which slider group the tabs show.
     */
    private boolean whittenMode;

    /**
     * Only records slider values; the brush and the blur change in onStopTrackingTouch, so
     * dragging does not re-blur on every step.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.blur_intensity_seekbar:
                if (option.equals("blur")) {
                    blurIntensity = progress;
                }
                break;
            case R.id.brush_size_seekbar:
                if (option.equals("blur")) {
                    brushSize = progress;
                }
                break;
            case R.id.whitten_size_seekbar:
                if (whittenMode) {
                    brushSize = progress;
                }
                break;
        }

    }

    /**
     * Takes focus so the root view receives the Back key. Back on key-up dismisses like the close
     * button and is consumed; other keys and actions are passed on.
     */
    @Override
    public void onResume() {
        super.onResume();
        View rootView = getView();
        if (rootView != null) {
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
            rootView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (listener != null) {
                                listener.onDismiss();
                            }
                            try {
                                getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyBlurFragment.this).commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyBlurFragment.this).commitAllowingStateLoss();
                            }
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            });
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Applies the recorded value once a drag ends. A new intensity re-blurs the whole original,
     * not the current layer, and then calls updateImages(1, 1). That bakes the composite into the
     * mask before the new blur is shown, so areas already revealed keep their old blur. Skipped
     * while erasing and in whitening.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.blur_intensity_seekbar:
                if (option.equals("blur") && !eraseMode) {
                    // An intensity of 0 is raised to 1 before it reaches FastBlur.blur.
                    if (blurIntensity == 0) {
                        blurIntensity = 1;
                    }
                    blurredBitmap = FastBlur.blur(sourceBitmap, blurIntensity).copy(Bitmap.Config.ARGB_8888, true);
                    updateImages(1, 1);
                }
                break;
            case R.id.brush_size_seekbar:
                if (option.equals("blur")) {
                    brushPaint.setStrokeWidth(brushSize);
                }
                break;
            case R.id.whitten_size_seekbar:
                // No option check here: onProgressChanged records this slider's value only in
                // whitening.
                brushPaint.setStrokeWidth(brushSize);
                break;

        }
    }


    /**
     * Draws on the mask or, in zoom mode, forwards the event to both views so they pan and zoom
     * together. Any touch hides the sliders; updateControlVisibility brings them back on
     * ACTION_UP, but only in drawing mode. Returns true when drawing and the mask view's own
     * result in zoom mode, or false if that throws IllegalArgumentException.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageViewTouchAndDraw touchedImage = (ImageViewTouchAndDraw) view;
        seekbarLayout.setVisibility(View.INVISIBLE);
        whittenSizeSeekBar.setVisibility(View.INVISIBLE);

        if (!zoomMode) {
            // Map touch coordinates from view space into bitmap space
            Matrix transformMatrix = new Matrix();
            Matrix currentTouchMatrix = new Matrix(touchedImage.getImageMatrix());
            transformMatrix.reset();
            float[] currentMatrixValues = getMatrixValues(currentTouchMatrix);
            currentTouchMatrix.invert(currentTouchMatrix);
            float[] invertedMatrixValues = getMatrixValues(currentTouchMatrix);
            // The canvas matrix undoes the view's translation and then its scale, so path points
            // in view coordinates land in the bitmap. With scale 2 and translation (100, 50),
            // touch (300, 250) becomes (200, 200) and then (100, 100).
            transformMatrix.postTranslate(-currentMatrixValues[Matrix.MTRANS_X], -currentMatrixValues[Matrix.MTRANS_Y]);
            transformMatrix.postScale(invertedMatrixValues[Matrix.MSCALE_X], invertedMatrixValues[Matrix.MSCALE_Y]);
            drawCanvas.setMatrix(transformMatrix);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    beginStroke(event.getX(), event.getY());

                    break;
                case MotionEvent.ACTION_MOVE:
                    continueStroke(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    updateControlVisibility();
                    break;
            }

            // Reassigned so the view shows the strokes just drawn into maskBitmap.
            touchedImage.setImageBitmap(maskBitmap);
            return true;
        } else {
            touchedImage.setScaleType(ImageView.ScaleType.MATRIX);
            blurImg.setScaleType(ImageView.ScaleType.MATRIX);
            try {
                blurImg.setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                maskImg.setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                // The lower view gets the same event first, so both view matrices stay in step.
                blurImg.onTouchEvent(event);
                return touchedImage.onTouchEvent(event);
            } catch (IllegalArgumentException e) {

            }
        }
        return false;
    }


    /**
     * Copies the matrix into a new nine-element row-major array, indexed with constants such as
     * Matrix.MSCALE_X and MTRANS_X.
     */
    public static float[] getMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }


    /**
     * onImageSaved receives the saved file path; onDismiss is called on cancel, Back or
     * failure.
     */
    public interface Listener {
        void onImageSaved(String filePath);

        void onDismiss();
    }

    /**
     * Saves off the UI thread, with the progress HUD shown from onPreExecute. doInBackground
     * flattens the layers and writes them through saveBitmap at quality 100 with the tool constant
     * for the option, returning null on any exception. onPostExecute then either delivers the path
     * or dismisses.
     */
    private class SaveTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected String doInBackground(Void... params) {
            String filePath = null;
            try {
                if (option.equals("blur")) {
                    filePath = saveBitmap(getActivity(), Constants.toolBlur, 100, composeResult());
                } else {
                    filePath = saveBitmap(getActivity(), Constants.toolWhitten, 100, composeResult());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return filePath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);
            // Does nothing more if the fragment has no activity by then.
            if (getActivity() == null) return;
            hideProgress();
            // Bitmaps are recycled before the listener is told or the fragment removed, so they
            // must not be used after this point. The views let go of them first, so a redraw
            // before the removal does not draw them.
            blurImg.setImageBitmap(null);
            maskImg.setImageBitmap(null);
            try {
                recycleBitmaps();
            } catch (Exception e) {
                e.printStackTrace();
            }
            saveBlur.setEnabled(true);
            if (filePath != null) {
                deliverResult(filePath);
            } else {
                closeFragment();
            }
        }
    }
}
