// Stand-in for AdMob's NativeAppInstallAd (com.google.android.gms.ads.formats); never delivered.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

/**
 * Fewer getters than the SDK class, which also offers getImages.
 */
public abstract class NativeAppInstallAd extends NativeAd {
    public abstract VideoController getVideoController();

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract NativeAd.Image getIcon();

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
