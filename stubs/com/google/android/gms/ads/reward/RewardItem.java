// Stand-in for AdMob's RewardItem (com.google.android.gms.ads.reward); never handed out.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
