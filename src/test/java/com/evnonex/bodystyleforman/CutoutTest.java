/*
 * Exercises the cut-out pipeline under Robolectric with native graphics. The editor or the
 * cut-or-crop chooser opens either the freehand cut screen or the crop frame; their output goes to
 * the eraser, whose Done returns to the editor. The background screen composes the picture over a
 * bundled background. Each test writes a PNG split into two colour halves, sends touch events
 * through TestSupport's touch and decodes the files the screens save to check pixels. Saved files
 * are collected in outputs and deleted after each test. settle and nextStarted give background
 * work time to finish before any results are read.
 */
package com.evnonex.bodystyleforman;

import static com.evnonex.bodystyleforman.TestSupport.halves;
import static com.evnonex.bodystyleforman.TestSupport.idle;
import static com.evnonex.bodystyleforman.TestSupport.touch;
import static com.evnonex.bodystyleforman.TestSupport.waitFor;
import static com.evnonex.bodystyleforman.TestSupport.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evnonex.bodystyleforman.activities.EditorActivity;
import com.evnonex.bodystyleforman.activities.RotateActivity;
import com.evnonex.bodystyleforman.cutndcrop.CropActivity;
import com.evnonex.bodystyleforman.cutndcrop.CutAndCropActivity;
import com.evnonex.bodystyleforman.cutndcrop.EraserActivity;
import com.evnonex.bodystyleforman.cutndcrop.ImageMerseActivity;
import com.kbeanie.multipicker.api.Picker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Cut-out, eraser, background replace and the cut-or-crop chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutoutTest {

    /**
     * Opaque ARGB colours used for the picture halves and compared directly with decoded pixels.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Paths of files the screens saved, read from their intents; cleanUp deletes them after each
     * test, whether it passed or failed.
     */
    private final List<File> outputs = new ArrayList<>();

    @After
    public void cleanUp() {
        for (File f : outputs) {
            f.delete();
        }
    }

    @Test
    public void cutOutFromEditorSavesOnlyTheTracedPartAndOpensEraser() throws Exception {
        // Both halves are red, so any pixel the cut keeps must be red.
        File src = png(160, 120, RED, RED);
        EditorActivity editor = editorOn(src);
        editor.findViewById(R.id.text_cut).performClick();
        Intent cut = shadowOf(editor).getNextStartedActivity();
        // The editor's cut button must open CropActivity; its intent is reused below both to build
        // that screen and to hand a cancelled result back.
        assertEquals(CropActivity.class.getName(), cut.getComponent().getClassName());

        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cut).setup().get();
        // The drawing view is the first child that the crop screen places in someviewlayout.
        View cropView = ((ViewGroup) crop.findViewById(R.id.someviewlayout)).getChildAt(0);
        // the 160x120 picture is shown 320x240; a right triangle with its corner at (40, 40)
        touch(cropView, MotionEvent.ACTION_DOWN, 40, 40);
        touch(cropView, MotionEvent.ACTION_MOVE, 120, 40);
        touch(cropView, MotionEvent.ACTION_MOVE, 40, 120);
        touch(cropView, MotionEvent.ACTION_UP, 40, 120);
        crop.findViewById(R.id.cutImageWithLine).performClick();

        // nextStarted polls, so an intent started after a save that finishes later is still read.
        Intent erase = nextStarted(crop);
        assertEquals(EraserActivity.class.getName(), erase.getComponent().getClassName());
        File out = new File(erase.getData().getPath());
        outputs.add(out);
        // The cut is expected at the fixed name CropedImage.png in CropActivity.storageDir;
        // comparing canonical paths ignores differences in how each path is written.
        assertEquals(new File(CropActivity.storageDir, "CropedImage.png").getCanonicalPath(), out.getCanonicalPath());
        Bitmap cutOut = BitmapFactory.decodeFile(out.getPath());
        // The traced triangle spans 80 screen px in each direction, so the cut-out may be at most
        // 82 px on a side. Its top-left area near the right angle is inside the trace and red,
        // while the bottom-right corner lies beyond the hypotenuse and must be transparent.
        assertTrue(cutOut.getWidth() <= 82 && cutOut.getHeight() <= 82);
        assertEquals(RED, cutOut.getPixel(10, 10));
        assertEquals(0, Color.alpha(cutOut.getPixel(cutOut.getWidth() - 5, cutOut.getHeight() - 5)));
        // back from the cut-out screens brings the editor's share button back
        shadowOf(editor).receiveResult(cut, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_share).getVisibility());
    }

    @Test
    public void cutNeedsASelectionWhileNextTakesTheWholePicture() throws Exception {
        // The left half is red and the right half blue, so the far right of the whole picture must
        // be blue.
        File src = png(160, 120, RED, BLUE);
        Intent intent = new Intent().putExtra("srcPath", src.getPath()).putExtra("srcUri", Uri.fromFile(src).toString());
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        // With no traced line, cut must toast and start nothing; waitFor allows the toast to
        // appear later.
        crop.findViewById(R.id.cutImageWithLine).performClick();
        waitFor(() -> "Please select a specific area to crop.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(crop).getNextStartedActivity());

        // Next saves the whole picture at its shown size, 320x240 for this 160x120 source, so
        // x=300 falls in the blue half.
        crop.findViewById(R.id.nextDone).performClick();
        File out = new File(nextStarted(crop).getData().getPath());
        outputs.add(out);
        Bitmap whole = BitmapFactory.decodeFile(out.getPath());
        assertEquals(320, whole.getWidth());
        assertEquals(240, whole.getHeight());
        assertEquals(BLUE, whole.getPixel(300, 100));
    }

    @Test
    public void eraserStrokesRepairUndoAndDoneOpenTheEditor() throws Exception {
        EraserActivity eraser = eraserOn(png(100, 100, RED, BLUE));
        ImageView front = eraser.findViewById(R.id.front_iv);
        // Picture point (25,50), in the red half, is mapped through the front view's image matrix
        // into view coordinates.
        float[] at = onScreen(front, 25, 50);

        // stroke keeps the finger 150 px below the drawn point, so the stroke erases (25,50) while
        // (90,50) in the blue half stays untouched.
        stroke(front, at);
        assertEquals(0, Color.alpha(shown(front).getPixel(25, 50)));
        assertEquals(BLUE, shown(front).getPixel(90, 50));

        // After switching to repair, the same stroke is checked on back_iv, which must still show
        // red at that point.
        eraser.findViewById(R.id.repair).performClick();
        stroke(front, at);
        assertEquals(RED, shown(eraser.findViewById(R.id.back_iv)).getPixel(25, 50));

        // Switching back to erase shows the point red again on the front view, and one undo takes
        // the repair back, leaving the point transparent.
        eraser.findViewById(R.id.erase).performClick();
        assertEquals(RED, shown(front).getPixel(25, 50));
        eraser.findViewById(R.id.undoimage).performClick();
        assertEquals(0, Color.alpha(shown(front).getPixel(25, 50)));

        // Done must write finalimage2.png and open the editor with crop=crop; the saved file keeps
        // both the erased transparency and the blue half.
        eraser.findViewById(R.id.done).performClick();
        Intent edit = nextStarted(eraser);
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("crop", edit.getStringExtra("crop"));
        File out = new File(edit.getData().getPath());
        outputs.add(out);
        assertEquals("finalimage2.png", out.getName());
        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        assertEquals(0, Color.alpha(saved.getPixel(25, 50)));
        assertEquals(BLUE, saved.getPixel(90, 50));
    }

    @Test
    public void magicClearsTheTappedColourAndZoomThenPansInsteadOfErasing() throws Exception {
        EraserActivity eraser = eraserOn(png(100, 100, RED, BLUE));
        eraser.findViewById(R.id.magic).performClick();
        // Magic mode places a MagicTool as the first child of magictool_layout, and getImage
        // exposes the bitmap it works on.
        EraserActivity.MagicTool magic = (EraserActivity.MagicTool) ((ViewGroup) eraser.findViewById(R.id.magictool_layout)).getChildAt(0);
        for (int i = 0; i < 2; i++) {
            // the second tap lands on an already cleared pixel and must end without change
            touch(magic, MotionEvent.ACTION_DOWN, 10, 10);
            touch(magic, MotionEvent.ACTION_UP, 10, 10);
            settle();
            // A tap at (10,10) in the red half clears that colour, so (49,99), the bottom of the
            // last red column, is transparent while (50,0), the first blue pixel, is untouched.
            assertEquals(0, Color.alpha(magic.getImage().getPixel(49, 99)));
            assertEquals(BLUE, magic.getImage().getPixel(50, 0));
        }

        // After zoom is selected, a stroke over the blue half must move the view instead of
        // erasing, so (75,50) stays blue.
        eraser.findViewById(R.id.zoom).performClick();
        ImageView front = eraser.findViewById(R.id.front_iv);
        stroke(front, onScreen(front, 75, 50));
        assertEquals(BLUE, shown(front).getPixel(75, 50));
    }

    @Test
    public void resetRestoresThePictureAndA30PxBrush() throws Exception {
        EraserActivity eraser = eraserOn(png(400, 400, RED, BLUE));
        ImageView front = eraser.findViewById(R.id.front_iv);
        stroke(front, onScreen(front, 100, 200));
        // Reset asks for confirmation, and only the positive button performs it; settle then lets
        // the restore finish.
        eraser.findViewById(R.id.reset).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(RED, shown(front).getPixel(100, 200));

        // reset puts the drawn point under the finger and the brush at 30 screen px, as its circle
        stroke(front, onScreen(front, 100, 200), 0);
        float[] values = new float[9];
        front.getImageMatrix().getValues(values);
        // With no finger offset, the brush is a 30 px screen circle, that is a radius of 15 screen
        // px or 15/values[0] picture px. A point 13 screen px below must be erased and one 16.5 px
        // below kept; at scale 2 that means 200+7 is transparent and 200+8 is red.
        assertEquals(0, Color.alpha(shown(front).getPixel(100, 200 + Math.round(13 / values[0]))));
        assertEquals(RED, shown(front).getPixel(100, 200 + Math.round(16.5f / values[0])));
    }

    @Test
    public void backgroundFromEditorIsComposedBehindThePicture() throws Exception {
        EditorActivity editor = editorOn(png(100, 50, GREEN, GREEN));
        // The editor's background button must start ImageMerseActivity, and its intent is used to
        // build that screen.
        editor.findViewById(R.id.img_edit_background).performClick();
        Intent merse = shadowOf(editor).getNextStartedActivity();
        ImageMerseActivity activity = Robolectric.buildActivity(ImageMerseActivity.class, merse).setup().get();

        activity.findViewById(R.id.bg).performClick();
        // bg shows the background choices, and the gallery entry tagged 5 picks a bundled
        // background whose pixel is compared with bg2 below; settle lets it load.
        activity.findViewById(R.id.gallery).findViewWithTag("5").performClick();
        settle();
        activity.findViewById(R.id.donefinal).performClick();
        // Done must open the editor with crop=merse and the composed file in srcPath rather than
        // in the data URI.
        Intent result = nextStarted(activity);
        assertEquals("merse", result.getStringExtra("crop"));
        File out = new File(result.getStringExtra("srcPath"));
        outputs.add(out);
        Bitmap composed = BitmapFactory.decodeFile(out.getPath());
        int bg2 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg2).getPixel(0, 0);
        // At (3,3) the background shows at the border, and the centre shows the green picture on
        // top.
        assertEquals(bg2, composed.getPixel(3, 3));
        assertEquals(GREEN, composed.getPixel(composed.getWidth() / 2, composed.getHeight() / 2));

        // Building the editor from that intent checks that, in the merse case, it shows the
        // composed picture.
        EditorActivity shown = Robolectric.buildActivity(EditorActivity.class, result).setup().get();
        Bitmap inEditor = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.edit_imageview)).getDrawable()).getBitmap();
        assertEquals(bg2, inEditor.getPixel(3, 3));
    }

    @Test
    public void pickerErrorClosesTheProgressAndAllowsPickingAgain() throws Exception {
        File src = png(100, 50, GREEN, GREEN);
        // The screen reads the picture from these two extras when it is opened directly instead of
        // from the editor.
        Intent intent = new Intent().putExtra("pathformerse", src.getPath()).putExtra("uriformerse", Uri.fromFile(src).toString());
        ImageMerseActivity activity = Robolectric.buildActivity(ImageMerseActivity.class, intent).setup().get();
        activity.findViewById(R.id.bg).performClick();
        // The gallery entry tagged 2 starts the picker for a result; every later click must start
        // it again, which shows the screen was not left blocked after each failure.
        View gallery = activity.findViewById(R.id.gallery).findViewWithTag("2");
        gallery.performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        // the picker's error callback, as when it cannot start
        activity.onError("Could not pick the image");
        gallery.performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        // a result that holds no picture: the picker reports it with an empty list
        activity.onActivityResult(Picker.PICK_IMAGE_DEVICE, Activity.RESULT_OK, new Intent());
        // A result with no picture first shows a progress dialog, which must close by itself
        // before the toast.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        assertEquals("Unsupported file.", ShadowToast.getTextOfLatestToast());
        gallery.performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        // a result without data, which the picker does not report at all
        activity.onActivityResult(Picker.PICK_IMAGE_DEVICE, Activity.RESULT_OK, null);
        // A null data intent shows no progress and toasts a different message.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("unsupported media file.", ShadowToast.getTextOfLatestToast());
        gallery.performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void chooserCutsCropsOrGoesStraightToTheEraser() throws Exception {
        File src = png(160, 120, RED, BLUE);
        CutAndCropActivity chooser = Robolectric.buildActivity(CutAndCropActivity.class,
                new Intent().putExtra("imagePath", src.getPath())).setup().get();

        chooser.findViewById(R.id.cutImage).performClick();
        Intent cut = shadowOf(chooser).getNextStartedActivity();
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cut).setup().get();
        // Cut opens CropActivity, which must add exactly one drawing view.
        assertEquals(1, ((ViewGroup) crop.findViewById(R.id.someviewlayout)).getChildCount());

        // Crop: the frame starts at the whole picture; its top-left corner dragged 40 px inward
        chooser.findViewById(R.id.cropImage).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(69, forResult.requestCode);
        // Crop starts RotateActivity for a result with code 69; visible gives the frame view a
        // real size for the touch maths, and rotate_turn is hidden in this mode.
        RotateActivity rotate = Robolectric.buildActivity(RotateActivity.class, forResult.intent).setup().visible().get();
        idle();
        assertEquals(View.GONE, rotate.findViewById(R.id.rotate_turn).getVisibility());
        View frame = rotate.findViewById(R.id.rotate_image);
        // The picture is fitted into the frame keeping its aspect: a 480x480 frame gives scale
        // min(3,4)=3, so the picture fills 480x360 at left 0 and top 60.
        float scale = Math.min(frame.getWidth() / 160f, frame.getHeight() / 120f);
        float left = (frame.getWidth() - 160 * scale) / 2, top = (frame.getHeight() - 120 * scale) / 2;
        // Dragging the top-left corner 40 picture px inward shrinks the frame to 120x80 of the
        // 160x120 source.
        touch(frame, MotionEvent.ACTION_DOWN, left, top);
        touch(frame, MotionEvent.ACTION_MOVE, left + 40 * scale, top + 40 * scale);
        touch(frame, MotionEvent.ACTION_UP, left + 40 * scale, top + 40 * scale);
        rotate.findViewById(R.id.rotate_done).performClick();
        // The rotate screen's result is handed back to the chooser, which must then open the
        // eraser on the cropped file.
        shadowOf(chooser).receiveResult(forResult.intent, shadowOf(rotate).getResultCode(), shadowOf(rotate).getResultIntent());
        Intent erase = shadowOf(chooser).getNextStartedActivity();
        assertEquals(EraserActivity.class.getName(), erase.getComponent().getClassName());
        Bitmap cropped = BitmapFactory.decodeFile(erase.getData().getPath());
        assertEquals(120, cropped.getWidth(), 1);
        assertEquals(80, cropped.getHeight(), 1);
        // The crop starts at source x=40, so x=100 in it is source x=140, in the blue half, and
        // red must be near zero.
        assertTrue(Color.red(cropped.getPixel(100, 40)) < 10);

        chooser.findViewById(R.id.next_direct).performClick();
        // next_direct skips both cutting and cropping and must pass the source file's own URI on.
        assertEquals(Uri.fromFile(src), shadowOf(chooser).getNextStartedActivity().getData());
    }

    private EditorActivity editorOn(File picture) {
        // crop=crop matches the extra the eraser's Done sends, so the editor is set up as it is
        // after a cut.
        Intent intent = new Intent().setData(Uri.fromFile(picture)).putExtra("crop", "crop");
        return Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
    }

    private EraserActivity eraserOn(File picture) {
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class,
                new Intent().setData(Uri.fromFile(picture))).setup().get();
        // idle runs the work posted during setup, so the eraser has its picture before tests read
        // front_iv.
        idle();
        return eraser;
    }

    /** A PNG with the left half in one colour and the right half in another. */
    private File png(int width, int height, int left, int right) throws Exception {
        // A nanoTime name keeps several pictures in one test apart, since TemporaryFolder.newFile
        // throws on a name that already exists.
        return writePng(halves(width, height, left, right), tmp.newFile("picture" + System.nanoTime() + ".png"));
    }

    private static Bitmap shown(ImageView view) {
        // The cast assumes the view shows a BitmapDrawable, which holds for every view these tests
        // read.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static float[] onScreen(ImageView view, float x, float y) {
        float[] point = {x, y};
        // Maps a picture point to view coordinates through the view's current image matrix.
        new Matrix(view.getImageMatrix()).mapPoints(point);
        return point;
    }

    /** A short horizontal stroke whose drawn point is `at`; the finger is 150 px (the start offset) lower. */
    private static void stroke(View view, float[] at) {
        stroke(view, at, 150);
    }

    private static void stroke(View view, float[] at, int fingerOffset) {
        // The stroke runs from 6 px left to 6 px right of at[0] at the finger's height, so the
        // drawn path crosses the target point.
        float y = at[1] + fingerOffset;
        touch(view, MotionEvent.ACTION_DOWN, at[0] - 6, y);
        touch(view, MotionEvent.ACTION_MOVE, at[0], y);
        touch(view, MotionEvent.ACTION_MOVE, at[0] + 6, y);
        touch(view, MotionEvent.ACTION_UP, at[0] + 6, y);
        settle();
    }

    /** Lets the background tasks (history snapshots, flood fill) finish. */
    private static void settle() {
        try {
            // Twenty rounds of idle(20) followed by a 10 ms sleep give work on other threads time
            // to run and post back; the final idle then runs whatever they posted.
            for (int i = 0; i < 20; i++) {
                idle(20);
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being ignored.
            throw new AssertionError(e);
        }
        idle();
    }

    private static Intent nextStarted(Activity activity) throws Exception {
        // Peeking first leaves the started intent in place until it exists, so it is consumed only
        // once it is there.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
