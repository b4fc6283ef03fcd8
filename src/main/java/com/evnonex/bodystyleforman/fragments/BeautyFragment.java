/*
 * Lets the user apply one makeup effect, chosen by the bodyType argument as Blush, Lips or
 * Foundation, to a photo loaded from the srcPath argument, and then save it. onCreateView loads
 * and scales the bitmap, wraps it in a MakeUpView and starts a chain of AsyncTasks. FaceDetectTask
 * finds the largest face and its landmarks with the dlib detector, and ProcessFaceTask turns them
 * into face regions on the view before starting the first render task. After that, each shade tap
 * and each seek bar release starts a new render task that reads selectedShade and intensity from
 * the fragment. The back key, the clear button, failed setup and a failed export all end in
 * BeautyCallback.onDismiss and removal of the fragment, while the done button runs ExportTask,
 * which saves the result, frees the bitmaps and passes the file path to
 * BeautyCallback.onImageSaved.
 */
package com.evnonex.bodystyleforman.fragments;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
 * Serves as the click listener for the done and clear buttons and as the touch listener for the
 * compare button. The static task classes below hold the fragment only through a WeakReference,
 * and each one checks that reference before touching fragment state, so a task whose fragment has
 * been collected skips its work.
 */
public class BeautyFragment extends FileFragment implements View.OnClickListener, View.OnTouchListener {
    @BindView(R.id.img_beauty_done)
    ImageView mbeautyDone;
    @BindView(R.id.img_beauty_clear)
    ImageView mbeautyClear;
    @BindView(R.id.root_layout)
    RelativeLayout rootLayout;
    @BindView(R.id.beauty_layout)
    LinearLayout beautyLayout;
    @BindView(R.id.beauty_list_view)
    RecyclerView beautyListView;
    @BindView(R.id.comparebeauty)
    ImageView comparebeauty;
    @BindView(R.id.title_text)
    TextView titleText;
    @BindView(R.id.beauty_adjust_seekbar)
    AppCompatSeekBar beautyAdjustSeekbar;
    @BindView(R.id.adjust_layout)
    RelativeLayout adjustLayout;
    @BindView(R.id.clear_fragment)
    ImageView clearFragment;
    /**
     * Face box as left, top, right, bottom. ProcessFaceTask sets it from faceRect, clamped to the
     * bitmap, and then passes it to FaceRegions.
     */
    int[] faceBox;
    int initialIntensity;
    int initialSmoothing;
    boolean isAdjusting;
    boolean isComparing;
    boolean isFirstRun;
    /**
     * LipsTask reads this flag. When it is true, lipMaskPath is erased from the lip layer before
     * blending. onCreate and ProcessFaceTask both set it to true.
     */
    boolean isOverlayEnabled;
    /**
     * Seek bar maximum. The tasks turn intensity into a paint alpha by multiplying it by 10 for
     * foundation or by 6 for lips and blush, so 25 gives at most 250 or 150, both inside the 0 to
     * 255 alpha range.
     */
    int maxIntensity = 25;
    private BeautyCallback callback;
    public MakeUpView makeUpView;
    private Bitmap sourceBitmap;
    private KProgressHUD progressHud;
    /**
     * Largest detected face as left, top, right, bottom. onCreateView replaces it with a zeroed
     * four-element array, so a run that detects no face leaves all four values at 0.
     */
    private int[] faceRect = null;
    /**
     * Points of the largest face, each tagged with its index in the detector's landmark list.
     * FaceDetectTask fills it and ProcessFaceTask passes it to FaceRegions.
     */
    private List<FacePoint> landmarks = new ArrayList<>();
    private String shapeModelPath;
    /**
     * The same box as faceRect, held as a Rect. FaceDetectTask uses it to compare each face's area
     * with the face kept so far, and it starts empty with area 0.
     */
    private Rect faceRectBounds = null;
    private ColorOptionAdapter shadeAdapter;
    /**
     * Index of the tapped shade, used as an index into the color array for bodyType. For
     * foundation, 0 also makes the last argument of applyFoundation 2 instead of 1.
     */
    int selectedShade = 0;
    private String bodyType;
    /**
     * Current seek bar value, from 0 to maxIntensity, starting at 15. Each render task copies it
     * into makeUpView.intensity before setting its paint alpha.
     */
    int intensity = 15;

    public void setCallback(BeautyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_beauty_done:
                // Disabling done before export keeps a second tap from starting a second
                // ExportTask. ExportTask.onPostExecute enables it again while the fragment is
                // still attached.
                mbeautyDone.setEnabled(false);
                saveImage();
                break;
            case R.id.img_beauty_clear:
                closeFragment();
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags are set before the view exists. ProcessFaceTask later clears isFirstRun and
        // isAdjusting once the face regions are ready.
        initialSmoothing = 0;
        initialIntensity = 0;
        isFirstRun = true;
        isAdjusting = true;
        isOverlayEnabled = true;
        isComparing = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beauty, container, false);
        ButterKnife.bind(this, view);
        FragmentActivity activity = getActivity();
        // The HUD is built here but is shown only by ExportTask, through showProgress.
        progressHud = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        // A null path starts removal of the fragment and ends setup. A failed load does the same
        // at the bitmap check below.
        String srcPath = getArguments().getString("srcPath");
        if (srcPath == null) {
            closeFragment();
            return view;
        }
        bodyType = getArguments().getString("bodyType");
        titleText.setText(bodyType);

