// Stand-in for AdMob's native ad base (com.google.android.gms.ads.formats.NativeAd); no ad loads,
// so no instance is ever made.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
