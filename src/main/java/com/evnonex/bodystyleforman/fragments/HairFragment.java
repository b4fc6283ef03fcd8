/*
 * Lets the user place one hair sticker over a loaded photo, adjust its opacity, and save the
 * combined image. On creation the fragment fetches a category list over the network and falls back
 * to the local database when the request fails. Each category's stickers come from the database
 * when the cache is complete, and from the network otherwise; fetched data is handed to services
 * that store it. Categories past a default count stay locked until a rewarded video or an
 * interstitial ad finishes. Saving captures the sticker layer, merges it onto the source bitmap in
 * a background task, and then reports the path to the listener or dismisses.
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
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.StickerView;

import dmax.dialog.SpotsDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends FileFragment, whose loadScaledBitmap, saveBitmap, recycleBitmap and screenWidth are used
 * below, and listens for its own button clicks, seek bar changes, rewarded ad events, category
 * icon taps and the compare button's touches.
 */
public class HairFragment extends FileFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, RewardedVideoAdListener, BallCatagoryIconsAdapter.CatagoryIconsClickListner, View.OnTouchListener {

    private Context context;
    private String srcPath;
    private Bitmap sourceBitmap;
    private HairResultListener listener;
    private ApiInterface apiService;
    private SpotsDialog progressDialog;
    private RewardedVideoAd rewardedAd;
    private Call<StickerMain> stickerCall;
    /**
     * Filled from the network response or the database cache; category indices from the icon
     * adapter and selectedIndex point into this array.
     */
    private MasterCategory[] categories;
    /**
     * Items of the category shown in hairListView; list tap positions index into this array, so it
     * must be replaced together with the adapter.
     */
    private StickerItem[] stickerItems;
    private DbDataSource dbSource;
    /**
     * Set when a category icon is tapped and read again in the ad callbacks, so an unlock applies
     * to the category the user last tapped.
     */
    private int selectedIndex;
    private KProgressHUD progressHud;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    /**
     * Alpha for the current sticker, from 0 to 255; it starts fully opaque until the seek bar
     * moves.
     */
    private int opacity = 255;


    @BindView(R.id.img_hair_done)
    ImageView mHairDone;
    @BindView(R.id.img_hair_clear)
    ImageView mHairClear;

    @BindView(R.id.hairContainer)
    RelativeLayout stickerContainer;

    @BindView(R.id.hair_frameImageview)
    ImageViewTouch mImageView;

    @BindView(R.id.hair_intensity_seekbar)
    AppCompatSeekBar stickerOpacitySeekbar;

    @BindView(R.id.hair_sticker_view)
    StickerView stickerView;

    @BindView(R.id.hair_category_recycler_view)
    RecyclerView hairCatTexts;

    @BindView(R.id.hair_recycler_view)
    RecyclerView hairListView;


    @BindView(R.id.hair_img_clear)
    ImageView clearFragment;

    @BindView(R.id.hair_title_text)
    TextView titleText;

    @BindView(R.id.hair_adjustLayout)
    RelativeLayout adjustLayout;
    @BindView(R.id.compare_hair)
    ImageView compareHair;


    @BindView(R.id.close_sticker_view)
    RelativeLayout closeSticker;


