/*
 * Lets the user edit the eyes in a photo with a lens colour, enlargement, brightening or
 * dark-circle removal, and save the result. onCreateView loads the image named by the "srcPath"
 * argument, wraps it in a MakeUpView and starts FaceDetectTask. FaceDetectTask finds face
 * landmarks with dlib, then chains EyeRegionTask, which builds the eye point lists and the working
 * rectangle and prepares the MakeUpView data. Tapping an option opens the adjust panel and starts
 * a task; each task redraws the preview from workBitmap and paints one effect, and releasing the
 * seek bar runs the task for currentMode again. The panel's done button commits the preview into
 * workBitmap, and the main done button runs SaveEyesTask, which saves, recycles the bitmaps,
 * reports the path through EyeEditorCallback and removes the fragment. Every task reaches the
 * fragment through a WeakReference, and plain execute() runs them one at a time on AsyncTask's
 * serial executor.
 */
package com.evnonex.bodystyleforman.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.beautylib.ColorOptionAdapter;
import com.evnonex.bodystyleforman.beautylib.EyeMakeupUtils;
import com.evnonex.bodystyleforman.beautylib.FaceRegions;
import com.evnonex.bodystyleforman.beautylib.FacePoint;
import com.evnonex.bodystyleforman.beautylib.MakeUpView;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.util.RecyclerItemClickListener;
import com.tzutalin.dlib.FaceDet;
import com.tzutalin.dlib.VisionDetRet;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * onCreateView attaches the click and touch listeners only after makeUpView has been created, so
 * neither onClick nor onTouch can run against a null makeUpView.
 */
