// Stand-in for AdMob's NativeContentAd (com.google.android.gms.ads.formats); never delivered.
package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * Lacks the SDK's getAdvertiser and getVideoController getters.
 */
public abstract class NativeContentAd extends NativeAd {
    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract NativeAd.Image getLogo();

    public abstract List<NativeAd.Image> getImages();

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
