/*
 * Lets the user lengthen one horizontal band of a photo: two draggable handle views on an overlay
 * mark the band, and the seek bar's progress is the number of extra pixel rows that band is
 * stretched by. onCreateView loads the bitmap, sizes the overlay to it and, once laid out,
 * setupOverlay places the handles and the highlighted stretch area. Each progress change redraws
 * editedBitmap from originalBitmap, and releasing the slider or pressing a handle adopts
 * editedBitmap as the new originalBitmap, so stretches build on each other. Done saves
 * editedBitmap on a background task and passes the file path to the listener, while clear or back
 * only notify dismissal; each path then removes the fragment.
 */
package com.evnonex.bodystyleforman.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.Constants;

public class HeightFragment extends FileFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private ImageView stretchImage;
    private AppCompatSeekBar adjustSeekBar;
    /**
     * originalBitmap is the source every redraw reads from, editedBitmap is the latest result on
     * screen, and previousBitmap only holds the old result while it is recycled.
     */
    private Bitmap editedBitmap,previousBitmap,originalBitmap;
    private int imageWidth, imageHeight;
    /**
     * Extra rows added to the band; equals the seek bar progress.
     */
    private int adjustAmount = 1;
    /**
     * Top row and height of the band to stretch, read from handle Y positions in the overlay,
     * which is sized to the bitmap in pixels.
     */
    private int stretchTop,stretchHeight;
    private FrameLayout stretchArea;
    private int overlayWidth, overlayHeight;
    private float topDragOffset, bottomDragOffset;
    private RelativeLayout overlayLayout;
    /**
     * Y of the other handle, captured when a drag begins, used as the fixed edge of the band while
     * one handle moves.
     */
    private float topHandleY,bottomHandleY;
    private boolean bottomDragStarted = false,topDragStarted = false;
    private View topHandle,bottomHandle;
    private KProgressHUD progressHud;
    /**
     * selectedHandleY is the Y of whichever handle is lower; each stretch moves that handle down
     * by adjustAmount from this stored value. handleMargin is added to the stretch area's top
     * margin.
     */
    private boolean topHandleIsLower = false;
    private int selectedHandleY,handleMargin = 25;
    private ImageView compareImage;
    private Bitmap compareBitmap;
    /**
     * Bitmap height after the last committed stretch; a handle press restores imageHeight from it.
     */
    private  int savedHeight;
    private HairFragment.HairResultListener finishListener;

    /**
     * Picks the handle with the larger Y, which is lower on screen; on a tie the bottom handle is
     * chosen. Must run after any handle move so the progress handler shifts the right one.
     */
    private void updateSelectedHandle() {
        View handle = topHandle.getY() > bottomHandle.getY() ? topHandle : bottomHandle;
        topHandleIsLower = topHandle.getY() > bottomHandle.getY();
        selectedHandleY = (int) handle.getY();
    }

    /**
     * Runs from the global layout callback because the overlay has no size before layout. Both
     * handles are as wide as the overlay and 50 px tall, placed at a third and a half of its
     * height.
     */
    private void setupOverlay() {
        overlayHeight  = overlayLayout.getHeight();
        overlayWidth  = overlayLayout.getWidth();

        topHandle = new View(getActivity());
        topHandle.setBackgroundResource(R.drawable.scale_new);
        topHandle.setLayoutParams(new RelativeLayout.LayoutParams(overlayWidth,50));
        overlayLayout.addView(topHandle);
        topHandle.setY(overlayHeight / 3);
        topHandle.setOnTouchListener(new TopHandleTouchListener());

        bottomHandle = new View(getActivity());
        bottomHandle.setBackgroundResource(R.drawable.scale_new);
        bottomHandle.setLayoutParams(new RelativeLayout.LayoutParams(overlayWidth,50));
        overlayLayout.addView(bottomHandle);
        bottomHandle.setY(overlayHeight / 2);
        bottomHandle.setOnTouchListener(new BottomHandleTouchListener());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stretchArea.getLayoutParams();
        // With imageHeight 900 the band starts at row 300 and is 150 rows tall, and the area's top
        // margin is 325.
        params.height = imageHeight / 2 - imageHeight / 3;
        params.topMargin = imageHeight / 3 + handleMargin;
        params.bottomMargin = imageHeight / 2 - handleMargin ;
        stretchArea.setLayoutParams(params);
        stretchTop = imageHeight / 3;
        stretchHeight  = imageHeight / 2 - imageHeight / 3;
        updateSelectedHandle();
    }


    /**
     * The listener receives the path before the fragment is removed; commit can throw once the
     * activity has saved its state, so the removal is retried with commitAllowingStateLoss.
     */
    private void deliverResult( String deliverPath) {
        if (finishListener != null ) finishListener.onImageSaved(deliverPath);
        try {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
            return;
        }

    }


    /**
     * Leaves editedBitmap alone, because Done still has to save it after this runs.
     */
    private void recycleBitmaps() {
        recycleBitmap(originalBitmap);
        recycleBitmap(compareBitmap);
        recycleBitmap(previousBitmap);
    }

    /**
     * Releases every bitmap, including the edited one, then tells the listener the tool was
     * dismissed and removes the fragment, with the same state-loss fallback as deliverResult.
     */
    private void closeFragment()
    {
        recycleBitmaps();
        recycleBitmap(editedBitmap);
        if (finishListener != null ) finishListener.onDismiss();
        try {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
            return;
        }


    }

    private void dismissProgress() {
        progressHud.dismiss();
    }

    /**
     * Not cancellable, so the user cannot dismiss it while a save is running.
     */
    private void showProgress() {
        progressHud.setCancellable(false);
        progressHud.setLabel("Please wait...");
        progressHud.setDetailsLabel("");
        progressHud.show();
    }

    /**
     * doInBackground and onPostExecute only delegate to saveInBackground, which runs on a worker
     * thread, and handleResult, which runs on the main thread.
     */
    private class SaveBitmapTask extends AsyncTask<Void, Void, String> {
        private Bitmap bitmapToSave;

        SaveBitmapTask(Bitmap bitmap) {
            bitmapToSave = bitmap;
        }

        /**
         * Returns null when there is no bitmap or the save throws, which makes handleResult close
         * rather than deliver.
         */
        protected String saveInBackground(Void... params) {
            try {
                if (bitmapToSave != null) {
                    return saveBitmap(getActivity(), Constants.toolHeight, 100, bitmapToSave);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void handleResult(String deliverPath) {

            super.onPostExecute(deliverPath);

            // Skips all UI work when the fragment is no longer attached.
            if (getActivity() == null) return;

            dismissProgress();

            // The saved bitmap is released before either delivering the path or closing.
            recycleBitmap(editedBitmap);

            if (deliverPath != null) {

                deliverResult(deliverPath);

            } else closeFragment();
        }

        @Override
        protected String doInBackground(Void... params) {
            return saveInBackground(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected void onPostExecute(String path) {
            handleResult(path);
        }

    }

    public void setFinishListener(HairFragment.HairResultListener listener) {
        finishListener = listener;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.img_height_increment_clear:
            {

                closeFragment();
                break;
            }
            case R.id.img_height_increment_done:
            {

                // Frees every other bitmap first so only editedBitmap is still held while it is
                // saved.
                recycleBitmaps();

                new SaveBitmapTask(editedBitmap).execute();

                break;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Created here and reused by showProgress and dismissProgress.
        progressHud =
                KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f);

        View view = inflater.inflate(R.layout.height_fragment, container, false);

        stretchImage = view.findViewById(R.id.height_increment_stretch_img);

        adjustSeekBar = view.findViewById(R.id.height_adjust_seekbar);

        stretchArea = view.findViewById(R.id.height_increment_stretch_area);

        compareImage = view.findViewById(R.id.height_increment_compare_img);

        view.findViewById(R.id.img_height_increment_clear).setOnClickListener(this);

        view.findViewById(R.id.img_height_increment_done).setOnClickListener(this);

        TextView bodyTypeText = view.findViewById(R.id.img_height_increment_text);
        // Expects the arguments "srcPath" and "bodyType"; a missing path closes the fragment.
        String sourcePath = getArguments().getString("srcPath");
        if(sourcePath == null)
            closeFragment();
        String bodyType = getArguments().getString("bodyType");

        bodyTypeText.setText(bodyType);
        try
        {
            originalBitmap = loadScaledBitmap(sourcePath, screenWidth);
        }catch (Exception e)
        {
            e.printStackTrace();
            originalBitmap = null;
        }
        // Without a bitmap the fragment closes and the inflated view is returned with nothing else
        // wired up.
        if(originalBitmap == null)
            closeFragment();
        if (originalBitmap != null) {
            // compareBitmap keeps pointing at this first load even after originalBitmap is
            // replaced by stretched copies, so the compare view always shows the unedited photo.
            compareBitmap = originalBitmap;
            stretchImage.setImageBitmap(originalBitmap);

            compareImage.setImageBitmap(compareBitmap);
        } else return view;

        imageWidth = originalBitmap.getWidth();
        imageHeight = originalBitmap.getHeight();
        // Provisional value; setupOverlay sets the band from the handle positions after layout.
        stretchHeight = imageHeight / 3;
        overlayLayout = view.findViewById(R.id.height_increment_window_overlay);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) overlayLayout.getLayoutParams();
        // Sizing the overlay to the bitmap lets a handle's Y be used as a bitmap row.
        params.height = imageHeight;
        params.width = imageWidth;
        savedHeight = imageHeight;
        overlayLayout.setLayoutParams(params);
        // The listener removes itself on its first call, so setupOverlay runs only once.
        overlayLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                overlayLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setupOverlay();
            }
        });

        adjustSeekBar.setOnSeekBarChangeListener(this);

        // Holding the compare button shows the original and hides the edited image, band and
        // handles; releasing restores them. Returning true consumes the touch so the UP event is
        // received.
        view.findViewById(R.id.compare_height).setOnTouchListener((view1, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    compareImage.setVisibility(View.VISIBLE);
                    stretchImage.setVisibility(View.INVISIBLE);
                    stretchArea.setVisibility(View.INVISIBLE);
                    topHandle.setVisibility(View.INVISIBLE);
                    bottomHandle.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    compareImage.setVisibility(View.INVISIBLE);
                    stretchImage.setVisibility(View.VISIBLE);
                    stretchArea.setVisibility(View.VISIBLE);
                    topHandle.setVisibility(View.VISIBLE);
                    bottomHandle.setVisibility(View.VISIBLE);
                    break;
            }
            return true;
        });
        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        adjustAmount = progress;
        // The previous result is recycled before a new full-size bitmap is allocated, so only one
        // edited bitmap is held at a time.
        previousBitmap = editedBitmap;
        if (previousBitmap != null && !previousBitmap.isRecycled()) {
            previousBitmap.recycle();
            previousBitmap = null;
        }
        editedBitmap = Bitmap.createBitmap(imageWidth, imageHeight + adjustAmount, Bitmap.Config.ARGB_8888);
        if (editedBitmap != null && !editedBitmap.isRecycled()) {
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                // Copy the part above the band, stretch the band by the progress, then shift the rest down
                Canvas canvas = new Canvas(editedBitmap);
                Rect aboveSrc = new Rect(0, 0, imageWidth, stretchTop);
                Rect aboveDst = new Rect(0, 0, imageWidth, stretchTop);
                canvas.drawBitmap(originalBitmap, aboveSrc, aboveDst, null);
                Rect bandSrc = new Rect(0, stretchTop, imageWidth, stretchTop + stretchHeight);
                Rect bandDst = new Rect(0, stretchTop, imageWidth, stretchTop + stretchHeight + adjustAmount);
                canvas.drawBitmap(originalBitmap, bandSrc, bandDst, null);
                Rect belowSrc = new Rect(0, stretchHeight + stretchTop, imageWidth, imageHeight);
                Rect belowDst = new Rect(0, stretchHeight + stretchTop + adjustAmount, imageWidth, imageHeight + adjustAmount);
                canvas.drawBitmap(originalBitmap, belowSrc, belowDst, null);
                stretchImage.setImageBitmap(editedBitmap);
                // The overlay grows by the same amount so the handles stay aligned with the taller
                // image.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) overlayLayout.getLayoutParams();
                params.height = imageHeight + adjustAmount;
                params.width = imageWidth;
                overlayLayout.setLayoutParams(params);
                // The lower handle follows the band's bottom edge, which moved down by
                // adjustAmount from the position stored by updateSelectedHandle.
                if (topHandleIsLower) {
                    topHandle.setY(selectedHandleY + adjustAmount);
                } else {
                    bottomHandle.setY(selectedHandleY + adjustAmount);
                }
                stretchArea.setVisibility(View.INVISIBLE);
            }
        }

    }


    /**
     * The root view has to be focusable and focused for its key listener to receive the back key.
     * Back on key release notifies dismissal and removes the fragment, with the same state-loss
     * fallback.
     */
    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);

            view.requestFocus();

            view.setOnKeyListener((v, i, keyEvent) -> {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_BACK) {

                    if (finishListener != null ) finishListener.onDismiss();
                    try {

                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .remove(this)
                                .commit();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .remove(this)
                                .commitAllowingStateLoss();
                        return true;
                    }


                }
                return false;
            });
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Makes the stretched image the new base, so a later stretch adds to this one; if nothing was
     * ever drawn, the original stays. Clearing the flags makes the next handle press capture the
     * other handle's position again.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(editedBitmap!=null)
            originalBitmap = editedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The next stretch, from the slider or a handle press, starts from this height.
        savedHeight  = imageHeight = originalBitmap.getHeight();
        bottomDragStarted = false;
        topDragStarted = false;
    }

    /**
     * x_diff and y_diff hold the offset between the handle and the finger in raw screen
     * coordinates, so the handle keeps its grab point while dragged.
     */
    private class BottomHandleTouchListener implements View.OnTouchListener {
        float new_x, new_y, x_diff, y_diff;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x_diff = v.getX() - event.getRawX();
                    y_diff = v.getY() - event.getRawY();
                    stretchArea.setVisibility(View.VISIBLE);
                    // Restores the committed height and resets progress to 1; when that fires
                    // onProgressChanged, editedBitmap is redrawn from the current base before
                    // being copied as the new base.
                    imageHeight  = savedHeight;
                    adjustSeekBar.setProgress(1);
                    if(editedBitmap!=null)
                        originalBitmap=editedBitmap.copy(editedBitmap.getConfig(),true);
                    // The top handle's position and the drag offset are captured only on the first
                    // press after a slider release.
                    if (!bottomDragStarted) {
                        topHandleY = topHandle.getY();
                        bottomDragOffset = event.getRawY() - (bottomHandle.getY() - topHandle.getY());
                        bottomDragStarted = true;
                    }
                    break;
                case MotionEvent.ACTION_UP: {
                    // On release, the new Y is stored and the lower handle is chosen again for the
                    // next stretch.
                    topDragOffset = event.getRawY();
                    bottomHandleY = new_y;
                    stretchArea.setVisibility(View.INVISIBLE);
                    updateSelectedHandle();
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    new_x = event.getRawX() + x_diff;
                    new_y = event.getRawY() + y_diff;

                    // The handles are built as wide as the overlay, so this band update normally
                    // runs.
                    if (overlayWidth == v.getWidth()) {
                        // A move that would reach the overlay's top edge, or put the handle's
                        // bottom past the overlay's bottom, is ignored.
                        if (new_y <= 0 || new_y >= overlayHeight - v.getHeight())
                            break;
                        v.setY(new_y);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stretchArea.getLayoutParams();

                        // The band runs from the higher of the two handles to the lower. With
                        // topHandleY 300 and the handle dragged to 450 the band starts at 300 and
                        // is 150 rows tall.
                        if (topHandleY >= new_y) {
                            params.height = (int) (topHandleY - new_y);
                            params.topMargin = (int) new_y + handleMargin;
                            params.bottomMargin = overlayLayout.getBottom() - (int) bottomDragOffset ;

                            stretchArea.setLayoutParams(params);
                            stretchHeight = (int) (topHandleY - new_y);
                            stretchTop = (int) new_y;


                        } else {
                            params.height = (int) (new_y - topHandleY);
                            params.topMargin = (int) topHandleY + handleMargin;
                            params.bottomMargin = overlayLayout.getBottom() - (int) event.getRawY();
                            stretchArea.setLayoutParams(params);
                            stretchHeight = (int) (new_y - topHandleY);
                            stretchTop = (int) topHandleY;

                        }
                    }

                    // When the handle is as wide as the overlay the right bound is zero, so this
                    // check always breaks and the handle never moves sideways; its Y was already
                    // set above.
                    if (new_x <= 0 || new_x >= overlayWidth - v.getWidth())
                        break;
                    if (new_y <= 0 || new_y >= overlayHeight - v.getHeight())
                        break;
                    v.setX(new_x);
                    v.setY(new_y);
                    break;
                default:
                    break;
            }
            // Redraws the overlay after any handle change.
            overlayLayout.invalidate();
            return true;
        }
    }

    /**
     * Mirrors BottomHandleTouchListener with the roles swapped: the bottom handle's Y, captured on
     * press, is the fixed edge of the band.
     */
    private class TopHandleTouchListener implements View.OnTouchListener {
        float new_x, new_y, x_diff, y_diff;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x_diff = v.getX() - event.getRawX();
                    y_diff = v.getY() - event.getRawY();
                    imageHeight  = savedHeight;
                    adjustSeekBar.setProgress(1);
                    if(editedBitmap!=null)
                        originalBitmap=editedBitmap.copy(editedBitmap.getConfig(),true);
                    stretchArea.setVisibility(View.VISIBLE);
                    if (!topDragStarted) {
                        bottomHandleY = bottomHandle.getY();
                        // The offset is captured only on the first press after a slider release,
                        // like the top handle's position in the other listener.
                        topDragOffset = event.getRawY() + (bottomHandle.getY() - topHandle.getY());
                        topDragStarted = true;
                    }
                    break;
                case MotionEvent.ACTION_UP: {
                    topHandleY = new_y;
                    bottomDragOffset = event.getRawY();
                    stretchArea.setVisibility(View.INVISIBLE);
                    updateSelectedHandle();
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    new_x = event.getRawX() + x_diff;
                    new_y = event.getRawY() + y_diff;

                    if (overlayWidth == v.getWidth()) {
                        if (new_y <= 0 || new_y >= overlayHeight - v.getHeight())
                            break;

                        v.setY(new_y);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stretchArea.getLayoutParams();
                        // Dragging the top handle below the bottom one makes the bottom handle the
                        // band's top. With bottomHandleY 450 and new_y 500 the band starts at 450
                        // and is 50 rows tall.
                        if (new_y >= bottomHandleY) {
                            params.height = (int) (new_y - bottomHandleY);
                            params.topMargin = (int) bottomHandleY + handleMargin;
                            params.bottomMargin = overlayLayout.getBottom() - (int) event.getRawY() ;

                            stretchArea.setLayoutParams(params);
                            stretchHeight = (int) (new_y - bottomHandleY);
                            stretchTop = (int) bottomHandleY;
                        } else {
                            params.height = (int) (bottomHandleY - new_y);
                            params.topMargin = (int) new_y + handleMargin;
                            params.bottomMargin = overlayLayout.getBottom() - (int) topDragOffset;
                            stretchArea.setLayoutParams(params);
                            stretchHeight = (int) (bottomHandleY - new_y);
                            stretchTop = (int) new_y;
                        }
                    }

                    // As in the other listener, a handle as wide as the overlay always breaks here
                    // and never moves sideways.
                    if (new_x <= 0 || new_x >= overlayWidth - v.getWidth())
                        break;
                    if (new_y <= 0 || new_y >= overlayHeight - v.getHeight())
                        break;
                    v.setX(new_x);
                    v.setY(new_y);
                    break;
                default:
                    break;
            }
            overlayLayout.invalidate();
            return true;
        }
    }


}
