/*
 * Runs on the IntentService worker thread, so its blocking downloads stay off the main thread. For
 * each category it fetches the icon URL and then the banner URL, and saves each download that
 * succeeds. A failed download or a null URL is skipped without stopping the loop.
 */
package com.evnonex.stickerlib.syncdb;

import android.app.IntentService;
import android.content.Intent;

import com.evnonex.stickerlib.app_util.AppUtils;
import com.evnonex.stickerlib.db.DbDataSource;
import com.evnonex.stickerlib.model.BaseMasterJson;
import com.evnonex.stickerlib.model.MasterCategory;

/**
 * Downloads each category's icon and banner of extra "listCategory" and stores the bytes by URL.
 */
public class StoreIconBannerService extends IntentService {

    public StoreIconBannerService() {
        super("StoreIconBannerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        BaseMasterJson<?> masterJson = (BaseMasterJson<?>) intent.getSerializableExtra("listCategory");
        if (masterJson == null || masterJson.getCategories() == null) return;
        DbDataSource dbDataSource = new DbDataSource(this);
        dbDataSource.openDatabase();
        for (MasterCategory category : masterJson.getCategories()) {
            for (String url : new String[]{category.getIcon_Image(), category.getBanner_Image()}) {
                byte[] bytes = AppUtils.downloadBytes(url);
                // Only successful downloads are saved, so a failure leaves any earlier bytes for
                // that URL in place.
                if (bytes != null) dbDataSource.saveImageForUrl(url, bytes);
            }
        }
    }
}
