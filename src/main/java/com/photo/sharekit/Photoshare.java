/*
 * Shows the picture passed as the launching intent's data Uri, shares it through a chooser for
 * ACTION_SEND, and loads a native ad into the ad slot. onCreate checks the Uri before any layout
 * is set; it then wires the share button and starts the ad load, whose listener fills the
 * container later.
 */
package com.photo.sharekit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.activities.LaunchActivity;
import com.evnonex.bodystyleforman.util.Constants;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.io.File;

/**
 * The share screen: shows the saved picture given as the intent's data Uri and sends it with
 * ACTION_SEND. A native ad for the placement in extra "NativeAdId" fills the ad slot when one
 * loads.
 */
public class Photoshare extends AppCompatActivity {

    /**
     * Read once in onCreate; the share click sends this same Uri, so it must stay set for the
     * activity's life.
     */
    private Uri imageUri;
    private NativeAd nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUri = getIntent().getData();
        // Only file Uris are checked for existence; other schemes pass through. Returning before
        // setContentView means no layout or ad is created for a missing picture.
        if (imageUri == null
                || ("file".equals(imageUri.getScheme()) && !new File(imageUri.getPath()).exists())) {
            Toast.makeText(this, "Image not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.photoshare);
        ImageView imageView = findViewById(R.id.share_image);
        imageView.setImageURI(imageUri);
        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/*");
                send.putExtra(Intent.EXTRA_STREAM, imageUri);
                startActivity(Intent.createChooser(send, "Share via"));
            }
        });
        loadNativeAd();
    }

    private void loadNativeAd() {
        String placementId = getIntent().getStringExtra("NativeAdId");
        final LinearLayout adContainer = findViewById(R.id.share_ad_container);
        // Falls back to the constant placement when the extra is absent.
        nativeAd = new NativeAd(this, placementId != null ? placementId : Constants.facebookPlacementId1);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                adContainer.removeAllViews();
                // Inflating with a parent attaches the layout and returns that parent, so adView
                // is the container itself.
                View adView = getLayoutInflater().inflate(R.layout.ad_unit_new, adContainer);
                LaunchActivity.populateFacebookAd(nativeAd, adView, Photoshare.this);
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }
        });
        nativeAd.loadAd();
    }
}