    /**
     * Handles a per-category sticker request started by loadStickers or loadDefaultCategory.
     */
    private Callback<StickerMain> stickerCallback = new Callback<StickerMain>() {
        @Override
        public void onResponse(Call<StickerMain> call, Response<StickerMain> response) {
            try {
                // The body is stored for the save service and also drives the list shown here. Any
                // exception, such as an empty body, is handled as a failed request.
                if (null != response) {
                    StickerMain stickerPack = response.body();
                    stickerItems = stickerPack.getItems();

                    HairStickerAdapter stickerAdapter = new HairStickerAdapter(stickerPack.getItems(), getActivity());
                    hairListView.setVisibility(View.VISIBLE);
                    hairListView.setAdapter(stickerAdapter);

                    // Item taps look up image bytes in the database by URL rather than in this
                    // response, so a newly fetched sticker can be placed only after this service
                    // has stored it.
                    Intent intent = new Intent(getActivity(), StoreStickersService.class);
                    intent.putExtra("sticker_main", stickerPack);
                    getActivity().startService(intent);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                onFailure(call, e);
            }
        }

        @Override
        public void onFailure(Call<StickerMain> call, Throwable t) {
            try {
                // The list is hidden, not cleared, so any adapter set earlier stays attached but
                // out of sight.
                hairListView.setVisibility(View.INVISIBLE);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles the category list request made in onCreateView and keeps the database copy in step
     * with the server version.
     */
    private Callback<MasterJson> masterCallback = new Callback<MasterJson>() {
        @Override
        public void onResponse(Call<MasterJson> call, Response<MasterJson> response) {
            try {
                // A missing body or category list throws here and is handled as a failed request,
                // so the cache does not change.
                MasterJson masterJson = response.body();
                int count = masterJson.getCategories().length;
                // A fresh array is built each time, so a later response or the cache fallback
                // replaces the whole list rather than merging into it.
                categories = new MasterCategory[count];
                for (int i = 0; i < count; i++) {
                    categories[i] = masterJson.getCategories()[i];
                }
                if (categories != null && categories.length > 0) {
                    loadDefaultCategory();

                    String existingVersion = dbSource.getVersionNameFromInfo();
                    String newVersion = masterJson.getVersion();
                    // No stored version means nothing is cached yet, so the whole response is
                    // stored and the icon and banner service is started.
                    if (existingVersion == null) {
                        //non existing version so save master json in db
                        new StoreMasterJsonAsyncTask(getActivity()).execute(response.body());
                        Intent intent = new Intent(getActivity(), StoreIconBannerService.class);
                        intent.putExtra("listCategory", masterJson);
                        getActivity().startService(intent);
                    } else if (!existingVersion.contentEquals(newVersion)) {
                        //update db based on new version
                        if (isBuildNewer(existingVersion, newVersion)) {
                            //update ads table only
                            dbSource.updateAdsTable(masterJson.getAds());
                        }
                        // The tables are refilled only if the delete reports success; otherwise
                        // the old data stays in place, but the info table below still records the
                        // new version.
                        if (isVersionOlder(existingVersion, newVersion)) {
                            //delete catgeory and image tables and extract new json.
                            if (dbSource.deleteImagesAndCategoryTable()) {
                                new StoreMasterJsonAsyncTask(getActivity()).execute(response.body());
                                Intent intent = new Intent(getActivity(), StoreIconBannerService.class);
                                intent.putExtra("listCategory", masterJson);
                                getActivity().startService(intent);
                            }
                        }
                        // Runs for any version change, whichever of the two updates above took
                        // place.
                        dbSource.updateInfoTable(masterJson.getCategory_count(), masterJson.getType(), newVersion);
                    }
                } else {
                    closeFragment();
                }
            } catch (Exception e) {
                e.printStackTrace();
                onFailure(call, e);
            }
        }

        @Override
        public void onFailure(Call<MasterJson> call, Throwable t) {
            // Used for network errors and for any exception raised while handling a response. A
            // non-empty cached category list keeps the screen usable offline, and without one the
            // fragment closes.
            try {
                MasterCategory[] masterCategories = dbSource.getAllCategories();
                if (masterCategories != null && masterCategories.length > 0) {
                    categories = new MasterCategory[masterCategories.length];
                    for (int i = 0; i < masterCategories.length; i++) {
                        categories[i] = masterCategories[i];
                    }
                    loadDefaultCategory();
                } else {
                    Toast.makeText(getActivity(), "No internet Connection", Toast.LENGTH_SHORT).show();
                    closeFragment();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Draws top over bottom at the origin with identity matrices, so both must share a coordinate
     * space; the result has bottom's size. Top is recycled here and must not be used by the caller
     * afterwards, while bottom is left alone.
     */
    private Bitmap mergeBitmaps(Bitmap bottom, Bitmap top) {
        int width, height;
        width = bottom.getWidth();
        height = bottom.getHeight();
        Bitmap comboBitmap = Bitmap.createBitmap(width, height, bottom.getConfig());
        Canvas canvas = new Canvas(comboBitmap);
        canvas.drawBitmap(bottom, new Matrix(), null);
        canvas.drawBitmap(top, new Matrix(), null);
        // Returns a mutable ARGB_8888 copy so the intermediate bitmap can be recycled right away.
        Bitmap copy = comboBitmap.copy(Bitmap.Config.ARGB_8888, true);
        recycleBitmap(top);
        recycleBitmap(comboBitmap);
        return copy;
    }

    /**
     * Scales the view's drawing cache to the source bitmap's size. For example, a photo of
     * 1080x1440 shown at 540x720 gives a 540x720 capture that is scaled by two, so the sticker
     * lands in the same place on the full photo.
     */
    private Bitmap captureView(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // sourceBitmap must still be non-null here; the save task checks this before calling.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(view.getDrawingCache(), sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
        view.destroyDrawingCache();
        return scaledBitmap;
    }

    public void setListener(HairResultListener listener) {
        this.listener = listener;
    }

    /**
     * An index of -1 is ignored. The download dialog is shown again before loading, and the
     * sticker path that follows dismisses it.
     */
    private void selectCategory(int index) {
        if (index != -1) {
            try {
                if (progressDialog != null) {
                    progressDialog.show();
                }
                int catId = categories[index].getCat_Id();
                loadStickers(catId, index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches from the network when the device is online and the cached count differs from the
     * category's count, or when nothing is cached at all. For example, a count of 20 with 12
     * cached refetches online and shows the 12 offline; with no cache it requests even when
     * offline, and that failure then hides the list.
     */
    private void loadStickers(int catId, int index) {
        StickerItem[] stickers = dbSource.getImagesByCatId(catId, 3);
        int iconCount = categories[index].getCount();

        if ((AppUtils.isNetworkAvailable(context) && stickers != null && stickers.length != iconCount) || (stickers == null || stickers.length <= 0)) {
            stickerCall = apiService.getStickerMain(catId);
            stickerCall.enqueue(stickerCallback);
        } else {
            stickerItems = stickers;
            HairStickerAdapter stickerAdapter = new HairStickerAdapter(stickerItems, context);
            hairListView.setVisibility(View.VISIBLE);
            hairListView.setAdapter(stickerAdapter);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * The fragment itself receives icon taps through catagoryIconClicked.
     */
    private void showCategories(MasterCategory[] categories) {
        BallCatagoryIconsAdapter categoryIconsAdapter = new BallCatagoryIconsAdapter(categories, context);
        categoryIconsAdapter.setOnClickListner(this);
        hairCatTexts.setAdapter(categoryIconsAdapter);
    }

    /**
     * Compares the number between index 2 and the next underscore. For example, "v_12_3" against
     * "v_13_3" compares 12 with 13 and returns true. Any parse failure also returns true, so an
     * unreadable version leads to a full rebuild.
     */
    private boolean isVersionOlder(String existingVersion, String newVersion) {
        boolean isOlder = true;
        try {
            String existingPart = existingVersion.substring(2, existingVersion.indexOf("_", 2));
            String newPart = newVersion.substring(2, newVersion.indexOf("_", 2));
            int existing = Integer.parseInt(existingPart);
            int newer = Integer.parseInt(newPart);
            if (existing < newer) {
                return isOlder;
            } else {
                isOlder = false;
            }
        } catch (Exception e) {
        }
        return isOlder;
    }

    /**
     * Replaces progressDialog each call. It is shown in onCreateView before any request, so the
     * first request's callbacks can dismiss it.
     */
    private void showDownloadDialog() {
        progressDialog = new SpotsDialog(context, "Downloading...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Mirrors closeFragment, except that it reports the saved path instead of a dismissal.
     */
    private void deliverResult(String outputPath) {
        if (null != listener) {
            listener.onImageSaved(outputPath);
        }
        try {
            // commit throws once the activity has saved its state; the fallback then removes the
            // fragment without keeping that state.
            getActivity().getSupportFragmentManager().beginTransaction().remove(HairFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(HairFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * Compares the text after the last underscore, as in "v_12_3" against "v_12_4", which gives 3
     * and 4 and returns true. A parse failure also returns true, so the ads table is refreshed in
     * that case.
     */
    private boolean isBuildNewer(String existingVersion, String newVersion) {
        boolean isNewer = true;
        try {
            String existingPart = existingVersion.substring(existingVersion.lastIndexOf("_") + 1);
            String newPart = newVersion.substring(newVersion.lastIndexOf("_") + 1);
            int existing = Integer.parseInt(existingPart);
            int newer = Integer.parseInt(newPart);
            if (newer > existing) {
                return isNewer;
            } else {
                isNewer = false;
            }
        } catch (Exception e) {
        }
        return isNewer;
    }

    /**
     * Reuses the single request built in onCreateView for every reload after a close or a failed
     * load.
     */
    private void reloadInterstitial() {
        if (null != interstitialAd) {
            interstitialAd.loadAd(adRequest);
        }
    }

    private void loadRewardedAd() {
        // Called again after each close or failed load, so a rewarded video is normally being
        // prepared for the next unlock.
        rewardedAd.loadAd(Constants.admobUnitId4, new AdRequest.Builder().build());
    }

    private void setClickListeners() {
        mHairClear.setOnClickListener(this);
        mHairDone.setOnClickListener(this);
        clearFragment.setOnClickListener(this);
    }

    private void setupStickerView() {
        stickerView.setBackgroundColor(Color.TRANSPARENT);
        stickerView.setLocked(false);
        stickerView.setShowIconsAndBorder(true, true);
        stickerView.setBringToFrontCurrentSticker(true);
        // Hides the selection after a drag or a delete, and shows it again when a sticker is
        // tapped.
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

    @Override
    public void onClick(View view) {
        // Selection is hidden before every click, so when the done action triggers the capture,
        // the sticker view is drawn without it.
        stickerView.setSelectionShown(false);
        stickerView.invalidate();
        switch (view.getId()) {
            case R.id.img_hair_clear:
                closeFragment();
                break;
            case R.id.img_hair_done:
                // Stays disabled until SaveHairTask finishes, which blocks a second save from
                // running while the first one is in progress.
                mHairDone.setEnabled(false);
                saveHair();
                break;
            case R.id.close_sticker_view:
                if (null != stickerView.getCurrentSticker()) {
                    Sticker currentSticker = stickerView.getCurrentSticker();
                    if (null != currentSticker && currentSticker instanceof Sticker) {
                        stickerView.remove(stickerView.getCurrentSticker());
                    }
                }
                break;
        }
    }

    /**
     * Tells the listener first, then removes this fragment; the same path runs for clear, for load
     * failures, for failed saves and, inline, for the back key.
     */
    private void closeFragment() {
        if (null != listener) {
            listener.onDismiss();
        }
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(HairFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(HairFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * AsyncTask.execute throws if the same task instance is reused, but a new instance is built on
     * each call; any exception closes the fragment.
     */
    private void saveHair() {//save stickerview and sticker
        try {
            new SaveHairTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
            closeFragment();
        }
    }

    /**
     * The positive button tries the rewarded video first, then an interstitial, and otherwise
     * shows a message. Whichever ad finishes unlocks categories[selectedIndex] through its
     * callback.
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
                                if (rewardedAd.isLoaded()) {
                                    // Returns without dismissing, so the dialog stays open while
                                    // the rewarded video runs.
                                    rewardedAd.show();
                                    return;
                                } else if (null != interstitialAd && interstitialAd.isLoaded()) {
                                    dialog.dismiss();
                                    showInterstitial();
                                    return;
                                } else {
                                    Toast.makeText(getActivity(), "No video to watch, try after sometime.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "Check your internet connection", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showInterstitial() {
        if (null != interstitialAd && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    private void hideProgress() {
        progressHud.dismiss();
    }

    /**
     * Shared by the save task: it is shown in onPreExecute and dismissed in onPostExecute, and it
     * cannot be cancelled by the user.
     */
    private void showProgress() {
        progressHud.setCancellable(false);
        progressHud.setLabel("Please wait...");
        progressHud.setDetailsLabel("");
        progressHud.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_hair, container, false);
        ButterKnife.bind(this, view);
        context= getActivity();
        progressHud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        // getArguments must be non-null, since srcPath and bodyType are read from it; a missing
        // path closes the fragment.
        srcPath = getArguments().getString("srcPath");
        if (null == srcPath) {
            closeFragment();
        }
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(Constants.admobUnitId2);
        // This interstitial is shown only from the unlock dialog, so its close counts as an unlock
        // for the last tapped category, followed by a reload for next time.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                reloadInterstitial();
                dbSource.unLockCategory(categories[selectedIndex].getCat_Id(), "");
                selectCategory(selectedIndex);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                reloadInterstitial();
            }
        });
        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        MobileAds.initialize(getActivity(), Constants.admobAppId);
        rewardedAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        rewardedAd.setRewardedVideoAdListener(this);

        loadRewardedAd();

        Bundle bundle = getArguments();
        String bodyTypeName = bundle.getString("bodyType");
        titleText.setText(bodyTypeName);
        try {
            // A failed load leaves sourceBitmap null, and the branch below then closes the
            // fragment.
            sourceBitmap = loadScaledBitmap(srcPath, screenWidth);
        } catch (Exception e) {
            e.printStackTrace();
            sourceBitmap = null;
        }
        closeSticker.setOnClickListener(this);
        setupStickerView();
        if (null != sourceBitmap) {
            mImageView.setImageBitmap(sourceBitmap);
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);
            // After each layout, the drawable's bounds are mapped through the image matrix, and
            // the sticker layer is sized to the rectangle the photo covers on screen. This is what
            // lets captureView scale that layer straight onto the source bitmap.
            mImageView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                RectF rectF = new RectF();
                rectF.right = mImageView.getDrawable().getIntrinsicWidth();
                rectF.bottom = mImageView.getDrawable().getIntrinsicHeight();
                mImageView.getImageMatrix().mapRect(rectF);
                stickerView.getLayoutParams().height = (int) (rectF.height());
                stickerView.getLayoutParams().width = (int) (rectF.width());
            });
        } else {
            closeFragment();
        }
        // Returning true consumes each touch on the photo, so the image view's own touch handling
        // does not run and the photo stays fixed under the sticker layer; any touch also clears
        // the sticker selection.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                stickerView.setSelectionShown(false);
                stickerView.invalidate();
                return true;
            }
        });
        compareHair.setOnTouchListener(this);
        stickerContainer.setOnClickListener(this);
        // Shown before the category request below so that request's callbacks find a dialog to
        // dismiss.
        showDownloadDialog();
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        hairListView.setLayoutManager(horizontalLayoutManager);
        hairListView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            @SuppressLint("WrongConstant")
            public void onItemClick(View view, int position) {
                // The position refers to stickerItems, which must match the adapter currently set
                // on this list.
                StickerItem sticker = stickerItems[position];
                byte[] imageBytes = dbSource.getImageByUrl(sticker.getActualitem_url());
                if (null != imageBytes) {
                    // With a sticker already placed, its drawable is swapped in place, keeping its
                    // position and scale and taking the current opacity. Otherwise the layer is
                    // cleared and one new sticker is centred, so the layer holds at most one
                    // sticker this way.
                    if (null != stickerView.getCurrentSticker()) {
                        Sticker currentSticker = stickerView.getCurrentSticker();
                        if (null != currentSticker && currentSticker instanceof Sticker) {
                            adjustLayout.setVisibility(View.VISIBLE);
                            stickerView.getCurrentSticker().setDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length)));
                            stickerView.getCurrentSticker().setAlpha(opacity);
                            stickerView.replace(stickerView.getCurrentSticker());
                            stickerView.invalidate();
                        }
                    } else {
                        stickerView.removeAllStickers();
                        stickerView.addSticker(new DrawableSticker(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length)), Gravity.CENTER));
                    }
                }
                // The adjust panel opens even when no bytes were found for the tapped item.
                adjustLayout.setVisibility(View.VISIBLE);
            }
        }));

        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        hairCatTexts.setLayoutManager(categoryLayoutManager);
        hairCatTexts.setItemAnimator(new DefaultItemAnimator());

        apiService = ApiClient.getClient().create(ApiInterface.class);
        // The request is only queued here; dbSource, which its callbacks use, is created and
        // opened on the lines that follow.
        apiService.getHairMasterJson().enqueue(masterCallback);
        dbSource = new DbDataSource(context);
        dbSource.openDatabase();

        stickerOpacitySeekbar.setOnSeekBarChangeListener(this);
        setClickListeners();
        return view;
    }

    /**
     * Shows the icon list and the first category's stickers, using cached stickers when there are
     * any and the network otherwise; unlike loadStickers, it does not compare against the category
     * count.
     */
    private void loadDefaultCategory() {
        if (null != categories && categories.length > 0) {
            MasterCategory category = categories[0];
            if (null != categories && categories.length > 0) {
                showCategories(categories);
            }
            StickerItem[] stickers = dbSource.getImagesByCatId(category.getCat_Id(), 3);
            if (null != stickers && stickers.length > 0) {
                stickerItems = stickers;
                HairStickerAdapter stickerAdapter = new HairStickerAdapter(stickerItems, context);
                hairListView.setVisibility(View.VISIBLE);
                hairListView.setAdapter(stickerAdapter);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else {
                stickerCall = apiService.getStickerMain(category.getCat_Id());
                stickerCall.enqueue(stickerCallback);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The stored opacity is offset by 50 from the seek bar, e.g. progress 100 stores 150. The
        // current sticker receives it, and it is reused when a tapped sticker replaces the
        // current one.
        opacity = progress + 50;
        if (null != stickerView.getCurrentSticker()) {
            Sticker currentSticker = stickerView.getCurrentSticker();
            if (null != currentSticker && currentSticker instanceof Sticker) {
                stickerView.getCurrentSticker().setAlpha(opacity);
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

    /**
     * Positions below Constants.defaultCount open at once. Higher ones open only if the database
     * marks them unlocked, and otherwise the unlock dialog is shown with the index kept in
     * selectedIndex.
     */
    @Override
    public void catagoryIconClicked(int position) {
        try {
            selectedIndex = position;
            int index = selectedIndex;
            if (selectedIndex >= Constants.defaultCount) {
                if (!dbSource.isCategoryLockStatusUnlocked(categories[selectedIndex].getCat_Id())) {
                    showUnlockDialog();
                } else {
                    selectCategory(index);
                }
            } else {
                selectCategory(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            // Handles the back key on ACTION_UP only, so each press dismisses once, and returns
            // true so the activity does not also handle it.
            view.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (null != listener) {
                        listener.onDismiss();
                    }
                    try {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(HairFragment.this).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        getActivity().getSupportFragmentManager().beginTransaction().remove(HairFragment.this).commitAllowingStateLoss();
                    }
                    return true;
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
        loadRewardedAd();
    }

    /**
     * Unlocks and loads the category that opened the dialog; it relies on selectedIndex not
     * changing while the video plays.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        dbSource.unLockCategory(categories[selectedIndex].getCat_Id(), "");
        selectCategory(selectedIndex);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    /**
     * Hides the sticker layer while the compare button is held so the plain photo shows, and
     * restores it on release. Returning true keeps the gesture, so ACTION_UP reaches this method.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                stickerView.setVisibility(View.INVISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                stickerView.setVisibility(View.VISIBLE);
                break;
        }
        return true;
    }


    /**
     * onImageSaved receives the saved file path after a successful save. onDismiss is called
     * on clear, back, or any failure to load or save.
     */
    public interface HairResultListener {
        void onImageSaved(String outputPath);
        void onDismiss();
    }

    /**
     * onPreExecute runs on the UI thread, doInBackground on a worker thread, and onPostExecute
     * back on the UI thread, in that order. The result is the saved file path, or null on any
     * failure.
     */
    private class SaveHairTask extends AsyncTask<Void, Void, String> {
        /**
         * Capture of the sticker layer, made on the UI thread and then consumed and recycled by
         * mergeBitmaps.
         */
        private Bitmap stickerBitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The sticker view is captured here, on the UI thread; doInBackground merges and saves.
            if (null != sourceBitmap) {
                stickerBitmap = captureView(stickerView);
            }
            showProgress();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return saveComposite(voids);
        }

        /**
         * Returns null when the source bitmap is missing or when the merge or save throws;
         * onPostExecute treats null as failure and closes.
         */
        private String saveComposite(Void[] params) {
            String outputPath = null;
            try {
                if (null != sourceBitmap) {
                    Bitmap composite = mergeBitmaps(sourceBitmap, stickerBitmap);
                    outputPath = saveBitmap(context, Constants.toolHair, 100, composite);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return outputPath;
        }

        @Override
        protected void onPostExecute(String outputPath) {
            super.onPostExecute(outputPath);
            // A detached fragment skips the listener calls and removal, and also the recycle
            // queued below.
            if (getActivity() == null) return;
            hideProgress();
            mHairDone.setEnabled(true);
            if (null != outputPath) {
                deliverResult(outputPath);
            } else {
                closeFragment();
            }
            // The source bitmap is recycled after every save attempt, so the fragment cannot save
            // again from it. The removal above is only queued, so the recycle is queued after it,
            // and the image view never draws the recycled bitmap.
            mImageView.post(() -> recycleBitmap(sourceBitmap));
        }
    }
}
