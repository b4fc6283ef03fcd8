/*
 * Lets the user lay a sticker over a photo loaded from a path, choose its image from a horizontal
 * thumbnail list, change its transparency with a seek bar, and save the merged picture.
 * onCreateView reads the arguments, loads and shows the photo, and sizes the sticker layer to the
 * displayed image. For the four known body types it also starts a Retrofit request whose callback
 * fills the thumbnail list and passes the response to a service. Thumbnail taps change the
 * sticker, using bundled resources for Body and Arms and stored bytes for the other types.
 * SaveImageTask captures the sticker layer on the UI thread, then merges and saves it on a
 * background thread, then reports back and removes the fragment.
 */
package com.evnonex.bodystyleforman.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.glowlabels.android.ImageViewTouch;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.adapter.StickerThumbAdapter;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.util.RecyclerItemClickListener;
import com.evnonex.stickerlib.api.ApiClient;
import com.evnonex.stickerlib.api.ApiInterface;
import com.evnonex.stickerlib.app_util.AppUtils;
import com.evnonex.stickerlib.db.DbDataSource;
import com.evnonex.stickerlib.model.StickerItem;
import com.evnonex.stickerlib.model.StickerMain;
import com.evnonex.stickerlib.syncdb.StoreStickersService;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.StickerView;

import dmax.dialog.SpotsDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits the photo at the "srcPath" argument by overlaying stickers for the body part named in the
 * "bodyType" argument. Done merges the stickers into the photo and saves the result, and the saved
 * path goes to ResultCallback.onImageSaved. Cancel, back and failures go through onDismiss.
 */
