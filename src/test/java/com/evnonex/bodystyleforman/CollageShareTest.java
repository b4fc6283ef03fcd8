/*
 * Drives the two-cell collage screen and the share screen under Robolectric with native graphics,
 * so saved pictures are real PNGs whose pixels can be decoded and checked. The launcher test
 * starts the collage for a result and fills both cells through fillCell. It then saves and hands
 * the collage's result back to the launcher, which must open the share screen on the saved file.
 * The other tests cover saving with an empty cell, the back button, and the share screen's chooser
 * and its handling of a missing picture.
 */
package com.evnonex.bodystyleforman;

import static com.evnonex.bodystyleforman.LauncherTest.grantStorage;
import static com.evnonex.bodystyleforman.LauncherTest.launch;
import static com.evnonex.bodystyleforman.LauncherTest.pick;
import static com.evnonex.bodystyleforman.LauncherTest.png;
import static com.evnonex.bodystyleforman.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.electronics.templates.Activities.TemplateMainActivity;
import com.evnonex.bodystyleforman.activities.LaunchActivity;
import com.photo.sharekit.Photoshare;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The collage screen and the share screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageShareTest {

    /**
     * Opaque ARGB colours; each cell gets a different one so the two halves of the saved collage
     * can be told apart by pixel.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Clicking a cell starts the photo pick, and pick is given the photo and the condition to wait
     * for; the cell only counts as filled once its ImageView has a drawable.
     */
    private static void fillCell(TemplateMainActivity collage, int cellId, File photo) throws Exception {
        ImageView cell = collage.findViewById(cellId);
        cell.performClick();
        pick(collage, photo, () -> cell.getDrawable() != null);
        assertNotNull(cell.getDrawable());
    }

    @Test
    public void collageFromTheLauncherIsSavedAndOpensTheShareScreen() throws Exception {
        grantStorage();
        LaunchActivity launcher = launch(null);
        tap(launcher.findViewById(R.id.recycler_view_apps), 1);
        // Tapping the launcher's entry at index 1 must start the collage for a result; the request
        // code and the AD extra are checked before that same intent is reused to build the
        // collage.
        ShadowActivity.IntentForResult open = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(187, open.requestCode);
        assertEquals("facebook", open.intent.getStringExtra("AD"));

        // Building from the launcher's own intent gives the collage the same extras it gets when
        // started from the launcher.
        TemplateMainActivity collage = Robolectric.buildActivity(TemplateMainActivity.class, open.intent).setup().get();
        fillCell(collage, R.id.template_cell_left, png(tmp.getRoot(), "left.png", RED));
        fillCell(collage, R.id.template_cell_right, png(tmp.getRoot(), "right.png", BLUE));
        collage.findViewById(R.id.template_save).performClick();

        assertTrue(collage.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(collage).getResultCode());
        Intent result = shadowOf(collage).getResultIntent();
        File saved = new File(result.getStringExtra("STORED_FILE_PATH"));
        try {
            Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
            // The cells sit side by side, so the width is twice the height; for a 400x200 result
            // the left cell's centre is (100,100) and the right's is (300,100), which are the
            // pixels sampled next.
            assertEquals(2 * picture.getHeight(), picture.getWidth());
            assertEquals(RED, picture.getPixel(picture.getWidth() / 4, picture.getHeight() / 2));
            assertEquals(BLUE, picture.getPixel(picture.getWidth() * 3 / 4, picture.getHeight() / 2));

            // Handing the collage's result back with the original intent is what makes the
            // launcher start the share screen on the saved file.
            shadowOf(launcher).receiveResult(open.intent, Activity.RESULT_OK, result);
            Intent share = shadowOf(launcher).getNextStartedActivity();
            assertEquals(Photoshare.class.getName(), share.getComponent().getClassName());
            assertEquals(Uri.fromFile(saved), share.getData());
        } finally {
            // The saved collage's path comes from the activity's result, so the test deletes it
            // itself, whether or not the assertions pass.
            saved.delete();
        }
    }

    @Test
    public void collageSaveWithAnEmptyCellToastsAndBackCancels() throws Exception {
        grantStorage();
        TemplateMainActivity collage = Robolectric.buildActivity(TemplateMainActivity.class).setup().get();
        fillCell(collage, R.id.template_cell_left, png(tmp.getRoot(), "left.png", RED));
        collage.findViewById(R.id.template_save).performClick();
        // With only the left cell filled, save must toast and leave the screen open rather than
        // finish.
        assertEquals("Pick a photo for both cells", ShadowToast.getTextOfLatestToast());
        assertFalse(collage.isFinishing());

        // Back with nothing saved finishes with RESULT_CANCELED, the code the launcher would
        // receive in that case.
        collage.onBackPressed();
        assertTrue(collage.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(collage).getResultCode());
    }

    @Test
    public void shareShowsThePictureAndSendsItThroughAChooser() throws Exception {
        // The share screen takes its picture from the intent's data URI; here a real PNG exists at
        // that path.
        Uri picture = Uri.fromFile(png(tmp.getRoot(), "saved.png", BLUE));
        Photoshare share = Robolectric.buildActivity(Photoshare.class, new Intent().setData(picture)).setup().get();
        assertNotNull(((ImageView) share.findViewById(R.id.share_image)).getDrawable());
        share.findViewById(R.id.share_button).performClick();

        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(picture, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareWithoutAPictureToastsAndCloses() {
        // Both a missing data URI and a URI to a file that was never written must make the share
        // screen finish during setup; the first case must also toast.
        Photoshare none = Robolectric.buildActivity(Photoshare.class, new Intent()).setup().get();
        assertTrue(none.isFinishing());
        assertEquals("Image not found", ShadowToast.getTextOfLatestToast());

        Uri missing = Uri.fromFile(new File(tmp.getRoot(), "gone.png"));
        Photoshare gone = Robolectric.buildActivity(Photoshare.class, new Intent().setData(missing)).setup().get();
        assertTrue(gone.isFinishing());
    }
}