public class EyesFragment extends FileFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Only onCreate reads this value, copying it into defaultBrightenMode and
     * defaultDarkCircleMode; onClick and the seek bar listener compare currentMode against literal
     * numbers instead.
     */
    int brightenModeId = 3;
    /**
     * Turns the seek bar intensity into the alpha of the lens composite: the default option
     * progress of 15 gives alpha 75, and the maximum of 35 gives 175, inside Paint's 0 to 255
     * alpha range.
     */
    int shadeMultiplier = 5;
    /**
     * Only onCreate reads this value, copying it into defaultColorMode and from there into
     * savedMode.
     */
    int colorModeId = 1;
    /**
     * Used both ways: it halves eyeLensSize to centre the lens on an eye and halves canvasRect's
     * height when raising its top, but it multiplies the brighten intensity, so a progress of 15
     * is passed to brightenEye as 30.
     */
    int halfDivisor = 2;
    /**
     * Only onCreate reads this value, copying it into defaultEnlargeMode.
     */
    int enlargeModeId = 4;
    /**
     * Index into EyeMakeupUtils.lensColors that ColorEyesTask tints with; opening the colour
     * option sets it to 5, and tapping the colour list sets it to the tapped position.
     */
    int selectedIndex = 0;
    /**
     * Upper bound of the seek bar; it is set again whenever a panel closes or a save starts.
     */
    int maxProgress = 35;
    /**
     * Mirrors the seek bar through onProgressChanged, including the setProgress(15) call made when
     * an option opens. The tasks read it inside doInBackground, so they use the value current when
     * they run, not when they were created.
     */
    int progressValue = 23;
    /**
     * 0 until an option is opened; then 1 for colour, 2 for enlarge, 3 for brighten and 4 for dark
     * circles, as set in onClick. The seek bar release and colour list taps use it to pick which
     * task to rerun.
     */
    int currentMode = 0;
    boolean isColorApplied = false;
    /**
     * May be null; closeFragment, deliverResult and the back key handler each check it before
     * calling.
     */
    private EyeEditorCallback callback;
    /**
     * Box of the chosen face after EyeRegionTask clamps it to the bitmap, in left, top, right,
     * bottom order; it is passed to FaceRegions with the landmarks.
     */
    int[] faceBox;
    int defaultBrightenMode;
    int savedMode;
    int defaultEnlargeMode;
    int defaultColorMode;
    int defaultDarkCircleMode;
    /**
     * The photo as loaded at screen width. Face detection runs on it, the compare button draws it
     * to show the unedited image, and recycleBitmaps frees it after a save.
     */
    private Bitmap sourceBitmap;
    //region Fields
    @BindView(R.id.img_eyes_clear)
    ImageView mEyesClear;
    @BindView(R.id.img_eyes_done)
    ImageView mEyesDone;
    @BindView(R.id.root_layout)
    RelativeLayout rootLayout;
    @BindView(R.id.beauty_layout)
    LinearLayout beautyLayout;
    @BindView(R.id.listview_eyes_color)
    RecyclerView eyesListView;
    /**
     * NONE after onCreate, and APPLY once the colour option is opened.
     */
    public MakeUpView.ActionState colorMode;
    public MakeUpView.ActionState defaultMakeUpMode;
    @BindView(R.id.adjust_layout)
    RelativeLayout adjustLayout;
    @BindView(R.id.eyes_adjust_seekbar)
    AppCompatSeekBar eyesAdjustSeekbar;
    @BindView(R.id.text_eye_option)
    TextView txtEyeOption;
    @BindView(R.id.img_eye_option_clear)
    ImageView btnEyeOptionClose;
    @BindView(R.id.img_eye_option_done)
    ImageView btnEyeOptionDone;
    @BindView(R.id.seBarLayout)
    HorizontalScrollView eyeEditorLayout;
    @BindView(R.id.text_eye_brighten)
    TextView btnEyeBrighten;
    @BindView(R.id.text_eye_enlarge)
    TextView btnEyeEnlarge;
    @BindView(R.id.text_eye_color)
    TextView btnEyeColor;
    /**
     * Built in onCreateView and shown only by SaveEyesTask for the length of the save.
     */
    private KProgressHUD progressHud;
    boolean isBusy;
    @BindView(R.id.text_eye_dark_circle)
    TextView btnEyeDarkCircle;
    boolean isRendering;
    boolean isEditing;
    boolean isProcessing;
    boolean isReady;
    @BindView(R.id.compareEyes)
    ImageView compareEyes;
    private Context context;
    boolean isDirty;
    String savedPath;
    private ColorOptionAdapter colorAdapter;
    private String modelPath;
    /**
     * Replaced by a fresh list in onCreateView. FaceDetectTask fills it on a background thread,
     * and EyeRegionTask then reads it to build FaceRegions.
     */
    private List<FacePoint> detectedPoints = new ArrayList<>();
    /**
     * Left, top, right and bottom of the largest face found so far, written by FaceDetectTask; all
     * four stay zero when no face is accepted.
     */
    private int[] faceRect = null;
    /**
     * The same box as faceRect, kept as a Rect for its area in the comparison. It starts empty
     * with area 0, so the first face with a positive area is always accepted.
     */
    private Rect faceBounds = null;
    /**
     * Slide-up animation played on whichever panel, options or adjust, becomes visible.
     */
    private Animation slideAnimation;
    /**
     * Cleared when detection, the eye region step or enlargement fails. Nothing here sets it back
     * to true, and option taps still run their tasks after showing the message.
     */
    private boolean foundEyes = true;
    /**
     * Holds the bitmaps and canvases every task draws on: workBitmap is the committed base, tasks
     * paint the preview through originalCanvas, onTouch and the cancel button draw into
     * resultCanvas, and SaveEyesTask writes resultBitmap.
     */
    public MakeUpView makeUpView;
    //endregion

    //region Interface
    public interface EyeEditorCallback {
        /**
         * Called when the editor closes without a saved image: the main cancel button, the back
         * key, a failed setup, a null save path or a failed start of the save.
         */
        void onDismiss();

        /**
         * Receives the path returned by saveBitmap; deliverResult calls it before removing the
         * fragment.
         */
        void onImageSaved(String file);
    }
    //endregion

    //region Asynctask
    private static class EyeRegionTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The task does not keep the fragment alive. If the fragment is collected between two
         * get() calls, the later one returns null, and doInBackground's catch then returns false.
         */
        private WeakReference<EyesFragment> fragmentRef;

        EyeRegionTask(EyesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * isEditing stays true while the regions are computed; onPostExecute clears it only on
         * success.
         */
        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() != null) {
                fragmentRef.get().isEditing = true;
            }
        }

        /**
         * Takes the box from faceRect, builds FaceRegions from the landmarks and the box, appends
         * the eye points to makeUpView's lists, and widens the region bounds into canvasRect. Any
         * exception returns false, which onPostExecute reports as eyes not found.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (fragmentRef.get() == null) {
                    return false;
                }
                fragmentRef.get().faceBox = new int[4];
                // faceRect is allocated with four ints in onCreateView, so the loop below runs
                // once. A box of {40, 60, 240, 300} has area 200 × 240 = 48000 and is copied with
                // left and top raised to at least 0 and right and bottom capped at the bitmap
                // size.
                int i = 0;
                int faceArea = 0;
                // Keep the bounds of the largest detected face
                for (i = 0; i < fragmentRef.get().faceRect.length / 4; i++) {
                    int tw = fragmentRef.get().faceRect[i * 4 + 2] - fragmentRef.get().faceRect[i * 4];
                    int th = fragmentRef.get().faceRect[i * 4 + 3] - fragmentRef.get().faceRect[i * 4 + 1];
                    int fa = tw * th;
                    // The comparison is strictly greater, so on a tie the earlier face is kept.
                    // Because faceArea starts at 0, a box with zero or negative area is never
                    // taken, and faceBox then stays all zeros.
                    if (faceArea < fa) {
                        faceArea = fa;
                        fragmentRef.get().faceBox[0] = Math.max(0, fragmentRef.get().faceRect[i * 4]);
                        fragmentRef.get().faceBox[1] = Math.max(0, fragmentRef.get().faceRect[i * 4 + 1]);
                        fragmentRef.get().faceBox[2] = Math.min(fragmentRef.get().faceRect[i * 4 + 2], fragmentRef.get().sourceBitmap.getWidth());
                        fragmentRef.get().faceBox[3] = Math.min(fragmentRef.get().faceRect[i * 4 + 3], fragmentRef.get().sourceBitmap.getHeight());
                    }
                }
                // The landmarks in detectedPoints and faceBox must both be filled by this point;
                // they come from the same accepted face in FaceDetectTask.
                fragmentRef.get().makeUpView.faceData = new FaceRegions(fragmentRef.get().detectedPoints, fragmentRef.get().faceBox);
                // addAll appends to whatever the lists already hold, so the eye point lists are
                // filled correctly only if this step runs once per view; FaceDetectTask starts it
                // once, after a detection that did not throw.
                fragmentRef.get().makeUpView.leftEyePoints.addAll(fragmentRef.get().makeUpView.faceData.getLeftPoints());
                fragmentRef.get().makeUpView.rightEyePoints.addAll(fragmentRef.get().makeUpView.faceData.getRightPoints());
                // The Rect from getBounds is changed in place, and each later step reads width()
                // or height() after the earlier steps. With bounds left 100, top 200, right 180,
                // bottom 240: left becomes 100 − 80/8 = 90, top becomes 200 − 40/2 = 180, right
                // becomes 180 + 90/8 = 191 because the width is now 90, and bottom becomes 240 +
                // 60/8 = 247. Right and bottom are capped at the bitmap size.
                fragmentRef.get().makeUpView.canvasRect = fragmentRef.get().makeUpView.faceData.getBounds();
                fragmentRef.get().makeUpView.canvasRect.left = Math.max(0, fragmentRef.get().makeUpView.canvasRect.left - (fragmentRef.get().makeUpView.canvasRect.width() / 8));
                // The top grows by half the height, while the other sides grow by an eighth.
                fragmentRef.get().makeUpView.canvasRect.top = Math.max(0, fragmentRef.get().makeUpView.canvasRect.top - (fragmentRef.get().makeUpView.canvasRect.height() / fragmentRef.get().halfDivisor));
                fragmentRef.get().makeUpView.canvasRect.right = Math.max(0, Math.min(fragmentRef.get().sourceBitmap.getWidth(), (fragmentRef.get().makeUpView.canvasRect.right + (fragmentRef.get().makeUpView.canvasRect.width() / 8))));
                fragmentRef.get().makeUpView.canvasRect.bottom = Math.max(0, Math.min(fragmentRef.get().sourceBitmap.getHeight(), (fragmentRef.get().makeUpView.canvasRect.bottom + (fragmentRef.get().makeUpView.canvasRect.height() / 8))));
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. Each prepare step runs only while its ready flag is false, in
            // the order lens, eye bounds, eyeliner and shadows, so a later call does not redo
            // finished work.
            if (fragmentRef.get() != null) {
                if (result) {
                    fragmentRef.get().isProcessing = true;
                    fragmentRef.get().isEditing = false;
                    fragmentRef.get().isProcessing = false;
                    if (!fragmentRef.get().makeUpView.eyeLensReady) {
                        fragmentRef.get().makeUpView.prepareEyeLens();
                    }
                    if (!fragmentRef.get().makeUpView.boundsReady) {
                        fragmentRef.get().makeUpView.computeEyeBounds();
                    }
                    if (!fragmentRef.get().makeUpView.linerPrepared) {
                        fragmentRef.get().makeUpView.prepareEyeliner();
                    }
                    if (!fragmentRef.get().makeUpView.shadowsPrepared) {
                        fragmentRef.get().makeUpView.prepareEyeShadows();
                    }
                } else {
                    try {
                        // The Snackbar call sits in a try block because it can throw once
                        // rootLayout is no longer usable; foundEyes is then left unchanged.
                        Snackbar.make(fragmentRef.get().rootLayout, "Could not detect eyes...", Snackbar.LENGTH_SHORT).show();
                        fragmentRef.get().foundEyes = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs dlib landmark detection on sourceBitmap behind a modal dialog, keeps only the largest
     * face, and hands over to EyeRegionTask. The dialog is built in the constructor, on the
     * calling UI thread, using the fragment's context.
     */
    private static class FaceDetectTask extends AsyncTask<Void, Void, List<FacePoint>> {

        private WeakReference<EyesFragment> fragmentRef;
        AlertDialog progressDialog;

        FaceDetectTask(EyesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (fragmentRef.get() != null) {
                progressDialog = new SpotsDialog(fragmentRef.get().getContext(), "Detecting Face...");
            }
        }

        /**
         * The dialog cannot be cancelled by back or by an outside touch, so it stays until
         * onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected List<FacePoint> doInBackground(Void... params) {
            try {
                if (fragmentRef.get() == null) {
                    return null;
                }
                // The model lives in the app's files directory. It is copied from the raw resource
                // only when the file is missing, so later runs reuse the copy.
                fragmentRef.get().modelPath = new File(fragmentRef.get().getActivity().getFilesDir().getAbsolutePath() + "/shape_detector.dat").toString();
                if (!(new File(fragmentRef.get().modelPath).exists())) {
                    fragmentRef.get().copyModelFile();
                }
                // Loads the landmark model from modelPath; a missing or unreadable file surfaces
                // as an exception caught below.
                FaceDet faceDet = new FaceDet(fragmentRef.get().modelPath);
                // faceRect holds four ints, so only the largest face is kept: a larger face
                // replaces its box and the landmarks in detectedPoints, and a smaller or equal one
                // is skipped.
                List<VisionDetRet> faceList = faceDet.detect(fragmentRef.get().sourceBitmap);
                if (faceList != null) {
                    for (VisionDetRet face : faceList) {
                        // Areas are right − left times bottom − top. With faceBounds empty, a
                        // first face of 100 × 120 = 12000 is accepted; a second face of 90 × 90 =
                        // 8100 ≤ 12000 is skipped.
                        if ((face.getRight() - face.getLeft()) * (face.getBottom() - face.getTop())
                                <= fragmentRef.get().faceBounds.width() * fragmentRef.get().faceBounds.height()) {
                            continue;
                        }
                        // Clearing here means detectedPoints ends up with the landmarks of the
                        // accepted face only.
                        fragmentRef.get().detectedPoints.clear();
                        fragmentRef.get().faceRect[0] = face.getLeft();
                        fragmentRef.get().faceRect[1] = face.getTop();
                        fragmentRef.get().faceRect[2] = face.getRight();
                        fragmentRef.get().faceRect[3] = face.getBottom();
                        fragmentRef.get().faceBounds.left = fragmentRef.get().faceRect[0];
                        fragmentRef.get().faceBounds.top = fragmentRef.get().faceRect[1];
                        fragmentRef.get().faceBounds.right = fragmentRef.get().faceRect[2];
                        fragmentRef.get().faceBounds.bottom = fragmentRef.get().faceRect[3];
                        List<Point> pointList = face.getFaceLandmarks();
                        // Each point keeps its position in the landmark list as its FacePoint
                        // index.
                        for (int i = 0; i != pointList.size(); i++) {
                            PointF p = new PointF();
                            p.set(pointList.get(i).x, pointList.get(i).y);
                            fragmentRef.get().detectedPoints.add(new FacePoint(p, i));
                        }
                    }
                }
            } catch (Exception e) {
                // On an exception, null makes onPostExecute show the not-found message instead of
                // starting EyeRegionTask.
                e.printStackTrace();
                return null;
            }
            // Returns the shared list itself. If no face was accepted it is empty but not null, so
            // onPostExecute still starts EyeRegionTask.
            return fragmentRef.get().detectedPoints;
        }

        @Override
        protected void onPostExecute(List<FacePoint> results) {
            super.onPostExecute(results);
            // The dialog is dismissed whether or not detection succeeded.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (fragmentRef.get() != null) {
                if (results != null) {
                    // Started on the UI thread; through the serial executor it runs after any task
                    // that is already queued.
                    new EyeRegionTask(fragmentRef.get()).execute();
                } else {
                    Snackbar.make(fragmentRef.get().rootLayout, "Could not detect eyes...", Snackbar.LENGTH_SHORT).show();
                    fragmentRef.get().foundEyes = false;
                }
            }
        }
    }

    /**
     * Builds each eye's lens composite: tint the lens pixels, load them into the mask, draw the
     * mask onto the lens image, copy the eye area from workBitmap, clear everything outside the
     * eye outline, lay the lens inside the remaining pixels, and draw the result onto the preview
     * at the intensity alpha. Any missing or recycled bitmap, empty point list or null centre
     * stops the work early, and onPostExecute still refreshes the view with whatever was drawn.
     */
    private static class ColorEyesTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<EyesFragment> fragmentRef;

        ColorEyesTask(EyesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (fragmentRef.get() != null) {
                    // Resetting the preview to the committed base first means repeated runs
                    // replace the last lens instead of layering on top of it.
                    fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.workBitmap, 0, 0, null);
                    if (fragmentRef.get().makeUpView.eyelensPixels != null) {
                        // The lens pixels are tinted in place. selectedIndex must be a valid index
                        // into lensColors; otherwise the exception is caught and logged.
                        EyeMakeupUtils.applyColor(fragmentRef.get().makeUpView.eyelensPixels, EyeMakeupUtils.lensColors[fragmentRef.get().selectedIndex]);
                    } else {
                        return null;
                    }
                    // Writes the tinted pixels across the whole mask with a stride equal to its
                    // width, so eyelensPixels must hold at least width × height entries.
                    fragmentRef.get().makeUpView.eyelensMask.setPixels(fragmentRef.get().makeUpView.eyelensPixels, 0, fragmentRef.get().makeUpView.eyelensMask.getWidth(), 0, 0, fragmentRef.get().makeUpView.eyelensMask.getWidth(), fragmentRef.get().makeUpView.eyelensMask.getHeight());
                    if (fragmentRef.get().makeUpView.eyeLensImage != null) {
                        if (fragmentRef.get().makeUpView.eyeLensImage.isRecycled()) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                    // The tinted mask is drawn over eyeLensImage with the default source-over
                    // blending.
                    fragmentRef.get().makeUpView.maskCanvas = new Canvas(fragmentRef.get().makeUpView.eyeLensImage);
                    Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
                    if (fragmentRef.get().makeUpView.eyelensMask != null) {
                        if (fragmentRef.get().makeUpView.eyelensMask.isRecycled()) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                    fragmentRef.get().makeUpView.maskCanvas.drawBitmap(fragmentRef.get().makeUpView.eyelensMask, 0, 0, null);
                    if (fragmentRef.get().makeUpView.leftEyeBitmap != null) {
                        if (fragmentRef.get().makeUpView.leftEyeBitmap.isRecycled()) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                    Canvas leftCanvas = new Canvas(fragmentRef.get().makeUpView.leftEyeBitmap);
                    // Copies the left eye rectangle of workBitmap to the origin of leftEyeBitmap;
                    // the destination has the same size as the source, so nothing is scaled.
                    leftCanvas.drawBitmap(fragmentRef.get().makeUpView.workBitmap, fragmentRef.get().makeUpView.leftEyeRect, new Rect(0, 0, fragmentRef.get().makeUpView.leftEyeRect.width(), fragmentRef.get().makeUpView.leftEyeRect.height()), null);
                    if (fragmentRef.get().makeUpView.leftEyePoints != null) {
                        if (fragmentRef.get().makeUpView.leftEyePoints.size() == 0) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                    Path leftEyePath = EyeMakeupUtils.buildEyePath(fragmentRef.get().makeUpView.leftEyePoints);
                    // Shifts the outline from image coordinates into leftEyeBitmap's coordinates,
                    // which start at leftEyeRect's top-left corner.
                    leftEyePath.offset(-fragmentRef.get().makeUpView.leftEyeRect.left, -fragmentRef.get().makeUpView.leftEyeRect.top);
                    // With the inverse fill, the CLEAR paint below erases everything outside the
                    // eye outline to transparent and keeps the pixels inside it.
                    leftEyePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                    Paint paintCut = new Paint();
                    paintCut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    leftCanvas.drawPath(leftEyePath, paintCut);
                    Paint xfermodePaint = new Paint();
                    // SRC_IN keeps lens pixels only where the eye bitmap is still opaque, so the
                    // lens is confined to the eye shape cut out above.
                    xfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    if (fragmentRef.get().makeUpView.eyeLensImage != null) {
                        if (fragmentRef.get().makeUpView.eyeLensImage.isRecycled()) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                    if (fragmentRef.get().makeUpView.leftEyeCenter == null) {
                        return null;
                    }
                    // Places the lens centred on the eye centre in local coordinates: with centre
                    // x 150, eyeLensSize 40 and leftEyeRect.left 120, x is 150 − 20 − 120 = 10,
                    // and y is worked out the same way.
                    leftCanvas.drawBitmap(fragmentRef.get().makeUpView.eyeLensImage, (fragmentRef.get().makeUpView.leftEyeCenter.x - (fragmentRef.get().makeUpView.eyeLensSize / fragmentRef.get().halfDivisor)) - fragmentRef.get().makeUpView.leftEyeRect.left, (fragmentRef.get().makeUpView.leftEyeCenter.y - (fragmentRef.get().makeUpView.eyeLensSize / fragmentRef.get().halfDivisor)) - fragmentRef.get().makeUpView.leftEyeRect.top, xfermodePaint);
                    // The base is redrawn once more before the left composite goes on; the right
                    // composite below is drawn without another reset, so both eyes end up on the
                    // same base.
                    fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.workBitmap, 0, 0, null);
                    Paint blur = new Paint();
                    fragmentRef.get().makeUpView.intensity = fragmentRef.get().progressValue;
                    // Worked value: the default option progress of 15 gives alpha 15 × 5 = 75, so
                    // the lens composite is blended partly over the original eye.
                    blur.setAlpha(fragmentRef.get().makeUpView.intensity * fragmentRef.get().shadeMultiplier);
                    // A 2-pixel normal blur softens the composite's edge against the surrounding
                    // skin.
                    blur.setMaskFilter(new BlurMaskFilter(2.0f, BlurMaskFilter.Blur.NORMAL));
                    if (fragmentRef.get().makeUpView.leftEyeBitmap != null) {
                        if (fragmentRef.get().makeUpView.leftEyeBitmap.isRecycled()) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                    fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.leftEyeBitmap, (float) fragmentRef.get().makeUpView.leftEyeRect.left, (float) fragmentRef.get().makeUpView.leftEyeRect.top, blur);
                    if (fragmentRef.get().makeUpView.rightEyeBitmap != null) {
                        if (fragmentRef.get().makeUpView.rightEyeBitmap.isRecycled()) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                    // The right eye follows the same steps as the left, reusing paintCut,
                    // xfermodePaint and the blur paint.
                    Canvas rightCanvas = new Canvas(fragmentRef.get().makeUpView.rightEyeBitmap);
                    rightCanvas.drawBitmap(fragmentRef.get().makeUpView.workBitmap, fragmentRef.get().makeUpView.rightEyeRect, new Rect(0, 0, fragmentRef.get().makeUpView.rightEyeRect.width(), fragmentRef.get().makeUpView.rightEyeRect.height()), null);
                    if (fragmentRef.get().makeUpView.rightEyePoints != null) {
                        if (fragmentRef.get().makeUpView.rightEyePoints.size() == 0) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                    Path rightEyePath = EyeMakeupUtils.buildEyePath(fragmentRef.get().makeUpView.rightEyePoints);
                    rightEyePath.offset(-fragmentRef.get().makeUpView.rightEyeRect.left, -fragmentRef.get().makeUpView.rightEyeRect.top);
                    rightEyePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                    rightCanvas.drawPath(rightEyePath, paintCut);
                    if (fragmentRef.get().makeUpView.eyeLensImage != null) {
                        if (fragmentRef.get().makeUpView.eyeLensImage.isRecycled()) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                    if (fragmentRef.get().makeUpView.rightEyeCenter == null) {
                        return null;
                    }
                    rightCanvas.drawBitmap(fragmentRef.get().makeUpView.eyeLensImage, (fragmentRef.get().makeUpView.rightEyeCenter.x - (fragmentRef.get().makeUpView.eyeLensSize / fragmentRef.get().halfDivisor)) - fragmentRef.get().makeUpView.rightEyeRect.left, (fragmentRef.get().makeUpView.rightEyeCenter.y - (fragmentRef.get().makeUpView.eyeLensSize / fragmentRef.get().halfDivisor)) - fragmentRef.get().makeUpView.rightEyeRect.top, xfermodePaint);
                    if (fragmentRef.get().makeUpView.rightEyeBitmap != null) {
                        if (fragmentRef.get().makeUpView.rightEyeBitmap.isRecycled()) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                    fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.rightEyeBitmap, (float) fragmentRef.get().makeUpView.rightEyeRect.left, (float) fragmentRef.get().makeUpView.rightEyeRect.top, blur);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is delivered by drawing into makeUpView, so nothing is returned.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (fragmentRef.get() != null) {
                // Runs on the UI thread after the drawing; invalidate asks makeUpView to redraw
                // with the new preview.
                fragmentRef.get().makeUpView.restoreOriginal();
                fragmentRef.get().makeUpView.invalidate();
            }
        }
    }

    /**
     * Resets the preview to workBitmap, then enlarges each eye whose bounds are not empty, with
     * the seek bar value as intensity; an eye with empty bounds is left as it is.
     */
    private static class EnlargeEyesTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<EyesFragment> fragmentRef;

        EnlargeEyesTask(EyesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (fragmentRef.get() != null) {
                    fragmentRef.get().makeUpView.intensity = fragmentRef.get().progressValue;
                    fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.workBitmap, 0, 0, null);
                    if (!fragmentRef.get().makeUpView.leftBounds.isEmpty()) {
                        EyeMakeupUtils.enlargeEyes(fragmentRef.get().makeUpView.originalCanvas, fragmentRef.get().makeUpView.originalBitmap, fragmentRef.get().makeUpView.leftEyePoints, fragmentRef.get().makeUpView.leftBounds, fragmentRef.get().makeUpView.intensity, fragmentRef.get().makeUpView.bitmapPaint);
                    }
                    if (!fragmentRef.get().makeUpView.rightBounds.isEmpty()) {
                        EyeMakeupUtils.enlargeEyes(fragmentRef.get().makeUpView.originalCanvas, fragmentRef.get().makeUpView.originalBitmap, fragmentRef.get().makeUpView.rightEyePoints, fragmentRef.get().makeUpView.rightBounds, fragmentRef.get().makeUpView.intensity, fragmentRef.get().makeUpView.bitmapPaint);
                    }
                }
            } catch (Exception e) {
                // An exception marks the eyes as not found, so onPostExecute shows the message on
                // this run and on every later enlarge run.
                fragmentRef.get().foundEyes = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (fragmentRef.get() != null) {
                if (!fragmentRef.get().foundEyes) {
                    Snackbar.make(fragmentRef.get().rootLayout, "Could not detect eyes...", Snackbar.LENGTH_SHORT).show();
                }
                fragmentRef.get().makeUpView.restoreOriginal();
                fragmentRef.get().makeUpView.invalidate();
            }
        }
    }

    /**
     * Resets the preview to workBitmap and brightens each eye that has an outline, passing twice
     * the seek bar value: 15 becomes 30, and the maximum of 35 becomes 70. An eye with a null
     * outline is skipped.
     */
    private static class BrightenEyesTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<EyesFragment> fragmentRef;

        BrightenEyesTask(EyesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (fragmentRef.get() != null) {
                    fragmentRef.get().makeUpView.intensity = fragmentRef.get().progressValue;
                    fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.workBitmap, 0, 0, null);
                    if (fragmentRef.get().makeUpView.leftEyeOutline != null) {
                        EyeMakeupUtils.brightenEye(fragmentRef.get().makeUpView.originalCanvas, fragmentRef.get().makeUpView.scratchCanvas, fragmentRef.get().makeUpView.workBitmap, fragmentRef.get().makeUpView.leftEyeOutline, fragmentRef.get().makeUpView.leftLinerRect, fragmentRef.get().makeUpView.colorPaint, fragmentRef.get().makeUpView.xferPaint, fragmentRef.get().makeUpView.bitmapPaint, fragmentRef.get().makeUpView.intensity * fragmentRef.get().halfDivisor);
                    }
                    if (fragmentRef.get().makeUpView.rightEyeOutline != null) {
                        EyeMakeupUtils.brightenEye(fragmentRef.get().makeUpView.originalCanvas, fragmentRef.get().makeUpView.scratchCanvas, fragmentRef.get().makeUpView.workBitmap, fragmentRef.get().makeUpView.rightEyeOutline, fragmentRef.get().makeUpView.rightLinerRect, fragmentRef.get().makeUpView.colorPaint, fragmentRef.get().makeUpView.xferPaint, fragmentRef.get().makeUpView.bitmapPaint, fragmentRef.get().makeUpView.intensity * fragmentRef.get().halfDivisor);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().makeUpView.restoreOriginal();
                fragmentRef.get().makeUpView.invalidate();
            }
        }
    }

    /**
     * Resets the preview to workBitmap, then draws the bitmap that removeDarkCircle returns for
     * each side at that side's shadow rectangle. A null or recycled left result stops the work
     * before the right side is done.
     */
    private static class DarkCircleEyesTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<EyesFragment> fragmentRef;

        DarkCircleEyesTask(EyesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (fragmentRef.get() != null) {
                    fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.workBitmap, 0, 0, null);
                    Bitmap leftResult = EyeMakeupUtils.removeDarkCircle(fragmentRef.get().makeUpView.scratchCanvas, fragmentRef.get().makeUpView.leftLayer, fragmentRef.get().makeUpView.leftShadowPath, fragmentRef.get().makeUpView.colorPaint, fragmentRef.get().makeUpView.xferPaint, fragmentRef.get().progressValue);
                    if (leftResult == null || leftResult.isRecycled()) {
                        return null;
                    }
                    fragmentRef.get().makeUpView.originalCanvas.drawBitmap(leftResult, (float) fragmentRef.get().makeUpView.leftShadowRect.left, (float) fragmentRef.get().makeUpView.leftShadowRect.top, null);
                    Bitmap rightResult = EyeMakeupUtils.removeDarkCircle(fragmentRef.get().makeUpView.scratchCanvas, fragmentRef.get().makeUpView.rightLayer, fragmentRef.get().makeUpView.rightShadowPath, fragmentRef.get().makeUpView.colorPaint, fragmentRef.get().makeUpView.xferPaint, fragmentRef.get().progressValue);
                    if (rightResult == null || rightResult.isRecycled()) {
                        return null;
                    }
                    fragmentRef.get().makeUpView.originalCanvas.drawBitmap(rightResult, (float) fragmentRef.get().makeUpView.rightShadowRect.left, (float) fragmentRef.get().makeUpView.rightShadowRect.top, null);
                    rightResult.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().makeUpView.restoreOriginal();
                fragmentRef.get().makeUpView.invalidate();
            }
        }
    }

    /**
     * Saves makeUpView.resultBitmap behind the progress HUD, then frees the bitmaps and either
     * reports the path or closes the editor.
     */
    private static class SaveEyesTask extends AsyncTask<Void, Void, String> {

        private WeakReference<EyesFragment> fragmentRef;

        SaveEyesTask(EyesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentRef.get() != null) {
                fragmentRef.get().showProgress();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                if (fragmentRef.get() != null) {
                    // Returns the path that saveBitmap writes for the eyes tool; an exception or a
                    // collected fragment gives null.
                    return fragmentRef.get().saveBitmap(fragmentRef.get().getActivity(), Constants.toolEyes, 100, fragmentRef.get().makeUpView.resultBitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String resultPath) {
            super.onPostExecute(resultPath);
            // The activity must still be attached, because deliverResult and closeFragment both go
            // through getActivity().
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                fragmentRef.get().hideProgress();
                // Recycle unused bitmaps
                try {
                    // Recycling waits until after the save because saving reads resultBitmap; the
                    // view is removed first inside recycleBitmaps.
                    fragmentRef.get().recycleBitmaps();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Re-enables the done button that onClick disabled when the save began.
                fragmentRef.get().mEyesDone.setEnabled(true);
                if (resultPath != null) {
                    fragmentRef.get().deliverResult(resultPath);
                } else {
                    // Without a path the editor closes through onDismiss instead of onImageSaved.
                    fragmentRef.get().closeFragment();
                }
            }
        }
    }
    //endregion

    //region Private methods
    private void startSaving() {
        // If the save task fails to start, the editor closes instead of staying with its done
        // button disabled.
        try {
            new SaveEyesTask(this).execute();
        } catch (Exception e) {
            e.printStackTrace();
            closeFragment();
        }
    }

    /**
     * Only informs the user; callers carry on and open the option anyway.
     */
    private void showNotFoundMessage(View view) {
        if (!foundEyes) {
            Snackbar.make(view, "Could not find eyes...", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the text colour and tints every compound drawable of the view; SRC_IN keeps each icon's
     * shape and replaces its colour.
     */
    private void setOptionColors(TextView view, int textColor, int iconColor) {
        view.setTextColor(textColor);
        Drawable[] drawables = view.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    /**
     * Takes makeUpView off the screen, so that no redraw before the removal draws a freed bitmap,
     * and recycles the source, original, work and result bitmaps.
     */
    private void recycleBitmaps() {
        try {
            beautyLayout.removeView(makeUpView);
            recycleBitmapSafely(sourceBitmap);
            recycleBitmapSafely(makeUpView.originalBitmap);
            recycleBitmapSafely(makeUpView.workBitmap);
            recycleBitmapSafely(makeUpView.resultBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback receives the path before the removal is committed. commit() throws once the
     * activity has saved its state, and commitAllowingStateLoss() then removes the fragment
     * anyway.
     */
    private void deliverResult(String filePath) {
        if (callback != null) {
            callback.onImageSaved(filePath);
        }
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * The HUD cannot be cancelled, so it stays up until SaveEyesTask hides it.
     */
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
     * Called before leaving the editor, so no option stays highlighted.
     */
    private void resetOptionColors() {
        setOptionColors(btnEyeColor, normalTextColor, normalIconColor);
        setOptionColors(btnEyeEnlarge, normalTextColor, normalIconColor);
        setOptionColors(btnEyeBrighten, normalTextColor, normalIconColor);
        setOptionColors(btnEyeDarkCircle, normalTextColor, normalIconColor);
    }

    /**
     * Each select method highlights exactly one option and resets the other three.
     */
    private void selectColorOption() {
        setOptionColors(btnEyeColor, selectedColor, selectedColor);
        setOptionColors(btnEyeEnlarge, normalTextColor, normalIconColor);
        setOptionColors(btnEyeBrighten, normalTextColor, normalIconColor);
        setOptionColors(btnEyeDarkCircle, normalTextColor, normalIconColor);
    }

    private void selectBrightenOption() {
        setOptionColors(btnEyeColor, normalTextColor, normalIconColor);
        setOptionColors(btnEyeEnlarge, normalTextColor, normalIconColor);
        setOptionColors(btnEyeBrighten, selectedColor, selectedColor);
        setOptionColors(btnEyeDarkCircle, normalTextColor, normalIconColor);
    }

    private void selectEnlargeOption() {
        setOptionColors(btnEyeColor, normalTextColor, normalIconColor);
        setOptionColors(btnEyeEnlarge, selectedColor, selectedColor);
        setOptionColors(btnEyeBrighten, normalTextColor, normalIconColor);
        setOptionColors(btnEyeDarkCircle, normalTextColor, normalIconColor);
    }

    private void selectDarkCircleOption() {
        setOptionColors(btnEyeColor, normalTextColor, normalIconColor);
        setOptionColors(btnEyeEnlarge, normalTextColor, normalIconColor);
        setOptionColors(btnEyeBrighten, normalTextColor, normalIconColor);
        setOptionColors(btnEyeDarkCircle, selectedColor, selectedColor);
    }

    /**
     * Reports the dismissal, then removes the fragment, falling back to commitAllowingStateLoss()
     * when commit() throws after the activity's state has been saved.
     */
    private void closeFragment() {
        if (callback != null) {
            callback.onDismiss();
        }
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Runs on FaceDetectTask's background thread. It streams the raw model resource into modelPath
     * in 4096-byte chunks until read stops returning bytes.
     */
    private void copyModelFile() {
        InputStream is = getActivity().getResources().openRawResource(R.raw.shape_predictor_68_face_landmarks);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(modelPath);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A partial copy would be taken for the model on every later run.
            new File(modelPath).delete();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region Public methods
    public void setCallback(EyeEditorCallback callback) {
        this.callback = callback;
    }
    //endregion

    //region Callbacks
    @Override
    public void onClick(View v) {
        // Both panel buttons hide the adjust panel and bring the options back; the main buttons
        // act only while the adjust panel is hidden; each option button opens the panel and starts
        // its task.
        switch (v.getId()) {
            case R.id.img_eye_option_clear:
                adjustLayout.setVisibility(View.GONE);
                eyeEditorLayout.setVisibility(View.VISIBLE);
                eyeEditorLayout.startAnimation(slideAnimation);
                eyesAdjustSeekbar.setMax(maxProgress);
                // Cancel redraws the edit and the result from workBitmap, which throws away the
                // preview of the option that was open.
                makeUpView.originalCanvas.drawBitmap(makeUpView.workBitmap, 0.0f, 0.0f, null);
                makeUpView.resultCanvas.drawBitmap(makeUpView.workBitmap, 0.0f, 0.0f, null);
                makeUpView.invalidate();
                break;
            // saveResult returns the path of the written result, and decoding it into workBitmap
            // makes the current preview the base that later tasks start from.
            case R.id.img_eye_option_done:
                adjustLayout.setVisibility(View.GONE);
                eyeEditorLayout.setVisibility(View.VISIBLE);
                eyeEditorLayout.startAnimation(slideAnimation);
                eyesAdjustSeekbar.setMax(maxProgress);
                makeUpView.workBitmap = BitmapFactory.decodeFile(makeUpView.saveResult());
                break;
            // While an option panel is open, the main cancel button does nothing, so the user must
            // first close or confirm the option.
            case R.id.img_eyes_clear:
                if (adjustLayout.getVisibility() == View.VISIBLE) {
                    return;
                } else {
                    resetOptionColors();
                    closeFragment();
                    break;
                }
            // Disabling done until SaveEyesTask finishes prevents a second save from starting.
            case R.id.img_eyes_done:
                if (adjustLayout.getVisibility() == View.VISIBLE) {
                    return;
                } else {
                    resetOptionColors();
                    isColorApplied = false;
                    eyesAdjustSeekbar.setMax(maxProgress);
                    mEyesDone.setEnabled(false);
                    savedPath = makeUpView.saveResult();
                    startSaving();
                    break;
                }
            // setProgress(15) goes through onProgressChanged, so progressValue is already 15 when
            // BrightenEyesTask reads it.
            case R.id.text_eye_brighten:
                showNotFoundMessage(v);
                selectBrightenOption();
                txtEyeOption.setText(getActivity().getResources().getString(R.string.brighten));
                adjustLayout.setVisibility(View.VISIBLE);
                adjustLayout.startAnimation(slideAnimation);
                eyeEditorLayout.setVisibility(View.INVISIBLE);
                eyesAdjustSeekbar.setProgress(15);
                if (eyesListView.getVisibility() == View.VISIBLE) {
                    eyesListView.setVisibility(View.GONE);
                }
                if (eyesAdjustSeekbar.getVisibility() == View.INVISIBLE) {
                    eyesAdjustSeekbar.setVisibility(View.VISIBLE);
                }
                currentMode = 3;
                // This runs on the serial executor, so it waits for an earlier task that is still
                // drawing to the same canvases.
                new BrightenEyesTask(this).execute();
                break;
            // Same flow as brighten, with mode 4 and the dark-circle task.
            case R.id.text_eye_dark_circle:
                showNotFoundMessage(v);
                selectDarkCircleOption();
                txtEyeOption.setText(getActivity().getResources().getString(R.string.dark_circle));
                adjustLayout.setVisibility(View.VISIBLE);
                adjustLayout.startAnimation(slideAnimation);
                eyeEditorLayout.setVisibility(View.INVISIBLE);
                eyesAdjustSeekbar.setProgress(15);
                currentMode = 4;
                if (eyesListView.getVisibility() == View.VISIBLE) {
                    eyesListView.setVisibility(View.GONE);
                }
                if (eyesAdjustSeekbar.getVisibility() == View.INVISIBLE) {
                    eyesAdjustSeekbar.setVisibility(View.VISIBLE);
                }
                new DarkCircleEyesTask(this).execute();
                break;
            // Same flow as brighten, with mode 2 and the enlarge task.
            case R.id.text_eye_enlarge:
                showNotFoundMessage(v);
                selectEnlargeOption();
                txtEyeOption.setText(getActivity().getResources().getString(R.string.enlarge));
                adjustLayout.setVisibility(View.VISIBLE);
                adjustLayout.startAnimation(slideAnimation);
                eyeEditorLayout.setVisibility(View.INVISIBLE);
                eyesAdjustSeekbar.setProgress(15);
                if (eyesListView.getVisibility() == View.VISIBLE) {
                    eyesListView.setVisibility(View.GONE);
                }
                if (eyesAdjustSeekbar.getVisibility() == View.INVISIBLE) {
                    eyesAdjustSeekbar.setVisibility(View.VISIBLE);
                }
                currentMode = 2;
                new EnlargeEyesTask(this).execute();
                break;
            // Opening colour shows the lens list, rebuilds its adapter, and renders the lens at
            // index 5 with the default progress of 15.
            case R.id.text_eye_color:
                showNotFoundMessage(v);
                selectColorOption();
                txtEyeOption.setText(getActivity().getResources().getString(R.string.color));
                adjustLayout.setVisibility(View.VISIBLE);
                adjustLayout.startAnimation(slideAnimation);
                eyeEditorLayout.setVisibility(View.INVISIBLE);
                eyesAdjustSeekbar.setProgress(15);
                if (eyesListView.getVisibility() == View.GONE || eyesListView.getVisibility() == View.INVISIBLE) {
                    eyesListView.setVisibility(View.VISIBLE);
                }
                colorAdapter = new ColorOptionAdapter(context, EyeMakeupUtils.lensColors, false);
                eyesListView.setAdapter(colorAdapter);

                eyesAdjustSeekbar.setVisibility(View.VISIBLE);
                colorMode = MakeUpView.ActionState.APPLY;
                currentMode = 1;
                selectedIndex = 5;
                new ColorEyesTask(this).execute();
                break;
        }
    }
    //endregion

    //region Fragment life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, setting the starting flags, action states and default modes.
        super.onCreate(savedInstanceState);
        context = getActivity();
        colorMode = MakeUpView.ActionState.NONE;
        defaultMakeUpMode = MakeUpView.ActionState.NONE;
        isEditing = true;
        isReady = false;
        isRendering = false;
        isBusy = false;
        isProcessing = true;
        isDirty = false;
        defaultColorMode = colorModeId;
        defaultBrightenMode = brightenModeId;
        savedMode = defaultColorMode;
        defaultDarkCircleMode = brightenModeId;
        defaultEnlargeMode = enlargeModeId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife must bind the views before any of the @BindView fields below are used.
        View view = inflater.inflate(R.layout.fragment_eyes, container, false);
        ButterKnife.bind(this, view);
        context = getActivity();
        progressHud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        // closeFragment only schedules the removal, so a missing path also ends setup here. A
        // failed load is caught below and leads to closeFragment, which ends setup too.
        String path = getArguments().getString("srcPath");
        // Without a path there is nothing to edit, so the editor closes and no listeners are
        // attached.
        if (path == null) {
            closeFragment();
            return view;
        }
        try {
            // A load failure leaves sourceBitmap null, which the check below turns into a close.
            sourceBitmap = loadScaledBitmap(path, screenWidth);
        } catch (Exception e) {
            e.printStackTrace();
            sourceBitmap = null;
        }
        detectedPoints = new ArrayList<>();
        // faceRect has room for one face only, and faceBounds starts empty so that the first face
        // found wins.
        faceRect = new int[4];
        faceBounds = new Rect();
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
        // makeUpView exists only when the bitmap loaded and has not been recycled; otherwise setup
        // stops here.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            makeUpView = new MakeUpView(context, sourceBitmap);
            beautyLayout.addView(makeUpView);
        } else {
            closeFragment();
            return view;
        }
        // The lens colours scroll horizontally, one entry per EyeMakeupUtils.lensColors item.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        eyesListView.setLayoutManager(layoutManager);
        colorAdapter = new ColorOptionAdapter(context, EyeMakeupUtils.lensColors, false);
        eyesListView.setAdapter(colorAdapter);
        // A tapped colour is stored at once but redrawn only while the colour option is active; in
        // other modes the choice waits for the next colour run.
        eyesListView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectedIndex = position;
                if (currentMode == 1) {
                    new ColorEyesTask(EyesFragment.this).execute();
                }
            }
        }));
        // Detection starts only after makeUpView is in place, because its tasks write into it.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            new FaceDetectTask(this).execute();
        } else {
            closeFragment();
        }
        compareEyes.setOnTouchListener(this);
        mEyesDone.setOnClickListener(this);
        mEyesClear.setOnClickListener(this);
        btnEyeBrighten.setOnClickListener(this);
        btnEyeColor.setOnClickListener(this);
        btnEyeDarkCircle.setOnClickListener(this);
        btnEyeEnlarge.setOnClickListener(this);
        btnEyeOptionDone.setOnClickListener(this);
        btnEyeOptionClose.setOnClickListener(this);
        adjustLayout.setVisibility(View.GONE);
        eyesAdjustSeekbar.setMax(maxProgress);
        // The listener is not attached yet, so this call does not trigger a render; progressValue
        // is already 23.
        eyesAdjustSeekbar.setProgress(progressValue);

        // Rendering waits for the finger to lift; while dragging, only the value is recorded.
        eyesAdjustSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reruns the task for the open option; mode 0, before any option is opened, does
                // nothing.
                switch (currentMode) {
                    case 1:
                        new ColorEyesTask(EyesFragment.this).execute();
                        return;
                    case 2:
                        new EnlargeEyesTask(EyesFragment.this).execute();
                        return;
                    case 3:
                        new BrightenEyesTask(EyesFragment.this).execute();
                        return;
                    case 4:
                        new DarkCircleEyesTask(EyesFragment.this).execute();
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressValue = progress;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView() is null if onCreateView returned no view, and then no back handler is
        // installed.
        View view = getView();
        if (view != null) {
            // The root view must be focusable in touch mode and focused, or it will not receive
            // key events.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener((v, keyCode, event) -> {
                // Acting only on ACTION_UP handles one back press once and consumes it, so the
                // activity's own back handling does not also run.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (callback != null) {
                        callback.onDismiss();
                    }
                    try {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(EyesFragment.this).commit();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        getActivity().getSupportFragmentManager().beginTransaction().remove(EyesFragment.this).commitAllowingStateLoss();
                        return true;
                    }
                }
                return false;
            });
        }
    }
    //endregion

    //region Touch listener
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Holding the compare button shows the unedited sourceBitmap; releasing it draws
        // originalBitmap back into the result.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                makeUpView.resultCanvas.drawBitmap(sourceBitmap, 0.0f, 0.0f, null);
                makeUpView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                makeUpView.resultCanvas.drawBitmap(makeUpView.originalBitmap, 0.0f, 0.0f, null);
                makeUpView.invalidate();
                break;
        }
        // Returning true consumes the touch, so this listener keeps receiving the MOVE and UP
        // events of the same gesture.
        return true;
    }
    //endregion

}
