/*
 * Wraps one SQLite file in typed reads and writes for the sticker store. Every instance takes the
 * application-wide Helper from getHelper and opens its connection lazily through db(), so a caller
 * that skips openDatabase still works. Writers that replace a whole set of rows (info, ads, one
 * category's images) delete and insert inside one transaction. The position column records array
 * order, so readers return rows in the order they were written. Categories are upserted by cat_id,
 * while url_images and unlocked are keyed tables that deleteImagesAndCategoryTable leaves alone.
 */
package com.evnonex.stickerlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evnonex.stickerlib.model.Ads_Model;
import com.evnonex.stickerlib.model.MasterCategory;
import com.evnonex.stickerlib.model.StickerItem;

import java.util.ArrayList;

/**
 * The sticker store's SQLite database: info (version of the stored master JSON), categories,
 * ads, images (a category's stickers with their image and preview bytes), url_images (banner and
 * icon bytes by URL) and unlocked (categories the user has unlocked).
 */
public class DbDataSource {
    private static final String DB_NAME = "stickers.db";
    private static final int DB_VERSION = 1;
    /**
     * Replaced only when a different application context asks for a helper; see getHelper.
     */
    private static Helper sharedHelper;

    /**
     * Null until openDatabase runs and again after closeDatabase; db() fills it on demand.
     */
    private SQLiteDatabase database;
    private final Helper helper;

    /**
     * Passes the application context on, so the shared helper is built on it rather than on the
     * caller's context.
     */
    public DbDataSource(Context context) {
        helper = getHelper(context.getApplicationContext());
    }

    // One helper per application, so the screens and the services share one connection.
    private static synchronized Helper getHelper(Context appContext) {
        // Compares by identity: the same application context reuses the helper, and any other
        // context builds a new one.
        if (sharedHelper == null || sharedHelper.context != appContext) {
            sharedHelper = new Helper(appContext);
        }
        return sharedHelper;
    }

    public void openDatabase() {
        // On the first open of the file, SQLiteOpenHelper runs Helper.onCreate here, so the tables
        // exist before any query.
        database = helper.getWritableDatabase();
    }

    /**
     * Lets go of this source; the shared connection stays open for the other users.
     */
    public void closeDatabase() {
        // Only the reference is dropped; a later call on this object reopens through db().
        database = null;
    }

    /**
     * Every query and write below goes through this.
     */
    private SQLiteDatabase db() {
        if (database == null) openDatabase();
        return database;
    }

