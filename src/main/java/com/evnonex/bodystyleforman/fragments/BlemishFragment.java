/*
 * Lets the user remove blemishes by tapping spots on a photo, then saves the edited image.
 * onCreateView loads a scaled copy of the source and hands it to the tap view. Each tap in
 * addPatch cuts a round patch from that bitmap and appends it, with its point, path and brush
 * size, to four lists that share one index. The full lists are then handed to the view. On save,
 * prepareSaveBitmap has the view apply the patches and snapshots the container on the UI thread,
 * and SaveBlemishTask then writes the file in the background. Every exit (cancel, back, failed
 * save or success) tells the listener and removes the fragment.
 */
package com.evnonex.bodystyleforman.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.evnonex.bodystyleforman.view.ImageViewSpotSingleTap;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;

public class BlemishFragment extends FileFragment
        implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, ImageViewSpotSingleTap.TapListener {

    @BindView(R.id.blemish_container)
    RelativeLayout blemishContainer;

    @BindView(R.id.img_blemish_clear)
    ImageView closeblemish;

    @BindView(R.id.img_blemish_done)
    ImageView saveblemish;

    @BindView(R.id.img_done)
    ImageView imgDone;

    @BindView(R.id.img_clear)
    ImageView imgClear;

    @BindView(R.id.compare_blemish)
    ImageView compareblemish;

    @BindView(R.id.undo_blemish)
    ImageView undoBlemish;

    @BindView(R.id.blemish_removal_view)
    ImageViewSpotSingleTap blemishClearView;

    @BindView(R.id.blemish_intensity_seekbar)
    AppCompatSeekBar brushSizeSeekbar;

    /**
     * Image shown while the compare button is held; setupClearView sets it to the unedited source.
     */
    Bitmap compareBitmap = null;
    private Path currentPath;
    private Point currentPoint;
    /**
     * paths, points, patches and brushSizes grow and shrink together, so index i in each list
     * describes the same tap; undoLastPatch relies on this and removes the last entry of all four.
     */
    private ArrayList<Path> paths = new ArrayList<>();
    private ArrayList<Point> points = new ArrayList<>();
    private ArrayList<Bitmap> patches = new ArrayList<>();
    private ArrayList<Integer> brushSizes = new ArrayList<>();
    private Bitmap originalBitmap;
    /**
     * Passed to every setPatches call; it becomes true only when saving starts in
     * prepareSaveBitmap.
     */
    private boolean applying  = false;
    private Uri srcUri;
    private Bitmap patchBitmap = null;
    /**
     * Starts at 10, which is the value onProgressChanged gives for seekbar progress 0.
     */
    private int brushSize = 10;
    private BlemishCallback listener;
    private KProgressHUD progressDialog;

    /**
     * Builds a round copy of a patch: a white anti-aliased circle is drawn on a transparent
     * bitmap, then the patch is drawn with SRC_IN so only pixels under the circle survive. The
     * radius comes from the width only, so a patch cut short at the bottom edge still uses the
     * full width's circle. Example: a 20x20 patch gets centre (10.7, 10.7) and radius 10.1.
     */
    private Bitmap cropToCircle(Bitmap bitmap) {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(bitmap.getWidth() / 2 + 0.7f,
                bitmap.getHeight() / 2 + 0.7f, bitmap.getWidth() / 2 + 0.1f,
                paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10);
        paint.setFilterBitmap(false);
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // Only this copy is returned; the passed-in bitmap and the intermediate one both go to
        // recycleBitmap, so callers must use the return value and drop their own reference.
        Bitmap outputBitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);

        recycleBitmap(bitmap);
        recycleBitmap(newBitmap);

        return outputBitmap;
    }

    /**
     * Needs originalBitmap to be loaded, and it is only called when loading succeeded.
     */
    private void setupClearView() {
       blemishClearView.setBrushSize(brushSize);
       blemishClearView.setOnTapListener(this);
       blemishClearView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
       blemishClearView.setImageBitmap(originalBitmap);
       compareBitmap = originalBitmap;
    }

    @Override
    public void onSpotTap(float coords[], float pressure) {
        try{
            addPatch(coords);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * coords are checked against originalBitmap's width and height, so they are treated as pixels
     * of that bitmap; taps outside it are ignored.
     */
    private void addPatch(float coords[]){
        int pointX = (int) coords[0];
        int pointY = (int) coords[1];

        if ((pointX >= 0) && (pointY >= 0) && (pointX <= originalBitmap.getWidth()) &&
                (pointY <= originalBitmap.getHeight())) {
            // The patch is sampled from slightly up and left of the tapped point
            int x = (pointX > 4) ? (pointX - 4) : 0;
            int y = (pointY > 4) ? (pointY - 4) : 0;

            currentPath = new Path();
            currentPath.reset();
            currentPoint = new Point();
            currentPoint.x = x;
            currentPoint.y = y;
            points.add(currentPoint);
            currentPath.moveTo(x, y);
            paths.add(currentPath);

            // The patch is a brushSize square whose top-left corner is (x, y). Example: a tap at
            // (50, 30) with brush 20 samples x 46..65 and y 26..45. Near the right or bottom edge
            // the square is cut at the bitmap's edge.
            patchBitmap = Bitmap.createBitmap(originalBitmap, x, y, Math.min(brushSize, originalBitmap.getWidth() - x),
                    Math.min(brushSize, originalBitmap.getHeight() - y));
            patchBitmap = cropToCircle(patchBitmap);
            brushSizes.add(brushSize);
            patches.add(patchBitmap);
            // The whole list is passed again rather than just the new patch, so the view always
            // draws from the fragment's current lists.
            blemishClearView.setPatches(applying, paths, points, patches, brushSizes);
        }
    }

    /**
     * The listener hears of the dismissal before removal is committed. A plain commit throws once
     * the activity has saved its state, so the catch retries with commitAllowingStateLoss and the
     * fragment is still removed.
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

    /**
     * Same removal as dismissFragment, but reports the saved file's path instead of a dismissal.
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

    /**
     * prepareSaveBitmap runs here on the UI thread before the task starts, because it touches
     * views. If that or starting the task throws, the editor closes without saving.
     */
    private void startSave(){
        try {
            new SaveBlemishTask(prepareSaveBitmap()).execute();
        } catch (Exception e){
            e.printStackTrace();
            dismissFragment();
        }
    }

    /**
     * Switches the view into applying mode, has it apply the patches, then returns the container's
     * drawing cache. That cache is the bitmap that SaveBlemishTask writes.
     */
    private Bitmap prepareSaveBitmap() {
        applying = true;
        blemishClearView.setPatches(applying, paths , points, patches, brushSizes);
        blemishClearView.applyPatches();
        blemishContainer.setDrawingCacheEnabled(true);
        return blemishContainer.getDrawingCache();
    }

    private void dismissProgress(){
        progressDialog.dismiss();
    }

    private void showProgress(){
        progressDialog.setCancellable(false);
        progressDialog.setLabel("Please wait...");
        progressDialog.setDetailsLabel("");
        progressDialog.show();
    }

    /**
     * Undo on an empty list does nothing; otherwise the last entry of all four parallel lists is
     * dropped and the view is given the shortened lists.
     */
    private void undoLastPatch(){
        if (paths.size() > 0) {
            paths.remove(paths.size() - 1);
            points.remove(points.size() - 1);
            patches.remove(patches.size() - 1);
            brushSizes.remove(brushSizes.size() - 1);
            blemishClearView.setPatches(applying, paths , points, patches, brushSizes);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.undo_blemish:
                undoLastPatch();
                break;
            case R.id.img_blemish_done:
                // The save button stays disabled until SaveBlemishTask finishes, so a second tap
                // cannot start a second save.
                saveblemish.setEnabled(false);
                startSave();
                break;
            case R.id.img_blemish_clear:
                dismissFragment();
                break;
        }
    }

    public void setListener(BlemishCallback listener){
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blemish, container, false);
        ButterKnife.bind(this, view);

        progressDialog = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        try{
             // Both arguments are read inside the try, so a missing bundle or path leaves
             // originalBitmap null and the fragment dismisses itself.
             srcUri = Uri.parse(getArguments().getString("srcUri"));
            originalBitmap = loadScaledBitmap(getArguments().getString("srcPath"), screenWidth);
        } catch (Exception e){
            e.printStackTrace();
            originalBitmap = null;
        }

        if(originalBitmap != null){
            setupClearView();
        } else {
            dismissFragment();
        }

        brushSizeSeekbar.setOnSeekBarChangeListener(this);
        closeblemish.setOnClickListener(this);
        saveblemish.setOnClickListener(this);
        imgClear.setOnClickListener(this);
        imgDone.setOnClickListener(this);
        compareblemish.setOnTouchListener(this);
        undoBlemish.setOnClickListener(this);
        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress maps to brush size with an offset of 10: progress 0 gives 10 and progress 40
        // gives 50.
        brushSize = progress + 10;
        blemishClearView.setBrushSize(brushSize);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The source is shown while the compare button is pressed or the finger moves on it, and
        // the edited view returns on release. Returning true keeps the rest of the gesture coming
        // to this listener.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            blemishClearView.setCompareMode(true,compareBitmap);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            blemishClearView.setCompareMode(false,compareBitmap);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            // The root view must take focus to receive key events, so back presses reach the key
            // listener below.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener((v, keyCode, event) -> {
                // Only the release of Back is handled, so one press closes the editor once; it
                // closes the same way dismissFragment does, and returning true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if(listener != null){
                        listener.onDismiss();
                    }
                    try {
                        FragmentManager manager = getActivity().getSupportFragmentManager();
                        FileFragment fragment = BlemishFragment.this;
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.remove(fragment).commit();
                        return true;
                    } catch (Exception e){
                        e.printStackTrace();
                        FragmentManager manager = getActivity().getSupportFragmentManager();
                        FileFragment fragment = BlemishFragment.this;
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.remove(fragment).commitAllowingStateLoss();
                        return true;
                    }
                }
                return false;
            });
        }
    }

    private class SaveBlemishTask extends AsyncTask<Void, Void, String> {

        private Bitmap bitmap;

        public SaveBlemishTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                if (bitmap != null) {
                    // The snapshot is saved at quality 100 under Constants.skinAcne; a null bitmap
                    // or any exception gives a null path, which onPostExecute treats as failure.
                    return saveBitmap(getActivity(), Constants.skinAcne, 100, bitmap);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            // If the fragment is already detached from its activity, the progress dialog and views
            // are left as they are.
            if (getActivity() == null) return;
            dismissProgress();
            // The source bitmap is recycled whatever the result, because both branches below close
            // the fragment. The view lets go of it first, so a redraw before the removal does not
            // draw it.
            blemishClearView.setImageBitmap(null);
            recycleBitmap(originalBitmap);
            saveblemish.setEnabled(true);
            if(path != null){
                deliverResult(path);
            } else {
                dismissFragment();
            }
        }
    }

    /**
     * onDismiss runs whenever the editor closes: on cancel, back or a failed save.
     * onImageSaved receives the path of a saved file.
     */
    public interface BlemishCallback {
        void onDismiss();
        void onImageSaved(String path);
    }
}
