package com.evnonex.stickerlib.syncdb;

import android.app.IntentService;
import android.content.Intent;

import com.evnonex.stickerlib.app_util.AppUtils;
import com.evnonex.stickerlib.db.DbDataSource;
import com.evnonex.stickerlib.model.BaseStickerMain;
import com.evnonex.stickerlib.model.StickerItem;

/**
 * Downloads the stickers of extra "sticker_main" (each item's actualitem_url and
 * previewthumb_url) and stores them in DbDataSource. A category is stored only whole, so the
 * stored count equals the category's count.
 */
public class StoreStickersService extends IntentService {

    public StoreStickersService() {
        super("StoreStickersService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        BaseStickerMain<?> stickerMain = (BaseStickerMain<?>) intent.getSerializableExtra("sticker_main");
        if (stickerMain == null || stickerMain.getItems() == null) return;
        StickerItem[] items = stickerMain.getItems();
        for (StickerItem item : items) {
            item.setImageBytes(AppUtils.downloadBytes(item.getActualitem_url()));
            item.setPreviewimageBytes(AppUtils.downloadBytes(item.getPreviewthumb_url()));
            if (item.getImageBytes() == null || item.getPreviewimageBytes() == null) return;
        }
        DbDataSource dbDataSource = new DbDataSource(this);
        dbDataSource.openDatabase();
        dbDataSource.insertStickers(stickerMain.getCat_id(), items);
    }
}