public class ChestFragment extends FileFragment implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    @BindView(R.id.beard_sticker_view)
    StickerView stickerView;
    @BindView(R.id.beard_adjustLayout)
    RelativeLayout adjustLayout;
    @BindView(R.id.beard_frameImageview)
    ImageViewTouch mImageView;
    @BindView(R.id.img_beard_clear)
    ImageView mBeardClear;
    @BindView(R.id.img_beard_done)
    ImageView mBeardDone;
    @BindView(R.id.beard_img_clear)
    ImageView clearFragment;


    @BindView(R.id.compare_beard)
    ImageView compareBeard;

    @BindView(R.id.beard_recycler_view)
    RecyclerView beardListView;

    @BindView(R.id.beard_category_recycler_view)
    RecyclerView beardCatTexts;

    /**
     * Only used to load frameBitmap in onCreateView.
     */
    private String srcPath;
    /**
     * Photo loaded through loadScaledBitmap with screenWidth. It is shown in mImageView, serves as
     * the merge background and sets the target size for captureView, and it is recycled once a
     * save finishes.
     */
    private Bitmap frameBitmap;

    private ResultCallback callback;
    @BindView(R.id.beardContainer)
    RelativeLayout stickerContainer;
    /**
     * Alpha given to the selected sticker on every slider change and every image swap; it stays
     * 255 until the slider first moves.
     */
    private int stickerOpacity = 255;
    @BindView(R.id.beard_intensity_seekbar)
    AppCompatSeekBar stickerOpacitySeekbar;

    @BindView(R.id.beard_title_text)
   TextView titleText;

    /**
     * Blocking spinner that is shown for the length of a save.
     */
    private KProgressHUD progressHud;
    /**
     * Copied from activity in onCreateView, so it is null before then; the HUD and the download
     * dialog are built with it.
     */
    private Context context;
    @BindView(R.id.close_sticker_view)
    RelativeLayout closeSticker;
    /**
     * Set in onAttach, and only when the host is a FragmentActivity; the adapters, the database,
     * the service start and the saves all use it.
     */
    FragmentActivity activity;
    /**
     * Opened in onCreateView. Taps on types other than Body and Arms read image bytes from it by
     * item URL.
     */
    private DbDataSource dbDataSource;
    private ApiInterface apiInterface;
    /**
     * Items from the latest sticker response. Taps on types other than Body and Arms index into it
     * by position, so it stays null until a response arrives.
     */
    private StickerItem[] stickerItems;
    private Call<StickerMain> stickerCall;
    /**
     * Download dialog; both branches of stickerCallback dismiss it.
     */
    private SpotsDialog progressDialog;
    /**
     * Picks the request category, the thumbnail source, how a tap is handled and the Constants
     * value used when saving. It is compared with equals, so the "bodyType" argument must be
     * present.
     */
    private String bodyType;


    public ChestFragment() {

    }


    /**
     * onDismiss fires before the fragment removes itself on cancel, back or failure.
     * onImageSaved receives the saved file path.
     */
    public interface ResultCallback {
        void onDismiss();

        void onImageSaved(String path);
    }

    public void setResultCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other host types leave activity null.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;

        }
    }

    @Override
    public void onClick(View view) {

        // Every click hides the selection first, so the capture taken when Done starts is drawn
        // with the selection hidden.
        stickerView.setSelectionShown(false);
        stickerView.invalidate();

        switch (view.getId()) {
            case R.id.img_beard_clear:
                closeFragment();
                break;
            case R.id.img_beard_done:

                // Disabled so a second tap cannot start another SaveImageTask; handleResult
                // enables it again.
                mBeardDone.setEnabled(false);
                saveImage();
                break;
            case R.id.close_sticker_view:
                // Removes only the selected sticker; with nothing selected the tap only hides the
                // selection.
                if (stickerView.getCurrentSticker() != null) {
                    if (stickerView.getCurrentSticker() instanceof Sticker) {
                        stickerView.remove(stickerView.getCurrentSticker());
                    }
                }
                break;

        }
    }

    @SuppressLint({"WrongConstant", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beard, container, false);
        ButterKnife.bind(this, view);

        context = activity;
        progressHud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        // getArguments must be set before the view is created. A null path calls closeFragment,
        // which reports onDismiss and queues the removal.
        srcPath = getArguments().getString("srcPath");
        if (srcPath == null) {
            closeFragment();
        }

        bodyType = getArguments().getString("bodyType");

        titleText.setText(bodyType);

        // Any failure while loading counts as an unreadable photo: frameBitmap becomes null and
        // the check below closes the fragment.
        try {
            frameBitmap = loadScaledBitmap(srcPath, screenWidth);
        } catch (Exception ex) {
            ex.printStackTrace();
            frameBitmap = null;
        }
        closeSticker.setOnClickListener(this);

        setupStickerView();
        if (frameBitmap == null || frameBitmap.isRecycled()) {
            closeFragment();
        } else {

            mImageView.setImageBitmap(frameBitmap);
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);
            // On each layout pass the drawable's intrinsic bounds are mapped through the current
            // image matrix, and the sticker layer gets the displayed size. For example, a
            // 1080x1440 bitmap shown at half scale gives a 540x720 sticker view, which captureView
            // later stretches back to 1080x1440.
            mImageView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                final RectF dstRect = new RectF();
                dstRect.right = mImageView.getDrawable().getIntrinsicWidth();
                dstRect.bottom = mImageView.getDrawable().getIntrinsicHeight();
                mImageView.getImageMatrix().mapRect(dstRect);
                stickerView.getLayoutParams().height = (int) dstRect.height();
                stickerView.getLayoutParams().width = (int) dstRect.width();
            });
        }

        // Returning true consumes touches on the photo, so the image view's own gesture handling
        // never gets them; a touch only hides the sticker selection.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                stickerView.setSelectionShown(false);
                stickerView.invalidate();
                return true;

            }
        });

        // The compare button is handled by this fragment's onTouch.
        compareBeard.setOnTouchListener(this);

        // onClick has no case for the container, so a tap on it only hides the selection.
        stickerContainer.setOnClickListener(this);


        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        beardListView.setLayoutManager(layoutManager);

        // The tapped position indexes the image source for the current body type. Whatever the
        // branch, the adjust panel becomes visible at the end.
        beardListView.addOnItemTouchListener(new RecyclerItemClickListener(activity, (view1, position) -> {
            if (bodyType.equals("Body")) {
                // While the bundled array is null, a tap changes no sticker.
                if (Constants.bodyImages != null) {
                    // With no selection, every sticker is cleared and one centred sticker is
                    // added, so list taps never leave more than one. stickerOpacity is not applied
                    // to the new sticker here.
                    if (stickerView.getCurrentSticker() == null || !(stickerView.getCurrentSticker() instanceof Sticker)) {
                        stickerView.removeAllStickers();
                        stickerView.addSticker(new DrawableSticker(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), Constants.bodyImages[position])), Gravity.CENTER));
                    } else {
                        adjustLayout.setVisibility(View.VISIBLE);
                        // The selected sticker gets the new image and stickerOpacity again, so an
                        // alpha already set with the slider survives the swap.
                        stickerView.getCurrentSticker().setDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), Constants.bodyImages[position])));

                        stickerView.getCurrentSticker().setAlpha(stickerOpacity);
                        stickerView.replace(stickerView.getCurrentSticker());

                        stickerView.invalidate();
                    }
                }
            } else if (bodyType.equals("Arms")) {
                if (Constants.armImages != null) {
                    // Same flow as Body, using the arm resource array.
                    if (stickerView.getCurrentSticker() == null || !(stickerView.getCurrentSticker() instanceof Sticker)) {
                        stickerView.removeAllStickers();
                        stickerView.addSticker(new DrawableSticker(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), Constants.armImages[position])), Gravity.CENTER));
                    } else {
                        adjustLayout.setVisibility(View.VISIBLE);
                        stickerView.getCurrentSticker().setDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), Constants.armImages[position])));

                        stickerView.getCurrentSticker().setAlpha(stickerOpacity);
                        stickerView.replace(stickerView.getCurrentSticker());

                        stickerView.invalidate();
                    }
                }
            } else {
                // The position indexes the latest response's items, and the image comes from the
                // database copy matched by the item's URL.
                StickerItem stickerItem = stickerItems[position];
                byte[] imageBytes = dbDataSource.getImageByUrl(stickerItem.getActualitem_url());
                // If nothing is stored for that URL, no sticker changes and only the adjust panel
                // is shown.
                if (imageBytes != null) {
                    if (stickerView.getCurrentSticker() != null && stickerView.getCurrentSticker() instanceof Sticker) {
                        adjustLayout.setVisibility(View.VISIBLE);
                        stickerView.getCurrentSticker().setDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length)));

                        stickerView.getCurrentSticker().setAlpha(stickerOpacity);
                        stickerView.replace(stickerView.getCurrentSticker());

                        stickerView.invalidate();

                    } else {
                        stickerView.removeAllStickers();

                        BitmapDrawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));

                        stickerView.addSticker(new DrawableSticker(drawable, Gravity.CENTER));
                    }

                }

            }
            // Runs after every tap, including taps that changed no sticker.
            adjustLayout.setVisibility(View.VISIBLE);
        }));



        beardCatTexts.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        beardCatTexts.setItemAnimator(new DefaultItemAnimator());

        // The API client and the database must exist before the category switch below calls
        // loadStickers.
        apiInterface = ApiClient.getClient().create(ApiInterface.class);


        dbDataSource = new DbDataSource(activity);
        dbDataSource.openDatabase();


        // Only these four types start a request, each with its own category id. Any other type
        // gets no adapter and leaves stickerItems null.
        if (bodyType.equals("Abs")) {
            showDownloadDialog();
            loadStickers(101);
        } else if (bodyType.equals("Chest")) {
            showDownloadDialog();
            loadStickers(100);
        } else if (bodyType.equals("Body")) {
            showDownloadDialog();
            loadStickers(1);
        } else if (bodyType.equals("Arms")) {
            showDownloadDialog();
            loadStickers(2);
        }

        stickerOpacitySeekbar.setOnSeekBarChangeListener(this);
        setButtonListeners();


        return view;
    }

    private void setButtonListeners() {
        mBeardClear.setOnClickListener(this);
        mBeardDone.setOnClickListener(this);
        // onClick has no case for beard_img_clear, so this button only hides the selection.
        clearFragment.setOnClickListener(this);
    }


    /**
     * Body and Arms always list the bundled thumbnails, whatever the response holds. Other types
     * need a non-empty item list before an adapter is set. The whole response is handed to
     * StoreStickersService. An exception, such as an error response without a body, is handled as
     * a failed request.
     */
    private Callback<StickerMain> stickerCallback = new Callback<StickerMain>() {
        @Override
        public void onResponse(Call<StickerMain> call, Response<StickerMain> response) {
            try {
                StickerMain stickerMain = response.body();
                stickerItems = stickerMain.getItems();
                StickerThumbAdapter stickerAdapter;
                if (bodyType.equals("Body")) {
                    stickerAdapter = new StickerThumbAdapter(Constants.bodyThumbs, "body", activity);
                    beardListView.setVisibility(View.VISIBLE);
                    beardListView.setAdapter(stickerAdapter);
                } else if (bodyType.equals("Arms")) {
                    stickerAdapter = new StickerThumbAdapter(Constants.armThumbs, "arms", activity);
                    beardListView.setVisibility(View.VISIBLE);
                    beardListView.setAdapter(stickerAdapter);
                } else if (stickerItems != null && stickerItems.length > 0) {
                    stickerAdapter = new StickerThumbAdapter(stickerMain.getItems(), activity);
                    beardListView.setVisibility(View.VISIBLE);
                    beardListView.setAdapter(stickerAdapter);
                }

                // The whole response goes in as an extra, so StickerMain must be Serializable or
                // Parcelable for putExtra to accept it.
                Intent stickerFetcher = new Intent(activity, StoreStickersService.class);
                stickerFetcher.putExtra("sticker_main", stickerMain);
                activity.startService(stickerFetcher);

                // The dialog is closed here only when every step above succeeded; otherwise the
                // catch leaves dismissal to onFailure.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                onFailure(call, ex);
            }

        }

        @Override
        public void onFailure(Call<StickerMain> call, Throwable t) {
            // The list is hidden first. Only Body and Arms show it again with bundled thumbnails,
            // so the other types show no list after a failure.
            beardListView.setVisibility(View.INVISIBLE);
            StickerThumbAdapter stickerAdapter;
            if (bodyType.equals("Body")) {
                stickerAdapter = new StickerThumbAdapter(Constants.bodyThumbs, "body", activity);
                beardListView.setVisibility(View.VISIBLE);
                beardListView.setAdapter(stickerAdapter);
            } else if (bodyType.equals("Arms")) {
                stickerAdapter = new StickerThumbAdapter(Constants.armThumbs, "arms", activity);
                beardListView.setVisibility(View.VISIBLE);
                beardListView.setAdapter(stickerAdapter);
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    private void loadStickers(int categoryId) {
        dbDataSource.getImagesByCatId(categoryId, 3);
        AppUtils.isNetworkAvailable(activity);
        // enqueue returns at once. stickerCallback runs later on the Android main thread and
        // updates the views and stickerItems there.
        stickerCall = apiInterface.getStickerMain(categoryId);
        stickerCall.enqueue(stickerCallback);
    }

    private void showDownloadDialog() {
        // Back presses and outside taps cannot close it, so it stays until a callback dismisses
        // it. Each call builds a new dialog and replaces the field.
        progressDialog = new SpotsDialog(context, "Downloading...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs compose on a
     * worker thread.
     */
    private class SaveImageTask extends AsyncTask<Void, Integer, String>
            implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * frameBitmap-sized capture of the sticker layer. It stays null when frameBitmap is null,
         * and mergeBitmaps recycles it after drawing.
         */
        private Bitmap stickerBitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The sticker view is captured here, on the UI thread; compose merges and saves.
            if (frameBitmap != null) {
                stickerBitmap = captureView(stickerView);
            }
            showProgress();
        }

        /**
         * All four known types merge the same way and differ only in the Constants value passed to
         * saveBitmap. An unknown type, a null frame or any exception returns null, and
         * handleResult treats null as failure.
         */
        protected String compose(Void... params) {
            try {
                if (frameBitmap != null) {
                    if (bodyType.equals("Abs")) {
                        Bitmap newBitmap = mergeBitmaps(frameBitmap, stickerBitmap);
                        String path = saveBitmap(activity, Constants.bodyPartAbs, 100, newBitmap);
                        return path;
                    } else if (bodyType.equals("Chest")) {
                        Bitmap newBitmap = mergeBitmaps(frameBitmap, stickerBitmap);
                        String path = saveBitmap(activity, Constants.bodyPartChest, 100, newBitmap);
                        return path;
                    } else if (bodyType.equals("Arms")) {
                        Bitmap newBitmap = mergeBitmaps(frameBitmap, stickerBitmap);
                        String path = saveBitmap(activity, Constants.bodyPartArms, 100, newBitmap);
                        return path;
                    } else if (bodyType.equals("Body")) {
                        Bitmap newBitmap = mergeBitmaps(frameBitmap, stickerBitmap);
                        String path = saveBitmap(activity, Constants.bodyPartBody, 100, newBitmap);
                        return path;
                    }
                }
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the UI thread after compose, so handleResult can touch views.
         */
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        /**
         * Whether the save succeeds or fails, the progress HUD hides, Done is re-enabled and
         * frameBitmap is recycled. The fragment is removed in both branches; the removal is only
         * queued, so the recycle is queued after it, and the recycled bitmap is not drawn again.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            try {
                hideProgress();
                mBeardDone.setEnabled(true);
                mImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (result != null) {
                    deliverResult(result);
                } else {
                    closeFragment();
                }
                mImageView.post(() -> recycleBitmap(frameBitmap));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread, so compose reads only bitmaps, bodyType and activity and
            // never touches a view.
            return compose(params);
        }

        @Override
        public void onGlobalLayout() {
        }
    }

    /**
     * Both bitmaps are drawn at the origin with no scaling, so the foreground must already be the
     * background's size, which captureView ensures. The result is a mutable ARGB_8888 copy. The
     * foreground and the intermediate bitmap are recycled, so callers must not reuse the
     * foreground, and the background is left intact. For example, a 1080x1440 photo and a
     * 1080x1440 capture give a 1080x1440 result.
     */
    private Bitmap mergeBitmaps(Bitmap background, Bitmap foreground) {
        Bitmap combined = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
        Canvas canvas = new Canvas(combined);
        canvas.drawBitmap(background, new Matrix(), null);
        canvas.drawBitmap(foreground, new Matrix(), null);
        Bitmap mutableBitmap = combined.copy(Bitmap.Config.ARGB_8888, true);
        recycleBitmap(foreground);
        recycleBitmap(combined);
        return mutableBitmap;
    }

    /**
     * The sticker view's drawing cache is stretched to frameBitmap's pixel size. For example, a
     * 540x720 view over a 1080x1440 photo is doubled in each direction, with filtering off.
     * frameBitmap must be non-null; onPreExecute checks this before calling.
     */
    private Bitmap captureView(View view) {
        // The cache is built at once from the view's current state, which is why onClick hides the
        // selection before saveImage.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createScaledBitmap(view.getDrawingCache(), frameBitmap.getWidth(), frameBitmap.getHeight(), false);
        view.destroyDrawingCache();
        return bitmap;
    }

    /**
     * Each save creates a new task, because an AsyncTask can be executed only once. If starting it
     * throws, the fragment closes just as on cancel.
     */
    private void saveImage() {
        try {
            new SaveImageTask().execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            closeFragment();
        }
    }

    /**
     * onDismiss fires before the removal is queued. commit throws once the activity has saved its
     * state; in that case the fallback removes the fragment with state loss allowed.
     */
    private void closeFragment() {
        if (callback != null) {
            callback.onDismiss();
        }
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(this).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Removes the fragment the same way as closeFragment, but reports the saved path instead of
     * onDismiss.
     */
    private void deliverResult(String path) {
        if (callback != null)
            callback.onImageSaved(path);
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(this).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private void setupStickerView() {
        // A transparent background means the captured layer holds only the stickers, so
        // mergeBitmaps can draw it straight over the photo.
        stickerView.setBackgroundColor(Color.TRANSPARENT);
        stickerView.setLocked(false);
        stickerView.setShowIconsAndBorder(true, true);
        stickerView.setBringToFrontCurrentSticker(true);
        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerAdded(Sticker sticker) {

            }

            @Override
            public void onStickerClicked(Sticker sticker) {
                // The selection is shown when a sticker is clicked and hidden again after a drag
                // or a delete.
                stickerView.setSelectionShown(true);
                stickerView.invalidate();
            }

            @Override
            public void onStickerZoomFinished(Sticker sticker) {

            }

            @Override
            public void onStickerDeleted(Sticker sticker) {
                stickerView.setSelectionShown(false);
                stickerView.invalidate();
            }

            @Override
            public void onStickerDragFinished(Sticker sticker) {
                stickerView.setSelectionShown(false);
                stickerView.invalidate();
            }

            @Override
            public void onStickerTouchedDown(Sticker sticker) {

            }

            @Override
            public void onStickerDoubleTapped(Sticker sticker) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view takes focus on every resume so its key listener gets the back key.
        View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener((v, keyCode, event) -> {
                // Back is handled on key-up: it reports onDismiss, removes the fragment with the
                // same fallback as closeFragment, and consumes the event. Other keys pass through.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (callback != null)
                        callback.onDismiss();
                    try {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.remove(ChestFragment.this).commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        getActivity().getSupportFragmentManager().beginTransaction().remove(ChestFragment.this).commitAllowingStateLoss();
                    }
                    return true;
                }
                return false;
            });
        }
    }

    private void showProgress() {
        // It cannot be cancelled, so it stays up until handleResult calls hideProgress.
        progressHud.setCancellable(false);
        progressHud.setLabel("Please wait...");
        progressHud.setDetailsLabel("");
        progressHud.show();
    }

    private void hideProgress() {
        progressHud.dismiss();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The value is offset by 50: progress 100 stores 150, which the current sticker receives
        // and later image swaps reuse.
        stickerOpacity = progress + 50;

        // With nothing selected only stickerOpacity changes, and it is applied at the next image
        // swap onto a selected sticker.
        if (stickerView.getCurrentSticker() != null) {
            if (stickerView.getCurrentSticker() instanceof Sticker) {
                stickerView.getCurrentSticker().setAlpha(stickerOpacity);
                stickerView.replace(stickerView.getCurrentSticker());
                stickerView.invalidate();

            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    // Hides the stickers while the compare button is held down.
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    stickerView.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    stickerView.setVisibility(View.VISIBLE);
                    break;
            }
            // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view, so
            // the ACTION_UP that shows the stickers again arrives here.
            return true;
    }


}
