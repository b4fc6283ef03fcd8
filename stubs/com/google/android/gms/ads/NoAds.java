// Stand-in for the ad network behind the AdMob SDK (com.google.android.gms.ads): no ad ever loads.
// Every load reports its failure on the main thread after a short delay, as a network without ads
// would; never synchronously, since several handlers reload at once on failure.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class NoAds {
    static final long DELAY_MILLIS = 300;

    private NoAds() {
    }

    public static void postFailure(Runnable failure) {
        new Handler(Looper.getMainLooper()).postDelayed(failure, DELAY_MILLIS);
    }
}