    public String getVersionNameFromInfo() {
        try (Cursor c = db().rawQuery("SELECT version FROM info LIMIT 1", null)) {
            // Null when info is empty, that is, before updateInfoTable has run.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void updateInfoTable(int categoryCount, String type, String version) {
        ContentValues values = new ContentValues();
        values.put("category_count", categoryCount);
        values.put("type", type);
        values.put("version", version);
        // Delete and insert share one transaction, so info holds a single row and the LIMIT 1 read
        // in getVersionNameFromInfo sees the latest version.
        db().beginTransaction();
        try {
            db().delete("info", null, null);
            db().insert("info", null, values);
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    public void updateAdsTable(Ads_Model[] ads) {
        db().beginTransaction();
        try {
            db().delete("ads", null, null);
            // A null array just empties the table. position stores the array index that readAds
            // orders by, so the third ad gets position 2.
            for (int i = 0; ads != null && i < ads.length; i++) {
                ContentValues values = new ContentValues();
                values.put("position", i);
                values.put("package_id", ads[i].getPackage_id());
                values.put("name", ads[i].getName());
                values.put("description", ads[i].getDescription());
                values.put("icon_url", ads[i].getIcon_url());
                values.put("banner_url", ads[i].getBanner_url());
                db().insert("ads", null, values);
            }
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    /**
     * type needs an accessible no-argument constructor, and a reflection failure surfaces as
     * IllegalStateException. Returns an empty list, not null, when no ad is stored.
     */
    protected <A extends Ads_Model> ArrayList<A> readAds(Class<A> type) {
        ArrayList<A> ads = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT package_id, name, description, icon_url, banner_url FROM ads ORDER BY position ASC", null)) {
            while (c.moveToNext()) {
                A ad = type.newInstance();
                ad.setPackage_id(c.getString(0));
                ad.setName(c.getString(1));
                ad.setDescription(c.getString(2));
                ad.setIcon_url(c.getString(3));
                ad.setBanner_url(c.getString(4));
                ads.add(ad);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return ads;
    }

    /**
     * Clears categories and every stored sticker, while info, ads, url_images and unlocked stay.
     * Returns true whenever no exception is thrown.
     */
    public boolean deleteImagesAndCategoryTable() {
        db().beginTransaction();
        try {
            db().delete("images", null, null);
            db().delete("categories", null, null);
            db().setTransactionSuccessful();
            return true;
        } finally {
            db().endTransaction();
        }
    }

    /**
     * Upserts by cat_id: a stored category with the same id is replaced whole, and stored rows
     * absent from the array stay. A cat_id that appears twice in the array keeps the later entry
     * with its later position. A null array commits an empty transaction.
     */
    public void insertCategories(MasterCategory[] categories) {
        db().beginTransaction();
        try {
            for (int i = 0; categories != null && i < categories.length; i++) {
                MasterCategory category = categories[i];
                ContentValues values = new ContentValues();
                values.put("cat_id", category.getCat_Id());
                values.put("position", i);
                values.put("name", category.getName());
                values.put("count", category.getCount());
                values.put("lock", category.getLock());
                values.put("icon_url", category.getIcon_Image());
                values.put("banner_url", category.getBanner_Image());
                db().insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    /**
     * The stored categories in the master JSON's order; null when none is stored.
     */
    public MasterCategory[] getAllCategories() {
        try (Cursor c = db().rawQuery("SELECT cat_id, name, count, lock, icon_url, banner_url FROM categories ORDER BY position ASC", null)) {
            if (c.getCount() == 0) return null;
            // getCount sizes the array before the rows are walked, so each index i matches one row
            // in position order.
            MasterCategory[] categories = new MasterCategory[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                MasterCategory category = new MasterCategory();
                category.setCat_Id(c.getInt(0));
                category.setName(c.getString(1));
                category.setCount(c.getInt(2));
                category.setLock(c.getInt(3));
                category.setIcon_Image(c.getString(4));
                category.setBanner_Image(c.getString(5));
                categories[i] = category;
            }
            return categories;
        }
    }

    /**
     * Lock type of a stored category; 11 when the category is not stored.
     */
    public int getCategoryLockType(int catId) {
        try (Cursor c = db().rawQuery("SELECT lock FROM categories WHERE cat_id = ?", new String[]{String.valueOf(catId)})) {
            return c.moveToFirst() ? c.getInt(0) : 11;
        }
    }

    /**
     * Replaces the stored stickers of a category by the given ones, with their bytes.
     */
    public void insertStickers(int catId, StickerItem[] items) {
        db().beginTransaction();
        try {
            // Removing the old rows in the same transaction as the inserts means a re-store never
            // leaves the category with old and new stickers mixed.
            db().delete("images", "cat_id = ?", new String[]{String.valueOf(catId)});
            for (int i = 0; i < items.length; i++) {
                ContentValues values = new ContentValues();
                values.put("cat_id", catId);
                values.put("position", i);
                values.put("previewthumb_url", items[i].getPreviewthumb_url());
                values.put("actualitem_url", items[i].getActualitem_url());
                values.put("image", items[i].getImageBytes());
                values.put("preview", items[i].getPreviewimageBytes());
                db().insert("images", null, values);
            }
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    /**
     * The stored stickers of a category, with their bytes; null when none is stored. The second
     * argument (callers pass 3) is not used.
     */
    public StickerItem[] getImagesByCatId(int catId, int imageType) {
        return readImages(catId, StickerItem.class);
    }

    /**
     * Array.newInstance builds an array of the runtime class type, so the unchecked cast also
     * holds for subclasses of StickerItem. Each element is built reflectively and needs a
     * no-argument constructor.
     */
    protected <T extends StickerItem> T[] readImages(int catId, Class<T> type) {
        try (Cursor c = db().rawQuery("SELECT previewthumb_url, actualitem_url, image, preview FROM images WHERE cat_id = ? ORDER BY position ASC",
                new String[]{String.valueOf(catId)})) {
            if (c.getCount() == 0) return null;
            @SuppressWarnings("unchecked")
            T[] items = (T[]) java.lang.reflect.Array.newInstance(type, c.getCount());
            for (int i = 0; c.moveToNext(); i++) {
                T item = type.newInstance();
                item.setPreviewthumb_url(c.getString(0));
                item.setActualitem_url(c.getString(1));
                item.setImageBytes(c.getBlob(2));
                item.setPreviewimageBytes(c.getBlob(3));
                items[i] = item;
            }
            return items;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void saveImageForUrl(String url, byte[] bytes) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("bytes", bytes);
        // url is the primary key, so saving the same URL again overwrites its bytes.
        db().insertWithOnConflict("url_images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stored bytes of a sticker (by its actualitem_url) or of a banner or icon; null if none.
     */
    public byte[] getImageByUrl(String url) {
        if (url == null) return null;
        String[] args = {url};
        // Sticker rows are searched first, and only a row whose image is present counts. Otherwise
        // the banner and icon table answers with the same argument.
        try (Cursor c = db().rawQuery("SELECT image FROM images WHERE actualitem_url = ? AND image IS NOT NULL LIMIT 1", args)) {
            if (c.moveToFirst()) return c.getBlob(0);
        }
        try (Cursor c = db().rawQuery("SELECT bytes FROM url_images WHERE url = ?", args)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    public boolean isCategoryLockStatusUnlocked(int catId) {
        try (Cursor c = db().rawQuery("SELECT 1 FROM unlocked WHERE cat_id = ?", new String[]{String.valueOf(catId)})) {
            // Only the presence of a row is checked; the stored note is ignored.
            return c.moveToFirst();
        }
    }

    /**
     * Records the unlock of a category, stored or not; it outlives deleteImagesAndCategoryTable.
     */
    public void unLockCategory(int catId, String note) {
        ContentValues values = new ContentValues();
        values.put("cat_id", catId);
        values.put("note", note);
        // Replacing on the cat_id key makes a repeat unlock keep one row with the newer note.
        db().insertWithOnConflict("unlocked", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static class Helper extends SQLiteOpenHelper {
        /**
         * Kept so that getHelper can tell whether an existing helper belongs to the current
         * application context.
         */
        private final Context context;

        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only categories, url_images and unlocked have primary keys, which the
            // CONFLICT_REPLACE writes above rely on; the other tables take plain inserts.
            db.execSQL("CREATE TABLE info (version TEXT, category_count INTEGER, type TEXT)");
            db.execSQL("CREATE TABLE categories (cat_id INTEGER PRIMARY KEY, position INTEGER, name TEXT, count INTEGER, lock INTEGER, icon_url TEXT, banner_url TEXT)");
            db.execSQL("CREATE TABLE ads (position INTEGER, package_id TEXT, name TEXT, description TEXT, icon_url TEXT, banner_url TEXT)");
            db.execSQL("CREATE TABLE images (cat_id INTEGER, position INTEGER, previewthumb_url TEXT, actualitem_url TEXT, image BLOB, preview BLOB)");
            db.execSQL("CREATE TABLE url_images (url TEXT PRIMARY KEY, bytes BLOB)");
            db.execSQL("CREATE TABLE unlocked (cat_id INTEGER PRIMARY KEY, note TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
