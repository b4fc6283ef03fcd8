/*
 * Checks the sticker store end to end against a local StickerServer: carousel pages opening their
 * category online and then from the database offline, lock types 0, 1 and 3 on the category
 * screen, and the editor tools that add stickers. Before each test the base URL in Constants is
 * pointed at the server, storage is granted and a grey input picture is written. After each test
 * the URL and files are put back, because Constants.stickerBaseUrl is static and one test appends
 * to it. Helpers open a category screen with a given lock type, read a promotion dialog's title
 * and mark packages as installed.
 */
package com.evnonex.bodystyleforman;

import static com.evnonex.bodystyleforman.TestSupport.field;
import static com.evnonex.bodystyleforman.TestSupport.idle;
import static com.evnonex.bodystyleforman.TestSupport.openEditor;
import static com.evnonex.bodystyleforman.TestSupport.runStartedServices;
import static com.evnonex.bodystyleforman.TestSupport.solid;
import static com.evnonex.bodystyleforman.TestSupport.tap;
import static com.evnonex.bodystyleforman.TestSupport.waitFor;
import static com.evnonex.bodystyleforman.TestSupport.waitTaskByTask;
import static com.evnonex.bodystyleforman.TestSupport.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnonex.bodystyleforman.activities.DetailedStickerAdsActivity;
import com.evnonex.bodystyleforman.activities.DownloadStickerActivity;
import com.evnonex.bodystyleforman.activities.EditorActivity;
import com.evnonex.bodystyleforman.activities.LaunchActivity;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.global.stickers.db.DbDataSource;
import com.evnonex.global.stickers.model.MasterCategory;
import com.evnonex.global.stickers.model.StickerItem;
import com.evnonex.stickerlib.api.ApiClient;
import com.evnonex.stickerlib.api.ApiInterface;
import com.evnonex.stickerlib.model.MasterJson;
import com.evnonex.stickerlib.syncdb.StoreMasterJsonAsyncTask;
import com.evnonex.stickerlib.ui.AccessoriesActivity;
import com.evnonex.stickerserver.StickerServer;
import com.kbeanie.multipicker.api.Picker;
import com.xiaopo.flying.sticker.StickerView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sticker store against the server stand-in: StickerServer.start() gives the port,
 * Constants.stickerBaseUrl points at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerStoreTest {
    /**
     * Captured when the test instance is built, before startServer changes it, so restore can put
     * back the value every test started from.
     */
    private final String defaultBaseUrl = Constants.stickerBaseUrl;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The picture handed to the picker in place of a gallery choice; written in startServer and
     * deleted in restore.
     */
    private final File input = new File(Constants.appDirPath, "sticker_input.png");

    @Before
    public void startServer() throws Exception {
        Constants.stickerBaseUrl = "http://127.0.0.1:" + StickerServer.start() + "/";
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        writePng(solid(300, 200, Color.GRAY), input);
    }

    @After
    public void restore() {
        Constants.stickerBaseUrl = defaultBaseUrl;
        input.delete();
        // Also removes temp.png from the temp folder, so no test finds another's leftover.
        new File(Constants.tempDirPath, "temp.png").delete();
    }

    @Test
    public void carouselPageOpensItsCategoryFromTheServerThenFromTheDatabaseOffline() throws Exception {
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Fragment page = null;
        // Picks the carousel fragment whose position argument is 2, the page the launcher opens
        // on.
        for (Fragment fragment : launcher.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments() != null && fragment.getArguments().getInt("position") == 2) page = fragment;
        }
        View pageImage = page.getView().findViewById(R.id.pagerImg);
        Intent opened = null;
        // Clicks start nothing until the page has its categories, so the loop retries after each
        // 1.1 s of looper time, up to 40 times, and stops at the first started activity.
        for (int i = 0; i < 40 && opened == null; i++) {
            idle(1100);
            pageImage.performClick();
            opened = shadowOf(launcher).getNextStartedActivity();
        }
        assertEquals(DetailedStickerAdsActivity.class.getName(), opened.getComponent().getClassName());
        // The page's category arrives as id 30 with lock type 3 and three stickers.
        assertEquals(30, opened.getIntExtra(Constants.catIdStickerKey, 0));
        assertEquals(3, opened.getIntExtra(Constants.catLockTypeKey, 0));
        assertEquals(3, opened.getIntExtra(Constants.stickerCountKey, 0));

        DetailedStickerAdsActivity screen = Robolectric.buildActivity(DetailedStickerAdsActivity.class, opened).setup().get();
        GridView grid = screen.findViewById(R.id.gridView);
        ImageView banner = screen.findViewById(R.id.bannerImageView);
        // Grid and banner fill asynchronously; the banner counts as loaded once its bitmap is 320
        // pixels wide.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        waitFor(() -> banner.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() == 320);
        // Items shown from the server carry no preview bytes.
        assertNull(((StickerItem) grid.getAdapter().getItem(0)).getPreviewimageBytes());
        // Running the services the screen started, for category 30, is what leaves stored stickers
        // for the offline pass to read back.
        runStartedServices(30);

        // offline, with the server out of reach: the stored stickers are shown
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // An unreachable base URL on top of no network means the second screen can only use the
        // database.
        Constants.stickerBaseUrl = "http://127.0.0.1:1/";
        DetailedStickerAdsActivity offline = Robolectric.buildActivity(DetailedStickerAdsActivity.class, opened).setup().get();
        GridView storedGrid = offline.findViewById(R.id.gridView);
        // Offline, the grid is already filled at setup without any waiting, its items carry stored
        // preview bytes and the hint is hidden.
        assertEquals(3, storedGrid.getAdapter().getCount());
        assertNotNull(((StickerItem) storedGrid.getAdapter().getItem(2)).getPreviewimageBytes());
        assertEquals(View.GONE, offline.findViewById(R.id.tvStickerHint).getVisibility());
    }

    @Test
    public void carouselPageWhoseCategoryTheServerNoLongerListsOpensNothing() throws Exception {
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Fragment page = launcher.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment.getArguments() != null && fragment.getArguments().getInt("position") == 2)
                .findFirst().get();
        // Waits until the page holds its category array, which is read through reflection.
        waitFor(() -> field(page, "categories") != null);
        MasterCategory[] categories = (MasterCategory[]) field(page, "categories");
        // Overwriting each entry with id 30 by the first entry drops the page's category from the
        // list, and the click must then start nothing.
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].getCat_Id() == 30) categories[i] = categories[0];
        }
        page.getView().findViewById(R.id.pagerImg).performClick();
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void freeCategoryAppliesToAPickedPhotoAndATappedStickerLandsOnIt() throws Exception {
        DetailedStickerAdsActivity screen = openCategory(25, 0);
        // Lock type 0 is free: the button says Free and goes straight to the picker.
        assertEquals("Free", ((Button) screen.findViewById(R.id.sticker_apply_btn)).getText().toString());
        screen.findViewById(R.id.sticker_apply_btn).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Picker.PICK_IMAGE_DEVICE, gallery.requestCode);
        // The picker start also sits in the plain started queue; taking it here leaves the peek
        // below to see only the editor.
        shadowOf(screen).getNextStartedActivity();

        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(input)));
        // The picked file is handled off the main thread, so the test waits until something has
        // been started.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent editorIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editorIntent.getComponent().getClassName());
        // The editor gets crop mode sticker and the category id, and the category screen finishes
        // behind it.
        assertEquals("sticker", editorIntent.getStringExtra("crop"));
        assertEquals(25, editorIntent.getIntExtra("sticker_category", 0));
        assertTrue(screen.isFinishing());

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, editorIntent).setup().get();
        GridView grid = editor.findViewById(R.id.main_sticker_grid);
        // In the editor the category's three stickers load into the sticker grid; tapping the
        // second one adds it to the picture as the current sticker.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        StickerView stickers = editor.findViewById(R.id.sticker_view);
        waitFor(() -> stickers.getCurrentSticker() != null);
        assertEquals(160, stickers.getCurrentSticker().getWidth());
    }

    @Test
    public void lockOneUnlocksThroughTheDownloadScreenAndStaysUnlocked() throws Exception {
        // Lock type 1 sends Apply to the download screen with request code 145 instead of the
        // picker.
        DetailedStickerAdsActivity screen = openCategory(2000, 1);
        screen.findViewById(R.id.sticker_apply_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DownloadStickerActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(145, request.requestCode);

        DownloadStickerActivity download = Robolectric.buildActivity(DownloadStickerActivity.class, request.intent).setup().get();
        TextView progress = download.findViewById(R.id.sticker_download_progress);
        // The progress label reads Done when the download ends, and tapping it finishes the
        // download screen with a result.
        waitFor(() -> "Done".contentEquals(progress.getText()));
        progress.performClick();
        assertTrue(download.isFinishing());
        // The download screen's result is relayed by hand to the category screen, which records
        // the unlock in the database.
        shadowOf(screen).receiveResult(request.intent, shadowOf(download).getResultCode(), shadowOf(download).getResultIntent());
        assertTrue(new DbDataSource(app).isCategoryLockStatusUnlocked(2000));

        // A fresh screen for the same category reads the unlock back: the button says Apply and
        // starts the picker.
        DetailedStickerAdsActivity again = openCategory(2000, 1);
        assertEquals("Apply", ((Button) again.findViewById(R.id.sticker_apply_btn)).getText().toString());
        again.findViewById(R.id.sticker_apply_btn).performClick();
        assertEquals(Picker.PICK_IMAGE_DEVICE, shadowOf(again).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void cancelledDownloadLeavesLockOneLocked() {
        DetailedStickerAdsActivity screen = openCategory(32, 1);
        screen.findViewById(R.id.sticker_apply_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        DownloadStickerActivity download = Robolectric.buildActivity(DownloadStickerActivity.class, request.intent).setup().get();
        // Cancelling yields a result without data; the category stays locked and Apply again goes
        // to the download screen.
        download.findViewById(R.id.sticker_download_cancel).performClick();
        shadowOf(screen).receiveResult(request.intent, shadowOf(download).getResultCode(), null);
        assertFalse(new DbDataSource(app).isCategoryLockStatusUnlocked(32));
        screen.findViewById(R.id.sticker_apply_btn).performClick();
        assertEquals(145, shadowOf(screen).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void lockThreeShowsTheFirstAdvertisedAppNotInstalledThenApplyGoesOn() throws Exception {
        // The ads come from the master JSON fetched synchronously and stored through
        // StoreMasterJsonAsyncTask; the test waits for its two ads to reach the database.
        MasterJson master = ApiClient.getClient().create(ApiInterface.class).getBeardMasterJson().execute().body();
        new StoreMasterJsonAsyncTask(app).execute(master);
        waitFor(() -> new DbDataSource(app).getAdsInAscendingOrder().size() == 2);

        // Lock type 3 offers the first advertised app not yet installed, checked anew on each
        // Apply, so installing Promo One moves the offer on to Promo Two.
        DetailedStickerAdsActivity screen = openCategory(30, 3);
        assertEquals("Promo One", promotionTitle(screen));
        installPackage("com.example.promo.one");
        assertEquals("Promo Two", promotionTitle(screen));
        screen.findViewById(R.id.sticker_apply_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Install closes the dialog and opens the advertised package's store page.
        dialog.findViewById(R.id.adsInstall).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=com.example.promo.two", shadowOf(screen).getNextStartedActivity().getDataString());

        // With every advertised app installed, Apply shows no promotion and starts the picker.
        installPackage("com.example.promo.two");
        screen.findViewById(R.id.sticker_apply_btn).performClick();
        assertEquals(Picker.PICK_IMAGE_DEVICE, shadowOf(screen).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void accessoriesAndTattoosReturnATappedStickerOntoThePicture() throws Exception {
        EditorActivity editor = openEditor(solid(300, 200, Color.GRAY));
        StickerView stickers = editor.findViewById(R.id.sticker_view);
        int[] buttons = {R.id.text_accessories, R.id.text_tattoo};
        String[] categories = {"Accessories", "Tattoos"};
        for (int i = 0; i < 2; i++) {
            // Each button opens AccessoriesActivity for a result, with its category name as an
            // extra.
            editor.findViewById(buttons[i]).performClick();
            ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
            assertEquals(AccessoriesActivity.class.getName(), request.intent.getComponent().getClassName());
            assertEquals(categories[i], request.intent.getStringExtra("category"));

            AccessoriesActivity picker = Robolectric.buildActivity(AccessoriesActivity.class, request.intent).setup().get();
            GridView grid = picker.findViewById(R.id.main_sticker_grid);
            waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
            // Tapping a sticker finishes the picker with RESULT_OK; its result intent is passed
            // back to the editor by hand, which adds the sticker to the picture.
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            waitFor(picker::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
            assertEquals(160, stickers.getCurrentSticker().getWidth());
            // Clearing the picture makes the current sticker in the next round the one just
            // returned.
            stickers.removeAllStickers();
        }
    }

    @Test
    public void absAndChestListTheirServerCategoriesAndATapAppliesTheSticker() throws Exception {
        EditorActivity editor = openEditor(solid(300, 200, Color.GRAY));
        int[] buttons = {R.id.text_abs, R.id.text_chest};
        int[] categories = {101, 100};
        for (int i = 0; i < 2; i++) {
            editor.findViewById(buttons[i]).performClick();
            // Each button shows a tool fragment in the edit container; the idle lets the
            // transaction commit and the list request start.
            idle(300);
            Fragment tool = editor.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout);
            RecyclerView list = tool.getView().findViewById(R.id.beard_recycler_view);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
            // Runs the services started for that category before tapping the first cell, which
            // puts a sticker on the tool's own sticker view.
            runStartedServices(categories[i]);
            idle(300);
            tap(list, 0);
            StickerView stickers = tool.getView().findViewById(R.id.beard_sticker_view);
            assertNotNull(stickers.getCurrentSticker());
            assertEquals(160, stickers.getCurrentSticker().getWidth());
            // Done removes the tool; the loop waits for the container to empty so the next button
            // gets a fresh fragment.
            tool.getView().findViewById(R.id.img_beard_done).performClick();
            waitFor(() -> editor.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout) == null);
        }
    }

    @Test
    public void absAndChestAnsweredWithAnErrorShowNoListAndTakeDownTheDownloadDialog() throws Exception {
        // Appending a path segment makes the abs and chest requests be answered with an error;
        // restore resets the URL after the test.
        Constants.stickerBaseUrl += "missing/";
        EditorActivity editor = openEditor(solid(300, 200, Color.GRAY));
        for (int button : new int[] {R.id.text_abs, R.id.text_chest}) {
            editor.findViewById(button).performClick();
            // Runs the pending transaction now, so findFragmentById returns the new tool without
            // idling.
            editor.getSupportFragmentManager().executePendingTransactions();
            Fragment tool = editor.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout);
            // The download dialog is read from the fragment's progressDialog field; the error
            // answer must dismiss it and leave the list invisible.
            Dialog download = (Dialog) field(tool, "progressDialog");
            waitTaskByTask(() -> !download.isShowing());
            assertEquals(View.INVISIBLE, tool.getView().findViewById(R.id.beard_recycler_view).getVisibility());
            // Clear closes the tool before the next button is tried.
            tool.getView().findViewById(R.id.img_beard_clear).performClick();
            idle(100);
        }
    }

    private DetailedStickerAdsActivity openCategory(int catId, int lock) {
        // Builds a category screen with the given id and lock type, three stickers and a banner
        // served from the current base URL, then runs 100 ms of posted work.
        Intent intent = new Intent(app, DetailedStickerAdsActivity.class)
                .putExtra(Constants.catIdStickerKey, catId)
                .putExtra(Constants.stickerBannerUriKey, Constants.stickerBaseUrl + "images/banner.png")
                .putExtra(Constants.stickerCountKey, 3)
                .putExtra(Constants.catLockTypeKey, lock);
        DetailedStickerAdsActivity screen = Robolectric.buildActivity(DetailedStickerAdsActivity.class, intent).setup().get();
        idle(100);
        return screen;
    }

    /** Taps Apply and returns the title of the promotion dialog it shows. */
    private String promotionTitle(DetailedStickerAdsActivity screen) {
        screen.findViewById(R.id.sticker_apply_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the dialog is up nothing has been started for a result, so the promotion stands in
        // front of the picker.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        String title = ((TextView) dialog.findViewById(R.id.adsTitle)).getText().toString();
        // Dismissed so that the next call's latest dialog is its own.
        dialog.dismiss();
        return title;
    }

    private void installPackage(String name) {
        // Registers the package with the shadow package manager, so from then on the screen's
        // installed-app checks see it.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
