package com.evnonex.global.stickers.app_util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * stickerlib's AppUtils (isNetworkAvailable) plus the promotion helpers of the category screen.
 */
public class AppUtils extends com.evnonex.stickerlib.app_util.AppUtils {
    private static final String PROMOTION_PREF = "promotional_app_pref";

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Remembers which category an advertised app was opened for (package -> category id).
     */
    public static void storePromotionalAppPackageAndCatID(Context context, String packageName, int catId) {
        context.getSharedPreferences(PROMOTION_PREF, Context.MODE_PRIVATE).edit().putInt(packageName, catId).apply();
    }
}
