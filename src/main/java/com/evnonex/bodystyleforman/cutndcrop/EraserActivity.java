/*
 * Lets the user cut a subject out of a picture and hand the result to the editor screen as a PNG
 * file. The activity decodes the file named by the launching intent's data URI into originalBitmap
 * and copies it into workBitmap. Brush strokes are drawn through one shared Canvas and Paint,
 * either clearing pixels of workBitmap (mode 1) or opening holes in the opaque mask transBitmap so
 * that eraseMask reveals the original on a back layer (mode 2). Mode 3 places a MagicTool view
 * over the image that flood-fills from a tapped pixel. Each finger lift queues ComposeResultTask,
 * which pushes a snapshot onto a history stack that undo walks back through. The done action runs
 * SaveImageTask, which renders, writes the file and starts EditorActivity.
 */
package com.evnonex.bodystyleforman.cutndcrop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eraser.android.FloodFiller;
import com.glowlabels.android.ImageViewTouch;
import com.glowlabels.android.ImageViewTouchAndDraw;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.activities.EditorActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Stack;

/**
 * Three fields drive every handler. mode is the tool just chosen (1 clear with the brush, 2
 * restore with the brush, 3 flood fill). lastMode is the tool whose buffers are currently set up,
 * so each tool handler converts from lastMode's state before continuing. applied becomes true once
 * the zoom action has moved the flood-fill result into workBitmap; while it is true, onTouch stops
 * drawing and passes touches to the image views' own handling.
 */
public class EraserActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener {


    /**
     * Read from the launching intent in onCreate and written into the saved-instance bundle; only
     * its path component is opened as a file.
     */
    private Uri originalUri = null;
    /**
     * The decoded source. It is never drawn into, so reset, the restore mask and the faint overlay
     * can always rebuild from it.
     */
    private Bitmap originalBitmap = null;
    /**
     * In modes 1 and 3 this is the bitmap that frontImage displays and that the erasing strokes or
     * the MagicTool change.
     */
    private Bitmap workBitmap = null; // bitmap simpanan untuk image
    /**
     * Used only in mode 2. It is filled opaque black and then drawn over with the original, so
     * every pixel starts at full alpha. Strokes clear its alpha, and eraseMask shows
     * originalBitmap exactly where it has been cleared.
     */
    private Bitmap transBitmap = null;
    /**
     * Set by the MagicTool constructor to the bitmap passed in, which is workBitmap, so the two
     * fields can refer to one object; the reset code checks isRecycled on both so that one bitmap
     * is not recycled twice.
     */
    private Bitmap magicBitmap = null;
    /**
     * Snapshots of the visible result. The top entry is the current state, and pushHistory keeps
     * at most six entries.
     */
    private Stack<Bitmap> history = new Stack<Bitmap>();
    /**
     * Index of the top entry, normally history.size() - 1, and -1 when the stack is empty or has
     * just been cleared after an out-of-memory failure.
     */
    private int historyIndex = -1;
    int imageWidth = 0;
    int imageHeight = 0;
    /**
     * Stroke width and pointer bitmap size in pixels; the brush seek bar sets it to 5 + progress,
     * so it is never below 5 once the bar has moved.
     */
    int brushSize = 40;
    /**
     * Vertical distance in pixels between the finger and the point where strokes land. onTouch
     * subtracts it from the touch y, and the cursor circle is drawn that far above the finger
     * circle.
     */
    int cursorOffset = 150;
    /**
     * Colour tolerance handed to FloodFiller.setThreshold; the threshold seek bar sets it to 5 +
     * progress.
     */
    int thresholdValue = 20;
    int mode = 1;
    int lastMode = 1;
    /**
     * Stroke paint built in initDrawing; its alpha 0 combined with DST_IN clears whatever bitmap
     * the shared canvas targets.
     */
    private Paint paint;
    /**
     * Holds only the newest curve segment; continueStroke resets it after each draw so earlier
     * segments are not painted again.
     */
    private Path path;
    /**
     * Shows eraseMask(originalBitmap, transBitmap) in mode 2, which holds the restored pixels.
     */
    private ImageViewTouch backImage;
    /**
     * Shows workBitmap, and its touch listener is this activity.
     */
    private ImageViewTouch frontImage;
    /**
     * Shows a faint copy of the original in mode 2 so the user can see what a stroke will bring
     * back.
     */
    private ImageViewTouch transImage;

    /**
     * A small filled circle that follows the finger.
     */
    private ImageView fingerPointer;
    /**
     * An outlined circle of brush size, drawn cursorOffset pixels above the finger, marking where
     * the stroke lands.
     */
    private ImageView cursorPointer;
    private SeekBar cursorSeek;
    private SeekBar brushSizeSeek;
    private SeekBar thresholdSeek;
    private LinearLayout seekBarsLayout;
    private LinearLayout thresholdLayout;
    private RelativeLayout brushLayout;
    private RelativeLayout magicLayout;

    private Animation popupAnim;
    private LinearLayout popupLayout;
    private ImageView popupImage;
    private LinearLayout popupButton;
    private FrameLayout popupAdContainer;

    private TextView repairButton;
    private TextView eraseButton;
    private TextView zoomButton;
    private TextView magicButton;
    private TextView resetButton;
    private TextView adjustButton;
    private TextView undoButton;
    private TextView doneButton;



    private Display display;
    /**
     * True after the zoom action has committed the flood-fill result; onTouch then forwards
     * touches for pan and zoom instead of drawing.
     */
    private boolean applied = false;
    /**
     * While true, click, touch and reset handlers return without acting; onBackPressed clears it
     * when it closes the popup.
     */
    private boolean busy = false;
    /**
     * Shared drawing target. Each tool switch retargets it, to workBitmap in modes 1 and 3 or to
     * transBitmap in mode 2, and onTouch sets its matrix before every stroke step.
     */
    Canvas canvas;
    private MagicTool magicTool;
    /**
     * Path of the last written PNG; onBackPressed removes that file when the activity is left.
     */
    String savedPath = null;

    private int sdkVersion;
    /**
     * Previous stroke point in view coordinates (y already shifted by cursorOffset);
     * continueStroke measures movement against it.
     */
    protected float lastX;
    protected float lastY;

    int screenWidth;
    int screenHeight;
    /**
     * Last raw touch position in view pixels, kept so the cursor seek bar can move the pointers
     * without a new touch.
     */
    private float touchX;
    private float touchY;

    protected final float defaultZoom = 2;


    /**
     * Draws a white circle of radius - 2 px on a transparent diameter x diameter bitmap.
     * Brush 40 gives a 40 px bitmap with an 18 px circle centred at (20, 20).
     */
    private Bitmap createCircle(final int diameter, final int radius, final Paint.Style style) {
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        bitmap = bitmap.copy(bitmap.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(style);
        paint.setStrokeWidth(2);
        // diameter / 2 is integer division before widening to float, so an odd diameter such as 45
        // gives a centre of 22.0, not 22.5.
        float center = diameter / 2;
        canvas.drawCircle(center, center, radius - 2, paint);
        return bitmap;
    }

    /**
     * Returns an image-sized copy of source drawn with a uniform alpha; 40 of 255 gives roughly 16
     * % opacity, which is how the repair overlay looks faint.
     */
    private Bitmap applyAlpha(Bitmap source, int alpha) {
        Bitmap result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }

    /**
     * DST_OUT keeps the source pixels scaled by (1 - mask alpha). Where the mask is fully opaque
     * (alpha 255) the output is transparent, and where the mask has been cleared to 0 the source
     * shows unchanged. Returns null if the output bitmap cannot be allocated.
     */
    private Bitmap eraseMask(Bitmap sourceImage, Bitmap maskImage) {
        try {
            Bitmap outImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(outImage);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(false);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            cv.drawBitmap(sourceImage, 0, 0, null);
            cv.drawBitmap(maskImage, 0, 0, paint);
            paint.setXfermode(null);
            return outImage;
        } catch (OutOfMemoryError o) {

        }
        return null;
    }

    /**
     * Opens the file twice. The first pass reads only the bounds and returns null if the file
     * cannot be opened; the second decodes at full size in ARGB_8888 with no density scaling and
     * returns a mutable copy, or null on an IOException.
     */
    private Bitmap decodeFile(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, o);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            return null;
        }