        // Any exception while loading is treated like a null result, so the bitmap check below
        // closes the fragment.
        try {
            sourceBitmap = loadScaledBitmap(srcPath, screenWidth);
        } catch (Exception e) {
            e.printStackTrace();
            sourceBitmap = null;
        }

        // Fresh containers for FaceDetectTask. faceRectBounds must start empty so that the first
        // detected face with a positive area is kept.
        landmarks = new ArrayList<>();
        faceRect = new int[4];
        faceRectBounds = new Rect();
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            closeFragment();
            return view;
        } else {
            makeUpView = new MakeUpView(activity, sourceBitmap);
            beautyLayout.addView(makeUpView);
        }
        // Blush and Foundation replace the title with a string resource, while Lips keeps the raw
        // bodyType text set above. Any other bodyType leaves shadeAdapter null.
        switch (bodyType) {
            case "Blush":
                shadeAdapter = new ColorOptionAdapter(activity, EyeMakeupUtils.blushColors, false);
                titleText.setText(R.string.blush);
                break;
            case "Lips":
                shadeAdapter = new ColorOptionAdapter(activity, EyeMakeupUtils.lipColors, false);
                break;
            case "Foundation":
                shadeAdapter = new ColorOptionAdapter(activity, EyeMakeupUtils.foundationColors, false);
                titleText.setText(R.string.foundation);
                break;
        }
        beautyListView.setAdapter(shadeAdapter);
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            closeFragment();
        } else {
            // Starts the detection chain. Rendering needs the regions and canvas rectangle that
            // ProcessFaceTask sets on makeUpView.
            new FaceDetectTask(this).execute();
        }
        // The compare button uses onTouch rather than a click, so that the unedited photo shows
        // only while it is held down.
        comparebeauty.setOnTouchListener(this);
        mbeautyDone.setOnClickListener(this);
        mbeautyClear.setOnClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        beautyListView.setLayoutManager(layoutManager);
        // Each tap stores the shade index and starts a new render on the serial executor, after
        // the earlier renders, which are not cancelled. The position is used as an index into the
        // color array for bodyType.
        beautyListView.addOnItemTouchListener(new RecyclerItemClickListener(activity, (view1, position) -> {
            selectedShade = position;
            switch (bodyType) {
                case "Foundation":
                    new FoundationTask(BeautyFragment.this).execute();
                    break;
                case "Lips":
                    new LipsTask(BeautyFragment.this).execute();
                    break;
                case "Blush":
                    new BlushTask(BeautyFragment.this).execute();
                    break;
            }
        }));
        // The seek bar range is 0 to 25 and starts at the default intensity of 15.
        beautyAdjustSeekbar.setMax(maxIntensity);
        beautyAdjustSeekbar.setProgress(intensity);
        beautyAdjustSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This only stores the value. The render starts on release in onStopTrackingTouch,
                // so one drag leads to one render instead of one per step.
                intensity = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                switch (bodyType) {
                    case "Foundation":
                        new FoundationTask(BeautyFragment.this).execute();
                        break;
                    case "Lips":
                        new LipsTask(BeautyFragment.this).execute();
                        break;
                    case "Blush":
                        new BlushTask(BeautyFragment.this).execute();
                        break;
                }
            }
        });

        return view;
    }

    private void saveImage() {
        try {
            // ExportTask does the saving off the UI thread. This catch only covers a failure to
            // create or start the task, and it closes the fragment in that case.
            new ExportTask(this).execute();
        } catch (Exception e) {
            e.printStackTrace();
            closeFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view needs focus in touch mode to receive key events, so focus is requested
            // each time the fragment resumes, before the back key listener is attached.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v1, keyCode, event) -> {
                // Only the release of back is handled and consumed. Every other key event,
                // including the back press itself, returns false and goes on to normal handling.
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (callback != null) {
                        callback.onDismiss();
                    }
                    try {
                        // commit throws IllegalStateException once the activity has saved its
                        // state. The catch then retries the removal with commitAllowingStateLoss.
                        getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyFragment.this).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyFragment.this).commitAllowingStateLoss();
                    }
                    return true;

                }
                return false;
            });
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // While the button is held, DOWN and MOVE draw sourceBitmap over makeUpView.resultCanvas
        // to show the unedited photo. UP draws makeUpView.originalBitmap back.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                makeUpView.resultCanvas.drawBitmap(sourceBitmap, 0, 0, null);
                makeUpView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                makeUpView.resultCanvas.drawBitmap(makeUpView.originalBitmap, 0, 0, null);
                makeUpView.invalidate();
                break;
        }

        // Returning true claims the gesture at DOWN, which is what lets the later MOVE and UP
        // events reach this listener.
        return true;
    }

    /**
     * Runs the dlib landmark detector on sourceBitmap in the background and writes the largest
     * face into the fragment's faceRect, faceRectBounds and landmarks. The result is the
     * fragment's own landmarks list, or null when the fragment is gone or an exception is thrown.
     */
    private static class FaceDetectTask extends AsyncTask<Void, Void, List<FacePoint>> {
        private WeakReference<BeautyFragment> fragmentRef;
        AlertDialog progressDialog;

        /**
         * The dialog is built from the fragment's context at construction. If the fragment is
         * already gone, no dialog is built, and onPreExecute and onPostExecute skip it.
         */
        FaceDetectTask(BeautyFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (fragmentRef.get() != null) {
                progressDialog = new SpotsDialog(fragmentRef.get().getContext(), "Detecting Face...");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected List<FacePoint> doInBackground(Void... voids) {

            try {
                if (fragmentRef.get() == null) {
                    return null;
                }
                // The model is read from a file in the app's files directory. The first run copies
                // it out of the raw resources, and later runs reuse that copy.
                fragmentRef.get().shapeModelPath = new File(fragmentRef.get().getActivity().getFilesDir().getAbsolutePath()
                        + "/shape_detector.dat").toString();
                if (!new File(fragmentRef.get().shapeModelPath).exists()) {
                    fragmentRef.get().copyShapeModel();
                }
                // A new detector is built from the model file on every detection run.
                FaceDet faceDet = new FaceDet(fragmentRef.get().shapeModelPath);

                List<VisionDetRet> list = faceDet.detect(fragmentRef.get().sourceBitmap);

                // A null detection list leaves the fields as they are and still returns the empty
                // landmarks list.
                if (list != null) {
                    // Only the largest face is kept: a larger face replaces the box in faceRect and
                    // faceRectBounds and the landmarks, and a smaller or equal one is skipped. Each
                    // face's indices start at 0.
                    for (VisionDetRet face : list) {
                        if ((face.getRight() - face.getLeft()) * (face.getBottom() - face.getTop())
                                <= fragmentRef.get().faceRectBounds.width() * fragmentRef.get().faceRectBounds.height()) {
                            continue;
                        }
                        fragmentRef.get().landmarks.clear();

                        fragmentRef.get().faceRect[0] = face.getLeft();
                        fragmentRef.get().faceRect[1] = face.getTop();
                        fragmentRef.get().faceRect[2] = face.getRight();
                        fragmentRef.get().faceRect[3] = face.getBottom();

                        fragmentRef.get().faceRectBounds.left = fragmentRef.get().faceRect[0];
                        fragmentRef.get().faceRectBounds.top = fragmentRef.get().faceRect[1];
                        fragmentRef.get().faceRectBounds.right = fragmentRef.get().faceRect[2];
                        fragmentRef.get().faceRectBounds.bottom = fragmentRef.get().faceRect[3];

                        ArrayList<Point> landmarks = face.getFaceLandmarks();

                        // Each landmark is copied into a new PointF and tagged with its position i
                        // in the detector's list.
                        for (int i = 0; i != landmarks.size(); ++i) {

                            PointF point = new PointF();
                            point.set(landmarks.get(i).x, landmarks.get(i).y);
                            fragmentRef.get().landmarks.add(new FacePoint(point, i));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // An empty list, which happens when no face beat the empty starting box, still counts
            // as success and goes on to start ProcessFaceTask.
            return fragmentRef.get().landmarks;
        }

        @Override
        protected void onPostExecute(List<FacePoint> pointList) {
            super.onPostExecute(pointList);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (fragmentRef.get() != null) {
                // The snackbar appears only for a null result, meaning an exception or a missing
                // fragment during detection.
                if (pointList == null)
                    Snackbar.make(fragmentRef.get().rootLayout, "Could not detect face...", Snackbar.LENGTH_SHORT).show();
                else {
                    new ProcessFaceTask(fragmentRef.get()).execute();
                }
            }
        }
    }

    /**
     * Builds makeUpView.faceData from the landmarks and face box, copies the regions that bodyType
     * needs into makeUpView's point lists, and sizes canvasRect. On success, onPostExecute
     * prepares that type's mask or path on the UI thread and starts the first render.
     */
    private static class ProcessFaceTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<BeautyFragment> fragmentRef;

        ProcessFaceTask(BeautyFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() != null) {
                fragmentRef.get().isFirstRun = true;
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (fragmentRef.get() == null) {
                    return false;
                }
                fragmentRef.get().faceBox = new int[4];
                int maxArea = 0;
                // keep the largest detected face box
                for (int i = 0; i < (fragmentRef.get().faceRect.length / 4); i++) {
                    // faceRect holds four values, so this loop runs once with i = 0. Because the
                    // area must be above 0, an all-zero faceRect leaves faceBox at zeros. Example:
                    // faceRect (-5, 40, 620, 700) on a 600 x 800 bitmap gives area 625 x 660 =
                    // 412500 and faceBox (0, 40, 600, 700).
                    int area = (fragmentRef.get().faceRect[(i * 4) + 2] - fragmentRef.get().faceRect[(i * 4)])
                            * (fragmentRef.get().faceRect[(i * 4) + 3] - fragmentRef.get().faceRect[(i * 4) + 1]);
                    if (area > maxArea) {
                        fragmentRef.get().faceBox[0] = Math.max(0, fragmentRef.get().faceRect[(i * 4)]);
                        fragmentRef.get().faceBox[1] = Math.max(0, fragmentRef.get().faceRect[(i * 4) + 1]);
                        fragmentRef.get().faceBox[2] = Math.min(fragmentRef.get().faceRect[(i * 4) + 2], fragmentRef.get().sourceBitmap.getWidth());
                        fragmentRef.get().faceBox[3] = Math.min(fragmentRef.get().faceRect[(i * 4) + 3], fragmentRef.get().sourceBitmap.getHeight());
                        maxArea = area;
                    }
                }
                fragmentRef.get().makeUpView.faceData = new FaceRegions(fragmentRef.get().landmarks, fragmentRef.get().faceBox);

                // Foundation copies lip and eye points, Blush copies cheek points and Lips copies
                // lip points. Any other bodyType copies none.
                switch (fragmentRef.get().bodyType) {
                    case "Foundation":
                        fragmentRef.get().makeUpView.lipContourPoints.addAll(fragmentRef.get().makeUpView.faceData.getLipContourPoints());
                        fragmentRef.get().makeUpView.lipEdgePoints.addAll(fragmentRef.get().makeUpView.faceData.getLipEdgePoints());
                        fragmentRef.get().makeUpView.rightEyePoints.addAll(fragmentRef.get().makeUpView.faceData.getRightEyePoints());
                        fragmentRef.get().makeUpView.leftEyePoints.addAll(fragmentRef.get().makeUpView.faceData.getLeftEyePoints());
                        break;
                    case "Blush":
                        fragmentRef.get().makeUpView.leftCheekPoints.addAll(fragmentRef.get().makeUpView.faceData.getLeftCheekPoints());
                        fragmentRef.get().makeUpView.rightCheekPoints.addAll(fragmentRef.get().makeUpView.faceData.getRightCheekPoints());
                        break;
                    case "Lips":
                        fragmentRef.get().makeUpView.lipContourPoints.addAll(fragmentRef.get().makeUpView.faceData.getLipContourPoints());
                        fragmentRef.get().makeUpView.lipEdgePoints.addAll(fragmentRef.get().makeUpView.faceData.getLipEdgePoints());
                        break;
                }
                // canvasRect starts from faceData's bounds and grows by width/8 on the left and
                // height/2 on top. The right and bottom margins are then taken from the already
                // grown width and height, and every side is clamped to the bitmap. Example: bounds
                // (100, 100, 300, 300) on a 1000 x 1000 bitmap give left 75, top 0, right 300 +
                // 225/8 = 328 and bottom 300 + 300/8 = 337.
                fragmentRef.get().makeUpView.canvasRect = fragmentRef.get().makeUpView.faceData.getBounds();
                fragmentRef.get().makeUpView.canvasRect.left = Math.max(0, fragmentRef.get().makeUpView.canvasRect.left - (fragmentRef.get().makeUpView.canvasRect.width() / 8));
                fragmentRef.get().makeUpView.canvasRect.top = Math.max(0, fragmentRef.get().makeUpView.canvasRect.top - (fragmentRef.get().makeUpView.canvasRect.height() / 2));
                fragmentRef.get().makeUpView.canvasRect.right = Math.max(0, Math.min(fragmentRef.get().sourceBitmap.getWidth(), fragmentRef.get().makeUpView.canvasRect.right
                        + (fragmentRef.get().makeUpView.canvasRect.width() / 8)));
                fragmentRef.get().makeUpView.canvasRect.bottom = Math.max(0, Math.min(fragmentRef.get().sourceBitmap.getHeight(), fragmentRef.get().makeUpView.canvasRect.bottom
                        + (fragmentRef.get().makeUpView.canvasRect.height() / 8)));
                return true;
            } catch (Exception e) {
                // Any exception here, including one thrown by FaceRegions on unusable landmarks,
                // ends in the snackbar in onPostExecute.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (fragmentRef.get() != null) {
                if (!result) {
                    try {
                        Snackbar.make(fragmentRef.get().rootLayout, "Could not detect face...", Snackbar.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    fragmentRef.get().isAdjusting = true;
                    fragmentRef.get().isFirstRun = false;
                    fragmentRef.get().isAdjusting = false;
                    fragmentRef.get().isOverlayEnabled = true;

                    // Each builder runs on the UI thread and is skipped when its ready flag is
                    // already set. The first render of the type then starts with the current shade
                    // and intensity.
                    switch (fragmentRef.get().bodyType) {
                        case "Lips":
                            if (!fragmentRef.get().makeUpView.lipReady) {
                                fragmentRef.get().makeUpView.buildLipContour();
                            }
                            new LipsTask(fragmentRef.get()).execute();
                            break;
                        case "Foundation":
                            if (!fragmentRef.get().makeUpView.outlineReady) {
                                fragmentRef.get().makeUpView.prepareOutlineMask();
                            }
                            new FoundationTask(fragmentRef.get()).execute();
                            break;
                        case "Blush":
                            if (!fragmentRef.get().makeUpView.maskReady) {
                                fragmentRef.get().makeUpView.buildBlushPaths(1);
                            }
                            new BlushTask(fragmentRef.get()).execute();
                            break;
                    }
                }
            }
        }
    }


    /**
     * Renders foundation inside canvasRect. It redraws workBitmap onto originalCanvas, paints a
     * shade-colored oval on blurCanvas and draws blurred white paths over the eye, mouth and
     * corner areas. It then passes that frame and the photo's pixels to applyFoundation and draws
     * blurBitmap back at canvasRect's offset. The task does nothing until auxPaint and
     * topLeftCorner exist on makeUpView.
     */
    private static class FoundationTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<BeautyFragment> fragmentRef;

        FoundationTask(BeautyFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fragmentRef.get() != null && fragmentRef.get().makeUpView.auxPaint != null && fragmentRef.get().makeUpView.topLeftCorner != null) {
                // Redrawing workBitmap first gives every foundation render the same starting
                // picture before the new layer is drawn with auxPaint.
                fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.workBitmap, 0, 0, null);
                fragmentRef.get().makeUpView.intensity = fragmentRef.get().intensity;
                // The alpha is 10 times intensity: the default 15 gives 150 and the maximum 25
                // gives 250.
                fragmentRef.get().makeUpView.auxPaint.setAlpha(10 * fragmentRef.get().makeUpView.intensity);
                // This array holds exactly the canvasRect region read from workBitmap. framePixels
                // must be at least this long, since blurBitmap is read into it with the same width
                // and height.
                int[] mmImagePixels = new int[fragmentRef.get().makeUpView.canvasRect.width() * fragmentRef.get().makeUpView.canvasRect.height()];
                fragmentRef.get().makeUpView.framePaint.setColor(EyeMakeupUtils.foundationColors[fragmentRef.get().selectedShade]);
                fragmentRef.get().makeUpView.blurCanvas.drawOval(new RectF(0, 0, fragmentRef.get().makeUpView.canvasRect.width(), fragmentRef.get().makeUpView.canvasRect.height()), fragmentRef.get().makeUpView.framePaint);
                Paint fillPaint = new Paint();
                fillPaint.setColor(Color.WHITE);

                // The eye and mouth cutouts get a fixed 10-pixel blur. The corners get a blur that
                // scales with canvasRect as width/12, so a 240-pixel-wide rectangle gives 20.
                fillPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
                fragmentRef.get().makeUpView.blurCanvas.drawPath(fragmentRef.get().makeUpView.leftEyeCutout, fillPaint);
                fragmentRef.get().makeUpView.blurCanvas.drawPath(fragmentRef.get().makeUpView.rightEyeCutout, fillPaint);
                fragmentRef.get().makeUpView.blurCanvas.drawPath(fragmentRef.get().makeUpView.mouthCutout, fillPaint);
                fillPaint.setMaskFilter(new BlurMaskFilter(fragmentRef.get().makeUpView.canvasRect.width() / 12, BlurMaskFilter.Blur.NORMAL));
                fragmentRef.get().makeUpView.blurCanvas.drawPath(fragmentRef.get().makeUpView.topLeftCorner, fillPaint);
                fragmentRef.get().makeUpView.blurCanvas.drawPath(fragmentRef.get().makeUpView.topRightCorner, fillPaint);
                fragmentRef.get().makeUpView.blurCanvas.drawPath(fragmentRef.get().makeUpView.bottomRightCorner, fillPaint);
                fragmentRef.get().makeUpView.blurCanvas.drawPath(fragmentRef.get().makeUpView.bottomLeftCorner, fillPaint);
                // The stride equals canvasRect's width, so the region is read row by row with no
                // gaps. The rectangle has to lie inside workBitmap, and ProcessFaceTask clamps it
                // to sourceBitmap's size.
                fragmentRef.get().makeUpView.workBitmap.getPixels(mmImagePixels, 0, fragmentRef.get().makeUpView.canvasRect.width(),
                        fragmentRef.get().makeUpView.canvasRect.left, fragmentRef.get().makeUpView.canvasRect.top,
                        fragmentRef.get().makeUpView.canvasRect.width(), fragmentRef.get().makeUpView.canvasRect.height());
                fragmentRef.get().makeUpView.blurBitmap.getPixels(fragmentRef.get().makeUpView.framePixels, 0, fragmentRef.get().makeUpView.canvasRect.width(),
                        0, 0, fragmentRef.get().makeUpView.canvasRect.width(), fragmentRef.get().makeUpView.canvasRect.height());

                // The last argument is 2 for the first shade and 1 for every other shade.
                // framePixels, not mmImagePixels, is what gets written back into blurBitmap and
                // drawn.
                EyeMakeupUtils.applyFoundation(mmImagePixels, fragmentRef.get().makeUpView.framePixels, fragmentRef.get().makeUpView.canvasRect.width(),
                        fragmentRef.get().makeUpView.canvasRect.height(), fragmentRef.get().selectedShade == 0 ? 2 : 1);
                fragmentRef.get().makeUpView.blurBitmap.setPixels(fragmentRef.get().makeUpView.framePixels, 0, fragmentRef.get().makeUpView.canvasRect.width(),
                        0, 0, fragmentRef.get().makeUpView.canvasRect.width(), fragmentRef.get().makeUpView.canvasRect.height());
                if (fragmentRef.get().makeUpView.blurBitmap != null && !fragmentRef.get().makeUpView.blurBitmap.isRecycled()) {
                    fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.blurBitmap, fragmentRef.get().makeUpView.canvasRect.left,
                            fragmentRef.get().makeUpView.canvasRect.top, fragmentRef.get().makeUpView.auxPaint);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The view is refreshed here rather than in doInBackground because invalidate must be
            // called on the UI thread.
            if (fragmentRef.get() != null) {
                fragmentRef.get().makeUpView.restoreOriginal();
                fragmentRef.get().makeUpView.invalidate();
            }
        }
    }

    /**
     * Renders lip color in lipRect. It draws lipPath in the chosen shade onto lipCanvas and erases
     * lipMaskPath when isOverlayEnabled is set. It then passes lipBitmap's pixels to applyLipColor
     * together with skinPixels, redraws workBitmap as the base and draws the lip layer over it
     * with maskPaint. The task is skipped until glowPaint and lipPath exist.
     */
    private static class LipsTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<BeautyFragment> fragmentRef;

        LipsTask(BeautyFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fragmentRef.get() != null && fragmentRef.get().makeUpView.glowPaint != null && fragmentRef.get().makeUpView.lipPath != null) {

                fragmentRef.get().makeUpView.glowPaint.setColor(EyeMakeupUtils.lipColors[fragmentRef.get().selectedShade]);
                fragmentRef.get().makeUpView.intensity = fragmentRef.get().intensity;
                fragmentRef.get().makeUpView.lipCanvas.drawPath(fragmentRef.get().makeUpView.lipPath, fragmentRef.get().makeUpView.glowPaint);
                if (fragmentRef.get().isOverlayEnabled) {
                    fragmentRef.get().makeUpView.lipCanvas.drawPath(fragmentRef.get().makeUpView.lipMaskPath, fragmentRef.get().makeUpView.eraserPaint);
                }
                int[] mmImagePixels = new int[fragmentRef.get().makeUpView.lipRect.width() * fragmentRef.get().makeUpView.lipRect.height()];
                fragmentRef.get().makeUpView.lipBitmap.getPixels(mmImagePixels, 0, fragmentRef.get().makeUpView.lipRect.width(),
                        0, 0, fragmentRef.get().makeUpView.lipRect.width(), fragmentRef.get().makeUpView.lipRect.height());
                // The array written back into lipBitmap afterwards is mmImagePixels, so that array
                // holds the pixels that end up drawn.
                EyeMakeupUtils.applyLipColor(fragmentRef.get().makeUpView.skinPixels, mmImagePixels);

                fragmentRef.get().makeUpView.lipBitmap.setPixels(mmImagePixels, 0, fragmentRef.get().makeUpView.lipRect.width(),
                        0, 0, fragmentRef.get().makeUpView.lipRect.width(), fragmentRef.get().makeUpView.lipRect.height());
                // The base is redrawn only after the lip layer is finished, and the layer is then
                // drawn on top at lipRect's offset.
                fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.workBitmap, 0, 0, fragmentRef.get().makeUpView.bitmapPaint);
                // The alpha is 6 times intensity: the default 15 gives 90 and the maximum 25 gives
                // 150.
                fragmentRef.get().makeUpView.maskPaint.setAlpha(6 * fragmentRef.get().makeUpView.intensity);

                if (fragmentRef.get().makeUpView.lipBitmap != null && !fragmentRef.get().makeUpView.lipBitmap.isRecycled()) {
                    fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.lipBitmap, fragmentRef.get().makeUpView.lipRect.left,
                            fragmentRef.get().makeUpView.lipRect.top, fragmentRef.get().makeUpView.maskPaint);
                    // Zeroing lipBitmap makes every pixel fully transparent, so the next LipsTask
                    // draws lipPath onto an empty layer instead of over this shade.
                    for (int i = 0; i < mmImagePixels.length; i++) {
                        mmImagePixels[i] = 0;
                    }
                    fragmentRef.get().makeUpView.lipBitmap.setPixels(mmImagePixels, 0, fragmentRef.get().makeUpView.lipRect.width(),
                            0, 0, fragmentRef.get().makeUpView.lipRect.width(), fragmentRef.get().makeUpView.lipRect.height());
                }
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
     * Renders blush in two rectangles, leftBrowRect and then rightBrowRect, following the same
     * steps in each. The shade path is drawn onto the rectangle's own canvas, its pixels are
     * blended with the photo's in applyBlush, the result is drawn onto originalCanvas with
     * fillPaint, and the layer is then cleared. The right side is handled only inside the check
     * that leftBrowBitmap is usable, and the whole task needs fillPaint to exist.
     */
    private static class BlushTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<BeautyFragment> fragmentRef;

        BlushTask(BeautyFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fragmentRef.get() != null && fragmentRef.get().makeUpView.fillPaint != null) {
                // The base is redrawn first, so both cheek layers are drawn over the same starting
                // picture on every run.
                fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.workBitmap, 0, 0, null);
                fragmentRef.get().makeUpView.intensity = fragmentRef.get().intensity;
                // The alpha is 6 times intensity: the default 15 gives 90 and the maximum 25 gives
                // 150.
                fragmentRef.get().makeUpView.fillPaint.setAlpha(fragmentRef.get().makeUpView.intensity * 6);
                // This array is sized for the left rectangle. It is allocated again for the right
                // rectangle below, because the two can differ in size.
                int[] mmImagePixels = new int[fragmentRef.get().makeUpView.leftBrowRect.width() * fragmentRef.get().makeUpView.leftBrowRect.height()];
                fragmentRef.get().makeUpView.linerPaint.setColor(EyeMakeupUtils.blushColors[fragmentRef.get().selectedShade]);
                fragmentRef.get().makeUpView.leftBrowCanvas.drawPath(fragmentRef.get().makeUpView.leftLinerPath, fragmentRef.get().makeUpView.linerPaint);
                fragmentRef.get().makeUpView.workBitmap.getPixels(mmImagePixels, 0, fragmentRef.get().makeUpView.leftBrowRect.width(),
                        fragmentRef.get().makeUpView.leftBrowRect.left, fragmentRef.get().makeUpView.leftBrowRect.top,
                        fragmentRef.get().makeUpView.leftBrowRect.width(), fragmentRef.get().makeUpView.leftBrowRect.height());
                fragmentRef.get().makeUpView.leftBrowBitmap.getPixels(fragmentRef.get().makeUpView.leftPixels, 0, fragmentRef.get().makeUpView.leftBrowRect.width(),
                        0, 0, fragmentRef.get().makeUpView.leftBrowRect.width(), fragmentRef.get().makeUpView.leftBrowRect.height());
                // leftPixels is the array written back into leftBrowBitmap after this call, so it
                // holds the pixels that get drawn.
                EyeMakeupUtils.applyBlush(mmImagePixels, fragmentRef.get().makeUpView.leftPixels);
                fragmentRef.get().makeUpView.leftBrowBitmap.setPixels(fragmentRef.get().makeUpView.leftPixels, 0, fragmentRef.get().makeUpView.leftBrowRect.width(),
                        0, 0, fragmentRef.get().makeUpView.leftBrowRect.width(), fragmentRef.get().makeUpView.leftBrowRect.height());
                if (fragmentRef.get().makeUpView.leftBrowBitmap != null && !fragmentRef.get().makeUpView.leftBrowBitmap.isRecycled()) {
                    fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.leftBrowBitmap, fragmentRef.get().makeUpView.leftBrowRect.left,
                            fragmentRef.get().makeUpView.leftBrowRect.top, fragmentRef.get().makeUpView.fillPaint);
                    // Zeroed pixels are fully transparent, so clearing the left layer lets the
                    // next run draw its path onto an empty bitmap.
                    for (int i = 0; i < mmImagePixels.length; i++) {
                        mmImagePixels[i] = 0;
                    }
                    fragmentRef.get().makeUpView.leftBrowBitmap.setPixels(mmImagePixels, 0, fragmentRef.get().makeUpView.leftBrowRect.width(),
                            0, 0, fragmentRef.get().makeUpView.leftBrowRect.width(), fragmentRef.get().makeUpView.leftBrowRect.height());
                    mmImagePixels = new int[fragmentRef.get().makeUpView.rightBrowRect.width() * fragmentRef.get().makeUpView.rightBrowRect.height()];

                    // The right side reuses linerPaint, which already holds the shade set for the
                    // left side.
                    fragmentRef.get().makeUpView.rightBrowCanvas.drawPath(fragmentRef.get().makeUpView.rightLinerPath, fragmentRef.get().makeUpView.linerPaint);
                    fragmentRef.get().makeUpView.workBitmap.getPixels(mmImagePixels, 0, fragmentRef.get().makeUpView.rightBrowRect.width(),
                            fragmentRef.get().makeUpView.rightBrowRect.left, fragmentRef.get().makeUpView.rightBrowRect.top,
                            fragmentRef.get().makeUpView.rightBrowRect.width(), fragmentRef.get().makeUpView.rightBrowRect.height());
                    fragmentRef.get().makeUpView.rightBrowBitmap.getPixels(fragmentRef.get().makeUpView.rightPixels, 0, fragmentRef.get().makeUpView.rightBrowRect.width(),
                            0, 0, fragmentRef.get().makeUpView.rightBrowRect.width(), fragmentRef.get().makeUpView.rightBrowRect.height());
                    EyeMakeupUtils.applyBlush(mmImagePixels, fragmentRef.get().makeUpView.rightPixels);
                    fragmentRef.get().makeUpView.rightBrowBitmap.setPixels(fragmentRef.get().makeUpView.rightPixels, 0, fragmentRef.get().makeUpView.rightBrowRect.width(),
                            0, 0, fragmentRef.get().makeUpView.rightBrowRect.width(), fragmentRef.get().makeUpView.rightBrowRect.height());

                    if (fragmentRef.get().makeUpView.rightBrowBitmap != null && !fragmentRef.get().makeUpView.rightBrowBitmap.isRecycled()) {
                        fragmentRef.get().makeUpView.originalCanvas.drawBitmap(fragmentRef.get().makeUpView.rightBrowBitmap, fragmentRef.get().makeUpView.rightBrowRect.left,
                                fragmentRef.get().makeUpView.rightBrowRect.top, fragmentRef.get().makeUpView.fillPaint);
                        // The same clearing as on the left side, so the next run starts this layer
                        // empty.
                        for (int i = 0; i < mmImagePixels.length; i++) {
                            mmImagePixels[i] = 0;
                        }
                        fragmentRef.get().makeUpView.rightBrowBitmap.setPixels(mmImagePixels, 0, fragmentRef.get().makeUpView.rightBrowRect.width(),
                                0, 0, fragmentRef.get().makeUpView.rightBrowRect.width(), fragmentRef.get().makeUpView.rightBrowRect.height());
                    }
                }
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
     * Saves makeUpView.resultBitmap at quality 100 under the tool constant for bodyType and
     * returns the saved path. The result is null when the fragment is gone, when bodyType matches
     * none of the three cases, or when saving throws.
     */
    private static class ExportTask extends AsyncTask<Void, Void, String> {
        private WeakReference<BeautyFragment> fragmentRef;

        public ExportTask(BeautyFragment fragment) {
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
                    switch (fragmentRef.get().bodyType) {
                        case "Blush":
                            return fragmentRef.get().saveBitmap(fragmentRef.get().getActivity(), Constants.toolBlush, 100, fragmentRef.get().makeUpView.resultBitmap);
                        case "Foundation":
                            return fragmentRef.get().saveBitmap(fragmentRef.get().getActivity(), Constants.toolFoundation, 100, fragmentRef.get().makeUpView.resultBitmap);
                        case "Lips":
                            return fragmentRef.get().saveBitmap(fragmentRef.get().getActivity(), Constants.toolLips, 100, fragmentRef.get().makeUpView.resultBitmap);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);
            // Runs only while the fragment is still attached to an activity. In that case the HUD
            // is hidden, the bitmaps are freed before the result is delivered, and a null path
            // closes the fragment instead.
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                fragmentRef.get().hideProgress();
                try {
                    fragmentRef.get().recycleBitmaps();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fragmentRef.get().mbeautyDone.setEnabled(true);
                if (filePath != null) {
                    fragmentRef.get().deliverResult(filePath);
                } else {
                    fragmentRef.get().closeFragment();
                }
            }
        }
    }

    /**
     * This takes makeUpView off the screen, so that no redraw before the removal draws a freed
     * bitmap, and frees the source and makeUpView bitmaps. Each call is wrapped so that one
     * failure does not stop the rest from being reached.
     */
    private void recycleBitmaps() {
        try {
            // recycleBitmapSafely is called once for each bitmap.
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
     * Hands the path to the callback before the fragment is removed, and follows the same commit
     * fallback as closeFragment.
     */
    private void deliverResult(String filePath) {
        if (callback != null)
            callback.onImageSaved(filePath);
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyFragment.this).commitAllowingStateLoss();
        }
    }

    private void showProgress() {
        // Not cancellable, so the HUD stays up until hideProgress dismisses it.
        progressHud.setCancellable(false);
        progressHud.setLabel("Please wait...");
        progressHud.setDetailsLabel("");
        progressHud.show();
    }

    private void hideProgress() {
        progressHud.dismiss();
    }

    /**
     * Shared exit for failed setup, the clear button and a failed export. It calls onDismiss
     * first, then removes the fragment, retrying with commitAllowingStateLoss when commit throws
     * after the state has been saved.
     */
    private void closeFragment() {
        if (callback != null) {
            callback.onDismiss();
        }
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * onImageSaved receives the saved file path after a successful export. onDismiss is called
     * on back or cancel paths.
     */
    public interface BeautyCallback {
        void onImageSaved(String filePath);

        void onDismiss();
    }

    /**
     * Copies the raw landmark model to shapeModelPath in 4096-byte chunks. read returns -1 at the
     * end of the stream, which ends the loop. Both streams are closed in the finally block, and an
     * IOException while closing is only logged.
     */
    private void copyShapeModel() {
        InputStream is = getActivity().getResources().openRawResource(R.raw.shape_predictor_68_face_landmarks);

        FileOutputStream os = null;
        try {
            try {
                os = new FileOutputStream(shapeModelPath);
                byte[] buff = new byte[4096];
                int len;
                while ((len = is.read(buff)) > 0) {
                    os.write(buff, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A partial copy would be taken for the model on every later run.
                new File(shapeModelPath).delete();
            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
