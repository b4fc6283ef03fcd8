/*
 * Lets the user paint a colour tint onto a photo. The image named by the srcPath argument is
 * loaded, a tinted copy is made with a GPUImage colour blend, and finger strokes reveal the tint
 * where they pass. Two stacked views show the layers. In draw mode the tint sits behind a copy of
 * the photo that strokes cut holes into. In erase mode the plain photo sits behind a tinted, holed
 * composite that strokes cut back through. Strokes are also written to (or, in erase mode, cleared
 * from) an alpha mask, and each mode switch or colour change rebuilds the composite from that
 * mask, so painted areas survive. Done flattens the two views, saves the result on an AsyncTask
 * and hands the path to SkinColorCallback; back, clear or a failure calls onDismiss instead and
 * removes the fragment.
 */
package com.evnonex.bodystyleforman.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.glowlabels.android.ImageViewTouch;
import com.glowlabels.android.ImageViewTouchAndDraw;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.CircularImageView1;
import com.evnonex.bodystyleforman.util.CircularImageView2;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.util.FilterProvider;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Implements the click, touch and seek-bar listeners itself: onClick dispatches on view id, and
 * onTouch serves the foreground view that strokes are drawn on.
 */
public class SkinColorFragment extends FileFragment implements
        OnClickListener, OnTouchListener, OnSeekBarChangeListener

