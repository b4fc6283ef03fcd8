/*
 * Reads the sticker database through the base class's helpers but returns this package's model
 * types.
 */
package com.evnonex.global.stickers.db;

import android.content.Context;

import com.evnonex.global.stickers.model.Ads_Model;
import com.evnonex.global.stickers.model.StickerItem;

import java.util.ArrayList;

/**
 * The same database as stickerlib's DbDataSource, with the launcher's model classes.
 */
public class DbDataSource extends com.evnonex.stickerlib.db.DbDataSource {

    public DbDataSource(Context context) {
        super(context);
    }

    @Override
    public StickerItem[] getImagesByCatId(int catId, int imageType) {
        // Passing this package's StickerItem class makes the rows come back as launcher objects
        // instead of stickerlib ones.
        return readImages(catId, StickerItem.class);
    }

    public ArrayList<Ads_Model> getAdsInAscendingOrder() {
        // Ads are read the same way, as Ads_Model.
        return readAds(Ads_Model.class);
    }
}
