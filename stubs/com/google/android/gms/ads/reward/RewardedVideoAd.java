// Stand-in for AdMob's RewardedVideoAd (com.google.android.gms.ads.reward): no video ever loads;
// loadAd reports onRewardedVideoAdFailedToLoad on the main thread after a short delay,
// isLoaded() is false and show() does nothing, so ad-gated unlocks stay locked.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NoAds;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        final RewardedVideoAdListener current = listener;
        if (current != null) {
            NoAds.postFailure(() -> current.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
