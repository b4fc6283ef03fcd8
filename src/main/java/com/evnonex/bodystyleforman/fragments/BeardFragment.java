/*
 * Lets the user place a beard sticker over a photo, set its opacity and save the merged image.
 * onCreateView shows the photo from sourcePath in the image view, sizes the sticker view to the
 * drawn image and requests the master category list. masterCallback fills categories, or falls
 * back to the local database when the request fails. loadCategoriesAndStickers and loadStickers
 * then fill the sticker list, either from the database or through a network call handled by
 * stickerCallback. Categories at or past Constants.defaultCount stay locked until a rewarded video
 * or an interstitial ad unlocks selectedCategory. On done, SaveStickerTask merges the captured
 * sticker view onto baseBitmap, saves it and hands the path to the listener.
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
import android.support.v4.content.ContextCompat;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.glowlabels.android.ImageViewTouch;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.adapter.HairStickerAdapter;
import com.evnonex.bodystyleforman.adapter.StickerThumbAdapter;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.util.RecyclerItemClickListener;
import com.evnonex.stickerlib.adapter.BallCatagoryIconsAdapter;
import com.evnonex.stickerlib.api.ApiClient;
import com.evnonex.stickerlib.api.ApiInterface;
import com.evnonex.stickerlib.app_util.AppUtils;
import com.evnonex.stickerlib.db.DbDataSource;
import com.evnonex.stickerlib.model.MasterCategory;
import com.evnonex.stickerlib.model.MasterJson;
import com.evnonex.stickerlib.model.StickerItem;
import com.evnonex.stickerlib.model.StickerMain;
import com.evnonex.stickerlib.syncdb.StoreIconBannerService;
import com.evnonex.stickerlib.syncdb.StoreMasterJsonAsyncTask;
import com.evnonex.stickerlib.syncdb.StoreStickersService;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.Sticker;

import dmax.dialog.SpotsDialog;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BeardFragment extends FileFragment implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, RewardedVideoAdListener,
        BallCatagoryIconsAdapter.CatagoryIconsClickListner {
    /**
     * Created by showDownloadDialog and shown while categories or stickers load. Each loading path
     * that finishes dismisses it, on success and on failure.
     */
    private SpotsDialog progressDialog;
    /**
     * Created and opened near the end of onCreateView, after the master request is enqueued.
     * Retrofit on Android delivers callbacks on the main thread, so they run after onCreateView
     * returns and the database is open.
     */
    private DbDataSource dbSource;
    private Context context;
    /**
     * The items behind the adapter currently set on beardListView. The item click listener indexes
     * this array by adapter position, so it is replaced every time that adapter is.
     */
    private StickerItem[] stickerItems;
    private ApiInterface apiInterface;
    /**
     * Filled by masterCallback from the network, or from the database on failure. Indexed by list
     * position in the click, unlock and ad callbacks.
     */
    private MasterCategory[] categories;
    private Call<StickerMain> stickerCall;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Position of the last clicked category. The ad callbacks unlock and load this position after
     * the user earns it.
     */
    private int selectedCategory;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    private FragmentListener listener;
    /**
     * The decoded photo, shown in mImageView. captureView scales the sticker view to its size, so
     * the two line up pixel for pixel when merged. It is recycled after every save attempt.
     */
    private Bitmap baseBitmap;

    @BindView(R.id.beard_img_clear)
    ImageView clearFragment;
    @BindView(R.id.beard_title_text)
    TextView titleText;
    @BindView(R.id.beard_sticker_view)
    StickerView stickerView;
    @BindView(R.id.beard_category_recycler_view)
    RecyclerView beardCatTexts;
    @BindView(R.id.beard_recycler_view)
    RecyclerView beardListView;
    @BindView(R.id.compare_beard)
    ImageView compareBeard;
    @BindView(R.id.beard_adjustLayout)
    RelativeLayout adjustLayout;
    @BindView(R.id.beard_intensity_seekbar)
    AppCompatSeekBar stickerOpacitySeekbar;
    /**
     * Read from the "srcPath" argument. It is returned unchanged as the save result when the
     * sticker view is gone.
     */
    private String sourcePath;
    @BindView(R.id.beardContainer)
    RelativeLayout stickerContainer;
    @BindView(R.id.img_beard_clear)
    ImageView mBeardClear;
    @BindView(R.id.beard_frameImageview)
    ImageViewTouch mImageView;
    @BindView(R.id.img_beard_done)
    ImageView mBeardDone;
    @BindView(R.id.close_sticker_view)
    RelativeLayout closeSticker;
    private KProgressHUD progressHud;
    /**
     * Alpha on the 0 to 255 scale, set from the seekbar and applied to the current sticker.
     */
    private int opacity = 255;

    /**
     * onDismiss reports closing without a result, and onImageSaved receives the path of the
     * saved image.
     */
    public interface FragmentListener {
        void onDismiss();

        void onImageSaved(String path);
    }

    /**
     * Call this before any close or save path runs. While the listener is null, those paths still
     * remove the fragment but report nothing.
     */
    public void setListener(FragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Precondition: overlay must already be base's size, because both are drawn at (0,0) with
     * an identity matrix. Recycles overlay and the intermediate result, but not base. The
     * caller must not touch the sticker bitmap afterwards, and must free the base itself.
     */
    private Bitmap mergeBitmaps(Bitmap base, Bitmap overlay) {
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, new Matrix(), null);
        canvas.drawBitmap(overlay, new Matrix(), null);
        Bitmap finalResult = result.copy(Bitmap.Config.ARGB_8888, true);
        recycleBitmap(overlay);
        recycleBitmap(result);
        return finalResult;
    }

    /**
     * The drawing cache is a bitmap of the view at its on-screen size. It is stretched, without
     * filtering, to baseBitmap's size to meet mergeBitmaps' size precondition. Example: a 540x720
     * sticker view over a 1080x1440 photo is scaled 2x on each axis. Because onCreateView sizes
     * the sticker view to the drawn image, sticker positions map onto photo pixels.
     */
    private Bitmap captureView(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, baseBitmap.getWidth(), baseBitmap.getHeight(), false);
        view.destroyDrawingCache();
        return scaledBitmap;
    }

    /**
     * Holds the sticker view only weakly, so a queued save does not keep a destroyed view alive.
     * stickerBitmap is filled on the UI thread before the background work reads it.
     */
    private class SaveStickerTask extends AsyncTask<Void, Bitmap, String> {
        private final WeakReference<StickerView> viewRef;
        private Bitmap stickerBitmap;

        public SaveStickerTask(StickerView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs off the UI thread. It only merges the prepared bitmaps and writes the file, and
            // touches no views.
            return saveImage(voids);
        }

        /**
         * Three outcomes. With no base bitmap the result is null and the fragment closes. If the
         * sticker view has been collected, the unedited source path is returned. A failure while
         * merging or saving also returns null.
         */
        protected String saveImage(Void... params) {
            String filePath = null;
            try {
                if (baseBitmap != null) {
                    StickerView view = viewRef.get();
                    if (view != null) {
                        // mergeBitmaps recycles stickerBitmap here, so stickerBitmap must not be
                        // used after this call.
                        Bitmap mergedBitmap = mergeBitmaps(baseBitmap, stickerBitmap);
                        // The returned path becomes the task result, which onPostExecute passes to
                        // deliverResult.
                        filePath = saveBitmap(getActivity(), Constants.toolBeard, 100, mergedBitmap);
                    } else {
                        return sourcePath;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                filePath = null;

            }
            return filePath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The sticker view is captured here, on the UI thread; doInBackground merges and saves.
            if (baseBitmap != null && viewRef.get() != null)
                stickerBitmap = captureView(viewRef.get());
            showLoading();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // With no activity the fragment is detached, so the dialogs, views and fragment
            // transactions below are skipped.
            if (getActivity() == null) return;
            hideLoading();
            // Re-enables the done button that onClick disabled to block a second save.
            mBeardDone.setEnabled(true);
            if (s != null)
                deliverResult(s);
            else
                closeFragment();
            // The base bitmap is recycled on every outcome. Both outcomes also remove the
            // fragment, so no later save can reuse it. The removal is only queued, so the recycle
            // is queued after it, and the image view never draws the recycled bitmap.
            mImageView.post(() -> recycleBitmap(baseBitmap));
        }
    }

    /**
     * A position of -1 is ignored. Otherwise the download dialog is shown, and the loadStickers
     * paths or stickerCallback dismiss it. Any exception here, such as an out-of-range position,
     * is only logged.
     */
    private void selectCategory(int selectedPos) {
        if (selectedPos != -1) {
            try {
                if (progressDialog != null)
                    progressDialog.show();
                loadStickers(categories[selectedPos].getCat_Id(), selectedPos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides between cached and network stickers. When online, cached items are used only if
     * their number equals the category's count and is nonzero; otherwise the category is fetched.
     * When offline, any nonempty cache is shown, and a fetch is still attempted when the cache is
     * empty. Example: count 12 with 9 cached fetches when online but shows the 9 when offline.
     */
    private void loadStickers(int catId, int pos) {
        try {
            // Reads the stickers stored for catId. A null or empty result means nothing is cached
            // for this category.
            StickerItem[] items = dbSource.getImagesByCatId(catId, 3);
            int count = categories[pos].getCount();
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (items != null) {
                    if (items.length != count) {
                        stickerCall = apiInterface.getStickerMain(catId);
                        stickerCall.enqueue(stickerCallback);
                    } else {
                        if (items != null && items.length > 0) {
                            stickerItems = items;
                            HairStickerAdapter stickerAdapter = new HairStickerAdapter(items, getActivity());
                            beardListView.setVisibility(View.VISIBLE);
                            beardListView.setAdapter(stickerAdapter);
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        } else {
                            stickerCall = apiInterface.getStickerMain(catId);
                            stickerCall.enqueue(stickerCallback);
                        }
                    }
                } else {
                    stickerCall = apiInterface.getStickerMain(catId);
                    stickerCall.enqueue(stickerCallback);
                }
            } else {
                if (items != null && items.length > 0) {
                    stickerItems = items;
                    HairStickerAdapter stickerAdapter = new HairStickerAdapter(items, getActivity());
                    beardListView.setVisibility(View.VISIBLE);
                    beardListView.setAdapter(stickerAdapter);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } else {
                    stickerCall = apiInterface.getStickerMain(catId);
                    stickerCall.enqueue(stickerCallback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Network stickers are shown with StickerThumbAdapter, while cached ones use
     * HairStickerAdapter. The whole StickerMain is passed to StoreStickersService so that later
     * loads can come from the database.
     */
    private Callback<StickerMain> stickerCallback = new Callback<StickerMain>() {
        @Override
        public void onResponse(Call<StickerMain> call, Response<StickerMain> response) {
            if (response != null)
                try {
                    // A null body throws below. The exception is routed to onFailure, which hides
                    // the list.
                    StickerMain main = response.body();
                    stickerItems = main.getItems();
                    StickerThumbAdapter stickerAdapter = new StickerThumbAdapter(main.getItems(), getActivity());
                    beardListView.setVisibility(View.VISIBLE);
                    beardListView.setAdapter(stickerAdapter);
                    Intent intent = new Intent(getActivity(), StoreStickersService.class);
                    intent.putExtra("sticker_main", main);
                    getActivity().startService(intent);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(call, e);
                }
        }

        @Override
        public void onFailure(Call<StickerMain> call, Throwable t) {
            // The list is hidden, not cleared, so stickerItems keeps whatever it last held.
            beardListView.setVisibility(View.INVISIBLE);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };

    /**
     * Builds the category UI first, then syncs the database by version string. With no stored
     * version, everything is stored. When the versions differ, a newer build number refreshes the
     * ads table. An older major number wipes and restores the image and category tables. The info
     * table always takes the web version.
     */
    private Callback<MasterJson> masterCallback = new Callback<MasterJson>() {
        @Override
        public void onResponse(Call<MasterJson> call, Response<MasterJson> response) {
            try {
                // body() can be null on an error response. The resulting exception is caught below
                // and handled as a failed request.
                MasterJson masterJson = response.body();
                // An empty category array falls to the closeFragment branch below.
                int totalCats = masterJson.getCategories().length;
                categories = new MasterCategory[totalCats];
                for (int i = 0; i < totalCats; i++) {
                    categories[i] = masterJson.getCategories()[i];
                }
                if (categories != null && categories.length > 0) {
                    loadCategoriesAndStickers();
                    String localVersion = dbSource.getVersionNameFromInfo();
                    String webVersion = masterJson.getVersion();
                    // No stored version means the database was never filled. The full JSON is
                    // stored, and the icon and banner service is started.
                    if (localVersion == null) {
                        new StoreMasterJsonAsyncTask(getActivity()).execute(response.body());
                        Intent intent = new Intent(getActivity(), StoreIconBannerService.class);
                        intent.putExtra("listCategory", masterJson);
                        getActivity().startService(intent);
                    } else {
                        if (!localVersion.contentEquals(webVersion)) {
                            if (isBuildVersionNewer(localVersion, webVersion))
                                dbSource.updateAdsTable(masterJson.getAds());
                            if (isMajorVersionOlder(localVersion, webVersion))
                                if (dbSource.deleteImagesAndCategoryTable()) {
                                    new StoreMasterJsonAsyncTask(getActivity()).execute(response.body());
                                    Intent intent = new Intent(getActivity(), StoreIconBannerService.class);
                                    intent.putExtra("listCategory", masterJson);
                                    getActivity().startService(intent);
                                }
                            // Runs for any version difference, so the next response matches and
                            // skips this branch until the server version changes.
                            dbSource.updateInfoTable(masterJson.getCategory_count(), masterJson.getType(),
                                    webVersion);
                        }
                    }
                } else
                    closeFragment();
            } catch (Exception e) {
                e.printStackTrace();
                onFailure(call, e);
            }
        }

        // Also reached from onResponse when parsing or the UI setup throws. The fragment closes
        // only when the database holds no categories either.
        @Override
        public void onFailure(Call<MasterJson> call, Throwable t) {
            try {
                MasterCategory[] tempCategories = dbSource.getAllCategories();
                if (tempCategories != null && tempCategories.length > 0) {
                    categories = new MasterCategory[tempCategories.length];
                    for (int i = 0; i < tempCategories.length; i++) {
                        categories[i] = tempCategories[i];
                    }
                    loadCategoriesAndStickers();
                } else {
                    Toast.makeText(getActivity(), "No internet Connection", Toast.LENGTH_SHORT).show();
                    closeFragment();
                }
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The adapter reports taps back to catagoryIconClicked on this fragment.
     */
    private void showCategories(MasterCategory[] categories) {
        if (categories != null && categories.length > 0) {
            BallCatagoryIconsAdapter adapter = new BallCatagoryIconsAdapter(categories, getActivity());
            adapter.setOnClickListner(this);
            beardCatTexts.setAdapter(adapter);
        }
    }


    // Compares the number between the third character and the next underscore.
    private boolean isMajorVersionOlder(String localVersion, String webVersion) {
        boolean isOlder = true;
        try {
            int localMajorVersion = Integer.parseInt(localVersion.substring(2, localVersion.indexOf("_", 2)));
            int webMajorVersion = Integer.parseInt(webVersion.substring(2, webVersion.indexOf("_", 2)));
            if (localMajorVersion >= webMajorVersion)
                isOlder = false;
        } catch (Exception e) {
        }
        return isOlder;
    }

    // Compares the number after the last underscore.
    private boolean isBuildVersionNewer(String localVersion, String webVersion) {
        boolean isNewer = true;
        try {
            int localVersionNumber = Integer.parseInt(localVersion.substring(localVersion.lastIndexOf("_") + 1));
            int webVersionNumber = Integer.parseInt(webVersion.substring(webVersion.lastIndexOf("_") + 1));
            if (webVersionNumber <= localVersionNumber)
                isNewer = false;
        } catch (Exception e) {
        }
        return isNewer;
    }


    /**
     * Not cancellable, so the user cannot dismiss it while categories load. It stays open until a
     * loading path dismisses it.
     */
    private void showDownloadDialog() {
        progressDialog = new SpotsDialog(context, "Downloading...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Called after every close or failed load, so that an interstitial is ready for the next
     * unlock.
     */
    private void loadInterstitialAd() {
        if (interstitialAd != null)
            interstitialAd.loadAd(adRequest);
    }

    /**
     * Called at creation and after every close or failed load, keeping a video ready for
     * showUnlockDialog.
     */
    private void loadRewardedAd() {
        rewardedVideoAd.loadAd(Constants.admobUnitId3,
                new AdRequest.Builder().build());
    }

    private void bindClickListeners() {
        mBeardClear.setOnClickListener(this);
        mBeardDone.setOnClickListener(this);
        clearFragment.setOnClickListener(this);
    }


    /**
     * The selection border is shown when a sticker is clicked. It is hidden when a sticker is
     * dragged or deleted, when the photo is touched, and on any click, so onClick hides it before
     * a save starts.
     */
    private void setupStickerView() {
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

    /**
     * Reports a dismissal, then removes this fragment. commit throws once the activity state is
     * saved, and the fallback then removes the fragment with commitAllowingStateLoss.
     */
    private void closeFragment() {
        if (listener != null)
            listener.onDismiss();
        try {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Same removal as closeFragment, but it reports the saved path instead of a dismissal.
     */
    private void deliverResult(String editedPath) {
        if (listener != null)
            listener.onImageSaved(editedPath);
        try {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * If the task cannot be started, the fragment closes without a result.
     */
    private void saveSticker() {
        try {
            SaveStickerTask task = new SaveStickerTask(stickerView);
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
            closeFragment();
        }
    }

    /**
     * Prefers the rewarded video and leaves the dialog open while it plays. An interstitial is
     * used only when no video is loaded. The actual unlock happens later, in onRewarded or in the
     * interstitial's onAdClosed.
     */
    private void showUnlockDialog() {
        new MaterialDialog.Builder(getActivity())
                .backgroundColor(ContextCompat.getColor(getActivity(), R.color.textColorPrimary))
                .title(R.string.unlock_title)
                .titleColor(ContextCompat.getColor(getActivity(), R.color.textColor))
                .content(R.string.watch_this_video_to_unlock)
                .contentColor(ContextCompat.getColor(getActivity(), R.color.textColor))
                .positiveText(R.string.proceed)
                .positiveColor(ContextCompat.getColor(getActivity(), R.color.activeColor))
                .negativeText(R.string.cancel)
                .negativeColor(ContextCompat.getColor(getActivity(), R.color.activeColor))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            if (AppUtils.isNetworkAvailable(getActivity())) {
                                if (rewardedVideoAd.isLoaded()) {
                                    rewardedVideoAd.show();
                                    return;
                                } else if (interstitialAd != null && interstitialAd.isLoaded()) {
                                    dialog.dismiss();
                                    showInterstitial();
                                    return;
                                } else
                                    Toast.makeText(getActivity(), "No video to watch, try after sometime.",
                                            Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(getActivity(), "Check your internet connection", Toast.LENGTH_SHORT).show();
                            // Reached only on the toast paths, because both ad paths return first.
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        })
                .show();
    }

    private void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded())
            interstitialAd.show();
    }

    /**
     * Shown during a save. It cannot be cancelled, so the user cannot interact until onPostExecute
     * hides it.
     */
    private void showLoading() {
        progressHud.setCancellable(false);
        progressHud.setLabel("Please wait...");
        progressHud.setDetailsLabel("");
        progressHud.show();
    }

    private void hideLoading() {
        progressHud.dismiss();
    }

    /**
     * Shows all categories and the first category's stickers. Unlike loadStickers, any nonempty
     * cache is used, with no count check and no network check. An empty cache triggers a fetch.
     */
    private void loadCategoriesAndStickers() {
        try {
            if (categories != null && categories.length > 0) {
                MasterCategory firstCategory = categories[0];
                if (categories != null && categories.length > 0) {
                    showCategories(categories);
                }
                StickerItem[] items = dbSource.getImagesByCatId(firstCategory.getCat_Id(), 3);
                if (items == null || items.length <= 0) {
                    stickerCall = apiInterface.getStickerMain(firstCategory.getCat_Id());
                    stickerCall.enqueue(stickerCallback);
                } else {
                    stickerItems = items;
                    HairStickerAdapter stickerAdapter = new HairStickerAdapter(items, getActivity());
                    beardListView.setVisibility(View.VISIBLE);
                    beardListView.setAdapter(stickerAdapter);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions below Constants.defaultCount always open. Later positions open only if the
     * database marks their category unlocked; otherwise the unlock dialog is shown.
     */
    @Override
    public void catagoryIconClicked(int pos) {
        try {
            selectedCategory = pos;
            if (pos >= Constants.defaultCount) {
                if (dbSource.isCategoryLockStatusUnlocked(categories[selectedCategory].getCat_Id())) {
                    selectCategory(selectedCategory);
                } else {
                    showUnlockDialog();
                }
            } else {
                selectCategory(selectedCategory);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beard, container, false);
        ButterKnife.bind(this, view);
        context = getActivity();

        progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        // A missing path closes the fragment. The bitmap load below then fails, and baseBitmap
        // stays null.
        sourcePath = getArguments().getString("srcPath");

        if (sourcePath == null)
            closeFragment();

        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(Constants.admobUnitId2);
        // Closing the interstitial unlocks the selected category in the database and loads it.
        // Both close and load failure queue the next interstitial.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadInterstitialAd();
                dbSource.unLockCategory(categories[selectedCategory].getCat_Id(), "");
                selectCategory(selectedCategory);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                loadInterstitialAd();
            }
        });
        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        MobileAds.initialize(getActivity(), Constants.admobAppId);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        rewardedVideoAd.setRewardedVideoAdListener(this);

        loadRewardedAd();

        final String bodyType = getArguments().getString("bodyType");

        titleText.setText(bodyType);

        try {
            // screenWidth comes from FileFragment. Any decoding failure leaves baseBitmap null,
            // which closes the fragment below.
            baseBitmap = loadScaledBitmap(sourcePath, screenWidth);
        } catch (Exception e) {
            e.printStackTrace();
            baseBitmap = null;
        }

        closeSticker.setOnClickListener(this);
        setupStickerView();
        if (baseBitmap != null) {
            mImageView.setImageBitmap(baseBitmap);
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);
            // Maps the drawable's full bounds through the image matrix to get the image's
            // on-screen size, and gives the sticker view that size. Example: a 1080x1440 drawable
            // at scale 0.5 gives a 540x720 sticker view. The listener is never removed, so it runs
            // on every layout pass.
            mImageView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                RectF r = new RectF();
                r.right = mImageView.getDrawable().getIntrinsicWidth();
                r.bottom = mImageView.getDrawable().getIntrinsicHeight();
                mImageView.getImageMatrix().mapRect(r);
                stickerView.getLayoutParams().height = (int) r.height();
                stickerView.getLayoutParams().width = (int) r.width();
            });
        } else
            closeFragment();


        // Returning true consumes every touch. The image view's own handling of the touch is
        // therefore skipped, and a touch only hides the sticker selection.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                stickerView.setSelectionShown(false);
                stickerView.invalidate();
                return true;
            }
        });


        compareBeard.setOnTouchListener(this);
        stickerContainer.setOnClickListener(this);
        showDownloadDialog();
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        beardListView.setLayoutManager(manager);
        // If a sticker is current, its image is swapped and the stored opacity is kept. Otherwise
        // all stickers are cleared and a new one is added at the center. If the database has no
        // bytes for the item's URL, no sticker changes, but the opacity controls are still shown.
        beardListView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), (view1, position) -> {
            StickerItem item = stickerItems[position];
            byte[] imageByte = dbSource.getImageByUrl(item.getActualitem_url());
            if (imageByte != null) {
                if (stickerView.getCurrentSticker() != null && stickerView.getCurrentSticker() instanceof Sticker) {
                    adjustLayout.setVisibility(View.VISIBLE);
                    stickerView.getCurrentSticker().setDrawable(new BitmapDrawable(getResources(),
                            BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length)));
                    stickerView.getCurrentSticker().setAlpha(opacity);
                    stickerView.replace(stickerView.getCurrentSticker());
                    stickerView.invalidate();
                } else {
                    stickerView.removeAllStickers();
                    stickerView.addSticker(new DrawableSticker(new BitmapDrawable(getResources(),
                            BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length)), Gravity.CENTER));
                }
            }
            adjustLayout.setVisibility(View.VISIBLE);
        }));


        beardCatTexts.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        beardCatTexts.setItemAnimator(new DefaultItemAnimator());
        // The master request starts here. Its callback uses dbSource, which is opened just below
        // and before the callback can run.
        apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<MasterJson> call = apiInterface.getBeardMasterJson();
        call.enqueue(masterCallback);
        dbSource = new DbDataSource(getActivity());
        dbSource.openDatabase();
        stickerOpacitySeekbar.setOnSeekBarChangeListener(this);
        bindClickListeners();
        return view;
    }

    /**
     * Every click first hides the sticker selection, so a save started here captures the view
     * without its border.
     */
    @Override
    public void onClick(View view) {
        stickerView.setSelectionShown(false);
        stickerView.invalidate();
        switch (view.getId()) {
            case R.id.img_beard_clear:
                closeFragment();
                break;
            case R.id.img_beard_done:
                // Disabled until onPostExecute, so a double tap cannot start two saves that both
                // recycle baseBitmap.
                mBeardDone.setEnabled(false);
                saveSticker();
                break;
            case R.id.close_sticker_view:
                // Removes only the current sticker. With none selected, the click does nothing.
                if (stickerView.getCurrentSticker() != null && stickerView.getCurrentSticker() instanceof Sticker)
                    stickerView.remove(stickerView.getCurrentSticker());
                break;
        }

    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Example: progress 205 stores 255, the initial value, and progress 0 stores 50. The
        // stored value goes to the current sticker and to stickers picked from the list afterwards.
        opacity = i + 50;
        if (stickerView.getCurrentSticker() != null && stickerView.getCurrentSticker() instanceof Sticker) {
            stickerView.getCurrentSticker().setAlpha(opacity);
            stickerView.replace(stickerView.getCurrentSticker());
            stickerView.invalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Pressing the compare button hides the sticker to show the plain photo, and releasing it
        // shows the sticker again. Returning true keeps the DOWN event, which the view needs to
        // receive the later UP.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stickerView.setVisibility(View.INVISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                stickerView.setVisibility(View.VISIBLE);
                break;

        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            // The root view needs focus in touch mode to receive key events, including the back
            // key handled below.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener((View v, int keyCode, KeyEvent event) ->
            {
                // Acting only on ACTION_UP handles each back press once. This path does the same
                // removal as closeFragment and consumes the key.
                if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (listener != null)
                        listener.onDismiss();
                    try {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .remove(BeardFragment.this).commit();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .remove(BeardFragment.this).commitAllowingStateLoss();
                        return true;
                    }
                }
                return false;
            });
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Closing the video loads a new one, so that another category can be unlocked later.
        loadRewardedAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Unlocks the category stored when its icon was tapped, then loads its stickers.
        dbSource.unLockCategory(categories[selectedCategory].getCat_Id(), "");
        selectCategory(selectedCategory);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // Retries right away on any load failure, so each failure starts another request.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
