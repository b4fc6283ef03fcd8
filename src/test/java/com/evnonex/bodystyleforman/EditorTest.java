/*
 * Drives EditorActivity under Robolectric with native graphics. Each test feeds it a generated
 * picture and checks what the editor shows, writes and starts. opened() requires the fitted
 * picture's left edge to be red and its right edge blue, so the pictures it sees are red beside
 * blue. Files a test writes are registered through created(). After each test they are deleted
 * along with temp.png and Rotate.png, so no test inherits the editor's working files. Screens
 * started for a result are read back with shadowOf, and the rotate test feeds a second activity's
 * result back to the editor.
 */
package com.evnonex.bodystyleforman;

import static com.evnonex.bodystyleforman.TestSupport.halves;
import static com.evnonex.bodystyleforman.TestSupport.idle;
import static com.evnonex.bodystyleforman.TestSupport.openEditor;
import static com.evnonex.bodystyleforman.TestSupport.solid;
import static com.evnonex.bodystyleforman.TestSupport.tapInWindow;
import static com.evnonex.bodystyleforman.TestSupport.waitForBackground;
import static com.evnonex.bodystyleforman.TestSupport.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnonex.bodystyleforman.activities.EditorActivity;
import com.evnonex.bodystyleforman.activities.LaunchActivity;
import com.evnonex.bodystyleforman.activities.RotateActivity;
import com.evnonex.bodystyleforman.util.Constants;
import com.photo.sharekit.Photoshare;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.StickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The editor: opening it, the category rows, save and share, rotate, back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * Files a test writes itself. cleanUp deletes each one, whether or not it was ever written.
     */
    private final List<File> created = new ArrayList<>();

    @After
    public void cleanUp() {
        for (File file : created) {
            file.delete();
        }
        // tempDirPath is joined by plain concatenation, so it must end with a separator. These are
        // the working copies left in that directory.
        for (String name : new String[] {"temp", "Rotate"}) {
            new File(Constants.tempDirPath + name + ".png").delete();
        }
    }

    @Test
    public void opensFromTheLauncherTheEraserAndTheStickerScreen() throws Exception {
        // The launcher route: after openEditor the editor must have written temp.png in the temp
        // directory as its working copy.
        EditorActivity fromLauncher = opened(openEditor(halves(300, 200, Color.RED, Color.BLUE)));
        assertTrue(new File(Constants.tempDirPath + "temp.png").exists());
        assertFalse(fromLauncher.isFinishing());

        File erased = created(new File(Constants.appDirPath, "editor_erased.png"));
        writePng(halves(300, 200, Color.RED, Color.BLUE), erased);
        // The eraser route passes the picture as the intent's data URI with crop mode "crop", not
        // as an imagePath extra.
        Intent eraser = editorIntent("crop").setData(Uri.fromFile(erased));
        opened(Robolectric.buildActivity(EditorActivity.class, eraser).setup().get());

        // The sticker route passes a file path and sticker category 3. The editor must show the
        // sticker fragment and its floating done button, and the button must hide the holder
        // again.
        Intent sticker = editorIntent("sticker").putExtra("imagePath", erased.getPath()).putExtra("sticker_category", 3);
        EditorActivity stickers = opened(Robolectric.buildActivity(EditorActivity.class, sticker).setup().get());
        assertNotNull(stickers.getSupportFragmentManager().findFragmentById(R.id.sticker_fragment_holder));
        assertEquals(View.VISIBLE, stickers.findViewById(R.id.floating_sticker_frag_done).getVisibility());
        stickers.findViewById(R.id.floating_sticker_frag_done).performClick();
        assertEquals(View.GONE, stickers.findViewById(R.id.sticker_fragment_holder).getVisibility());
    }

    @Test
    public void anUnreadableFileGivesTheToastAndFinishes() throws Exception {
        // Registered but never written, so the editor is given a path to a file that does not
        // exist.
        File broken = created(new File(Constants.appDirPath, "editor_broken.png"));
        Intent intent = editorIntent("dontcrop").putExtra("imagePath", broken.getPath());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        assertEquals("Unsupported file...", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());

        // a file from the eraser that holds no picture
        File text = created(new File(Constants.appDirPath, "editor_text.png"));
        text.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        // Clears the first toast so the next assertion can only pass on a toast raised by the
        // eraser route.
        ShadowToast.reset();
        Intent eraser = editorIntent("crop").setData(Uri.fromFile(text));
        EditorActivity fromEraser = Robolectric.buildActivity(EditorActivity.class, eraser).setup().get();
        assertEquals("Unsupported file...", ShadowToast.getTextOfLatestToast());
        assertTrue(fromEraser.isFinishing());
    }

    @Test
    public void categoryWordsSwitchTheToolRowsAndTheirHighlight() throws Exception {
        EditorActivity editor = openEditor(halves(300, 200, Color.RED, Color.BLUE));
        // Density turns the 10 dp offset below into pixels. For example, at density 2 the tap
        // lands 20 px above the icon's bottom edge.
        float density = editor.getResources().getDisplayMetrics().density;
        // rows[i] and icons[i] belong to the same category, so the loop can check each pair by
        // index.
        int[] rows = {R.id.edit_bottom_body_layout, R.id.edit_bottom_adjust_layout, R.id.edit_bottom_stickers_layout};
        int[] icons = {R.id.img_edit_category_body, R.id.img_edit_category_adjust, R.id.img_edit_category_stickers};
        int active = ContextCompat.getColor(editor, R.color.activeColor);
        int inactive = ContextCompat.getColor(editor, R.color.deactiveColor);
        // Visits adjust, then stickers, then body. Each tap moves away from the row shown before
        // it, and the last one returns to the first category.
        for (int chosen : new int[] {1, 2, 0}) {
            // a tap on the word under the icon reaches the icon
            View icon = editor.findViewById(icons[chosen]);
            tapInWindow(icon, icon.getWidth() / 2f, icon.getHeight() - 10 * density);
            idle();
            // Exactly the chosen row is VISIBLE and the others INVISIBLE, not GONE. Only the
            // chosen icon carries the active colour in SRC_IN mode.
            for (int i = 0; i < rows.length; i++) {
                assertEquals(i == chosen ? View.VISIBLE : View.INVISIBLE, editor.findViewById(rows[i]).getVisibility());
                assertEquals(new PorterDuffColorFilter(i == chosen ? active : inactive, PorterDuff.Mode.SRC_IN),
                        ((ImageView) editor.findViewById(icons[i])).getColorFilter());
            }
        }
    }

    @Test
    public void shareSavesThePictureWithItsStickersAndStartsPhotoshare() throws Exception {
        EditorActivity editor = openEditor(solid(300, 200, Color.RED));
        StickerView stickers = editor.findViewById(R.id.sticker_view);
        // A green 40×40 sticker at the centre, so the saved picture can be checked for green at
        // its middle.
        stickers.addSticker(new DrawableSticker(new BitmapDrawable(editor.getResources(), solid(40, 40, Color.GREEN)), Gravity.CENTER));

        editor.findViewById(R.id.btn_share).performClick();
        // Saving runs in the background, so the started share activity can be read only after it
        // finishes.
        waitForBackground();

        ShadowActivity.IntentForResult share = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Photoshare.class.getName(), share.intent.getComponent().getClassName());
        // The share screen is started for a result with request code 51.
        assertEquals(51, share.requestCode);
        File saved = created(new File(share.intent.getData().getPath()));
        // The file lands in a folder named after the app at the external storage root. Its name is
        // 36 characters of hex digits and dashes.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Constants.appName), saved.getParentFile());
        assertTrue(saved.getName().matches("[0-9a-f-]{36}\\.png"));

        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        View container = editor.findViewById(R.id.stickerContainer);
        // The saved width equals stickerContainer's width, so the laid-out container is saved, not
        // the bare picture.
        assertEquals(container.getWidth(), result.getWidth());
        assertEquals(Color.GREEN, result.getPixel(result.getWidth() / 2, result.getHeight() / 2));
        RectF image = shownRect(editor);
        // Three pixels inside the picture's left edge, at its vertical middle, the red picture
        // must show beside the sticker.
        assertEquals(Color.RED, result.getPixel((int) image.left + 3, (int) image.centerY()));
    }

    @Test
    public void rotateTurnsTheWorkingPictureCutToTheSquareFrame() throws Exception {
        EditorActivity editor = openEditor(halves(300, 200, Color.RED, Color.BLUE));
        // Kept so the turned picture's size can be compared with the fitted one.
        Bitmap before = shown(editor);
        editor.findViewById(R.id.text_rotate).performClick();
        // The rotate screen is asked for with request code 69. Its intent is then used to build
        // RotateActivity directly.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(69, request.requestCode);

        RotateActivity rotate = Robolectric.buildActivity(RotateActivity.class, request.intent).setup().get();
        rotate.findViewById(R.id.rotate_turn).performClick();
        rotate.findViewById(R.id.rotate_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(rotate).getResultCode());
        // Hands the rotate screen's result back to the editor as its onActivityResult would
        // receive it.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(rotate).getResultIntent());

        Bitmap after = shown(editor);
        // The result is a square whose side is the old height. A 300×200 fit gives about 200×200
        // after turning, within a pixel of rounding.
        assertEquals(before.getHeight(), after.getWidth(), 1);
        assertEquals(before.getHeight(), after.getHeight(), 1);
        // turned clockwise: the red left half is now on top
        assertEquals(Color.RED, after.getPixel(after.getWidth() / 2, 2));
        assertEquals(Color.BLUE, after.getPixel(after.getWidth() / 2, after.getHeight() - 3));
        assertTrue(new File(Constants.tempDirPath, "Rotate.png").exists());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_share).getVisibility());
    }

    @Test
    public void rotateFailuresShowTheirMessage() throws Exception {
        EditorActivity editor = openEditor(halves(300, 200, Color.RED, Color.BLUE));
        // Removes the working copy so RotateActivity has nothing to load.
        new File(Constants.tempDirPath + "temp.png").delete();
        editor.findViewById(R.id.text_rotate).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        RotateActivity rotate = Robolectric.buildActivity(RotateActivity.class, request).setup().get();
        assertTrue(rotate.isFinishing());
        // With no picture, RotateActivity finishes at once with result code 96 and a Throwable
        // under the uCrop error key.
        assertEquals(96, shadowOf(rotate).getResultCode());
        Throwable error = (Throwable) shadowOf(rotate).getResultIntent().getSerializableExtra("com.yalantis.ucrop.Error");

        shadowOf(editor).receiveResult(request, 96, shadowOf(rotate).getResultIntent());
        assertEquals(error.getMessage(), ShadowToast.getTextOfLatestToast());
        // A RESULT_OK answer whose intent carries nothing must fall back to the rotate-failure
        // string.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals(editor.getString(R.string.roatateFail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksAndYesClearsTempAndReturnsToTheLauncher() throws Exception {
        EditorActivity editor = openEditor(halves(300, 200, Color.RED, Color.BLUE));
        editor.onBackPressed();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The negative answer only closes the dialog; the working copy stays.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(new File(Constants.tempDirPath + "temp.png").exists());

        editor.onBackPressed();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Yes removes the whole temp directory, not only temp.png. It then starts LaunchActivity
        // with exactly CLEAR_TOP and SINGLE_TOP set.
        assertFalse(new File(Constants.tempDirPath).exists());
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
    }

    /** The picture shows, fitted with its longer side at the editor's load size. */
    private EditorActivity opened(EditorActivity editor) {
        // Lets queued work finish before the shown bitmap is read. The fitted width is screenWidth
        // / 1.5 truncated, so a 480 px screen gives 320. Pixels two in from the left and three in
        // from the right, at mid-height, must keep the source's red and blue sides.
        idle();
        Bitmap shown = shown(editor);
        assertEquals((int) (EditorActivity.screenWidth / 1.5f), shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(2, shown.getHeight() / 2));
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() - 3, shown.getHeight() / 2));
        return editor;
    }

    private Intent editorIntent(String mode) {
        // Every route the tests use sets the "crop" extra. The caller adds either the data URI or
        // an imagePath.
        return new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("crop", mode);
    }

    private File created(File file) {
        // Registers the file for deletion in cleanUp and returns it, so a constructor can be
        // wrapped inline.
        created.add(file);
        return file;
    }

    private static Bitmap shown(EditorActivity editor) {
        ImageView image = editor.findViewById(R.id.edit_imageview);
        // The cast expects the image view to hold a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Where the picture lies inside stickerContainer. */
    private static RectF shownRect(EditorActivity editor) {
        ImageView image = editor.findViewById(R.id.edit_imageview);
        // Starts from the drawable's own size and maps it through the image matrix into the view's
        // frame. It then shifts by the view's position in its parent. The result is in container
        // coordinates only while the image view is a direct child of stickerContainer.
        RectF rect = new RectF(0, 0, image.getDrawable().getIntrinsicWidth(), image.getDrawable().getIntrinsicHeight());
        image.getImageMatrix().mapRect(rect);
        rect.offset(image.getLeft(), image.getTop());
        return rect;
    }
}