{

    private final float scale = 1;
    ImageView fingerPoint;
    /**
     * Swatch colours as packed ARGB ints. The index is also the swatch image's view id, and
     * colors[0] is the tint applied when the screen opens.
     */
    private int[] colors =
            {-3082, -274484, -1261154, -2177866, -3103333, -1988751, -1144447, -2384766,
             -6791885, -4491697, -8169654, -10211050, -10535896, -12838650, -1988737};
    private SkinColorCallback callback;
    private int canvasHeight = 0, canvasWidth = 0;
    /**
     * originalBitmap is the loaded photo, shown only by the compare view. workingBitmap is its
     * mutable copy and the base of every layer, and currentBitmap is the tinted copy.
     * compositeBitmap is the layer strokes draw on and the foreground view shows. mergedBitmap and
     * eraseBitmap hold the results of mergeLayers and applyEraseLayer.
     */
    private Bitmap originalBitmap, workingBitmap, currentBitmap, compositeBitmap, mergedBitmap,
            eraseBitmap;
    private Path path;
    AppCompatSeekBar brushSizeSeekBar;
    /**
     * Base stroke width. The seek bar adds its progress to it, so the width never falls below this
     * value.
     */
    static private int defaultBrushSize = 30;
    private Paint drawPaint, erasePaint;
    private Canvas eraseCanvas = null;
    private LinearLayout galleryLayout;
    /**
     * Alpha mask of the painted area, drawn through maskCanvas. applyDrawLayer and applyEraseLayer
     * XOR it over the photo to rebuild the composite.
     */
    private Bitmap strokeBitmap;
    private Canvas maskCanvas;
    private Canvas compositeCanvas;
    private Canvas mergeCanvas;
    private RelativeLayout scrollParent;
    /**
     * Set by initDrawing so that the next setDisplayMode call installs the bitmaps with the reset
     * variant rather than only swapping them. That first call clears it.
     */
    private boolean pendingInit = false;
    private TextView drawLabel;
    private TextView eraseLabel;
    private ImageView clearButton;
    private ImageView doneButton;
    ImageViewTouch backgroundView;
    ImageViewTouch foregroundView;
    ImageViewTouch compareView;
    /**
     * Current stroke width, also the side of the square brush indicator. It is kept equal to
     * defaultBrushSize plus the seek-bar progress.
     */
    private int brushWidth = 30;
    private CircularImageView2 swatchTick;
    private float lastX, lastY;
    /**
     * When true, touches go to both views as image gestures instead of painting.
     */
    private boolean isGestureMode;
    private float touchX, touchY;
    private KProgressHUD progressDialog;
    private String sourcePath;
    private View swatchItem;
    private CircularImageView1 swatchImage;
    private ImageView pickButton;
    private View rootView;
    /**
     * Solid-colour bitmap the size of the image being filtered, replaced on each applyImageFilter
     * call. Being static, it is shared by every instance of this fragment.
     */
    public static Bitmap blendColorBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_skincolor, container, false);
        bindViews();
        progressDialog =
                KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setAnimationSpeed(2).setDimAmount(0.5f);

        sourcePath = getArguments().getString("srcPath");
        // Without a source path there is nothing to edit, so the fragment removes itself and
        // returns the inflated view as is.
        if(sourcePath == null)
        {
            closeFragment();
            return rootView;
        }
        try
        {
            // A load that throws leaves originalBitmap null, which leads to closeFragment below.
            originalBitmap = loadScaledBitmap(sourcePath, screenWidth);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            originalBitmap = null;
        }
        if(originalBitmap != null)
        {
            // A mutable ARGB_8888 copy. All layers are built from it, while originalBitmap stays
            // as loaded for the compare view.
            workingBitmap = originalBitmap.copy(Config.ARGB_8888, true);
            backgroundView.setScaleType(ScaleType.MATRIX);
            foregroundView.setScaleType(ScaleType.MATRIX);
            compareView.setScaleType(ScaleType.MATRIX);
            // This size fixes the size of every layer bitmap created later, so all layers line up
            // pixel for pixel when drawn at 0,0.
            canvasWidth = workingBitmap.getWidth();
            canvasHeight = workingBitmap.getHeight();
            foregroundView.setOnTouchListener(this);
            compareView.setVisibility(View.INVISIBLE);
            // The indicator starts at the initial brushWidth of 30: a 30-pixel square holding a
            // circle of radius 13.
            fingerPoint.setImageBitmap(createBrushPreview(brushWidth, brushWidth / 2, Paint.Style.STROKE));
            // Order matters here. The tint must exist before initDrawing, because its
            // setDisplayMode call puts currentBitmap in the background view. populateSwatches must
            // run before setupSwatchClicks, which finds the swatches by the ids populateSwatches
            // assigns.
            currentBitmap = applyImageFilter(workingBitmap, colors[0]);
            initDrawing();
            populateSwatches();
            setupSwatchClicks();
        }
        else
        {
            closeFragment();
        }
        resetTabHighlights();
        highlightDrawTab();
        return rootView;
    }

    /**
     * Reports the outcome to the host: onImageSaved with the saved file path after Done, or
     * onDismiss when the screen closes without a result.
     */
    public interface SkinColorCallback
    {
        void onDismiss();

        void onImageSaved(String path);
    }

    /**
     * An 80-by-80 bitmap filled with one colour; the swatch view's layout size sets how large it
     * appears.
     */
    private Bitmap createColorSwatch(int color)
    {
        int size = 80;
        Bitmap swatch = Bitmap.createBitmap(size, size, Config.ARGB_8888);
        swatch.eraseColor(color);
        return swatch;
    }

    /**
     * Draws a 2-pixel white outline circle centred in a circleSize square. The radius is cut by 2
     * so the outline stays inside the bitmap: for circleSize 30 and radius 15, the circle has
     * centre 15,15 and radius 13.
     */
    private Bitmap createBrushPreview(int circleSize, int radius, Paint.Style style)
    {
        Bitmap preview = Bitmap.createBitmap(circleSize, circleSize, Config.ARGB_8888);
        Bitmap mutable = preview.copy(preview.getConfig(), true);
        Canvas canvas = new Canvas(mutable);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(style);
        paint.setStrokeWidth(2);
        int centerX = circleSize / 2;
        canvas.drawCircle(centerX, centerX, radius - 2, paint);
        return mutable;
    }

    /**
     * Begins a stroke at the touch point without drawing; continueStroke draws the first segment,
     * using lastX and lastY as its anchor. Both paints get the base width here, and continueStroke
     * sets them to brushWidth before it draws.
     */
    private void startStroke(float x, float y)
    {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        erasePaint.setStrokeWidth(defaultBrushSize);
        drawPaint.setStrokeWidth(defaultBrushSize);
    }

    /**
     * SRC_IN keeps each icon's shape, taken from its alpha, and replaces its colour with
     * drawableTint. Empty slots among the compound drawables are skipped.
     */
    private void applyTabColors(TextView tab, int textColor, int drawableTint)
    {
        tab.setTextColor(textColor);
        Drawable[] icons = tab.getCompoundDrawables();
        for(Drawable icon : icons)
        {
            if(icon != null)
            {
                icon.setColorFilter(new PorterDuffColorFilter(drawableTint,
                                                              PorterDuff.Mode.SRC_IN));
            }
        }
    }

    /**
     * Returns the nine entries of the 3x3 matrix, read by index with Matrix.MSCALE_X, MTRANS_X and
     * the other index constants.
     */
    public static float[] getMatrixValues(Matrix matrix)
    {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * Moves under one pixel on both axes are ignored, so jitter adds no segments. Each segment is
     * a quadratic curve from the previous midpoint to the midpoint of the last and new points,
     * with the last point as control: from last 10,10 to new 20,30 the curve ends at 15,20. The
     * path then restarts at that midpoint, so each piece is drawn exactly once on both canvases.
     */
    private void continueStroke(float x, float y)
    {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if(dx >= 1 || dy >= 1)
        {
            path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            drawPaint.setStrokeWidth(brushWidth);
            erasePaint.setStrokeWidth(brushWidth);
            // On the composite the stroke uncovers whatever lies beneath. In draw mode that is the
            // tint behind the photo; in erase mode it is the plain photo behind the tinted
            // composite.
            compositeCanvas.drawPath(path, erasePaint);
            // The stroke also goes into the mask so that a later rebuild of the composite keeps
            // it. In erase mode drawPaint uses CLEAR, so the stroke is removed from the mask
            // instead.
            maskCanvas.drawPath(path, drawPaint);
            path.reset();
            path.moveTo((lastX + x) / 2, (lastY + y) / 2);
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Reports the saved path, then removes this fragment. commit throws once the activity has
     * saved its state, so in that case the removal is retried with commitAllowingStateLoss.
     */
    private void deliverResult(String path)
    {
        if(callback != null)
        {
            callback.onImageSaved(path);
        }

        try
        {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Looks up every view used later and attaches this fragment as listener. It has to run first,
     * because the rest of onCreateView and every helper use these fields.
     */
    private void bindViews()
    {
        backgroundView =
                rootView.findViewById(R.id.skincolor_imageview_background);
        foregroundView =
                rootView.findViewById(R.id.skincolor_imageview_foreground);
        drawLabel = rootView.findViewById(R.id.text_skin_color_draw);
        eraseLabel = rootView.findViewById(R.id.text_skin_color_erase);
        clearButton = rootView.findViewById(R.id.img_skincolor_clear);
        doneButton = rootView.findViewById(R.id.img_skincolor_done);
        scrollParent = rootView.findViewById(R.id.skin_color_scroll_parent);
        galleryLayout = rootView.findViewById(R.id.skin_color_gallery);
        brushSizeSeekBar =
                rootView.findViewById(R.id.skincolor_brushsize_seekbar);
        compareView = rootView.findViewById(R.id.skincolor_imageview_compare);
        scrollParent = rootView.findViewById(R.id.skin_color_scroll_parent);
        pickButton = rootView.findViewById(R.id.img_color_pick);
        pickButton.setOnClickListener(this);

        // While the compare control is held, the unedited originalBitmap shows over the editing
        // views; releasing hides it again. Returning true keeps the gesture, so the UP event also
        // arrives here.
        rootView.findViewById(R.id.comapre_skin_color).setOnTouchListener((view, motionEvent) ->
        {
            switch(motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    compareView.setVisibility(View.VISIBLE);
                    compareView.setImageBitmap(originalBitmap);
                    break;

                case MotionEvent.ACTION_UP:
                    compareView.setVisibility(View.INVISIBLE);
                    break;
            }
            return true;
        });
        fingerPoint = rootView.findViewById(R.id.skincolor_fingerpoint);
        drawLabel.setOnClickListener(this);
        eraseLabel.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        brushSizeSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        View view = getView();
        if(view != null)
        {
            // The root view takes focus so its key listener receives the back key. Releasing back
            // tells the host onDismiss and removes the fragment, with the same commit fallback as
            // deliverResult. Returning true consumes the key; any other key returns false and is
            // passed on.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener((v, keyCode, event) ->
            {
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    if(callback != null)
                    {
                        callback.onDismiss();
                    }
                    try
                    {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(this)
                                .commit();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        getActivity().getSupportFragmentManager().beginTransaction().remove(this)
                                .commitAllowingStateLoss();
                    }
                    return true;
                }
                else
                {
                    return false;
                }
            });
        }
    }

    /**
     * Leaves without a result: frees the layer bitmaps, notifies onDismiss and removes the
     * fragment. It is used for a missing or unreadable source, the clear button and failed saves.
     */
    private void closeFragment()
    {
        recycleBitmaps();
        if(callback != null)
        {
            callback.onDismiss();
        }
        try
        {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Frees the layer bitmaps through recycleBitmap. Afterwards the drawing canvases point at
     * recycled bitmaps, so this belongs only on paths that leave the screen.
     */
    private void recycleBitmaps()
    {
        recycleBitmap(originalBitmap);
        recycleBitmap(workingBitmap);
        recycleBitmap(compositeBitmap);
        recycleBitmap(mergedBitmap);
        recycleBitmap(eraseBitmap);
        recycleBitmap(strokeBitmap);
    }

    /**
     * Opens a colour dialog that starts at green. Choosing a colour follows the swatch path: clear
     * every tick, since a custom colour matches no swatch, re-tint, rebuild the draw layer from
     * the mask and return to draw mode. Cancel changes nothing.
     */
    private void openColorPicker()
    {
        AmbilWarnaDialog colorDialog =
                new AmbilWarnaDialog(getActivity(), Color.GREEN, new AmbilWarnaDialog.OnAmbilWarnaListener()
                {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog)
                    {
                        // cancel was selected by the user
                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color)
                    {
                        // color is the color selected by the user.
                        hideAllTicks();
                        // If filtering fails, currentBitmap is null and the background view keeps
                        // its previous image.
                        currentBitmap = applyImageFilter(workingBitmap, color);
                        if(currentBitmap != null && !currentBitmap.isRecycled())
                        {
                            backgroundView.setImageBitmap(currentBitmap);
                        }
                        // Rebuilding the composite from the mask before showing it is what carries
                        // painted areas over to the new colour.
                        applyDrawLayer();
                        // Removes the CLEAR mode that erase mode may have set, so new strokes add
                        // to the mask again.
                        drawPaint.setXfermode(null);
                        if(compositeBitmap != null && !compositeBitmap.isRecycled())
                        {
                            foregroundView.setImageBitmap(compositeBitmap);
                        }
                        foregroundView.setOnTouchListener(SkinColorFragment.this);
                        if(currentBitmap != null && !currentBitmap.isRecycled())
                        {
                            backgroundView.setImageBitmapReset(currentBitmap, true);
                        }
                        if(compositeBitmap != null && !compositeBitmap.isRecycled())
                        {
                            foregroundView.setImageBitmapReset(compositeBitmap, true);
                        }
                        System.gc();
                        highlightDrawTab();
                    }
                });
        colorDialog.show();
    }

    /**
     * Marks draw mode as active: its label and icons take accentColor, and the erase tab takes the
     * inactive colours.
     */
    private void highlightDrawTab()
    {
        applyTabColors(drawLabel, accentColor, accentColor);
        applyTabColors(eraseLabel, categoryDeactiveColor, drawableDeactiveColor);
    }

    private void highlightEraseTab()
    {
        applyTabColors(drawLabel, categoryDeactiveColor, drawableDeactiveColor);
        applyTabColors(eraseLabel, accentColor, accentColor);
    }

    private void resetTabHighlights()
    {
        applyTabColors(drawLabel, categoryDeactiveColor, drawableDeactiveColor);
        applyTabColors(eraseLabel, categoryDeactiveColor, drawableDeactiveColor);
    }

    /**
     * Builds the flattened image on the UI thread, then writes it on an AsyncTask. If composing
     * throws, the screen closes without a result.
     */
    private void saveResult()
    {
        try
        {
            Bitmap combined = composeResult();
            new SaveImageTask(combined).execute(new Void[0]);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            closeFragment();
        }
    }

    /**
     * Flattens what is on screen: the background view's bitmap with the foreground's bitmap drawn
     * over it at the origin, canvasWidth by canvasHeight. In draw mode that is the tint under the
     * holed photo; in erase mode it is the plain photo under the tinted composite, which gives the
     * same picture. Every layer is recycled afterwards, so the returned copy is the only bitmap
     * left and editing cannot continue.
     */
    private Bitmap composeResult()
    {
        Bitmap background = ((BitmapDrawable)backgroundView.getDrawable()).getBitmap();
        Bitmap foreground = ((BitmapDrawable)foregroundView.getDrawable()).getBitmap();
        Bitmap merged = Bitmap.createBitmap(canvasWidth, canvasHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(merged);
        canvas.drawBitmap(background, 0, 0, null);
        canvas.drawBitmap(foreground, 0, 0, null);
        // A copy is returned because merged and its source layers are recycled just below.
        Bitmap result = merged.copy(Config.ARGB_8888, true);
        // The views let go of the layers before they are recycled, so a redraw before the
        // fragment's removal does not draw them.
        backgroundView.setImageBitmap(null);
        foregroundView.setImageBitmap(null);
        recycleBitmap(merged);
        recycleBitmap(background);
        recycleBitmap(foreground);
        recycleBitmaps();
        return result;
    }

    /**
     * Each swatch is a tenth of the screen width and its tick ring is 10 pixels wider: on a
     * 1080-pixel screen, 108 and 118. The image gets id i and the tick gets id i + 100, which
     * hideAllTicks and setupSwatchClicks look up. With 15 colours the two ranges, 0 to 14 and 100
     * to 114, don't overlap.
     */
    private void populateSwatches()
    {
        int itemSize = screenWidth / 10;
        for(int i = 0; i < colors.length; i++)
        {
            swatchItem = getLayoutInflater().inflate(R.layout.skincolor_gal_lay, null);
            swatchImage = swatchItem.findViewById(R.id.skincolor_img);
            swatchTick = swatchItem.findViewById(R.id.skincolor_tick);
            swatchImage.setId(i);
            swatchTick.setId(i + 100);
            swatchImage.setImageBitmap(createColorSwatch(colors[i]));
            swatchImage.setLayoutParams(new FrameLayout.LayoutParams(itemSize, itemSize));
            swatchImage.setBorderWidth(3);
            swatchTick.setLayoutParams(
                    new FrameLayout.LayoutParams(itemSize + 10, itemSize + 10));
            galleryLayout.addView(swatchItem);
        }
        // The custom-colour button gets the same size as a swatch so it lines up with the row.
        pickButton.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
    }

    /**
     * Hides every swatch's tick, found by id i + 100. It depends on populateSwatches having added
     * them; without them findViewById returns null.
     */
    private void hideAllTicks()
    {
        for(int i = 0; i < colors.length; i++)
        {
            CircularImageView2 tick = rootView.findViewById(i + 100);
            tick.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Attaches a listener to each swatch, found by its id. swatchId is fixed when the listener is
     * built and equals the swatch's index in colors.
     */
    private void setupSwatchClicks()
    {
        for(int i = 0; i < colors.length; i++)
        {
            final ImageView swatch = rootView.findViewById(i);
            swatch.setOnClickListener(new OnClickListener()
            {
                final int swatchId = swatch.getId();

                @Override
                public void onClick(View v)
                {
                    hideAllTicks();
                    for(int i = 0; i < colors.length; i++)
                    {
                        ImageView swatch = rootView.findViewById(i);
                    }

                    // Always tints the plain working copy rather than the current tint, so
                    // successive colours never stack.
                    currentBitmap = applyImageFilter(workingBitmap, colors[swatchId]);
                    if(currentBitmap != null && !currentBitmap.isRecycled())
                    {
                        backgroundView.setImageBitmap(currentBitmap);
                    }
                    applyDrawLayer();
                    drawPaint.setXfermode(null);
                    if(compositeBitmap != null && !compositeBitmap.isRecycled())
                    {
                        foregroundView.setImageBitmap(compositeBitmap);
                    }
                    foregroundView.setOnTouchListener(SkinColorFragment.this);
                    if(currentBitmap != null && !currentBitmap.isRecycled())
                    {
                        backgroundView.setImageBitmapReset(currentBitmap, true);
                    }
                    if(compositeBitmap != null && !compositeBitmap.isRecycled())
                    {
                        foregroundView.setImageBitmapReset(compositeBitmap, true);
                    }
                    // After the same rebuild and view reset as a picker colour, only the chosen
                    // swatch shows its tick, found by the same i + 100 rule.
                    CircularImageView2 tick = rootView.findViewById(swatchId + 100);
                    tick.setVisibility(View.VISIBLE);
                    System.gc();
                    highlightDrawTab();
                }
            });
        }
    }

    private void dismissProgress()
    {
        progressDialog.dismiss();
    }


    /**
     * Non-cancellable, so the HUD stays up until finishSave dismisses it.
     */
    private void showProgress()
    {
        progressDialog.setCancellable(false);
        progressDialog.setLabel("Please wait...");
        progressDialog.setDetailsLabel("");
        progressDialog.show();
    }

    /**
     * Writes the flattened bitmap off the UI thread. The raw AsyncTask type forces Object
     * signatures, so doInBackground and onPostExecute only cast and forward to the typed methods.
     * onPreExecute shows the HUD before the background work starts.
     */
    private class SaveImageTask extends AsyncTask
    {

        private Bitmap taskBitmap;

        public SaveImageTask(Bitmap bitmap)
        {
            taskBitmap = bitmap;
        }

        /**
         * Runs on the worker thread. It returns the saved file's path, or null when there is no
         * bitmap or saving throws; a null result makes finishSave close the screen without a
         * result.
         */
        protected String saveInBackground(Void... params)
        {
            try
            {
                if(taskBitmap != null)
                {
                    recycleBitmaps();
                    return saveBitmap(getActivity(), Constants.toolSkinColor, 100,
                                      taskBitmap);
                }
                else
                {
                    return null;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread. If the fragment is detached, getActivity is null and the result
         * is dropped, because removing the fragment needs the activity. Otherwise it hides the
         * HUD, re-enables Done, then passes the path to the host or, on failure, closes the
         * screen.
         */
        protected void finishSave(String path)
        {
            super.onPostExecute(path);
            if (getActivity() == null) return;

            dismissProgress();
            recycleBitmaps();
            doneButton.setEnabled(true);
            if(path != null)
            {
                deliverResult(path);
            }
            else
            {
                closeFragment();
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return saveInBackground((Void[])params);
        }

        @Override
        protected void onPostExecute(Object path)
        {
            finishSave((String)path);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgress();
        }
    }

    /**
     * Ends the stroke; nothing more is drawn until the next ACTION_DOWN.
     */
    private void resetPath()
    {
        path.reset();
    }

    /**
     * Returns the bitmap GPUImage produces with the colour-blend filter, or null on any exception
     * or OutOfMemoryError, so callers check for null before showing it. Each call allocates a new
     * blendColorBitmap of the input's size.
     */
    public Bitmap applyImageFilter(Bitmap bitmap, int color)
    {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        try
        {
            // blendColorBitmap is a static field filled with the chosen colour before the filter is
            // created. color is used nowhere else in this method.
            blendColorBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
            blendColorBitmap.eraseColor(color);

            FilterProvider provider = new FilterProvider();
            GPUImage gpuImage = new GPUImage(getActivity());
            gpuImage.setFilter(provider.createColorBlendFilter(getActivity()));
            gpuImage.setImage(bitmap);

            bitmap = gpuImage.getBitmapWithFilterApplied(bitmap);
            return bitmap;
        }
        catch(Exception e)
        {
            return null;
        }
        catch(OutOfMemoryError oe)
        {
            return null;
        }
    }

    /**
     * Creates the two paints, the empty stroke mask and the first composite, a plain copy of the
     * photo, then shows the layers. It needs canvasWidth, canvasHeight and workingBitmap set
     * first. Both paints use round caps and joins and a 15-pixel normal blur, so strokes have soft
     * edges.
     */
    public void initDrawing()
    {
        drawPaint = new Paint();
        // The colour has no visible effect where the photo is opaque. XOR there gives the photo
        // colour times one minus the mask alpha, so only the mask's alpha counts.
        drawPaint.setColor(Color.RED);
        drawPaint.setAntiAlias(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeWidth(defaultBrushSize);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setMaskFilter(new BlurMaskFilter(15f, Blur.NORMAL));
        drawPaint.setFilterBitmap(false);
        erasePaint = new Paint();
        erasePaint.setAlpha(0);
        // DST_IN scales the destination by the source alpha, and with alpha 0 the pixels the
        // stroke covers become transparent instead of being painted.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        erasePaint.setAntiAlias(true);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeWidth(defaultBrushSize);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setMaskFilter(new BlurMaskFilter(15f, Blur.NORMAL));
        erasePaint.setFilterBitmap(false);
        path = new Path();

        strokeBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Config.ARGB_8888);
        maskCanvas = new Canvas();
        maskCanvas.setBitmap(strokeBitmap);

        compositeBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        compositeCanvas = new Canvas();
        compositeCanvas.setBitmap(compositeBitmap);
        compositeCanvas.drawBitmap(workingBitmap, 0, 0, null);
        // pendingInit makes this first setDisplayMode call use the reset variant, and mode 1 puts
        // the tint in the background.
        pendingInit = true;
        setDisplayMode(0, 1);
    }

    /**
     * Puts a mode's layers in the two views: mode 1 puts the tint behind the composite, and mode 2
     * puts the plain photo behind it. Right after initDrawing it uses the reset variants and
     * stops. Later calls can first merge the two shown bitmaps into the composite when merge is
     * non-zero, then swap bitmaps and re-attach the touch listener. Any other mode changes no
     * view.
     */
    public void setDisplayMode(int merge, int mode)
    {

        if(pendingInit)
        {

            pendingInit = false;

            switch(mode)
            {
                case 1:
                    if(currentBitmap != null && !currentBitmap.isRecycled())
                    {
                        backgroundView.setImageBitmapReset(currentBitmap, true, null);
                    }
                    if(compositeBitmap != null && !compositeBitmap.isRecycled())
                    {
                        foregroundView.setImageBitmapReset(compositeBitmap, true, null);
                    }
                    break;

                case 2:
                    if(workingBitmap != null && !workingBitmap.isRecycled())
                    {
                        backgroundView.setImageBitmapReset(workingBitmap, true, null);
                    }
                    if(compositeBitmap != null && !compositeBitmap.isRecycled())
                    {
                        foregroundView.setImageBitmapReset(compositeBitmap, true, null);
                    }
                    break;

            }
        }
        else
        {
            if(merge != 0)
            {
                mergeLayers(((BitmapDrawable)backgroundView.getDrawable()).getBitmap(),
                            ((BitmapDrawable)foregroundView.getDrawable()).getBitmap());
            }

            switch(mode)
            {
                case 1:
                    if(currentBitmap != null && !currentBitmap.isRecycled())
                    {
                        backgroundView.setImageBitmap(currentBitmap);
                    }
                    if(compositeBitmap != null && !compositeBitmap.isRecycled())
                    {
                        foregroundView.setImageBitmap(compositeBitmap);
                    }
                    break;

                case 2:
                    if(workingBitmap != null && !workingBitmap.isRecycled())
                    {
                        backgroundView.setImageBitmap(workingBitmap);
                    }
                    if(compositeBitmap != null && !compositeBitmap.isRecycled())
                    {
                        foregroundView.setImageBitmap(compositeBitmap);
                    }
                    break;

                default:
                    return;
            }

            foregroundView.setOnTouchListener(this);
        }
    }

    /**
     * Flattens layer2 over layer1 into a new mergedBitmap, then makes a fresh composite holding
     * that result, so later strokes cut into the flattened image. The previous mergedBitmap and
     * composite are recycled first. Both layers are drawn at the origin, so they need to be
     * canvas-sized.
     */
    protected void mergeLayers(Bitmap layer1, Bitmap layer2)
    {
        if(mergedBitmap != null)
        {
            mergedBitmap.recycle();
            mergedBitmap = null;
        }

        mergedBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Config.ARGB_8888);
        mergeCanvas = new Canvas();
        mergeCanvas.setBitmap(mergedBitmap);
        mergeCanvas.drawBitmap(layer1, 0, 0, null);
        mergeCanvas.drawBitmap(layer2, 0, 0, null);

        if(compositeBitmap != null)
        {
            compositeBitmap.recycle();
            compositeBitmap = null;
            compositeBitmap =
                    Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        }
        compositeCanvas = new Canvas();
        compositeCanvas.setBitmap(compositeBitmap);
        compositeCanvas.drawBitmap(mergedBitmap, 0, 0, null);
    }

    public void setCallback(SkinColorCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Rebuilds the draw-mode composite as the photo with the mask XORed over it. Where both are
     * opaque, XOR gives alpha 1 + 1 - 2 = 0, a hole that shows the tint. On a blurred edge with
     * mask alpha 0.5, the photo keeps alpha 0.5 + 1 - 1 = 0.5. The old composite is recycled and
     * replaced, so the foreground view must be given the new compositeBitmap afterwards.
     */
    protected void applyDrawLayer()
    {
        Paint xorPaint = new Paint();
        xorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        if(compositeBitmap != null)
        {
            compositeBitmap.recycle();
            compositeBitmap = null;
            compositeBitmap =
                    Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        }
        compositeCanvas = new Canvas();
        compositeCanvas.setBitmap(compositeBitmap);
        compositeCanvas.drawBitmap(workingBitmap, 0, 0, null);
        compositeCanvas.drawBitmap(strokeBitmap, 0, 0, xorPaint);

    }

    /**
     * eraseBitmap holds the photo with the mask XORed out, as in applyDrawLayer. The previous
     * eraseBitmap and composite are recycled and replaced.
     */
    protected void applyEraseLayer()
    {
        if(eraseBitmap != null)
        {
            eraseBitmap.recycle();
            eraseBitmap = null;
        }

        Paint xorPaint = new Paint();
        xorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        eraseBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        eraseCanvas = new Canvas();
        eraseCanvas.setBitmap(eraseBitmap);
        eraseCanvas.drawBitmap(workingBitmap, 0, 0, null);
        eraseCanvas.drawBitmap(strokeBitmap, 0, 0, xorPaint);

        if(compositeBitmap != null)
        {
            compositeBitmap.recycle();
            compositeBitmap = null;
            compositeBitmap =
                    Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        }
        compositeCanvas = new Canvas();
        compositeCanvas.setBitmap(compositeBitmap);
        // The composite is the recoloured image with the holed photo on top. Colour stays only in
        // painted areas, and erasing strokes then uncover the plain photo set as background in
        // erase mode. currentBitmap is null when the colour filter failed; the layer then has no
        // colour.
        if(currentBitmap != null)
        {
            compositeCanvas.drawBitmap(currentBitmap, 0, 0, null);
        }
        compositeCanvas.drawBitmap(eraseBitmap, 0, 0, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.img_skincolor_clear:
                closeFragment();
                break;

            case R.id.img_skincolor_done:
                doneButton.setEnabled(false);
                saveResult();
                break;

            case R.id.text_skin_color_draw:
                // Draw mode rebuilds the composite from the mask, puts the tint behind it and
                // removes CLEAR, so strokes add to the mask again.
                highlightDrawTab();
                applyDrawLayer();
                if(currentBitmap != null && !currentBitmap.isRecycled())
                {
                    backgroundView.setImageBitmap(currentBitmap);
                }
                if(compositeBitmap != null && !compositeBitmap.isRecycled())
                {
                    foregroundView.setImageBitmap(compositeBitmap);
                }
                foregroundView.setOnTouchListener(this);
                drawPaint.setXfermode(null);
                break;

            case R.id.text_skin_color_erase:
                // Erase mode puts the plain photo behind the tinted composite and switches
                // drawPaint to CLEAR, so erasing strokes also leave the mask. A later switch back
                // to draw mode then rebuilds without them.
                highlightEraseTab();
                applyEraseLayer();
                if(workingBitmap != null && !workingBitmap.isRecycled())
                {
                    backgroundView.setImageBitmap(workingBitmap);
                }
                if(compositeBitmap != null && !compositeBitmap.isRecycled())
                {
                    foregroundView.setImageBitmap(compositeBitmap);
                }
                foregroundView.setOnTouchListener(this);
                drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                break;

            case R.id.img_color_pick:
                openColorPicker();
                break;

        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Width is the progress plus the base size: progress 20 gives 50, and so a 50-pixel
        // indicator with a circle of radius 23.
        brushWidth = progress + defaultBrushSize;
        drawPaint.setStrokeWidth(brushWidth);
        erasePaint.setStrokeWidth(brushWidth);
        fingerPoint.setImageBitmap(createBrushPreview(brushWidth, brushWidth / 2, Paint.Style.STROKE));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * Serves the foreground view and casts it, and in gesture mode both views, to
     * ImageViewTouchAndDraw, so they must be of that type. In gesture mode both views get image
     * mode and the same event, so they move together; an IllegalArgumentException rejects the
     * event. Otherwise each event paints, and afterwards the view is given compositeBitmap again
     * so the new stroke shows.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        ImageViewTouchAndDraw imageView = (ImageViewTouchAndDraw)view;
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        if(isGestureMode)
        {
            try
            {
                ((ImageViewTouchAndDraw)backgroundView).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                ((ImageViewTouchAndDraw)foregroundView).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                backgroundView.onTouchEvent(motionEvent);
                return imageView.onTouchEvent(motionEvent);
            }
            catch(IllegalArgumentException e)
            {
                return false;
            }
        }
        else
        {
            // Map touch coordinates from view space into bitmap space
            Matrix transformMatrix = new Matrix();
            // For an image matrix with scale 2 and translation 100,50, a touch at 300,250 becomes
            // 200,200 after the translation and 100,100 after scaling by 1/2. Only the scale and
            // translation entries are used, so rotation or skew in the image matrix is not mapped.
            // With this matrix on both canvases, the path can stay in view coordinates.
            Matrix imageMatrix = new Matrix(imageView.getImageMatrix());
            transformMatrix.reset();
            float[] values = getMatrixValues(imageMatrix);
            imageMatrix.invert(imageMatrix);
            float[] invertValues = getMatrixValues(imageMatrix);
            transformMatrix.postTranslate(-values[Matrix.MTRANS_X], -values[Matrix.MTRANS_Y]);
            transformMatrix.postScale(invertValues[Matrix.MSCALE_X], invertValues[Matrix.MSCALE_Y]);
            compositeCanvas.setMatrix(transformMatrix);
            maskCanvas.setMatrix(transformMatrix);
            switch(motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    touchX = motionEvent.getX();
                    touchY = motionEvent.getY();
                    startStroke(touchX, touchY);
                    // The indicator is offset by half the current brushWidth, its own size, so it
                    // is centred on the finger.
                    layoutParams.leftMargin = (int)(touchX - (brushWidth / 2));
                    layoutParams.topMargin = (int)(touchY - (brushWidth / 2));
                    fingerPoint.setLayoutParams(layoutParams);
                    // scrollParent is hidden for the length of the stroke and shown again on
                    // ACTION_UP.
                    scrollParent.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    resetPath();
                    scrollParent.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchX = motionEvent.getX();
                    touchY = motionEvent.getY();
                    continueStroke(touchX, touchY);
                    layoutParams.leftMargin = (int)(touchX - (brushWidth / 2));
                    layoutParams.topMargin = (int)(touchY - (brushWidth / 2));
                    fingerPoint.setLayoutParams(layoutParams);
                    break;
            }
            imageView.setImageBitmap(compositeBitmap);
            return true;
        }
    }

}
