/*
 * Runs the app's launch screen: a sticker carousel with page dots, a row that opens the photo
 * picker or the collage templates, a row of store links, and several ads. onCreate builds the
 * views, covers the screen with a loading overlay, and requests a splash interstitial. When that
 * ad closes or fails, the overlay goes away and checkFcmIntent may show a full-screen
 * cross-promotion dialog. A picked photo goes through the picker, onActivityResult, onImagesChosen
 * and a header check before EditorActivity starts. The pendingImage and pendingCollage flags tell
 * the permission callback which action to resume, and the adsLoaded and hasAppInstallAd flags tell
 * the exit dialog which preloaded native ad to show.
 */
package com.evnonex.bodystyleforman.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.electronics.templates.Activities.TemplateMainActivity;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.adapter.CarouselPagerAdapter;
import com.evnonex.bodystyleforman.adapter.TemplateAdapter;
import com.evnonex.bodystyleforman.notification.NotificationAlarmReceiver;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.util.RecyclerItemClickListener;
import com.photo.sharekit.Photoshare;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.MemoryPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * Implementing ImagePickerCallback makes this activity the picker's result target through
 * onImagesChosen and onError. Implementing CarouselPagerAdapter.PageChangeListener lets
 * onPageChanged move the selected dot under the carousel.
 */
public class LaunchActivity extends FileHandlerActivity implements ImagePickerCallback, CarouselPagerAdapter.PageChangeListener {

    /**
     * Index 0 is the write permission and index 1 the read permission. Both the photo action and
     * the collage action require both to be granted.
     */
    private static String[] storagePermissions = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    /**
     * Public and static, so code outside this class can read it. setupViewPager opens the pager on
     * this index and createPageDots marks the dot at the same index, so the two stay in step.
     * Index 2 is the third page.
     */
    public static int startPosition = 2;
    // The page drawn at full size when its fragment is made: the page the pager opens on.
    public static int currentPage = startPosition;
    private RecyclerView appsRecyclerView, stickersRecyclerView;
    private TemplateAdapter templateAdapter;
    public ViewPager viewPager;
    public CarouselPagerAdapter stickerPagerAdapter;
    int adOffset;
    private ImageView[] dotViews;
    private LinearLayout dotsContainer;
    private int pageCount;
    /**
     * Tells which native format the last AdMob load returned: true for app-install, false for
     * content. It only has meaning while adsLoaded is true.
     */
    boolean hasAppInstallAd;
    /**
     * Assigned in showSplashAd. The row click handlers, onKeyDown and onStop read its visibility,
     * so onCreate must call showSplashAd before any of those can run.
     */
    private RelativeLayout loadingLayout;
    ProgressDialog progressDialog;
    int sdkVersion;
    FrameLayout fragmentLayout;
    String[] appTitles, advertiseTitles, descriptions;
    LinearLayout templatesLayout, stickersLayout;
    /**
     * Set together with pendingCollage before a permission request, so that
     * onRequestPermissionsResult knows whether to reopen the picker or the collage screen once
     * access is granted.
     */
    private boolean pendingImage;
    private boolean pendingCollage;
    /**
     * Written to and read from the saved instance state under the key picker_path.
     */
    String pickerPath;
    private com.kbeanie.multipicker.api.ImagePicker imagePicker;
    String appPackage = "com.example.bodystyleforman";
    private LinearLayout adContainer, adView;
    Context context;
    LayoutInflater layoutInflater;

    /**
     * Both ads use the same unit id. The splash ad is shown as soon as it loads. The exit ad is
     * loaded at startup and reloaded each time it is closed, and openEditor shows it.
     */
    private InterstitialAd splashInterstitialAd, exitInterstitialAd;
    private NativeAd facebookNativeAd;

    private NativeAppInstallAd appInstallAd;
    private NativeContentAd contentAd;
    /**
     * Created on the first successful Facebook load only. The null check stops a later load from
     * adding a second AdChoices icon to the sponsor row.
     */
    private AdChoicesView adChoicesView = null;
    /**
     * Set by either AdMob native listener and cleared on a failed load. showExitDialog reads it to
     * decide whether to fill the ad slot.
     */
    boolean adsLoaded = false;
    TypedArray appImages, advertiseImages;
    private FirebaseAnalytics analytics;

