/*
 * Exercises the editor's Hair and Beard sticker tools against a local StickerServer, reached by
 * pointing Constants.stickerBaseUrl at it before each test and back afterwards. Each test opens an
 * editor on a flat gray picture and opens a tool through openTool, which waits until the category
 * row and the sticker list each hold three items, then drives taps, dialogs and the Done button.
 * Results are read from the shown and saved pictures, from toasts and dialogs, and from the
 * sticker database the tools fill, which is also how the offline fallback and the version refresh
 * are checked. Pointing the base URL at port 1 of the loopback address models a server that is
 * down, and a path under the server's URL brings error answers.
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnonex.bodystyleforman.activities.EditorActivity;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.stickerlib.db.DbDataSource;
import com.evnonex.stickerlib.model.MasterCategory;
import com.evnonex.stickerlib.model.StickerItem;
import com.evnonex.stickerserver.StickerServer;
import com.xiaopo.flying.sticker.StickerView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Hair and Beard tools against the sticker server stand-in: categories, stickers,
 * opacity, close, Done, the unlock gate and the database fallback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HairBeardTest {
    /**
     * Background of every picture; assertBlend uses the same 128 per channel, so the two must
     * change together.
     */
    private static final int GRAY = Color.rgb(128, 128, 128);
    /** Per tool: the editor button, category row, sticker list, sticker view, opacity bar, Done. */
    private static final int[] HAIR = {R.id.text_hair, R.id.hair_category_recycler_view, R.id.hair_recycler_view,
            R.id.hair_sticker_view, R.id.hair_intensity_seekbar, R.id.img_hair_done};
    private static final int[] BEARD = {R.id.text_Beard, R.id.beard_category_recycler_view, R.id.beard_recycler_view,
            R.id.beard_sticker_view, R.id.beard_intensity_seekbar, R.id.img_beard_done};

    /**
     * Taken when the instance is built, so restore can put back the URL that the tests override.
     */
    private final String defaultBaseUrl = Constants.stickerBaseUrl;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that tests can switch back to the running server after pointing elsewhere.
     */
    private String serverUrl;

    @Before
    public void startServer() throws Exception {
        // start returns the port the server listens on, which is built into a loopback URL.
        serverUrl = "http://127.0.0.1:" + StickerServer.start() + "/";
        Constants.stickerBaseUrl = serverUrl;
        // Grants both storage permissions, so the tools are not held up by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void restore() {
        Constants.stickerBaseUrl = defaultBaseUrl;
        // Removes the pictures written during the test; delete on a missing file just returns
        // false.
        for (String name : new String[] {"temp", Constants.toolHair, Constants.toolBeard}) {
            new File(Constants.tempDirPath, name + ".png").delete();
        }
    }

    @Test
    public void hairPutsAStickerAtTheChosenOpacityOnThePictureAndSavesHairPng() throws Exception {
        // 301 is the category whose stickers runStartedServices stores and applySticker reads
        // back.
        applySticker(HAIR, 301, Constants.toolHair);
    }

    @Test
    public void beardPutsAStickerAtTheChosenOpacityOnThePictureAndSavesBeardPng() throws Exception {
        applySticker(BEARD, 201, Constants.toolBeard);
    }

    @Test
    public void aLockedCategoryAsksForAVideoAndStaysLockedWithoutOneWhileTheFreeOnesOpen() throws Exception {
        for (int[] tool : new int[][] {HAIR, BEARD}) {
            EditorActivity editor = openEditor(solid(300, 200, GRAY));
            Fragment fragment = openTool(editor, tool);
            RecyclerView categories = fragment.getView().findViewById(tool[1]);
            RecyclerView list = fragment.getView().findViewById(tool[2]);
            // The adapter is kept so the test can tell later whether the sticker list was rebuilt.
            RecyclerView.Adapter<?> first = list.getAdapter();

            // The category at position Constants.defaultCount must bring up the unlock dialog,
            // which is checked by its title.
            categories.getLayoutManager().findViewByPosition(Constants.defaultCount).performClick();
            idle(100);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(editor.getString(R.string.unlock_title), dialog.getTitleView().getText().toString());
            // Accepting with no video available must show the toast and close the dialog.
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            idle(1000);
            assertEquals("No video to watch, try after sometime.", ShadowToast.getTextOfLatestToast());
            assertFalse(dialog.isShowing());
            // The lock of id 303 is read for Hair and that of 203 for Beard; it must still be
            // locked, and the list must keep its adapter, so no stickers were switched in.
            assertFalse(new DbDataSource(app).isCategoryLockStatusUnlocked(tool == HAIR ? 303 : 203));
            assertSame(first, list.getAdapter());

            // Position 1 opens without a dialog; waitFor returns once the list has a new adapter.
            categories.getLayoutManager().findViewByPosition(1).performClick();
            waitFor(() -> list.getAdapter() != first);
        }
    }

    @Test
    public void withTheServerDownCategoriesAndStickersComeFromTheDatabaseElseTheToolCloses() throws Exception {
        // With the base URL at port 1, opening Hair must show the no-connection toast, close the
        // tool and bring back the editor's bottom bar.
        Constants.stickerBaseUrl = "http://127.0.0.1:1/";
        EditorActivity editor = openEditor(solid(300, 200, GRAY));
        editor.findViewById(R.id.text_hair).performClick();
        waitFor(() -> "No internet Connection".equals(ShadowToast.getTextOfLatestToast()));
        idle(100);
        assertNull(editor.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.edit_bottom_layout).getVisibility());

        Constants.stickerBaseUrl = serverUrl;
        Fragment online = openTool(editor, HAIR);
        // Back online, running the started services for 301 fills the database; the test waits for
        // categories and a version name before Clear closes the tool.
        runStartedServices(301);
        DbDataSource db = new DbDataSource(app);
        waitFor(() -> db.getAllCategories() != null && db.getVersionNameFromInfo() != null);
        online.getView().findViewById(R.id.img_hair_clear).performClick();
        idle(100);

        Constants.stickerBaseUrl = "http://127.0.0.1:1/";
        // Offline again, the tool must build its lists from the stored rows, so tapping the first
        // sticker places one on the sticker view.
        Fragment offline = openTool(editor, HAIR);
        RecyclerView list = offline.getView().findViewById(R.id.hair_recycler_view);
        tap(list, 0);
        assertNotNull(((StickerView) offline.getView().findViewById(R.id.hair_sticker_view)).getCurrentSticker());
    }

    @Test
    public void anErrorAnswerIsAFailedRequestAndTakesDownTheDownloadDialog() throws Exception {
        // A path under the server's URL that the server answers with errors.
        String errors = serverUrl + "missing/";
        EditorActivity editor = openEditor(solid(300, 200, GRAY));
        Constants.stickerBaseUrl = errors;
        for (int[] tool : new int[][] {HAIR, BEARD}) {
            // Each tool must fail like an unreachable server: the tool closes, the toast shows and
            // the last dialog is no longer showing.
            editor.findViewById(tool[0]).performClick();
            editor.getSupportFragmentManager().executePendingTransactions();
            waitTaskByTask(() -> editor.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout) == null);
            assertEquals("No internet Connection", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }

        // With the categories stored, a tapped category's stickers are answered with an error.
        Constants.stickerBaseUrl = serverUrl;
        DbDataSource db = new DbDataSource(app);
        // One online opening of Hair stores the categories, so the later error answers hit only
        // the per-category sticker request.
        openTool(editor, HAIR).getView().findViewById(R.id.img_hair_clear).performClick();
        waitFor(() -> db.getAllCategories() != null && db.getVersionNameFromInfo() != null);
        Constants.stickerBaseUrl = errors;
        for (int[] tool : new int[][] {HAIR, BEARD}) {
            editor.findViewById(tool[0]).performClick();
            editor.getSupportFragmentManager().executePendingTransactions();
            Fragment fragment = editor.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout);
            RecyclerView categories = fragment.getView().findViewById(tool[1]);
            // The row still fills with the three stored categories despite the error URL.
            waitTaskByTask(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() == 3);
            idle(300);
            categories.getLayoutManager().findViewByPosition(1).performClick();
            // progressDialog is read by reflection; it must show while the sticker request runs,
            // then close after the error, leaving the sticker list INVISIBLE.
            Dialog download = (Dialog) field(fragment, "progressDialog");
            assertTrue(download.isShowing());
            waitTaskByTask(() -> !download.isShowing());
            assertEquals(View.INVISIBLE, fragment.getView().findViewById(tool[2]).getVisibility());
            // Clear closes each tool, so the next loop pass opens it afresh.
            fragment.getView().findViewById(tool == HAIR ? R.id.img_hair_clear : R.id.img_beard_clear).performClick();
            idle(100);
        }
    }

    @Test
    public void aNewerBuildRefreshesOnlyTheAdsAndANewerMajorVersionRebuildsTheStoredCategories() throws Exception {
        // This DbDataSource comes from the global stickers package; the assertions expect it to
        // see what the Hair tool writes.
        com.evnonex.global.stickers.db.DbDataSource db = new com.evnonex.global.stickers.db.DbDataSource(app);
        MasterCategory stale = new MasterCategory();
        stale.setCat_Id(999);
        // Seeds one stale category, id 999, and an info row with version v_1_0, which differs from
        // the v_1_1 the tool ends with only in its last part.
        db.insertCategories(new MasterCategory[] {stale});
        db.updateInfoTable(1, "hair", "v_1_0");
        EditorActivity editor = openEditor(solid(300, 200, GRAY));
        Fragment fragment = openTool(editor, HAIR);
        // After opening, the version is v_1_1 and two ads are stored, but the stale category is
        // still first: a change in the last part refreshes the ads and keeps the categories.
        assertEquals("v_1_1", db.getVersionNameFromInfo());
        assertEquals(2, db.getAdsInAscendingOrder().size());
        assertEquals(999, db.getAllCategories()[0].getCat_Id());
        fragment.getView().findViewById(R.id.img_hair_clear).performClick();
        idle(100);

        // A stored version that differs from v_1_1 in its first part makes the tool rebuild the
        // categories: waitFor ends when the first one is 301, and exactly three are stored.
        db.updateInfoTable(1, "hair", "v_0_1");
        openTool(editor, HAIR);
        waitFor(() -> db.getAllCategories() != null && db.getAllCategories()[0].getCat_Id() == 301);
        assertEquals(3, db.getAllCategories().length);
        assertEquals("v_1_1", db.getVersionNameFromInfo());
    }

    /**
     * Opens the tool, stores the first category's stickers, taps one, closes it, taps another,
     * sets the opacity slider to 100 and presses Done: the saved picture shows the sticker blended
     * at the slider's opacity, 100 + 50, and the editor shows the saved picture.
     */
    private void applySticker(int[] tool, int catId, String name) throws Exception {
        EditorActivity editor = openEditor(solid(300, 200, GRAY));
        Fragment fragment = openTool(editor, tool);
        // Stores the stickers of catId, which the check at the end reads back from the database.
        runStartedServices(catId);
        RecyclerView list = fragment.getView().findViewById(tool[2]);
        StickerView stickers = fragment.getView().findViewById(tool[3]);

        // Tapping item 0 places a sticker; the close button must leave no current sticker.
        tap(list, 0);
        assertNotNull(stickers.getCurrentSticker());
        fragment.getView().findViewById(R.id.close_sticker_view).performClick();
        assertNull(stickers.getCurrentSticker());

        tap(list, 1);
        assertNotNull(stickers.getCurrentSticker());
        ((SeekBar) fragment.getView().findViewById(tool[4])).setProgress(100);
        fragment.getView().findViewById(tool[5]).performClick();
        // The saved file is read only after the tool's fragment is gone.
        waitFor(() -> editor.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout) == null);

        File saved = new File(Constants.tempDirPath, name + ".png");
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        // The second argument is 3; index 1 is taken as the sticker tapped at list position 1.
        StickerItem item = new DbDataSource(app).getImagesByCatId(catId, 3)[1];
        Bitmap sticker = BitmapFactory.decodeByteArray(item.getImageBytes(), 0, item.getImageBytes().length);
        // The sticker's centre colour is compared with the picture's centre, where the placed
        // sticker is expected, while corner pixel (2, 2) must stay plain gray.
        int colour = sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2);
        int centre = result.getPixel(result.getWidth() / 2, result.getHeight() / 2);
        assertBlend(colour, 150, centre);
        assertEquals(GRAY, result.getPixel(2, 2));

        Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.edit_imageview)).getDrawable()).getBitmap();
        // The shown bitmap must keep the 300 by 200 ratio of 1.5 within 0.02, so from 1.48 to
        // 1.52, even if it was scaled for display.
        assertEquals(result.getWidth() / (float) result.getHeight(), shown.getWidth() / (float) shown.getHeight(), 0.02f);
        assertBlend(colour, 150, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    /** The sticker colour at alpha over the gray picture, each channel within 3. */
    private static void assertBlend(int colour, int alpha, int actual) {
        int[] shifts = {16, 8, 0};
        for (int shift : shifts) {
            // Over-blend per channel with integer division; red 255 at alpha 150 gives (38250 +
            // 13440) / 255 = 202, and the actual value may differ by up to 3.
            int expected = (((colour >> shift) & 0xFF) * alpha + 128 * (255 - alpha)) / 255;
            assertEquals(expected, (actual >> shift) & 0xFF, 3);
        }
    }

    /** Clicks the tool's editor button and waits for its category row and first stickers. */
    private static Fragment openTool(EditorActivity editor, int[] tool) throws Exception {
        editor.findViewById(tool[0]).performClick();
        // The pause lets the fragment transaction run and its requests start before the views are
        // looked up.
        idle(300);
        Fragment fragment = editor.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout);
        RecyclerView categories = fragment.getView().findViewById(tool[1]);
        RecyclerView list = fragment.getView().findViewById(tool[2]);
        // Polls until both adapters report three items, the count the server and the database give
        // in these tests.
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() == 3
                && list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // One more pause after the lists fill, before the caller taps items.
        idle(300);
        return fragment;
    }
}