        o.inJustDecodeBounds = false;
        o.inDither = false;
        o.inScaled = false;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = null;
        try (FileInputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in, null, o);
            // When the data is not a decodable image, decodeStream returns null and this copy
            // throws, which onCreate's catch absorbs, leaving originalBitmap null.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    //fungsi setrokes
    private void startStroke(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Returns the nine matrix entries in Android's row-major order: index 0 is scale x, 2 is
     * translate x, 4 is scale y and 5 is translate y, which onTouch relies on.
     */
    public static float[] getMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * Smooths a stroke by drawing a quadratic curve whose control point is the previous touch and
     * whose end is the midpoint to the new touch. Moves under 2 px on both axes are skipped, so
     * lastX and lastY stay put until the finger has moved enough. Example: last (100, 100), new
     * (110, 104) draws a curve ending at (105, 102), and the next segment starts there.
     */
    private void continueStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 2 || dy >= 2) {

            path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            // Drawing right away through the shared canvas changes the target bitmap during the
            // move; refreshImage then pushes it to the view.
            canvas.drawPath(path, paint);
            path.reset();
            path.moveTo((lastX + x) / 2, (lastY + y) / 2);
            lastX = x;
            lastY = y;
        }
    }

    private void resetPath() {
        path.reset();
    }

    
    /**
     * Asks for confirmation before rebuilding the editor from originalBitmap. The shown dialog
     * comes from builder.show(); alertDialog is a separate instance created from the builder
     * before the title, message and buttons were set.
     */
    private void confirmReset() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
        final AlertDialog alertDialog = builder.create();
        builder.setTitle("Confirm");
        builder.setMessage("Do you really want to reset?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            // Restores the defaults of brush 30, offset 0 and threshold 20, empties history and
            // recycles every working bitmap. It then copies the original into a fresh workBitmap
            // as the only history entry and returns to mode 1.
            public void onClick(DialogInterface dialog, int which) {

                if(busy) return;
                if(seekBarsLayout.getVisibility()==View.VISIBLE)
                    seekBarsLayout.setVisibility(View.GONE);

                if (originalBitmap == null) {
                    alertDialog.dismiss();
                    return;
                }
                // An offset of 0 puts the cursor circle on top of the finger circle; onCreate
                // starts at 150 instead.
                cursorOffset = 0;
                brushSize = 30;
                thresholdValue = 20;
                magicLayout.removeAllViews();
                magicLayout.setVisibility(View.GONE);

                // setProgress notifies onProgressChanged when the value changes. That re-derives
                // brushSize and thresholdValue with its +5 offset (hence the -5 here) and the stroke
                // width; the pointer layout below sets the circles' final positions.
                thresholdSeek.setProgress(thresholdValue - 5);
                cursorSeek.setProgress(cursorOffset);
                brushSizeSeek.setProgress(brushSize - 5);

                if(seekBarsLayout.getVisibility()==View.VISIBLE)
                    seekBarsLayout.setVisibility(View.GONE);
                if(thresholdLayout.getVisibility()==View.VISIBLE)
                    thresholdLayout.setVisibility(View.GONE);
                brushLayout.setVisibility(View.VISIBLE);


                // History is emptied before the working bitmaps are recycled, and historyIndex
                // returns to -1 so the following pushHistory leaves it at 0.
                historyIndex = -1;
                history.clear();
                if ((workBitmap != null) && (!workBitmap.isRecycled())) {
                    workBitmap.recycle();
                    workBitmap = null;
                }
                if ((transBitmap != null) && (!transBitmap.isRecycled())) {
                    transBitmap.recycle();
                    transBitmap = null;
                }
                if ((magicBitmap != null) && (!magicBitmap.isRecycled())) {
                    magicBitmap.recycle();
                    magicBitmap = null;
                }

                // A new bitmap is needed because the old one was just recycled; the canvas is
                // rebound to it so later strokes do not target a recycled bitmap.
                workBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas();
                canvas.setBitmap(workBitmap);
                canvas.drawBitmap(originalBitmap, 0, 0, null);
                pushHistory(Bitmap.createBitmap(workBitmap));
                applied = false;
                mode = 1;
                lastMode = 1;

                frontImage.setImageBitmap(workBitmap);
                frontImage.setImageBitmapReset(workBitmap, true, null);
                backImage.setImageBitmap(null);
                backImage.setImageBitmapReset(null, true, null);
                transImage.setImageBitmap(null);
                transImage.setImageBitmapReset(null, true, null);

                // Pointer bitmaps are sized for the new brush of 30: the cursor circle has radius
                // 15, drawn as 13, and the finger dot radius 10, drawn as 8.
                cursorPointer.setImageBitmap(createCircle(30, 15, Paint.Style.STROKE));
                fingerPointer.setImageBitmap(createCircle(30, 10, Paint.Style.FILL_AND_STROKE));
                RelativeLayout.LayoutParams pars = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Both pointers go to screen centre; with an offset of 0 the cursor sits on the
                // finger dot.
                pars.leftMargin = screenWidth / 2;
                pars.topMargin = screenHeight / 2;
                fingerPointer.setLayoutParams(pars);
                pars = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                pars.leftMargin = screenWidth / 2;
                pars.topMargin = screenHeight / 2;
                cursorPointer.setLayoutParams(pars);
                alertDialog.dismiss();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                alertDialog.dismiss();
            }
        });

        builder.show();

    }

    @Override
    public void onBackPressed() {
        // When the popup is showing, Back only closes it, re-enables the three seek bars and
        // clears busy, without leaving the activity.
        if (popupLayout.getVisibility() == View.VISIBLE) {
            cursorSeek.setEnabled(true);
            brushSizeSeek.setEnabled(true);
            thresholdSeek.setEnabled(true);
            popupAdContainer.removeAllViews();
            popupLayout.setVisibility(View.GONE);
            busy = false;
            return;
        }
        try {
            // Before any save savedPath is null, and the resulting exception lands in the empty
            // catch, so Back still finishes the activity.
            File file = new File(savedPath);
            if (file.exists()) {
                // From API 16 the file is removed through its MediaStore row; below that the file
                // is deleted directly.
                if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                    deleteMediaEntry(getApplicationContext().getContentResolver(), file);
                } else {
                    file.delete();
                }
            }
        } catch (Exception e) {
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Only popupButton is registered here; apart from the busy check the method does nothing.
        if (busy) return;
    }

    //flow fungsi dalam onCreate

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters here: views are bound, the image is decoded, and only if decoding
        // succeeded are initDrawing and the touch listener set up. A failed decode leaves paint,
        // path and canvas null and no touch listener on frontImage.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_eraser);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        magicLayout = findViewById(R.id.magictool_layout);
        magicLayout.setVisibility(View.GONE);
        backImage = findViewById(R.id.back_iv);
        frontImage = findViewById(R.id.front_iv);
        transImage = findViewById(R.id.trans_iv);
        // The front view's background is transparent, so lower layers
        // show through erased pixels.
        frontImage.setBackgroundColor(Color.TRANSPARENT);

        fingerPointer = findViewById(R.id.fingerpoint);
        cursorPointer = findViewById(R.id.cursorpoint);
        cursorSeek = findViewById(R.id.cursor_seek);
        brushSizeSeek = findViewById(R.id.brush_size);
        // The seek bar ranges scale with screen width; on a 1080 px wide screen the brush runs
        // from 5 to 185 px and the cursor offset from 0 to 216 px.
        brushSizeSeek.setMax(screenWidth / 6);
        cursorSeek.setMax(screenWidth / 5);


        seekBarsLayout = findViewById(R.id.seek_bars);

        repairButton = findViewById(R.id.repair);
        eraseButton = findViewById(R.id.erase);
        zoomButton = findViewById(R.id.zoom);
        magicButton = findViewById(R.id.magic);
        resetButton = findViewById(R.id.reset);
        adjustButton = findViewById(R.id.adjust);
        undoButton = findViewById(R.id.undoimage);
        doneButton = findViewById(R.id.done);

        seekBarsLayout.setVisibility(View.GONE);

        cursorSeek.setOnSeekBarChangeListener(this);
        brushSizeSeek.setOnSeekBarChangeListener(this);
        thresholdLayout = findViewById(R.id.threshold_layout);
        thresholdLayout.setVisibility(View.GONE);

        thresholdSeek = findViewById(R.id.threshold_seek);
        brushLayout = findViewById(R.id.brush_layout);
        brushLayout.setVisibility(View.VISIBLE);

        thresholdSeek.setOnSeekBarChangeListener(this);

        sdkVersion = Build.VERSION.SDK_INT;

        try {
            // Reads the intent's URI when none is set; its path is handed to decodeFile as a
            // filesystem path.
            if (originalUri == null)
                originalUri = getIntent().getData();
            if (originalUri != null) {
                String path = originalUri.getPath();
                if (path != null) {
                    originalBitmap = decodeFile(path);
                }
            }
        } catch (Exception e) {
        }

        if (originalBitmap != null) {
            // imageWidth and imageHeight must be set before initDrawing, which sizes workBitmap
            // from them; every later full-size bitmap uses the same two values.
            imageWidth = originalBitmap.getWidth();
            imageHeight = originalBitmap.getHeight();
            initDrawing();
            frontImage.setImageBitmap(workBitmap);
            frontImage.setImageBitmapReset(workBitmap, true, null);
            frontImage.setOnTouchListener(this);
            // With the starting brush of 40, the cursor bitmap is 40 px with a circle of radius
            // 18, and the finger dot has radius 8.
            cursorPointer.setImageBitmap(createCircle(brushSize, brushSize / 2, Paint.Style.STROKE));
            fingerPointer.setImageBitmap(createCircle(brushSize, 10, Paint.Style.FILL_AND_STROKE));

            RelativeLayout.LayoutParams paramsm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Margins set a pointer's top-left corner, so the finger dot starts at screen centre
            // and the cursor starts cursorOffset (150) pixels above it.
            paramsm.leftMargin = screenWidth / 2;
            paramsm.topMargin = screenHeight / 2;
            fingerPointer.setLayoutParams(paramsm);
            paramsm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsm.leftMargin = screenWidth / 2;
            paramsm.topMargin = screenHeight / 2 - cursorOffset;
            cursorPointer.setLayoutParams(paramsm);
        }

        display = getWindowManager().getDefaultDisplay();




        // Every toolbar handler first resets all eight buttons to the selector background and then
        // highlights its own button, so only one appears active.
        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (busy) return;
                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));

                confirmReset();

            }
        });

        // Toggles the brush seek-bar panel; in mode 3 the panel is not opened, since flood fill
        // uses the separate threshold bar.
        findViewById(R.id.adjust).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (busy) return;
                adjustButton.setBackgroundColor(getResources().getColor(R.color.button_active));
                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));

                if (mode == 3) return;
                seekBarsLayout.setVisibility(seekBarsLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

            }
        });

        // Hides the seek bars and steps back one history entry.
        findViewById(R.id.undoimage).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (busy) return;
                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));

                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                undo();
            }
        });

        // Hides the seek bars and starts SaveImageTask, which renders, writes and opens the result
        // in the editor.
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (busy) return;
                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                new SaveImageTask().execute();

            }
        });
        // Switches to restore mode (2). The shared canvas is rebound to a freshly built
        // transBitmap, the faint original goes into transImage, and backImage receives eraseMask's
        // output, which starts fully transparent because the new mask is fully opaque.
        findViewById(R.id.repair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                repairButton.setBackgroundColor(getResources().getColor(R.color.button_active));
                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }

                mode = 2;
                brushLayout.setVisibility(View.VISIBLE);
                if (mode == lastMode) {

                } else if (lastMode == 1) {

                    transBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas();
                    canvas.setBitmap(transBitmap);
                    // Filling black first makes every mask pixel opaque even where the original
                    // itself is transparent, so the back layer starts empty everywhere.
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(originalBitmap, 0, 0, null);
                    lastMode = mode;
                    Bitmap outimg = applyAlpha(originalBitmap, 40);
                    transImage.setImageBitmap(outimg);
                    transImage.setScaleType(ImageView.ScaleType.MATRIX);
                    // The overlays are given frontImage's current display matrix, while the later
                    // branches pass null.
                    transImage.setImageBitmapReset(outimg, true, frontImage.getDisplayMatrix());
                    backImage.setImageBitmap(eraseMask(originalBitmap, transBitmap));
                    backImage.setImageBitmapReset(eraseMask(originalBitmap, transBitmap), true, frontImage.getDisplayMatrix());

                } else if (lastMode == 3 && !applied) {
                    thresholdLayout.setVisibility(View.GONE);

                    lastMode = mode;
                    workBitmap = magicTool.getImage();
                    magicLayout.removeAllViews();
                    magicLayout.setVisibility(View.GONE);
                    transBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas();
                    canvas.setBitmap(transBitmap);
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(originalBitmap, 0, 0, null);
                    Bitmap outimg = applyAlpha(originalBitmap, 50);
                    transImage.setImageBitmap(outimg);
                    transImage.setImageBitmapReset(outimg, true, null);
                    backImage.setImageBitmap(eraseMask(originalBitmap, transBitmap));
                    backImage.setImageBitmapReset(eraseMask(originalBitmap, transBitmap), true, null);
                    frontImage.setImageBitmap(workBitmap);
                    frontImage.setImageBitmapReset(workBitmap, true, null);
                    magicLayout.removeAllViews();
                    magicLayout.setVisibility(View.GONE);
                } else if (lastMode == 3 && applied) {
                    thresholdLayout.setVisibility(View.GONE);
                    Bitmap outimg = applyAlpha(originalBitmap, 50);
                    transImage.setImageBitmap(outimg);
                    transImage.setImageBitmapReset(outimg, true, frontImage.getDisplayMatrix());

                    transBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas();
                    canvas.setBitmap(transBitmap);
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(originalBitmap, 0, 0, null);
                    backImage.setImageBitmap(eraseMask(originalBitmap, transBitmap));
                    backImage.setImageBitmapReset(eraseMask(originalBitmap, transBitmap), true, frontImage.getDisplayMatrix());

                    lastMode = mode;
                }
                // Any tool change leaves applied false, so touches draw again.
                applied = false;

            }
        });
        // Switches to clear mode (1). Coming from mode 2, the restored back layer is flattened
        // under workBitmap into one new bitmap, so restored areas become ordinary pixels that the
        // brush can clear again, and the canvas is rebound to that bitmap.
        findViewById(R.id.erase).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (busy) return;
                eraseButton.setBackgroundColor(getResources().getColor(R.color.button_active));
                repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                brushLayout.setVisibility(View.VISIBLE);
                mode = 1;
                if (mode == lastMode) {
                } else if (lastMode == 2) {

                    transImage.setImageBitmap(null);
                    Bitmap savedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas sc = new Canvas();
                    sc.setBitmap(savedBitmap);
                    try {

                        // A missing drawable or an allocation failure is caught, and the flatten
                        // keeps whatever was drawn before the failure.
                        Bitmap bb = ((BitmapDrawable) backImage.getDrawable()).getBitmap();
                        if (bb != null)
                            sc.drawBitmap(bb, 0, 0, null);
                        if (workBitmap != null)
                            sc.drawBitmap(workBitmap, 0, 0, null);
                    } catch (NullPointerException npe) {
                    } catch (OutOfMemoryError o) {
                    }

                    lastMode = mode;
                    workBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas();
                    canvas.setBitmap(workBitmap);
                    canvas.drawBitmap(savedBitmap, 0, 0, null);
                    frontImage.setImageBitmap(workBitmap);
                    backImage.setImageBitmap(null);

                } else if (lastMode == 3 && !applied) {
                    thresholdLayout.setVisibility(View.GONE);
                    lastMode = mode;
                    workBitmap = magicTool.getImage();
                    magicLayout.removeAllViews();
                    magicLayout.setVisibility(View.GONE);
                    canvas = new Canvas();
                    canvas.setBitmap(workBitmap);
                    canvas.drawBitmap(workBitmap, 0, 0, null);
                    frontImage.setImageBitmap(workBitmap);
                    frontImage.setImageBitmapReset(workBitmap, true, null);
                } else if (lastMode == 3 && applied) {
                    thresholdLayout.setVisibility(View.GONE);
                    lastMode = mode;

                }
                applied = false;


            }
        });
        // Commits the current result and sets applied, which makes onTouch hand touches to the
        // views for pan and zoom. In mode 3 the MagicTool bitmap becomes workBitmap and is shown
        // in frontImage. Pressing again while applied does nothing.
        findViewById(R.id.zoom).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (busy) return;
                zoomButton.setBackgroundColor(getResources().getColor(R.color.button_active));
                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                if (applied) return;
                switch (mode) {

                    case 1:
                        break;
                    case 2:
                        break;
                    case 3:
                        workBitmap = magicTool.getImage();
                        canvas = new Canvas();
                        canvas.setBitmap(workBitmap);
                        canvas.drawBitmap(workBitmap, 0, 0, null);
                        thresholdLayout.setVisibility(View.GONE);
                        frontImage.setImageBitmap(workBitmap);
                        frontImage.setImageBitmapReset(workBitmap, true, null);
                        magicLayout.removeAllViews();
                        magicLayout.setVisibility(View.GONE);
                        break;
                    default:
                        return;
                }
                applied = true;

            }
        });
        // Switches to flood fill (3) by creating a MagicTool over workBitmap in magicLayout and
        // blanking frontImage. Coming from mode 2, the layers are flattened as in the erase
        // handler first. Reselecting mode 3 while not applied leaves everything as it is.
        findViewById(R.id.magic).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (busy) return;
                magicButton.setBackgroundColor(getResources().getColor(R.color.button_active));
                zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim));
                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                mode = 3;
                thresholdLayout.setVisibility(View.VISIBLE);
                brushLayout.setVisibility(View.GONE);
                // After a committed fill, a new MagicTool is built on workBitmap so filling can
                // continue from the committed image.
                if (mode == lastMode && applied) {
                    frontImage.setImageBitmap(null);
                    magicLayout.setVisibility(View.VISIBLE);

                    magicTool = new MagicTool(EraserActivity.this, workBitmap);
                    magicLayout.addView(magicTool);
                } else if (mode == lastMode && !applied) {
                    applied = false;
                    return;
                } else if (lastMode == 2) {

                    transImage.setImageBitmap(null);
                    Bitmap savedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas sc = new Canvas();
                    sc.setBitmap(savedBitmap);
                    try {

                        Bitmap bb = ((BitmapDrawable) backImage.getDrawable()).getBitmap();
                        if (bb != null)
                            sc.drawBitmap(bb, 0, 0, null);
                        if (workBitmap != null)
                            sc.drawBitmap(workBitmap, 0, 0, null);
                    } catch (NullPointerException npe) {
                    } catch (OutOfMemoryError o) {
                    }

                    lastMode = mode;
                    workBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas();
                    canvas.setBitmap(workBitmap);
                    canvas.drawBitmap(savedBitmap, 0, 0, null);
                    frontImage.setImageBitmap(null);
                    backImage.setImageBitmap(null);
                    magicLayout.setVisibility(View.VISIBLE);

                    magicTool = new MagicTool(EraserActivity.this, workBitmap);
                    magicLayout.addView(magicTool);
                } else if (lastMode == 1 && workBitmap != null) {
                    lastMode = mode;
                    frontImage.setImageBitmap(null);
                    magicLayout.removeAllViews();
                    magicLayout.setVisibility(View.VISIBLE);
                    magicTool = new MagicTool(EraserActivity.this, workBitmap);
                    magicLayout.addView(magicTool);
                }
                applied = false;
            }
        });
        popupButton = findViewById(R.id.popupButton);
        popupAdContainer = findViewById(R.id.popup_adplaceholder);
        popupLayout = findViewById(R.id.layoutContainer);


        // Sets up the popup views; the popup starts INVISIBLE, which is not View.VISIBLE, so
        // onBackPressed will not treat it as open.
        popupAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
        popupImage = findViewById(R.id.popUpImageView);
        Bitmap bmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_crop);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Width is used for both dimensions, so the popup image is square, sized by the drawable's
        // width.
        params.width = bmap.getWidth();
        params.height = bmap.getWidth();
        popupImage.setLayoutParams(params);

        popupLayout.setVisibility(View.INVISIBLE);


        popupButton.setOnClickListener(this);

        popupAnim.setRepeatCount(Animation.INFINITE);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the source URI is kept in the bundle; strokes and history are not saved.
        outState.putParcelable("originaluri", originalUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onCreate, so onCreate has already read the URI from the intent
        // by the time this value is set.
        originalUri = savedInstanceState.getParcelable("originaluri");
    }

    /**
     * Handles all three seek bars, told apart by view id. setProgress calls from confirmReset also
     * arrive here, but only when the value actually changes.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        int id = seekBar.getId();
        switch (id) {
            case R.id.threshold_seek:
                // The 5 offset sets a minimum tolerance of 5 at progress 0; the value is read when
                // the next FloodFillTask starts.
                thresholdValue = 5 + progress;
                break;
            case R.id.cursor_seek:
                // The pointers move to the last touch with the new offset. Example: touch (300,
                // 800), brush 40, offset 150 places the finger dot's corner at (280, 780) and the
                // cursor's at (280, 630).
                cursorOffset = progress;
                RelativeLayout.LayoutParams paramsm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                paramsm.leftMargin = (int) (touchX - (brushSize / 2));
                paramsm.topMargin = (int) (touchY - (brushSize / 2) - cursorOffset);
                cursorPointer.setLayoutParams(paramsm);

                paramsm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                paramsm.leftMargin = (int) (touchX - (brushSize / 2));
                paramsm.topMargin = (int) (touchY - (brushSize / 2));
                fingerPointer.setLayoutParams(paramsm);
                break;
            case R.id.brush_size:
                // Example: progress 35 gives a 40 px brush; both pointer bitmaps are rebuilt at
                // that size and the stroke width matches, so the cursor circle shows the stroke
                // width.
                brushSize = 5 + progress;
                cursorPointer.setImageBitmap(createCircle(brushSize, brushSize / 2, Paint.Style.STROKE));
                fingerPointer.setImageBitmap(createCircle(brushSize, 10, Paint.Style.FILL_AND_STROKE));
                paint.setStrokeWidth(brushSize);
                break;
        }
    }

    /**
     * Builds the stroke paint, then a mutable copy of the original as workBitmap with the shared
     * canvas bound to it, and pushes the first history entry. It needs imageWidth and imageHeight
     * and must run before any touch.
     */
    public void initDrawing() {
        paint = new Paint();
        // With DST_IN, each destination pixel is multiplied by the source alpha; a source alpha of
        // 0 along the stroke makes those pixels fully transparent, and the anti-aliased edge gives
        // partial alpha so edges fade.
        paint.setAlpha(0);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // Round joins and caps keep short segments and sharp turns free of gaps.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(brushSize);
        paint.setFilterBitmap(false);
        path = new Path();
        workBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas();
        canvas.setBitmap(workBitmap);
        canvas.drawBitmap(originalBitmap, 0, 0, null);
        pushHistory(Bitmap.createBitmap(workBitmap));
    }


    /**
     * Deletes the MediaStore row whose DATA column equals the file's canonical path. If no row
     * matched and the absolute path differs, for example through a symbolic link, it tries the
     * absolute path too.
     */
    @SuppressLint("NewApi")
    public void deleteMediaEntry(ContentResolver contentResolver, File fileToDelete) {
        String canonicalPath;
        try {
            canonicalPath = fileToDelete.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = fileToDelete.getAbsolutePath();
        }
        final Uri uri = MediaStore.Files.getContentUri("external");
        final int result = contentResolver.delete(uri,
                MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
        if (result == 0) {
            final String absolutePath = fileToDelete.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                contentResolver.delete(uri,
                        MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
            }
        }
    }

    /**
     * Pushes a snapshot and keeps at most six entries by recycling and dropping the bottom one.
     * Example: the seventh push grows the stack to 7 and drops the oldest, leaving 6 entries with
     * historyIndex 5. On an out-of-memory error the stack is cleared without recycling and
     * restarted with just this image at index 0.
     */
    public void pushHistory(Bitmap image) {
        try {
            historyIndex++;
            history.push(image);
            if (history.size() > 6) {
                Bitmap oldest = history.elementAt(0);
                oldest.recycle();
                history.removeElementAt(0);
                historyIndex--;
            }
        } catch (OutOfMemoryError oom) {
            Toast.makeText(getApplicationContext(),
                    "Insufficient memory, please free some memory space", Toast.LENGTH_SHORT).show();
            history.clear();
            historyIndex = -1;
            history.push(image);
            historyIndex++;
            Runtime.getRuntime().gc();
            System.gc();
        }
    }

    // Judul : saveResult
    public String saveResult(String fileName, int quality, Bitmap finalBitmap) {

        String root = Environment.getExternalStorageDirectory().toString();
        String dirPath = root + "/BackgroundRemover/";
        String fpath = dirPath + fileName + ".png";
        new File(dirPath).mkdirs();
        FileOutputStream out = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 5;
            File file = new File(fpath);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                file.delete();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            out = new FileOutputStream(file);
            BufferedOutputStream os = new BufferedOutputStream(out);

            try {
                // A null bitmap throws here and is swallowed, leaving an empty file behind.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, quality, os);
                os.flush();
            } catch (NullPointerException npe) {
            }

            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fpath;
    }
    
    /**
     * Takes a snapshot for undo after each stroke or tap. The full-size copy is drawn off the UI
     * thread and pushed on the UI thread in onPostExecute. On API 11 and above execute() runs
     * AsyncTasks one at a time in submission order, so a snapshot queued at finger-up runs after a
     * FloodFillTask queued at finger-down.
     */
    class ComposeResultTask extends AsyncTask<Void, Void, Void> {
        Bitmap savedBitmap=null;
        Canvas sc;

        @Override
        protected void onPreExecute() {
            System.gc();
            sc = new Canvas();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            savedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            sc.setBitmap(savedBitmap);
            try {
                switch (mode) {
                    case 1:
                        // Mode 1 snapshots workBitmap alone.
                        sc.drawBitmap(workBitmap, 0, 0, null);
                        break;
                    case 2:
                        // Mode 2 snapshots the restored back layer under workBitmap, matching what
                        // the user sees, so undo treats restored pixels as part of the image.
                        sc.drawBitmap(((BitmapDrawable) backImage.getDrawable()).getBitmap(), 0, 0, null);
                        sc.drawBitmap(workBitmap, 0, 0, null);
                        break;
                    case 3:
                        sc.drawBitmap(magicTool.getImage(), 0, 0, null);
                        break;
                    default:
                        return null;
                }
                return null;
            } catch (OutOfMemoryError o) {
                o.printStackTrace();
                history.clear();
                historyIndex = -1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Runtime.getRuntime().gc();
            System.gc();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (savedBitmap != null) {
                pushHistory(Bitmap.createBitmap(savedBitmap));
                Runtime.getRuntime().gc();
                System.gc();
            }
        }
    }

    /**
     * Re-sets the bitmap on the view that changed so new stroke pixels appear. In mode 2 eraseMask
     * runs again on every touch event, allocating a new full-size bitmap each time. Mode 3 returns
     * early because MagicTool redraws itself.
     */
    public void refreshImage() {
        ImageViewTouch ivt = null;
        Bitmap bmp = null;
        switch (mode) {
            case 1:
                ivt = frontImage;
                bmp = workBitmap;
                break;
            case 2:
                ivt = backImage;
                bmp = eraseMask(originalBitmap, transBitmap);
                break;
            default:
                return;
        }
        ivt.setImageBitmap(bmp);
    }

    /**
     * The top of the stack is the current state, so undo pops it, pops the previous one, loads
     * that into the current mode's buffers, and pushes it back as the new current state. Example:
     * [A, B, C] at index 2 becomes [A, B] at index 1 with B shown. At index 0 only a toast
     * appears.
     */
    public void undo() {
        if (!history.isEmpty()) {
            // After an out-of-memory failure inside this method, history holds only the restored
            // snapshot while historyIndex is -1; this branch aligns the index with that one entry
            // and does nothing else.
            if (historyIndex < 0) {
                historyIndex = 0;
                return;
            } else if (historyIndex == 0) {
                Toast.makeText(getApplicationContext(), "Can't undo more.", Toast.LENGTH_SHORT).show();
                return;
            }
            history.pop();
            Bitmap bmp = null;
            try {
                bmp = history.pop();
                historyIndex--;
                if ((workBitmap != null) && (!workBitmap.isRecycled())) {
                    workBitmap.recycle();
                    workBitmap = null;
                    System.gc();
                }

                switch (mode) {
                    case 1: {

                        // Mode 1 draws the snapshot into a new mutable bitmap and rebinds the
                        // canvas, so later strokes land in the restored image.
                        workBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                        canvas = new Canvas();
                        canvas.setBitmap(workBitmap);
                        canvas.drawBitmap(bmp, 0, 0, null);
                        frontImage.setImageBitmap(workBitmap);
                        break;
                    }
                    case 2: {

                        // The mode 2 snapshot already has restored pixels merged into it, so it
                        // becomes workBitmap and a fresh fully opaque mask restarts the back layer
                        // empty, with the canvas left on that mask.
                        workBitmap = bmp.copy(bmp.getConfig(), true);
                        frontImage.setImageBitmap(workBitmap);

                        transBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                        canvas = new Canvas();
                        canvas.setBitmap(transBitmap);
                        canvas.drawColor(Color.BLACK);
                        canvas.drawBitmap(originalBitmap, 0, 0, null);

                        backImage.setImageBitmap(eraseMask(originalBitmap, transBitmap));
                        break;
                    }
                    case 3: {
                        // Before the fill is committed, MagicTool receives a copy of the snapshot
                        // and is redrawn; after commit, workBitmap is rebuilt as in mode 1.
                        if (!applied) {
                            magicTool.setImage(Bitmap.createBitmap(bmp));
                            magicTool.invalidate();
                            magicLayout.invalidate();
                        } else {

                            workBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                            canvas = new Canvas();
                            canvas.setBitmap(workBitmap);
                            canvas.drawBitmap(bmp, 0, 0, null);
                            frontImage.setImageBitmap(workBitmap);
                        }
                        break;
                    }
                }
            } catch (Exception npe) {
            } catch (OutOfMemoryError o) {
                // Out of memory empties the stack, and the finally block then puts the restored
                // snapshot back as its only entry.
                history.clear();
                historyIndex = -1;
            } finally {
                // the restored state stays on top of the stack as the current one
                if (bmp != null) {
                    history.push(bmp);
                }
            }
        }
    }

    /**
     * Shows a non-cancellable progress dialog, renders and writes the PNG in the background, then
     * opens EditorActivity with the file's URI and a "crop" extra, but only if the file exists.
     */
    class SaveImageTask extends AsyncTask<Void, Void, Void> {

        Uri uri = null;
        ProgressDialog progressDialog;
        Bitmap bitmap = null;

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(EraserActivity.this);
            progressDialog.setMessage("Please wait, loading image..");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            bitmap = renderResult();

            if (bitmap != null) {
                // The fixed name "finalimage2" means each save overwrites the previous file.
                savedPath = saveResult("finalimage2", 100, bitmap);
            }
            System.gc();
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            progressDialog.dismiss();
            if (savedPath != null) {
                File file = new File(savedPath);
                if (file.exists()) {
                    uri = Uri.fromFile(file);
                    Intent intent = new Intent(EraserActivity.this,
                            EditorActivity.class);
                    intent.setData(uri);
                    intent.putExtra("crop", "crop");
                    EraserActivity.this.startActivity(intent);

                }
            }

            super.onPostExecute(param);
        }
    }

    /**
     * Composes a full-size bitmap of what is currently shown. Mode 1 uses frontImage's bitmap,
     * mode 2 draws the back layer and then the front, and mode 3 uses workBitmap once committed or
     * the MagicTool image otherwise. Caught failures return a blank or partly drawn bitmap rather
     * than null.
     */
    public Bitmap renderResult() {

        Bitmap savedBitmap = Bitmap.createBitmap(imageWidth,
                imageHeight, Bitmap.Config.ARGB_8888);
        Canvas sc = new Canvas();
        sc.setBitmap(savedBitmap);
        switch (mode) {
            case 1: {
                try {
                    Bitmap bb = ((BitmapDrawable) frontImage.getDrawable()).getBitmap();
                    if (bb != null) sc.drawBitmap(bb, 0, 0, null);
                } catch (OutOfMemoryError o) {
                } catch (Exception ex) {
                }
                break;
            }
            case 2: {
                try {
                    Bitmap bt = ((BitmapDrawable) backImage.getDrawable()).getBitmap();
                    Bitmap bf = ((BitmapDrawable) frontImage.getDrawable()).getBitmap();
                    if (bt != null) sc.drawBitmap(bt, 0, 0, null);
                    if (bf != null) sc.drawBitmap(bf, 0, 0, null);
                } catch (NullPointerException npe) {
                } catch (OutOfMemoryError o) {
                }
                break;
            }
            case 3: {
                try {
                    Bitmap bb = null;
                    if (applied) {
                        // If nothing is available to draw, the still transparent bitmap is
                        // returned.
                        if (workBitmap == null) return savedBitmap;
                        else {

                            bb = workBitmap;
                        }
                    } else {
                        bb = magicTool.getImage();
                        if (bb == null) return savedBitmap;
                    }
                    sc.drawBitmap(bb, 0, 0, null);
                } catch (NullPointerException npe) {
                } catch (Exception ex) {
                }
                break;
            }

        }
        return savedBitmap;
    }

    /**
     * A second dispatcher keyed by the clicked view's tag, parsed as an integer. A missing or
     * non-numeric tag gives 0, which does nothing. Tags 2 to 8 repeat the adjust, undo, done,
     * zoom, erase, repair and magic handlers. Tag 1 returns at once.
     */
    public void ButtonClick(View view){
        if(busy)return;
        int id=0;
        try {
            id=Integer.parseInt(view.getTag().toString());
        } catch (Exception e) {}
        switch (id) {
            case 1:
                return;
            case 2:
                if(mode==3) return;
                if(seekBarsLayout.getVisibility()==View.GONE){
                    seekBarsLayout.setVisibility(View.VISIBLE);
                }else{
                    seekBarsLayout.setVisibility(View.GONE);
                }
                return;
            case 3:
                if(seekBarsLayout.getVisibility()==View.VISIBLE)
                    seekBarsLayout.setVisibility(View.GONE);
                undo();
                return;
            case 4:
                if(seekBarsLayout.getVisibility()==View.VISIBLE)
                    seekBarsLayout.setVisibility(View.GONE);
                new SaveImageTask().execute();
                return;
            case 5:
                if(seekBarsLayout.getVisibility()==View.VISIBLE)
                    seekBarsLayout.setVisibility(View.GONE);
                // Same commit as the zoom handler: it returns when already applied and sets
                // applied only for modes 1 to 3.
                if(applied) return;
                switch (mode) {
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3:
                        workBitmap = magicTool.getImage();
                        canvas = new Canvas();
                        canvas.setBitmap(workBitmap);
                        canvas.drawBitmap(workBitmap, 0, 0, null);
                        thresholdLayout.setVisibility(View.GONE);
                        frontImage.setImageBitmap(workBitmap);
                        frontImage.setImageBitmapReset(workBitmap, true, null );
                        magicLayout.removeAllViews();
                        magicLayout.setVisibility(View.GONE);
                        break;
                    default:
                        return;
                }
                applied = true;
                return;
            case 6:
                if(seekBarsLayout.getVisibility()==View.VISIBLE)
                    seekBarsLayout.setVisibility(View.GONE);
                brushLayout.setVisibility(View.VISIBLE);
                // Same transitions as the erase handler, except that reselecting the current mode
                // returns at once with applied cleared.
                mode=1;
                if(mode==lastMode){
                    applied=false;
                    return;
                }
                if(lastMode==2){

                    transImage.setImageBitmap(null);
                    Bitmap savedBitmap= Bitmap.createBitmap(imageWidth,
                            imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas sc=new Canvas();
                    sc.setBitmap(savedBitmap);
                    try {
                        Bitmap bb=((BitmapDrawable)backImage.getDrawable()).getBitmap();
                        if(bb!=null)
                            sc.drawBitmap(bb, 0, 0, null);
                        if(workBitmap!=null)
                            sc.drawBitmap(workBitmap, 0, 0, null);
                    } catch (NullPointerException npe) {
                    } catch (OutOfMemoryError o) {
                    }
                    lastMode=mode;
                    workBitmap= Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas=new Canvas();
                    canvas.setBitmap(workBitmap);
                    canvas.drawBitmap(savedBitmap, 0, 0, null);
                    frontImage.setImageBitmap(workBitmap);
                    backImage.setImageBitmap(null);

                }else if(lastMode==3 && !applied){
                    thresholdLayout.setVisibility(View.GONE);
                    lastMode=mode;
                    workBitmap= magicTool.getImage();
                    magicLayout.removeAllViews();
                    magicLayout.setVisibility(View.GONE);
                    canvas=new Canvas();
                    canvas.setBitmap(workBitmap);
                    canvas.drawBitmap(workBitmap, 0, 0, null);
                    frontImage.setImageBitmap(workBitmap);
                    frontImage.setImageBitmapReset(workBitmap, true, null );
                }else if(lastMode==3 && applied){
                    thresholdLayout.setVisibility(View.GONE);
                    lastMode=mode;

                }
                break;
            case 7:
                if(seekBarsLayout.getVisibility()==View.VISIBLE)
                    seekBarsLayout.setVisibility(View.GONE);
                // Same transitions as the repair handler, with the same early return on
                // reselecting mode 2.
                mode=2;
                brushLayout.setVisibility(View.VISIBLE);

                if(mode==lastMode){
                    applied=false;
                    return;
                }else if(lastMode==1){

                    transBitmap= Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas=new Canvas();
                    canvas.setBitmap(transBitmap);
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(originalBitmap, 0, 0, null);
                    lastMode=mode;
                    Bitmap outimg = applyAlpha(originalBitmap, 40);
                    transImage.setImageBitmap(outimg);
                    transImage.setScaleType(ImageView.ScaleType.MATRIX);
                    transImage.setImageBitmapReset(outimg, true, frontImage.getDisplayMatrix() );
                    backImage.setImageBitmap(eraseMask(originalBitmap, transBitmap));
                    backImage.setImageBitmapReset(eraseMask(originalBitmap, transBitmap), true, frontImage.getDisplayMatrix() );

                }else if(lastMode==3&& !applied){
                    thresholdLayout.setVisibility(View.GONE);
                    lastMode=mode;
                    workBitmap= magicTool.getImage();
                    magicLayout.removeAllViews();
                    magicLayout.setVisibility(View.GONE);
                    transBitmap= Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas=new Canvas();
                    canvas.setBitmap(transBitmap);
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(originalBitmap, 0, 0, null);
                    Bitmap outimg = applyAlpha(originalBitmap, 50);
                    transImage.setImageBitmap(outimg);
                    transImage.setImageBitmapReset(outimg, true, null);
                    backImage.setImageBitmap(eraseMask(originalBitmap, transBitmap));
                    backImage.setImageBitmapReset(eraseMask(originalBitmap, transBitmap), true, null );
                    frontImage.setImageBitmap(workBitmap);
                    frontImage.setImageBitmapReset(workBitmap, true, null );
                    magicLayout.removeAllViews();
                    magicLayout.setVisibility(View.GONE);
                }else if(lastMode==3 && applied){
                    thresholdLayout.setVisibility(View.GONE);
                    Bitmap outimg = applyAlpha(originalBitmap, 50);
                    transImage.setImageBitmap(outimg);
                    transImage.setImageBitmapReset(outimg, true, frontImage.getDisplayMatrix() );

                    transBitmap= Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas=new Canvas();
                    canvas.setBitmap(transBitmap);
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(originalBitmap, 0, 0, null);
                    backImage.setImageBitmap(eraseMask(originalBitmap, transBitmap));
                    backImage.setImageBitmapReset(eraseMask(originalBitmap, transBitmap), true, frontImage.getDisplayMatrix() );
                    lastMode=mode;
                }
                break;
            case 8:
                if(seekBarsLayout.getVisibility()==View.VISIBLE)
                    seekBarsLayout.setVisibility(View.GONE);
                // Same transitions as the magic handler.
                mode=3;
                thresholdLayout.setVisibility(View.VISIBLE);
                brushLayout.setVisibility(View.GONE);
                if(mode==lastMode && applied ){
                    frontImage.setImageBitmap(null);
                    magicLayout.setVisibility(View.VISIBLE);
                    magicTool=new MagicTool(EraserActivity.this, workBitmap);
                    magicLayout.addView(magicTool);
                }else if(mode==lastMode && !applied ){
                    applied=false;
                    return;
                }else if(lastMode==2){

                    transImage.setImageBitmap(null);
                    Bitmap savedBitmap= Bitmap.createBitmap(imageWidth,
                            imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas sc=new Canvas();
                    sc.setBitmap(savedBitmap);
                    try {
                        Bitmap bb=((BitmapDrawable)backImage.getDrawable()).getBitmap();
                        if(bb!=null)
                            sc.drawBitmap(bb, 0, 0, null);
                        if(workBitmap!=null)
                            sc.drawBitmap(workBitmap, 0, 0, null);
                    } catch (NullPointerException npe) {
                    } catch (OutOfMemoryError o) {
                    }
                    lastMode=mode;
                    workBitmap= Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas=new Canvas();
                    canvas.setBitmap(workBitmap);
                    canvas.drawBitmap(savedBitmap, 0, 0, null);
                    frontImage.setImageBitmap(null);
                    backImage.setImageBitmap(null);
                    magicLayout.setVisibility(View.VISIBLE);
                    magicTool=new MagicTool(EraserActivity.this, workBitmap);
                    magicLayout.addView(magicTool);

                }else if(lastMode==1 && workBitmap!=null){
                    lastMode=mode;
                    frontImage.setImageBitmap(null);
                    magicLayout.removeAllViews();
                    magicLayout.setVisibility(View.VISIBLE);
                    magicTool=new MagicTool(EraserActivity.this, workBitmap);
                    magicLayout.addView(magicTool);
                }
                break;
            default:
                return;
        }
        // Reached only when tags 6, 7 or 8 break out of the switch.
        applied=false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Releasing the threshold bar clears MagicTool's path and redraws the layout; the new value is
     * picked up by the next fill.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int id = seekBar.getId();
        switch (id) {
            case R.id.threshold_seek:
                magicTool.clearPath();
                magicLayout.invalidate();
                break;
        }
    }

    /**
     * With one finger and no committed fill, the touch draws. The shared canvas is mapped to
     * bitmap coordinates, the stroke is extended and both pointers follow. Otherwise the touch is
     * forwarded to the image views for pan and zoom. busy swallows every touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (busy) return true;

        ImageViewTouchAndDraw view = (ImageViewTouchAndDraw) v;

        if (seekBarsLayout.getVisibility() == View.VISIBLE) {
            seekBarsLayout.setVisibility(View.GONE);
        }
        view.setScaleType(ImageView.ScaleType.MATRIX);
        frontImage.setScaleType(ImageView.ScaleType.MATRIX);

        RelativeLayout.LayoutParams pars = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams paramsm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (!applied && (event.getPointerCount() == 1)) {
            fingerPointer.setVisibility(View.VISIBLE);
            if (mode != 3) {
                // map view coordinates onto the bitmap being drawn
                Matrix drawingMatrix = new Matrix();
                // The view's image matrix maps bitmap pixels to screen; the drawing matrix undoes
                // it by translating by minus the offset and then scaling by the inverse scale.
                // Example: scale 2 with offset (100, 50) maps touch (300, 250) to (200, 200) and
                // then to bitmap pixel (100, 100).
                Matrix savedMatrix = new Matrix(view.getImageMatrix());
                drawingMatrix.reset();
                float[] imageValues = getMatrixValues(savedMatrix);
                Matrix invertMatrix = new Matrix();
                savedMatrix.invert(invertMatrix);
                float[] inverseValues = getMatrixValues(invertMatrix);
                drawingMatrix.postTranslate(-imageValues[2], -imageValues[5]);
                drawingMatrix.postScale(inverseValues[0], inverseValues[4]);
                // Setting the matrix on the shared canvas lets stroke code keep working in view
                // coordinates while pixels land in workBitmap or transBitmap.
                canvas.setMatrix(drawingMatrix);
            }

            boolean movePointers = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchX = event.getX();
                    touchY = event.getY();
                    if (mode != 3) {
                        // The stroke starts cursorOffset pixels above the finger, under the cursor
                        // circle.
                        startStroke(touchX, touchY - cursorOffset);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchX = event.getX();
                    touchY = event.getY();
                    if (mode != 3) {
                        continueStroke(touchX, touchY - cursorOffset);
                    }
                    break;
                // Finger-up ends the stroke and queues a history snapshot; the pointers stay where
                // they were.
                case MotionEvent.ACTION_UP:
                    if (mode != 3)
                        resetPath();
                    new ComposeResultTask().execute();
                    movePointers = false;
                    break;
                default:
                    movePointers = false;
                    break;
            }

            if (movePointers) {
                // Subtracting half the brush centres each pointer bitmap on its point; the cursor
                // also moves up by cursorOffset.
                pars.leftMargin = (int) (touchX - (brushSize / 2));
                pars.topMargin = (int) (touchY - (brushSize / 2));
                fingerPointer.setLayoutParams(pars);
                paramsm.leftMargin = (int) (touchX - (brushSize / 2));
                paramsm.topMargin = (int) (touchY - (brushSize / 2) - cursorOffset);
                cursorPointer.setLayoutParams(paramsm);
            }

            if (mode != 3) {
                refreshImage();
            }
            // Returning true consumes the event, so the view does not also pan or zoom while
            // drawing.
            return true;
        }
        // In modes 1 and 3 frontImage is switched to image draw mode. In mode 2 the same event is
        // also passed to backImage and transImage, so all three layers receive the pan and zoom
        // gesture.
        try {
            if (mode == 1 || mode == 3) {
                ((ImageViewTouchAndDraw) frontImage).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
            } else if (mode == 2) {
                ((ImageViewTouchAndDraw) backImage).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                ((ImageViewTouchAndDraw) frontImage).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                ((ImageViewTouchAndDraw) transImage).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                backImage.onTouchEvent(event);
                transImage.onTouchEvent(event);
            }
            return view.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A view that draws magicBitmap unscaled at its origin and measures itself to the bitmap's
     * size, so touch coordinates equal bitmap pixels. A finger-down starts a FloodFillTask from
     * the tapped pixel's colour, and a finger-up queues a history snapshot. It writes the
     * activity's magicBitmap field rather than a field of its own.
     */
    public class MagicTool extends View {


        /**
         * The canvas most recently passed to onDraw.
         */
        Canvas canvas;

        private Paint paint = new Paint();
        private Path path;
        ProgressDialog progressDialog;
        EraserActivity activity;
        /**
         * Reused for every tap and handed by reference to each FloodFillTask.
         */
        final Point touchPoint = new Point();

        public MagicTool(Context context, Bitmap workBitmap) {
            super(context);
            paint.setAntiAlias(true);

            // Stores the given bitmap in the activity's magicBitmap, so fills and getImage work on
            // the bitmap passed in.
            magicBitmap = workBitmap;
            progressDialog = new ProgressDialog(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(5f);
            path = new Path();
            activity = new EraserActivity();
        }

        public void clearPath() {
            path.reset();
        }

        public int getCurrentPaintColor() {
            return paint.getColor();

        }


        /**
         * Returns the bitmap the fills work on, the same object that is displayed.
         */
        public Bitmap getImage() {
            return magicBitmap;
        }

        /**
         * Runs FloodFiller over the bitmap from the tapped point off the UI thread and redraws
         * once done, so whatever FloodFiller writes into the bitmap appears. The progress dialog
         * is shown on the UI thread both by the constructor and in onPreExecute, and dismissed in
         * onPostExecute.
         */
        class FloodFillTask extends AsyncTask<Void, Integer, Void> {
            Bitmap image;
            Point pt;
            int threshold;
            int targetClr;

            public FloodFillTask(Bitmap bmp, Point pt, int targetColor, int threshold) {
                this.image = bmp;
                this.pt = pt;
                this.threshold = threshold;
                this.targetClr = targetColor;
                progressDialog.show();
            }

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                FloodFiller filler = new FloodFiller(image, targetClr, threshold);
                // The threshold given to the constructor is replaced here by the current slider
                // value, read when the task runs.
                filler.setThreshold(thresholdValue);
                filler.floodFill(pt.x, pt.y);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();
                clearPath();
                invalidate();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            this.canvas = canvas;
            // Drawn at (0, 0) with no matrix, which keeps view coordinates and bitmap pixels
            // identical.
            canvas.drawBitmap(magicBitmap, 0, 0, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float eventX = event.getX();
            float eventY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchPoint.x = (int) eventX;
                    touchPoint.y = (int) eventY;
                    // The colour under the finger is read before the fill starts and passed as the
                    // target colour.
                    int targetColor = magicBitmap.getPixel(touchPoint.x, touchPoint.y);
                    new FloodFillTask(magicBitmap, touchPoint, targetColor, 0).execute();
                    // This redraw shows the bitmap before the fill; the redraw in onPostExecute
                    // shows the result.
                    invalidate();

                    break;
                case MotionEvent.ACTION_UP:
                    // Queued after the fill task, so with serial AsyncTask execution the snapshot
                    // includes the fill.
                    new ComposeResultTask().execute();
                    break;
            }
            return true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Overrides the measured size with the bitmap's size so the view matches the image
            // pixel for pixel, regardless of the parent's constraints.
            this.setMeasuredDimension(magicBitmap.getWidth(), magicBitmap.getHeight());
        }

        /**
         * Redoes the constructor's setup for a new bitmap, replacing the paint, path and progress
         * dialog and pointing magicBitmap at the given bitmap.
         */
        public void setbitmapinview(Context context, Bitmap workbitmap) {
            paint = new Paint();
            paint.setAntiAlias(true);

            magicBitmap = workbitmap;
            progressDialog = new ProgressDialog(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(5f);
            path = new Path();
        }

        /**
         * Used by undo; it does not redraw, so callers invalidate afterwards.
         */
        public void setImage(Bitmap bmp) {
            magicBitmap = bmp;
        }
    }
}