    /**
     * Filled from the launch intent or a new intent. showFcmDialog reads both: the URL for the
     * banner image and the package name for the store link and the analytics event.
     */
    String packageNameFromFcm = null;
    String imageUrlFromFcm = null;
    private AdRequest adRequest;

    /**
     * Static, so it takes the context and view as arguments instead of using fields. adView must
     * contain the five ids looked up below. The layout uses the inherited static screenWidth and
     * screenHeight.
     */
    public static void populateFacebookAd(NativeAd nativeAd, View adView, final Context context) {

        ImageView nativeAdIcon = adView.findViewById(R.id.nativeAdIcon);
        TextView nativeAdTitle = adView.findViewById(R.id.nativeAdTitle);
        TextView nativeAdBody = adView.findViewById(R.id.nativeAdBody);
        MediaView nativeAdMedia = adView.findViewById(R.id.nativeAdMedia);
        Button nativeAdCallToAction = adView.findViewById(R.id.nativeAdCallToAction);

        // Setting the Text.
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());

        // Downloading and setting the ad icon.
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

        // Sizing the media view from the cover image.
        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
        // The cover's own pixel size gives the aspect ratio that the media view keeps at full
        // screen width.
        int width = adCoverImage.getWidth();
        int height = adCoverImage.getHeight();
        LinearLayout.LayoutParams params;
        // The cast to double comes before the division. With ints only, 1080 / 1200 would be 0 and
        // the height would collapse. Example: a 1200x628 cover on a 1080x1920 screen gives 1080 /
        // 1200 * 628 = 565.2, which becomes 565. That is below the cap of 1920 / 3 = 640, so 565
        // is kept. A 600x800 cover would give 1440 and be capped to 640.
        int imageHeight = (int) ((double) screenWidth / width * height);
        params = new LinearLayout.LayoutParams(screenWidth, Math.min(imageHeight, screenHeight / 3));
        nativeAdMedia.setLayoutParams(params);
        nativeAdMedia.setNativeAd(nativeAd);

