/*
 * Shows a sticker download screen with a native ad above a progress bar that is driven by a timed
 * counter. onCreate reads the views and the display size, then initAds starts the ad loader. Each
 * loader callback (an app-install ad, a content ad, or a load failure) calls simulateProgress, so
 * the count starts only once the ad request has settled. When the count reaches 100, the result
 * becomes RESULT_OK and the progress text turns into a tappable "Done" that closes the screen. The
 * cancel button closes the screen at any time.
 */
package com.evnonex.bodystyleforman.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.Constants;

import java.util.List;

public class DownloadStickerActivity extends FileHandlerActivity {
    /**
     * Both display fields are filled in onCreate before initAds runs, and both populate methods
     * read them to size the ad media. They are static, so every instance of this screen shares the
     * last measured values.
     */
    private static int displayHeight;
    private static int displayWidth;
    private Context context;
    FrameLayout adPlaceholder;
    LinearLayout adContainer;
    private LayoutInflater inflater;
    private ProgressBar progressBar;
    /**
     * The counting thread and the posted UI updates share this field. It is never reset, so a
     * second call to simulateProgress after it reached 100 skips the loop and only posts the
     * finished state.
     */
    private int progress = 0;
    /**
     * Created while the activity is being constructed on the main thread, so every runnable posted
     * through it runs where views may be touched.
     */
    private Handler handler = new Handler();
    private TextView progressText, statusText;
    private LinearLayout nativeAdContainer;
    private AdChoicesView adChoicesView = null;

    /**
     * Registers the app-install layout's child views as the ad's asset views, fills them from the
     * ad, and sizes the media view. setNativeAd runs last, after every asset view is in place.
     */
    private void populateAppInstallAd(NativeAppInstallAd nativeAppInstallAd,
                                      NativeAppInstallAdView adView) {
        VideoController videoController = nativeAppInstallAd.getVideoController();
        // Only forwards to the default onVideoEnd; nothing else reacts to the end of a video.
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Each asset view must be registered before its getter below can return it. The casts that
        // follow rely on the layout holding a TextView, a Button and an ImageView at these ids.
        adView.setHeadlineView(adView.findViewById(R.id.popup_appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.popup_appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.popup_appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.popup_appinstall_app_icon));

        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        adView.getCallToActionView().setVisibility(View.VISIBLE);
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());

        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

        //MediaView
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Media fills the full display width and the display height divided by 3.5. A 1080×1920
        // display gives 1080×548 px (1920 / 3.5 = 548.57, truncated).
        params.width = displayWidth;
        params.height = (int) (displayHeight / 3.5f);

        MediaView mediaView = adView.findViewById(R.id.popup_app_install_media);
        mediaView.setLayoutParams(params);
        adView.setMediaView(mediaView);
        // Comes after all asset views are set, so the ad view links the ad to them.
        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Follows the same steps for content ads: register the asset views, size the main image, fill
     * the texts, then attach the ad. The logo and the image are optional and are handled below.
     */
    private void populateContentAd(NativeContentAd nativeContentAd,
                                   NativeContentAdView adView) {

        adView.setHeadlineView(adView.findViewById(R.id.contentAdsTitle));
        adView.setBodyView(adView.findViewById(R.id.contentAdsBody));
        adView.setCallToActionView(adView.findViewById(R.id.contentAction));
        adView.setLogoView(adView.findViewById(R.id.contentAdsLogo));

        ImageView imageView = adView.findViewById(R.id.contentAdsImage);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Only the height changes; the width keeps what the layout declared. The ratio to display
        // height matches the app-install media.
        params.height = (int) (displayHeight / 3.5f);
        imageView.setLayoutParams(params);
        adView.setImageView(imageView);

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        adView.getCallToActionView().setVisibility(View.VISIBLE);
        ((Button) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());

        NativeAd.Image logoImage = nativeContentAd.getLogo();

        // A content ad without a logo hides the logo view instead of leaving an empty slot.
        if (logoImage == null) {
            adView.getLogoView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }
        List<NativeAd.Image> images = nativeContentAd.getImages();

        // Only the first image is shown. With an empty list, no drawable is set here.
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        adView.setNativeAd(nativeContentAd);
    }

