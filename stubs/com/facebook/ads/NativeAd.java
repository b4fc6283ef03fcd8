// Stand-in for Facebook Audience Network's NativeAd (com.facebook.ads): no ad ever loads; loadAd
// reports onError (no fill) on the main thread after a short delay. The asset getters are empty.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {
    private AdListener adListener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the SDK, which fetches an ad for the placement, nothing is requested here; if no
     * listener was set beforehand, the call has no effect.
     */
    public void loadAd() {
        final AdListener listener = adListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> listener.onError(NativeAd.this,
                    new AdError(AdError.NO_FILL_ERROR_CODE, "No fill")), 300);
        }
    }

    public void unregisterView() {
    }

    public void registerViewForInteraction(View view) {
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    public abstract static class Image {
        public abstract int getWidth();

        public abstract int getHeight();
    }
}