        // Wire up the View with the native ad, the whole ad view will be clickable.
        nativeAd.registerViewForInteraction(adView);
    }


    /**
     * Each asset view is registered with the NativeAppInstallAdView before it is filled.
     * setNativeAd comes last, after every view has been assigned, so the SDK can track those views
     * for clicks and impressions.
     */
    private void populateAppInstallAd(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {

        VideoController videoController = nativeAppInstallAd.getVideoController();

        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });
        adView.setHeadlineView(adView.findViewById(R.id.popup_appinstall_headline_dialog));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The media view is a fixed fraction of screen height: 1920 / 3.5 = 548.57, which becomes
        // 548 pixels. The width wraps its content.
        layoutParams.height = (int) (screenHeight / 3.5f);
        com.google.android.gms.ads.formats.MediaView mediaView =
                adView.findViewById(R.id.popup_appinstall_image_dialog);
        mediaView.setLayoutParams(layoutParams);
        adView.setMediaView(mediaView);
        adView.setBodyView(adView.findViewById(R.id.popup_appinstall_body_dialog));
        adView.setCallToActionView(adView.findViewById(R.id.popup_appinstall_call_to_action_dialog));
        adView.setIconView(adView.findViewById(R.id.popup_appinstall_app_icon_dialog));
        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        adView.getCallToActionView().setVisibility(View.VISIBLE);
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
        // Binds the ad to the view only after the headline, body, media, call to action and icon
        // are in place.
        adView.setNativeAd(nativeAppInstallAd);

    }

    /**
     * Follows the same pattern as populateAppInstallAd for the content format. The ad image gets
     * the same 1/3.5 screen-height box, and the logo and image are optional assets.
     */
    private void populateContentAd(NativeContentAd nativeContentAd, NativeContentAdView adView) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.height = (int) (screenHeight / 3.5f);

        adView.findViewById(R.id.contentAdsImage_dialog).setLayoutParams(layoutParams);
        adView.setHeadlineView(adView.findViewById(R.id.contentAdsTitle_dialog));
        adView.setBodyView(adView.findViewById(R.id.contentAdsBody_dialog));
        adView.setImageView(adView.findViewById(R.id.contentAdsImage_dialog));
        adView.setCallToActionView(adView.findViewById(R.id.contentAction_dialog));
        adView.setLogoView(adView.findViewById(R.id.contentAdsLogo_dialog));

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        adView.getCallToActionView().setVisibility(View.VISIBLE);
        ((Button) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());

        com.google.android.gms.ads.formats.NativeAd.Image logoImage = nativeContentAd.getLogo();

        // A content ad may have no logo. In that case the logo view is removed from the layout
        // (GONE) instead of showing an empty box.
        if (logoImage == null) {
            adView.getLogoView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        // Only the first image is used. With an empty list the image view keeps whatever the
        // layout gives it.
        if (nativeContentAd.getImages().size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(nativeContentAd.getImages().get(0).getDrawable());
        }

        adView.setNativeAd(nativeContentAd);
    }

    private void openUrl(String packageUrl) {

        if (isNetworkAvailable()) {
            try {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(packageUrl));
                startActivity(browse);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Please Check Internet Connection..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The overlay is stretched to the full screen height before the ad request goes out. The
     * overlay blocks row taps and changes what the back key does until the ad's listener hides it.
     */
    private void showSplashAd() {

        loadingLayout = findViewById(R.id.ad_loading_layout);
        loadingLayout.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = loadingLayout.getLayoutParams();
        layoutParams.height = screenHeight;
        loadingLayout.setLayoutParams(layoutParams);

        splashInterstitialAd = new InterstitialAd(this);
        splashInterstitialAd.setAdUnitId(Constants.admobUnitId1);

        splashInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdClosed() {
                // Closing or failing both hide the overlay and then call checkFcmIntent. This way
                // a cross-promotion dialog never opens underneath the splash ad.
                loadingLayout.setVisibility(View.GONE);
                checkFcmIntent();

            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                loadingLayout.setVisibility(View.GONE);
                checkFcmIntent();

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                try {
                    // onStop sets the field to null. If the ad finishes loading after the screen
                    // has been left, this check skips showing it.
                    if (splashInterstitialAd != null && splashInterstitialAd.isLoaded()) {

                        splashInterstitialAd.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        adRequest = new AdRequest.Builder().build();
        splashInterstitialAd.loadAd(adRequest);
    }

    /**
     * Before API 23 permissions are granted at install time, so the method reports true without
     * asking the system.
     */
    private boolean hasPermission(String permission) {
        if (needsRuntimePermission()) {
            return (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    /**
     * The request code 187 is matched in onActivityResult. There, a RESULT_OK reply carrying
     * STORED_FILE_PATH is passed on to the share screen.
     */
    private void openTemplateMain() {
        Intent intent = new Intent(LaunchActivity.this, TemplateMainActivity.class);
        intent.putExtra("AD", "facebook");
        startActivityForResult(intent, 187);

    }

    private boolean isValidImage(String imagePath) {
        boolean isValid = true;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // An IOException, such as a missing file, is only printed. The method then falls through
        // to the size check, which rejects the path.
        try (FileInputStream in = new FileInputStream(imagePath)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With inJustDecodeBounds, only the header is read and no bitmap is allocated. A zero size
        // (missing file) or -1 (not an image) counts as invalid.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * The carousel is 2/5 of the screen height: 1920 / 2.5 = 768. The negative page margin is
     * screenWidth / 4 * 2 with integer division. On a 1080 screen that is 270 * 2 = 540, so
     * neighbouring pages are drawn 540 pixels into the current page's space and show at both
     * sides.
     */
    private void setupViewPager() {

        viewPager = findViewById(R.id.viewpager);
        dotsContainer = findViewById(R.id.viewPagerCountDots);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = (int) (screenHeight / 2.5f);
        viewPager.setLayoutParams(params);
        int pageMargin = screenWidth / 4 * 2;
        viewPager.setPageMargin(-pageMargin);
        TypedArray typedArray = getResources().obtainTypedArray(R.array.sticker_images);
        // The adapter is built with this activity and with the sticker image array. It is also
        // added as the pager's page-change listener, so it sees the same scroll events as the
        // pager.
        stickerPagerAdapter = new CarouselPagerAdapter(this, getSupportFragmentManager(), typedArray);
        viewPager.setAdapter(stickerPagerAdapter);
        stickerPagerAdapter.notifyDataSetChanged();
        viewPager.addOnPageChangeListener(stickerPagerAdapter);
        viewPager.setCurrentItem(startPosition);
        // Keeps three pages on each side of the current one alive. The overlapping neighbours are
        // then already built when they scroll into view.
        viewPager.setOffscreenPageLimit(3);
        createPageDots();
    }

    /**
     * Both toasts and the editor launch go through runOnUiThread. That runs them at once on the
     * main thread and posts them from any other thread. A null path and a file whose header cannot
     * be decoded get the same message.
     */
    private void handleImagePath(String filePath) {
        if (filePath != null) {
            if (!isValidImage(filePath)) {
                runOnUiThread(() ->
                        Toast.makeText(context, "Image format not supported..",
                                Toast.LENGTH_SHORT).show());
                return;
            }

            runOnUiThread(() -> openEditor(filePath));
        } else {
            runOnUiThread(() ->
                    Toast.makeText(context, "Image format not supported..",
                            Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Builds one unselected dot per adapter page, each with 4 pixel side margins, and then selects
     * the start page. Example: five pages give five dots, and the third one is selected.
     */
    private void createPageDots() {
        pageCount = stickerPagerAdapter.getCount();
        dotViews = new ImageView[pageCount];

        for (int i = 0; i < pageCount; i++) {
            dotViews[i] = new ImageView(this);
            dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 0, 4, 0);
            dotsContainer.addView(dotViews[i], params);
        }
        // startPosition is the page the pager opens on, so the adapter must supply
        // at least three pages or this throws.
        dotViews[startPosition].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
    }

    /**
     * Loads a Facebook native ad into the container on the main screen. On error the failure is
     * only logged and the container keeps its layout.
     */
    private void loadFacebookAd() {

        facebookNativeAd = new NativeAd(this, Constants.facebookPlacementId1);
        facebookNativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

                Log.e("facebook", "arg1:" + adError.getErrorMessage() + adError.getErrorCode());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores a callback for any ad object other than the one held in the field.
                if (facebookNativeAd == null || facebookNativeAd != ad) {
                    return;
                }
                adContainer.setBackgroundResource(R.drawable.fb_native_ad_bg);
                // inflate the ad layout into the ad container
                facebookNativeAd.unregisterView();
                // With a non-null root, inflate attaches the layout to adContainer and returns
                // adContainer itself. adView therefore refers to the container, and the id lookups
                // in populateFacebookAd search the newly attached children.
                adView = (LinearLayout) layoutInflater.inflate(R.layout.ad_unit_new,
                        adContainer);
                populateFacebookAd(facebookNativeAd, adView, context);

                LinearLayout logoLayout = adView.findViewById(R.id.adChoiceNSponsorLayout);
                if (adChoicesView == null) {
                    adChoicesView = new AdChoicesView(context, facebookNativeAd, true);
                    logoLayout.addView(adChoicesView, 0);

                }
                facebookNativeAd.setOnTouchListener(new View.OnTouchListener() {

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        }
                        return false;
                    }

                });

            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }
        });
        facebookNativeAd.loadAd();

    }

    /**
     * Builds a new dialog on each call and replaces the field. The dialog cannot be cancelled by
     * the user, so only dismissProgressDialog closes it.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Downloading file");
        progressDialog.setMessage("please wait.");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Called once from onCreate and again from the exit ad's onAdClosed, so a fresh ad is
     * requested after each showing.
     */
    private void loadInterstitialAd() {

        exitInterstitialAd.loadAd(new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build());
    }

    /**
     * Any exception is printed and swallowed. That includes a NullPointerException when no dialog
     * has been shown yet.
     */
    private void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True from API 23 upward, since LOLLIPOP_MR1 is API 22.
     */
    private boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * A single request that may return either an app-install ad or a content ad. Each listener
     * keeps its ad and sets the two flags that showExitDialog reads. A later success overwrites
     * the earlier flags, and a failure clears adsLoaded. Video creatives start muted.
     */
    private void loadNativeAds() {

        AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), Constants.admobUnitId5);

        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {

                adsLoaded = true;
                hasAppInstallAd = true;
                appInstallAd = nativeAppInstallAd;
            }
        });

        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd nativeContentAd) {

                adsLoaded = true;
                hasAppInstallAd = false;
                contentAd = nativeContentAd;

            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adsLoaded = false;
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());

    }

    void scheduleDailyNotification() {
        // Starts from the current time and sets 09:00:00 in the device's time zone. Milliseconds
        // are not reset, so they keep the current millisecond value.
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(System.currentTimeMillis());
        alarmTime.set(Calendar.HOUR_OF_DAY, 9);
        alarmTime.set(Calendar.MINUTE, 0);
        alarmTime.set(Calendar.SECOND, 0);
        // Once 09:00 has passed, the first alarm is at 09:00 tomorrow.
        if (alarmTime.getTimeInMillis() <= System.currentTimeMillis()) {
            alarmTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent alarmIntent = new Intent(this, NotificationAlarmReceiver.class);
        // Request code 100 and FLAG_UPDATE_CURRENT make every call produce the same PendingIntent
        // for NotificationAlarmReceiver. Only its extras would be updated.
        PendingIntent pendingIntent = PendingIntent.getBroadcast
                (this, 100, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Alarms are matched by their PendingIntent, and this one is built the same way each time
        // (code 100, same receiver). Calling this on every onCreate therefore replaces the daily
        // alarm instead of stacking a new one.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);

    }

    @Override
    public void onPageChanged(int page) {
        if (dotViews != null) {
            for (int i = 0; i < pageCount; i++) {
                dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
            }
            Log.i("LauncherAcitivity", "position is" + page);
            dotViews[page].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
        }
    }

    /**
     * Starts EditorActivity with the image path and the "dontcrop" flag. If the exit interstitial
     * has finished loading, it is shown right after the launch.
     */
    public void openEditor(String filePath) {

        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("imagePath", filePath);
        intent.putExtra("crop", "dontcrop");
        startActivity(intent);
        if (exitInterstitialAd.isLoaded()) {

            exitInterstitialAd.show();
        }

    }


    @Override
    public void onImagesChosen(List<ChosenImage> list) {

        try {
            String pickPath = list.get(0).getOriginalPath();
            dismissProgressDialog();
            handleImagePath(pickPath);

        } catch (Exception e) {
            dismissProgressDialog();
            Toast.makeText(this, "image format not supported", Toast.LENGTH_LONG)
                    .show();

        }
    }

    /**
     * Opens the picker only when both storage permissions are held. Otherwise it requests them
     * with code 100, and onRequestPermissionsResult resumes the pending action.
     */
    public void pickImage() {

        if (hasPermission(storagePermissions[0]) && hasPermission(storagePermissions[1])) {
            imagePicker.pickImage();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    100);
        }
    }

    @Override
    public void onError(String s) {
        dismissProgressDialog();
        Toast.makeText(this, s, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Both buttons close the dialog and finish the activity. Yes first opens a store search.
     * Because the dialog is cancelable, dismissing it another way keeps the activity running.
     */
    void showExitDialog() {
        final Dialog exitDialog = new Dialog(context, R.style.Theme_Dialog);
        try {
            exitDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
            exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        exitDialog.setContentView(R.layout.exit_confirm_dialog_layout);
        exitDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        exitDialog.setCancelable(true);
        TextView btnYes = exitDialog.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                openUrl("market://search?q=pub:Example Developer");
                LaunchActivity.this.finish();
            }
        });
        TextView btnNo = exitDialog.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                LaunchActivity.this.finish();
            }
        });

        NativeAdView adView;
        FrameLayout framelayout = exitDialog.findViewById(R.id.popup_adplaceholder_dialog);
        LinearLayout adholder = exitDialog.findViewById(R.id.layoutContainer_dialog);
        // The ad view is inflated without a parent and then becomes the placeholder's only child.
        // It takes the app-install or the content layout according to hasAppInstallAd.
        if (adsLoaded) {
            adholder.setVisibility(View.VISIBLE);
            if (hasAppInstallAd) {

                NativeAppInstallAdView appInstallAdView = (NativeAppInstallAdView) getLayoutInflater()
                        .inflate(R.layout.ad_app_install_popup_dialog, null);
                adView = appInstallAdView;
                populateAppInstallAd(appInstallAd, appInstallAdView);


            } else {

                NativeContentAdView contentAdView = (NativeContentAdView) getLayoutInflater()
                        .inflate(R.layout.native_content_ads_dialog, null);
                adView = contentAdView;
                populateContentAd(contentAd, contentAdView);
            }
            framelayout.removeAllViews();

            framelayout.addView(adView);
        }
        exitDialog.show();

    }

    /**
     * Runs after the splash ad closes or fails. A cross-promotion intent needs both extras, the
     * package name and the banner URL. Only then is the dialog shown and the package name saved
     * under appPackageNameFromFCM in the cross-promotion preferences.
     */
    void checkFcmIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            packageNameFromFcm = intent.getStringExtra(Constants.appPackageNameKey);
            imageUrlFromFcm = intent.getStringExtra(Constants.appBannerUrlKey);

            if (packageNameFromFcm != null && imageUrlFromFcm != null) {
                showFcmDialog();
                // store the package name from FCM in shared preferences
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(Constants.fcmCrossPromoPrefKey, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("appPackageNameFromFCM", packageNameFromFcm);
                editor.apply();
            }
        }

        Log.d("onCreate", "appPackageUrlFromFCM: " + packageNameFromFcm);
    }

    /**
     * Shows a full-screen, transparent dialog holding a promo banner. Tapping the banner opens the
     * promoted app's store page and logs a SELECT_CONTENT event.
     */
    void showFcmDialog() {
        final Dialog fcmInfoDialog = new Dialog(this,
                android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        fcmInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fcmInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // set the dialog window animation
        fcmInfoDialog.getWindow().getAttributes().windowAnimations = R.style.FCMDialogAnimation;

        fcmInfoDialog.setContentView(R.layout.launch_fcm_dialog);
        fcmInfoDialog.setCancelable(false);
        fcmInfoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fcmInfoDialog.setCancelable(true);

        final ImageView adClose = fcmInfoDialog
                .findViewById(R.id.ad_close);

        adClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fcmInfoDialog.dismiss();
            }
        });

        FrameLayout adholder;

        adholder = fcmInfoDialog.findViewById(R.id.layoutContainer_dialog);
        adholder.setVisibility(View.VISIBLE);

        final ImageView imageView = adholder.findViewById(R.id.image);

        // The banner box is 90% of the screen width wide and as tall as the screen width. Example:
        // 1080 - 1080 / 10 = 972 wide by 1080 high. The same numbers are passed to resize below.
        imageView.getLayoutParams().width = screenWidth - (screenWidth / 10);
        imageView.getLayoutParams().height = screenWidth;


        try {

            if (imageUrlFromFcm != null) {

                // NO_CACHE and NO_STORE make Picasso skip its memory cache when reading and not
                // store the result in it. The close icon is made visible whether the load succeeds
                // or fails.
                Picasso.with(this).load(imageUrlFromFcm)
                        .resize(screenWidth - (screenWidth / 10), screenWidth)
                        .placeholder(R.drawable.progress_animation)
                        .error(R.drawable.error)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(imageView, new com.squareup.picasso.Callback() {

                            @Override
                            public void onSuccess() {
                                adClose.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError() {
                                adClose.setVisibility(View.VISIBLE);
                            }
                        });
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageNameFromFcm)));
                    fcmInfoDialog.dismiss();

                    //analytics
                    try{
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, packageNameFromFcm);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "clicked");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");

                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        fcmInfoDialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The picker result is handed to the picker. The progress dialog stays up until
            // onImagesChosen() or onError() dismisses it.
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                showProgressDialog();
                // The picker is rebuilt with this activity as its callback if the field is null,
                // before submit hands it the returned data.
                if (imagePicker == null) {
                    imagePicker = new com.kbeanie.multipicker.api.ImagePicker(this);
                    imagePicker.setImagePickerCallback(this);

                }
                imagePicker.submit(data);
            }
        }

        // 187 is the request code used by openTemplateMain.
        if (requestCode == 187 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Toast.makeText(this, " " + data.getStringExtra("STORED_FILE_PATH"),
                        Toast.LENGTH_SHORT).show();
                // The data Uri is set only when the stored file exists. Otherwise the share screen
                // starts with no data.
                File file = new File(data.getStringExtra("STORED_FILE_PATH"));
                Uri outputFileUri = null;
                if (file.exists()) {

                    outputFileUri = Uri.fromFile(file);

                }
                Intent shareIntent = new Intent(LaunchActivity.this, Photoshare.class);
                shareIntent.setData(outputFileUri);
                startActivity(shareIntent);

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.second_screen);
        sdkVersion = android.os.Build.VERSION.SDK_INT;
        context = LaunchActivity.this;

        // When this activity is not the root of its task, this copy finishes without building ads,
        // the picker or the rows.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // Installs a VmPolicy built with no detections. That replaces any earlier policy, so the
        // file URI from Uri.fromFile in onActivityResult can go into an intent without the
        // platform's file-URI check.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        analytics = FirebaseAnalytics.getInstance(this);

        MobileAds.initialize(this, Constants.admobAppId);

        appImages = getResources().obtainTypedArray(R.array.apps_template_image);
        appTitles = getResources().getStringArray(R.array.apps_template_texView);
        descriptions = getResources().getStringArray(R.array.apps_template_desc);

        advertiseImages = getResources().obtainTypedArray(R.array.advertise_template_image);
        advertiseTitles = getResources().getStringArray(R.array.advertise_template_textView);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setupViewPager();

        adOffset = (int) (screenWidth - screenHeight / 1.045f);
        adOffset = 0;
        // Must run before the row listeners below can fire, because it assigns loadingLayout,
        // which they read.
        showSplashAd();

        // adContainer and layoutInflater are set before loadFacebookAd starts the request, so its
        // onAdLoaded callback finds them ready.
        adContainer = findViewById(R.id.nativeAdContainer);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        loadFacebookAd();
        scheduleDailyNotification();

        // Created here before any tap can reach openEditor, which calls isLoaded on it.
        exitInterstitialAd = new InterstitialAd(this);
        exitInterstitialAd.setAdUnitId(Constants.admobUnitId1);

        exitInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();
        loadNativeAds();

        imagePicker = new com.kbeanie.multipicker.api.ImagePicker(this);
        // Picker options are set once here. The callback receives onImagesChosen() on success and
        // onError() on failure.
        imagePicker.shouldGenerateThumbnails(false);
        imagePicker.shouldGenerateMetadata(false);
        imagePicker.setImagePickerCallback(this);

        appsRecyclerView = findViewById(R.id.recycler_view_apps);
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(LaunchActivity.this, LinearLayoutManager.HORIZONTAL, false);
        appsRecyclerView.setLayoutManager(horizontalLayoutManager);
        templatesLayout = findViewById(R.id.recycler_view_templates_lay);

        templateAdapter = new TemplateAdapter(this, appImages, appTitles, descriptions, "apps_templates");
        appsRecyclerView.setAdapter(templateAdapter);
        // Taps are ignored while the splash overlay is visible. Position 0 picks a photo. Position
        // 1 opens collages only above API 16 (JELLY_BEAN), so a device on API 16 gets the toast.
        // Other positions do nothing.
        appsRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context,
                (view, position) -> {
                    if (loadingLayout.getVisibility() == View.VISIBLE) {
                        return;

                    }
                    switch (position) {

                        case 0:
                            pendingImage = true;
                            pendingCollage = false;
                            pickImage();
                            break;

                        case 1:
                            pendingImage = false;
                            pendingCollage = true;

                            if (sdkVersion <= Build.VERSION_CODES.JELLY_BEAN) {

                                Toast.makeText(getApplicationContext(), "Collage supports From version 17", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (hasPermission(storagePermissions[0]) && hasPermission(storagePermissions[1])) {

                                openTemplateMain();
                            } else {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                        100);
                            }
                            break;
                    }
                }));

        View pickImageButton = findViewById(R.id.appImageViewBtn);
        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pendingImage = true;
                pendingCollage = false;
                pickImage();

            }
        });

        stickersRecyclerView = findViewById(R.id.recycler_view_stickers);
        LinearLayoutManager stickersLayoutManager
                = new LinearLayoutManager(LaunchActivity.this, LinearLayoutManager.HORIZONTAL, false);
        stickersRecyclerView.setLayoutManager(stickersLayoutManager);
        stickersLayout = findViewById(R.id.recycler_view_sticker_lay);

        templateAdapter = new TemplateAdapter(this, advertiseImages, advertiseTitles, descriptions, "advertise_templates");
        stickersRecyclerView.setAdapter(templateAdapter);
        // Positions 0 and 1 open fixed store URLs. Position 2 chooses between two store pages by
        // the label text shown in that item. Any other position returns without opening anything.
        stickersRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context,
                (view, position) -> {
                    if (loadingLayout.getVisibility() == View.VISIBLE) {
                        return;

                    }
                    String url;
                    switch (position) {

                        case 0:
                            url = Constants.marketPixelsUrl;
                            break;
                        case 1:
                            url = Constants.marketAuthorUrl;
                            break;

                        case 2:
                            TextView textView = view.findViewById(R.id.advertise_textView);
                            if (textView.getText().toString().equals("PicStun")) {

                                url = "market://details?id=com.example.videoonphoto";
                            } else {
                                url = "market://details?id=com.example.cookinggame";
                            }
                            break;
                        default:
                            return;
                    }
                    openUrl(url);
                }));

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            try {
                deleteRecursively(new File(Constants.picturesDirPath));
                deleteRecursively(new File(Constants.tempDirPath));
                deleteRecursively(new File(Constants.cropDirPath));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (loadingLayout.getVisibility() == View.GONE) {
                showExitDialog();
            } else {
                loadingLayout.setVisibility(View.GONE);
            }
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {

            if (extras.containsKey("type")) {
                String type = extras.getString("type");

                if (type.equals("test type")) {
                    Toast.makeText(this, extras.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }

            packageNameFromFcm = intent.getStringExtra(Constants.appPackageNameKey);
            imageUrlFromFcm = intent.getStringExtra(Constants.appBannerUrlKey);

            Log.d("onNewIntent", "appPackageNameFromFCM: " + packageNameFromFcm);

            if (packageNameFromFcm != null && imageUrlFromFcm != null) {
                // store the package name from FCM in shared preferences
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(Constants.fcmCrossPromoPrefKey, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("appPackageNameFromFCM", packageNameFromFcm);
                editor.apply();

                showFcmDialog();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:

                // Only the first result, the write permission, is checked. pendingImage takes
                // priority over pendingCollage.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (pendingImage) {
                        imagePicker.pickImage();
                    } else if (pendingCollage) {

                        openTemplateMain();
                    }

                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("picker_path")) {
                pickerPath = savedInstanceState.getString("picker_path");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("picker_path", pickerPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            loadingLayout.setVisibility(View.GONE);
            splashInterstitialAd = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