    /**
     * 100 steps of 50 ms each, about 5 seconds in all. The counting runs off the main thread;
     * every view change is posted through the handler. The count stops once the screen is
     * destroyed.
     */
    private void simulateProgress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass increments, sleeps 50 ms, then posts. The posted runnable reads the
                // field when it runs, so it shows the latest count, which can be ahead of the
                // value at posting time.
                while (progress < 100 && !isDestroyed()) {
                    progress++;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop goes on with the next step.
                        e.printStackTrace();
                    }
                    // Update the progress bar
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                            progressText.setText(progress + " %");
                        }
                    });
                }
                // Posted once the loop ends for either reason, so the finished state is posted
                // even when destruction stopped the count early.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText("Downloded");
                        progressText.setText("Done");
                        // The text becomes clickable only here. Together with the "Done" check in
                        // onCreate's listener, this keeps a tap from closing the screen before the
                        // count ends.
                        progressText.setClickable(true);
                        // Because the result is set here, leaving by back or cancel after
                        // completion still reports RESULT_OK.
                        setResult(RESULT_OK);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a native ad loader for Constants.admobUnitId5 that accepts either an app-install ad
     * or a content ad. Both success paths and the failure path start the progress count, so the
     * screen completes with or without an ad.
     */
    private void loadAds() {
        AdLoader.Builder builder = new AdLoader
                .Builder(getApplicationContext(), Constants.admobUnitId5);

        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                adContainer.setVisibility(View.VISIBLE);
                NativeAppInstallAdView appInstallAdView = (NativeAppInstallAdView) getLayoutInflater()
                        .inflate(R.layout.ad_app_install_popup, null);
                populateAppInstallAd(appInstallAd, appInstallAdView);
                // Clearing the placeholder before adding keeps a single ad view in it.
                adPlaceholder.removeAllViews();
                adPlaceholder.addView(appInstallAdView);
                simulateProgress();
            }
        });

        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd contentAd) {
                NativeContentAdView contentAdView = (NativeContentAdView) getLayoutInflater()
                        .inflate(R.layout.ad_app_native_content_ads, null);
                adContainer.setVisibility(View.VISIBLE);
                populateContentAd(contentAd, contentAdView);
                // Same clearing as for app-install ads, so a content ad replaces whatever view was
                // there.
                adPlaceholder.removeAllViews();
                adPlaceholder.addView(contentAdView);
                simulateProgress();
            }
        });

        // Video ads start muted.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                simulateProgress();
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    void initAds() {
        // The SDK is initialized with the app id before loadAds builds and sends the request.
        MobileAds.initialize(DownloadStickerActivity.this, Constants.admobAppId);
        loadAds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_sticker);

        ImageButton cancel = findViewById(R.id.sticker_download_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        progressText = findViewById(R.id.sticker_download_progress);
        // The text stays unclickable until the counting thread finishes. The listener also checks
        // for "Done", so a tap closes the screen only after completion.
        progressText.setClickable(false);
        progressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressText.getText().toString().equals("Done")) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        statusText = findViewById(R.id.sticker_download_status);
        statusText.setText("Downloading");

        nativeAdContainer = findViewById(R.id.launchnativeAdContainer);

        progressBar = findViewById(R.id.download_progress_bar);

        inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        context = this;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Must run before initAds below, because the ad callbacks size their media from these
        // values.
        displayHeight = metrics.heightPixels;
        displayWidth = metrics.widthPixels;

        adPlaceholder = findViewById(R.id.popup_adplaceholder);
        adContainer = findViewById(R.id.layoutContainer);

        adChoicesView = null;


        initAds();
    }
}
