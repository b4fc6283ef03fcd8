/*
 * Shows one sticker category's banner and sticker grid, and lets the user pick a device image to
 * open in the editor once the category is usable. onCreate reads the category from the intent and
 * the local database, then loadStickers fills the grid from cached rows or from the network
 * through stickerCallback. A grid tap or the apply button goes through handleApply, which checks
 * the lock type. The check may open a promo dialog, may start DownloadStickerActivity, or may call
 * pickImage. The picked image comes back through onActivityResult, the ImagePickerCallback methods
 * and handleImagePath, and openEditor then hands it to EditorActivity and finishes this screen.
 * The database helper is opened in onCreate and closed in onDestroy.
 */
package com.evnonex.bodystyleforman.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.global.stickers.adapter.StickerAdapter;
import com.evnonex.global.stickers.api.ApiClient;
import com.evnonex.global.stickers.api.ApiInterface;
import com.evnonex.global.stickers.app_util.AppUtils;
import com.evnonex.global.stickers.db.DbDataSource;
import com.evnonex.global.stickers.model.Ads_Model;
import com.evnonex.global.stickers.model.StickerItem;
import com.evnonex.global.stickers.model.StickerMain;
import com.evnonex.global.stickers.syncdb.StoreStickersService;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DetailedStickerAdsActivity extends FileHandlerActivity implements ImagePickerCallback {

    /**
     * Runtime permission request for the picker; only index 0, the write permission, is checked
     * before requesting and when reading the result.
     */
    private static String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private ImageView bannerImageView;
    private GridView stickerGrid;
    private Button applyButton;
    private DbDataSource dbDataSource;
    private TextView hintTextView;
    private Call<StickerMain> stickerCall;
    private ApiInterface apiInterface;
    /**
     * Defaults to 5, and onCreate overwrites it from the intent extra using the same default.
     */
    private int categoryId = 5;
    private ProgressDialog progressDialog;
    /**
     * Read from the database in onCreate; handleApply acts on 0, 1 and 3 and ignores any other
     * value.
     */
    private int lockType;
    private Context context;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    private com.kbeanie.multipicker.api.ImagePicker imagePicker;
    /**
     * Both the grid tap and the apply button run the same lock check, so tapping any sticker
     * counts as applying the category.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            handleApply();
        }

    };

    private View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleApply();
        }
    };
    /**
     * Debounce flag for pickImage: set on entry and cleared by a Handler 1000 ms later.
     */
    private boolean isRequesting = false;

    /**
     * Decides whether the user may pick an image now. Type 0 picks at once. Type 3 picks if the
     * category is unlocked or no promo dialog was needed. Type 1 picks only if the category is
     * unlocked, and otherwise opens DownloadStickerActivity. Any other type does nothing.
     */
    private void handleApply() {
        switch (lockType) {
            case 0:
                //no lock
                break;
            case 3:
                // locked category, unlocked through a promoted app
                if (!dbDataSource.isCategoryLockStatusUnlocked(categoryId)) {
                    // Returns false when every promoted app is installed or the ad list is empty,
                    // so the code falls through to pickImage even while the category is still
                    // locked.
                    if (showPromoDialogIfNeeded()) {
                        //promodialog is being shown
                        return;
                    }
                }
                break;
            case 1:
                // locked category, unlocked in DownloadStickerActivity
                if (!dbDataSource.isCategoryLockStatusUnlocked(categoryId)) {
                    //open Download activity
                    startActivityForResult(new Intent(this, DownloadStickerActivity.class), 145);
                    return;
                }
                break;
            default:
                return;
        }
        //if control flows till here then either category is already unlocked
        //or there is no lock means category is free
        pickImage();
    }

    /**
     * Retrofit callback for the network sticker fetch.
     */
    private Callback<StickerMain> stickerCallback = new Callback<StickerMain>() {
        @Override
        public void onResponse(Call<StickerMain> call, Response<StickerMain> response) {
            // The grid shows the response's items, and the whole StickerMain is handed to
            // StoreStickersService so later visits can read it from the database. Any exception
            // while binding is only printed.
            if (response != null) {
                try {
                    StickerMain stickerMain = response.body();
                    StickerItem[] items = stickerMain.getItems();
                    StickerAdapter adapter = new StickerAdapter(items, DetailedStickerAdsActivity.this);
                    stickerGrid.setVisibility(View.VISIBLE);
                    hintTextView.setVisibility(View.GONE);
                    stickerGrid.setAdapter(adapter);

                    //store the stickers in a background service

                    Intent serviceIntent = new Intent(DetailedStickerAdsActivity.this, StoreStickersService.class);
                    serviceIntent.putExtra("sticker_main", stickerMain);
                    startService(serviceIntent);


                    // progressDialog is created only by showProgressDialog, so it can still be
                    // null here.
                    if (progressDialog != null)
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Call<StickerMain> call, Throwable t) {
            // On a network failure the grid is hidden and the hint text is shown in its place.
            stickerGrid.setVisibility(View.INVISIBLE);
            hintTextView.setVisibility(View.VISIBLE);
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }


    };

    /**
     * Fills the banner and grid for a category, preferring the stickers cached in the database.
     * stickerCount is the count the caller expects, taken from the intent and defaulting to 0.
     */
    private void loadStickers(int categoryId, String categoryImageUrl, int stickerCount) {

        loadBanner(categoryImageUrl);

        StickerItem[] stickerItems = dbDataSource.getImagesByCatId(categoryId, 3);


        boolean isConnectedToInternet = AppUtils.isNetworkAvailable(this);


        // With && binding tighter than ||, the network fetch runs in two cases: when online with a
        // non-null cache whose length differs from stickerCount, or when the cache is null or
        // empty, whether online or not. For example, with 8 cached and 10 expected while online,
        // the stickers are fetched; with 8 cached while offline, the 8 cached ones are shown.
        if (isConnectedToInternet && stickerItems != null && stickerItems.length != stickerCount || stickerItems == null || stickerItems.length <= 0) {
            stickerCall = apiInterface.getStickerMain(categoryId);
            stickerCall.enqueue(stickerCallback);
        } else {
            StickerAdapter adapter = new StickerAdapter(stickerItems, this);
            hintTextView.setVisibility(View.GONE);
            stickerGrid.setVisibility(View.VISIBLE);
            stickerGrid.setAdapter(adapter);
            if (progressDialog != null)
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

        }
    }

    /**
     * Blocking dialog that cannot be dismissed by touching outside it or by pressing back; it is
     * shown while the picker processes a returned image.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(DetailedStickerAdsActivity.this);
        progressDialog.setTitle("Downloading file");
        progressDialog.setMessage("please wait.");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Swallows any exception, including a null progressDialog when an image callback arrives
     * without the dialog having been created.
     */
    private void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {

        }
    }

    /**
     * A second call within 1000 ms of the first returns without doing anything, which stops
     * repeated taps from launching the picker twice.
     */
    private void pickImage() {
        if (isRequesting) {
            return;
        }
        isRequesting = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isRequesting = false;
            }
        }, 1000);

        // On API 23 and later, without the write permission, the method asks for both permissions
        // and stops here. The pick resumes in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermission(storagePermissions[0])) {
                ActivityCompat.requestPermissions(this, storagePermissions, 100);
                return;
            }
        }
        imagePicker.pickImage();
    }

    /**
     * True from API 23 onward, the level at which permissions are granted at runtime.
     */
    private boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Code 100 matches the request made in pickImage. The picker opens only if the first
            // permission was granted; a denial does nothing.
            case 100: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //agar ye permission nhi di na to rehne do
                    imagePicker.pickImage();
                }
            }
            break;
        }


    }

    /**
     * Creates the interstitial and starts loading it. The listener reloads it with the same
     * request each time it is closed, so a loaded ad is ready for the next back press.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(Constants.admobUnitId2);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                reloadInterstitialAd();
            }
        });
        adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);

    }

    /**
     * Below API 23, permissions are granted at install time, so this reports true.
     */
    private boolean hasPermission(String permission) {
        if (isRuntimePermissionSupported()) {
            int res = ActivityCompat.checkSelfPermission(this, permission);
            return res == PackageManager.PERMISSION_GRANTED;
        } else
            return true;
    }

    /**
     * Must run before anything touches the view fields; onCreate calls it right after
     * setContentView.
     */
    private void bindViews() {
        bannerImageView = findViewById(R.id.bannerImageView);
        stickerGrid = findViewById(R.id.gridView);
        stickerGrid.setOnItemClickListener(itemClickListener);
        hintTextView = findViewById(R.id.tvStickerHint);
        applyButton = findViewById(R.id.sticker_apply_btn);
    }


    private void reloadInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Uses banner bytes stored in the database under this URL when present. Otherwise Picasso
     * loads the URL, bypassing its memory cache. An OutOfMemoryError while decoding is swallowed
     * and leaves the banner unchanged.
     */
    private void loadBanner(String bannerUrl) {
        try {
            byte[] bannerBytes = dbDataSource.getImageByUrl(bannerUrl);
            // use the cached banner if the db has it, else load it from the url
            if (bannerBytes != null) {
                Bitmap b = BitmapFactory.decodeByteArray(bannerBytes, 0, bannerBytes.length);
                bannerImageView.setImageBitmap(b);
            } else {
                Picasso
                        .with(this)
                        .load(bannerUrl)
                        .placeholder(R.drawable.place_holder)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .error(R.drawable.error)
                        .into(bannerImageView);
            }
        } catch (OutOfMemoryError ex) {

        }
    }

    /**
     * Does nothing if the ad has not finished loading, so a back press can pass without showing an
     * ad.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * The editor launch and the error toasts are posted with runOnUiThread, so they run on the
     * main thread whatever thread the picker callback uses. A null path and an unreadable image
     * get the same message.
     */
    private void handleImagePath(final String imagePath) {
        if (imagePath != null) {
            if (isValidImage(imagePath)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openEditor(imagePath);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DetailedStickerAdsActivity.this.getApplicationContext(), "Image format not supported..", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DetailedStickerAdsActivity.this, "Image format not supported..", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Thumbnail and metadata generation are turned off, since only the chosen image's original
     * path is used.
     */
    private void initImagePicker() {
        imagePicker = new com.kbeanie.multipicker.api.ImagePicker(this);
        imagePicker.shouldGenerateThumbnails(false);
        imagePicker.shouldGenerateMetadata(false);
        imagePicker.setImagePickerCallback(this);
    }

    private boolean isValidImage(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image header, so no pixel memory is allocated for the check. A zero width
        // or height (missing file) or -1 (not an image) is treated as not an image.
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(imagePath)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        return true;

    }

    /**
     * Walks the ads in the order the database returns them and shows a dialog for the first one
     * whose package is not installed. It stops after that one and returns true, and it returns
     * false when no ad qualifies.
     */
    private boolean showPromoDialogIfNeeded() {
        ArrayList<Ads_Model> ads = dbDataSource.getAdsInAscendingOrder();
        boolean isDialogShowing = false;
        if (ads != null) {
            if (ads.size() > 0) {
                for (int i = 0; i < ads.size(); i++) {
                    boolean isInstalled = AppUtils.isPackageInstalled(ads.get(i).getPackage_id(), getPackageManager());
                    if (!isInstalled) {
                        //it is not installed
                        final Ads_Model adObject = ads.get(i);
                        // show dialog
                        final Dialog adOpenDialog = new Dialog(DetailedStickerAdsActivity.this);
                        adOpenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        adOpenDialog.setContentView(R.layout.global_promotion_ad);
                        adOpenDialog.show();

                        TextView title = adOpenDialog.findViewById(R.id.adsTitle);
                        title.setText(adObject.getName());

                        TextView desc = adOpenDialog.findViewById(R.id.adsDesc);
                        desc.setText(adObject.getDescription());

                        ImageView icon = adOpenDialog.findViewById(R.id.adsIcon);
                        ImageView banner = adOpenDialog.findViewById(R.id.adsBanner);

                        Picasso.with(DetailedStickerAdsActivity.this).load(adObject.getIcon_url())
                                .placeholder(R.drawable.place_holder)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(icon);


                        Picasso.with(DetailedStickerAdsActivity.this).load(adObject.getBanner_url())
                                .placeholder(R.drawable.place_holder)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(banner);

                        Button installButton = adOpenDialog.findViewById(R.id.adsInstall);
                        installButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String packageId = adObject.getPackage_id();
                                // The package and this category are stored together before leaving
                                // the app.
                                AppUtils.storePromotionalAppPackageAndCatID(DetailedStickerAdsActivity.this, packageId, categoryId);
                                try {
                                    // The market: URI needs an app that handles it; if starting it
                                    // throws, the Play Store web page is opened instead. The
                                    // dialog is dismissed either way.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
                                } catch (Exception e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
                                } finally {
                                    adOpenDialog.dismiss();
                                }
                            }
                        });

                        isDialogShowing = true;
                        break; //no need to check next app install
                    }
                }
            }
        }
        return isDialogShowing;
    }

    /**
     * The path is sent under both "image_path" and "imagePath", together with the crop mode and
     * the category. The activity then finishes, so going back from the editor does not return
     * here.
     */
    public void openEditor(String imagePath) {
        String[] editOptions = new String[]{"ADJUST", "FILTERS", "TEXT", "STICKERS", "CROP", "ROTATE", "FOCUS"};
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("editOptions", editOptions);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("crop", "sticker");
        intent.putExtra("sticker_category", categoryId);
        startActivity(intent);
        finish();
        //finish activity
    }


    /**
     * Only the first chosen image is used. An empty list or any other exception ends in a toast,
     * and the progress dialog is closed on both paths.
     */
    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        String filePath = null;
        try {
            filePath = list.get(0).getOriginalPath();
            dismissProgressDialog();
            handleImagePath(filePath);
        } catch (Exception ex) {
            dismissProgressDialog();
            Toast.makeText(this, "image format not supported", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onError(String error) {
        dismissProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 145 is the DownloadStickerActivity result. onResume runs afterwards and turns the button
        // label to "Apply" once the unlock is recorded.
        if (requestCode == 145 && resultCode == RESULT_OK) {
            dbDataSource.unLockCategory(categoryId, "");
        } else if (requestCode == Picker.PICK_IMAGE_DEVICE && resultCode == RESULT_OK) {
            // The progress dialog opened here is closed by onImagesChosen() on success or onError() on error.
            showProgressDialog();
            // If the picker field is null, a new picker is built with this activity as the
            // callback so that submit has somewhere to deliver the result.
            if (imagePicker == null) {
                imagePicker = new com.kbeanie.multipicker.api.ImagePicker(this);
                imagePicker.setImagePickerCallback(this);
            }
            imagePicker.submit(data);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, so the ad is shown as this activity is finishing.
        showInterstitialAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailed_sticker_ads_activity);
        context = this;
        bindViews();


        initImagePicker();
        loadInterstitialAd();

        // The API client and the database must exist before the lock type lookup and loadStickers
        // below use them.
        apiInterface = ApiClient.getClient().create(ApiInterface.class);

        dbDataSource = new DbDataSource(this);
        dbDataSource.openDatabase();

        categoryId = getIntent().getIntExtra(Constants.catIdStickerKey, 5);
        String categoryImageUrl = getIntent().getStringExtra(Constants.stickerBannerUriKey);
        int stickerCount = getIntent().getIntExtra(Constants.stickerCountKey, 0);

        lockType = dbDataSource.getCategoryLockType(categoryId);
        // When the database reports type 11, the lock type comes from the intent extra instead,
        // and defaults to 1 when the extra is absent.
        if (lockType == 11) {
            //ye service k through ni aaya, bahr se aaya h
            //toh lock type nhi pta, wo intent k through le lo
            lockType = getIntent().getIntExtra(Constants.catLockTypeKey, 1);
        }

        applyButton.setOnClickListener(applyClickListener);

        loadStickers(categoryId, categoryImageUrl, stickerCount);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbDataSource != null) {
            dbDataSource.closeDatabase();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so the label follows unlocks made while another screen was on
        // top.
        if (!dbDataSource.isCategoryLockStatusUnlocked(categoryId)) {
            applyButton.setText("Free");
        } else {
            applyButton.setText("Apply");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
