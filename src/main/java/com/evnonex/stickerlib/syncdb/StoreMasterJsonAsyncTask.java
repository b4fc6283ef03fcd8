/*
 * Writes each given master JSON to the database on the AsyncTask background thread: categories are
 * upserted, ads replaced, then the info row is written with its version.
 */
package com.evnonex.stickerlib.syncdb;

import android.content.Context;
import android.os.AsyncTask;

import com.evnonex.stickerlib.db.DbDataSource;
import com.evnonex.stickerlib.model.BaseMasterJson;

/**
 * Stores a master JSON's categories, ads and info (version) in DbDataSource.
 */
public class StoreMasterJsonAsyncTask extends AsyncTask<BaseMasterJson, Void, Void> {
    private final Context context;

    public StoreMasterJsonAsyncTask(Context context) {
        // Holds the application context so the running task keeps no Activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(BaseMasterJson... masterJsons) {
        DbDataSource dbDataSource = new DbDataSource(context);
        dbDataSource.openDatabase();
        for (BaseMasterJson<?> masterJson : masterJsons) {
            dbDataSource.insertCategories(masterJson.getCategories());
            dbDataSource.updateAdsTable(masterJson.getAds());
            // Info is written last, so the version is recorded only after categories and ads are
            // stored.
            dbDataSource.updateInfoTable(masterJson.getCategory_count(), masterJson.getType(), masterJson.getVersion());
        }
        return null;
    }
}
