/*
 * Drives the editor's eye and make-up tools through Robolectric on a generated checkerboard
 * picture, then checks pixels of the live preview and of the saved Temp picture. Each test opens
 * the editor, clicks a tool button, taps a swatch or moves the intensity bar, and most finish with
 * assertSaved, which presses Done and compares the written PNG with the last preview. Background
 * AsyncTasks run on a single-thread executor owned by the test, and settle runs the main looper
 * until both it and that executor stay idle, so every interaction helper ends with settle. The
 * regions to inspect come from the landmarks FaceDet reports for the same picture, and diff,
 * luminance and the colour-balance averages measure the change inside them.
 */
package com.evnonex.bodystyleforman;

import static com.evnonex.bodystyleforman.TestSupport.doneWhileRecreated;
import static com.evnonex.bodystyleforman.TestSupport.redrawWhenEnabled;
import static com.evnonex.bodystyleforman.TestSupport.tap;
import static com.evnonex.bodystyleforman.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.evnonex.bodystyleforman.activities.EditorActivity;
import com.evnonex.bodystyleforman.fragments.BeautyFragment;
import com.evnonex.bodystyleforman.fragments.EyesFragment;
import com.evnonex.bodystyleforman.util.Constants;
import com.tzutalin.dlib.FaceDet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The eye and make-up tools, from the editor's buttons to the saved Temp picture, on a portrait
 * picture (a textured skin tone) in which the face stand-in places one centred face.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FaceToolsTest {

    /**
     * One core thread with an unbounded queue runs the AsyncTasks one at a time in submission
     * order; settle reads its active count and queue to tell when background work has ended.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    /**
     * Names already in the Temp directory before the test, so tearDown deletes only the files this
     * test created.
     */
    private Set<String> tempFiles;
    /**
     * Replaced by each openEditor call; every findViewById in the helpers goes through it, so it
     * must point at the current editor.
     */
    private EditorActivity activity;

    @Before
    public void setUp() {
        // Routes AsyncTask work to the test's executor so settle can observe it; this has to
        // happen before any task is started.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // mkdirs comes first so that list() below returns an array and not null when the directory
        // did not exist yet.
        new File(Constants.tempDirPath).mkdirs();
        tempFiles = new HashSet<>(Arrays.asList(new File(Constants.tempDirPath).list()));
    }

    @After
    public void tearDown() {
        // Interrupts a task that is still running; JUnit builds a new test instance, and with it a
        // new executor, for each test.
        executor.shutdownNow();
        for (File file : new File(Constants.tempDirPath).listFiles()) {
            if (!tempFiles.contains(file.getName())) {
                file.delete();
            }
        }
    }

    @Test
    public void colourLensTintsBothEyesWithTheSwatchAtTheSliderStrength() throws Exception {
        // Opens the eyes tool on a 600 by 900 portrait, the size every face-based test here uses.
        EyesFragment eyes = openEyes(600, 900);
        // A copy, so later edits to the tool's bitmaps cannot change the baseline.
        Bitmap before = eyes.makeUpView.workBitmap.copy(Bitmap.Config.ARGB_8888, false);
        click(R.id.text_eye_color);
        tapSwatch(R.id.eye_color_recycler_view, 0);
        // Two strengths, 5 and 35: at 35 the eye pixels must move more than twice as far as at 5,
        // which shows that the tint scales with the slider.
        slide(R.id.eye_intensity_seekbar, 5);
        Bitmap weak = eyes.makeUpView.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
        slide(R.id.eye_intensity_seekbar, 35);
        Bitmap strong = eyes.makeUpView.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Eye boxes are always located on the untouched picture, so both comparisons use the same
        // regions.
        for (Rect eye : eyeRects(before)) {
            assertTrue(diff(before, strong, eye) > 2 * diff(before, weak, eye));
            // the lens swatch is blue: blue gains on red inside the eye
            assertTrue(blueOverRed(strong, eye) > blueOverRed(before, eye) + 10);
        }
        assertFarOutsideUnchanged(before, strong);
        // The option's Done keeps the tinted preview; assertSaved then expects Eyes.png to hold
        // exactly the strong result.
        click(R.id.img_eye_option_done);
        assertSaved(eyes, "Eyes", R.id.img_eyes_done, strong);
    }

    @Test
    public void enlargeWarpsOnlyAroundTheEyes() throws Exception {
        // Index 0 is the picture before the option and index 1 the preview after it at strength
        // 35.
        Bitmap[] result = runEyeOption(R.id.text_eye_enlarge);
        for (Rect eye : eyeRects(result[0])) {
            // A warp shifts the checkerboard edges inside each eye box, which a mean channel
            // change above 5 detects; a flat colour would show no change at all.
            assertTrue(diff(result[0], result[1], eye) > 5);
        }
        assertFarOutsideUnchanged(result[0], result[1]);
    }

    @Test
    public void brightenLightensOnlyTheEyes() throws Exception {
        Bitmap[] result = runEyeOption(R.id.text_eye_brighten);
        for (Rect eye : eyeRects(result[0])) {
            // luminance is the mean of red, green and blue, so the eye must gain more than 10
            // levels on average.
            assertTrue(luminance(result[1], eye) > luminance(result[0], eye) + 10);
        }
        assertFarOutsideUnchanged(result[0], result[1]);
    }

    @Test
    public void darkCircleRemovalLiftsTheShadowsUnderTheEyes() throws Exception {
        Bitmap[] result = runEyeOption(R.id.text_eye_dark_circle);
        for (Rect eye : eyeRects(result[0])) {
            // The box starts at the eye's middle row and runs a fifth of the eye height below its
            // bottom; an eye from y 300 to 320 gives rows 310 to 323.
            Rect below = new Rect(eye.left, eye.centerY(), eye.right, eye.bottom + eye.height() / 5);
            assertTrue(luminance(result[1], below) > luminance(result[0], below) + 3);
        }
        assertFarOutsideUnchanged(result[0], result[1]);
    }

    @Test
    public void cancelledLensLeavesNoPreviewAndLaterOptionsStillFindTheEyes() throws Exception {
        EyesFragment eyes = openEyes(600, 900);
        Bitmap before = eyes.makeUpView.workBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Rect eye = eyeRects(before)[0];
        click(R.id.text_eye_color);
        // Choosing the lens already shows a tint before any swatch is tapped.
        assertTrue(diff(before, eyes.makeUpView.resultBitmap, eye) > 5);
        // Clear must restore the preview pixel for pixel.
        click(R.id.img_eye_option_clear);
        assertTrue(eyes.makeUpView.resultBitmap.sameAs(before));
        View compare = activity.findViewById(R.id.compare_eyes);
        // A press and release on the compare view must not bring the cleared tint back.
        touch(compare, MotionEvent.ACTION_DOWN, 0, 0);
        touch(compare, MotionEvent.ACTION_UP, 0, 0);
        assertTrue(eyes.makeUpView.resultBitmap.sameAs(before));
        // brighten after the lens: the eye gets lighter, the skin just beside it does not
        click(R.id.text_eye_brighten);
        assertTrue(luminance(eyes.makeUpView.resultBitmap, eye) > luminance(before, eye) + 10);
        // A 3 by 3 box just above and left of the eye box, 5 to 3 pixels outside its top-left
        // corner.
        Rect beside = new Rect(eye.left - 5, eye.top - 5, eye.left - 2, eye.top - 2);
        // Delta 0, so a single changed channel value in that box fails the test.
        assertEquals(0, diff(before, eyes.makeUpView.resultBitmap, beside), 0);
    }

    @Test
    public void lipsTakeTheShadeOnTheLipsOnly() throws Exception {
        BeautyFragment beauty = openBeauty(R.id.text_lips);
        Bitmap before = beauty.makeUpView.workBitmap.copy(Bitmap.Config.ARGB_8888, false);
        tapSwatch(R.id.beauty_recycler_view, 1);
        Bitmap after = beauty.makeUpView.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
        List<Point> face = landmarks(before);
        // upper lip, between the outer (50-52) and the inner (61-63) outline; lip shade 1 is red
        Rect lip = new Rect(face.get(50).x, face.get(51).y, face.get(52).x, face.get(62).y - 1);
        // redOverGreen averages red minus green, so a red shade raises it by more than 10.
        assertTrue(redOverGreen(after, lip) > redOverGreen(before, lip) + 10);
        // The first eye must stay exactly as it was while the lips change.
        assertEquals(0, diff(before, after, eyeRects(before)[0]), 0);
        assertFarOutsideUnchanged(before, after);
        assertSaved(beauty, "Lips", R.id.img_beauty_done, after);
    }

    @Test
    public void blushColoursTheCheeks() throws Exception {
        BeautyFragment beauty = openBeauty(R.id.text_blush);
        Bitmap before = beauty.makeUpView.workBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // No swatch is tapped: choosing Blush alone must already colour the cheeks, so the preview
        // is read at once.
        Bitmap after = beauty.makeUpView.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
        List<Point> face = landmarks(before);
        // Each triple holds three landmark indices: x lies halfway between the x of the first and
        // third points, y halfway between the y of the second and third; points at x 200 and 260
        // and y 400 and 440 give an 8 by 8 box around (230, 420).
        for (int[] cheek : new int[][]{{2, 41, 31}, {14, 46, 35}}) {
            int x = (face.get(cheek[0]).x + face.get(cheek[2]).x) / 2;
            int y = (face.get(cheek[1]).y + face.get(cheek[2]).y) / 2;
            Rect area = new Rect(x - 4, y - 4, x + 4, y + 4);
            assertTrue(redOverGreen(after, area) > redOverGreen(before, area) + 5);
        }
        // The mouth box runs from the x of point 60 to that of 64 and from the y of 51 to that of
        // 57, and it must be unchanged.
        Rect mouth = new Rect(face.get(60).x, face.get(51).y, face.get(64).x, face.get(57).y);
        assertEquals(0, diff(before, after, mouth), 0);
        assertFarOutsideUnchanged(before, after);
        assertSaved(beauty, "Blush", R.id.img_beauty_done, after);
    }

    @Test
    public void foundationCoversTheFaceButNotEyesAndLips() throws Exception {
        BeautyFragment beauty = openBeauty(R.id.text_foundation);
        Bitmap before = beauty.makeUpView.workBitmap.copy(Bitmap.Config.ARGB_8888, false);
        tapSwatch(R.id.beauty_recycler_view, 4);
        Bitmap after = beauty.makeUpView.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
        List<Point> face = landmarks(before);
        Point nose = face.get(29);
        // Reference change on skin: a 40 by 8 box centred on landmark 29.
        float skin = diff(before, after, new Rect(nose.x - 20, nose.y - 4, nose.x + 20, nose.y + 4));
        Rect eye = eyeRects(before)[0];
        Rect lips = new Rect(face.get(49).x, face.get(50).y, face.get(53).x, face.get(56).y);
        assertTrue(skin > 10);
        // The eye centre must change less than a quarter of the skin change and the lips less than
        // a third; a skin change of 16 allows under 4 and under 5.33.
        assertTrue(diff(before, after, new Rect(eye.centerX() - 2, eye.centerY() - 2, eye.centerX() + 2, eye.centerY() + 2)) < skin / 4);
        assertTrue(diff(before, after, lips) < skin / 3);
        assertFarOutsideUnchanged(before, after);
        assertSaved(beauty, "Foundation", R.id.img_beauty_done, after);
    }

    @Test
    public void saveFinishingAfterTheEditorIsRecreatedIsDropped() throws Exception {
        // Each pair is a tool's editor button and that tool's Done button.
        int[][] tools = {{R.id.text_color_lens, R.id.img_eyes_done}, {R.id.text_lips, R.id.img_beauty_done}};
        for (int[] tool : tools) {
            openEditor(600, 900);
            click(tool[0]);
            // The test makes no assertion of its own: it holds when doneWhileRecreated and the
            // settle after it finish without throwing.
            doneWhileRecreated(activity, activity.findViewById(tool[1]), executor);
            settle();
        }
    }

    @Test
    public void withoutAFaceTheToolsLeaveThePictureUnchanged() throws Exception {
        // a strip too low to hold a face: the stand-in finds none
        EyesFragment eyes = openEyes(900, 60);
        Bitmap before = eyes.makeUpView.workBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // All four options are chosen and confirmed in turn on the faceless strip.
        for (int option : new int[]{R.id.text_eye_color, R.id.text_eye_enlarge, R.id.text_eye_brighten, R.id.text_eye_dark_circle}) {
            click(option);
            click(R.id.img_eye_option_done);
        }
        assertTrue(eyes.makeUpView.resultBitmap.sameAs(before));
        // Eyes.png must still equal the untouched picture.
        assertSaved(eyes, "Eyes", R.id.img_eyes_done, before);
    }

    // region helpers

    private Bitmap[] runEyeOption(int option) throws Exception {
        // Shared path for the slider-driven options: open the eyes tool, pick the option, set
        // strength 35, keep it, and check the saved Eyes.png before returning the pair.
        EyesFragment eyes = openEyes(600, 900);
        Bitmap before = eyes.makeUpView.workBitmap.copy(Bitmap.Config.ARGB_8888, false);
        click(option);
        slide(R.id.eye_intensity_seekbar, 35);
        Bitmap after = eyes.makeUpView.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
        click(R.id.img_eye_option_done);
        assertSaved(eyes, "Eyes", R.id.img_eyes_done, after);
        return new Bitmap[]{before, after};
    }

    private EyesFragment openEyes(int width, int height) throws Exception {
        openEditor(width, height);
        // Every eye option is reached from the tool that the colour lens button opens.
        click(R.id.text_color_lens);
        return (EyesFragment) tool();
    }

    private BeautyFragment openBeauty(int button) throws Exception {
        openEditor(600, 900);
        click(button);
        return (BeautyFragment) tool();
    }

    private void openEditor(int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A 15-pixel checkerboard of a light and a dark skin tone; pixel (20, 5) gives
                // 20/15 + 5/15 = 1, odd, so it is dark.
                boolean light = (x / 15 + y / 15) % 2 == 0;
                pixels[y * width + x] = light ? Color.rgb(225, 190, 160) : Color.rgb(150, 110, 90);
            }
        }
        // settle after opening lets any start-up task end before the test reads the tool's
        // bitmaps.
        activity = TestSupport.openEditor(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        settle();
    }

    private Fragment tool() {
        // The open tool sits in edit_fragment_layout; null means no tool is open, which
        // assertSaved expects after Done.
        return activity.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout);
    }

    /**
     * Runs the main looper and waits for the background tasks until both are idle.
     */
    private void settle() throws InterruptedException {
        // Gives up silently after 20 seconds; the caller's assertions then see whatever state was
        // reached.
        long end = System.currentTimeMillis() + 20000;
        // Three quiet rounds in a row are needed, because a finished task may post to the main
        // looper, which can start another task; any busy round resets the count to zero.
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            boolean busy = executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
            quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            // The sleep gives the executor thread time to run between checks.
            Thread.sleep(10);
        }
    }

    private void click(int id) throws InterruptedException {
        // performClick runs the listener on this thread; settle then waits for the work it starts.
        activity.findViewById(id).performClick();
        settle();
    }

    private void slide(int id, int progress) throws InterruptedException {
        SeekBar seekBar = activity.findViewById(id);
        seekBar.setProgress(progress);
        // setProgress does not deliver onStopTrackingTouch, so the registered listener is called
        // directly, as a released drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        settle();
    }

    private void tapSwatch(int id, int position) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the window at 720 by 1280 pixels, the xhdpi size of the configured
        // 360 by 640 dp screen, so the RecyclerView has item views in place before tap picks one
        // by position.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        tap(activity.findViewById(id), position);
        settle();
    }

    /**
     * Done saves the tool's Temp picture, which becomes the editor's working picture. The screen
     * is drawn once more when the save has ended, before the tool is removed.
     */
    private void assertSaved(Fragment tool, String name, int doneId, Bitmap expected) throws Exception {
        activity.findViewById(doneId).performClick();
        // No settle between the click and redrawWhenEnabled; the settle after it waits for the
        // save and for the redraw.
        redrawWhenEnabled(activity.findViewById(doneId));
        settle();
        // The path joins tempDirPath and the name without a separator, so tempDirPath has to end
        // with one; for the eyes tool this is Eyes.png.
        File saved = new File(Constants.tempDirPath + name + ".png");
        assertTrue(saved.exists());
        Bitmap savedPicture = BitmapFactory.decodeFile(saved.getPath());
        // The expected bitmap is copied to ARGB_8888 because sameAs also compares the
        // configuration, and a decoded PNG comes back in that format by default.
        assertTrue(savedPicture.sameAs(expected.copy(Bitmap.Config.ARGB_8888, false)));
        assertNull(tool());
        // The editor must show exactly the saved picture.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.edit_imageview)).getDrawable()).getBitmap();
        assertTrue(shown.sameAs(savedPicture));
    }

    private static List<Point> landmarks(Bitmap picture) {
        // Takes the first detected face's landmarks; the tests call it only for pictures that hold
        // a face.
        List<Point> points = new FaceDet("").detect(picture).get(0).getFaceLandmarks();
        assertNotNull(points);
        return points;
    }

    private static Rect[] eyeRects(Bitmap picture) {
        List<Point> face = landmarks(picture);
        Rect[] eyes = new Rect[2];
        for (int e = 0; e < 2; e++) {
            // Eye e spans from the x of point 36+6e to that of 39+6e and from the y of 37+6e to
            // that of 41+6e; for e = 1 these are points 42, 45, 43 and 47.
            eyes[e] = new Rect(face.get(36 + 6 * e).x, face.get(37 + 6 * e).y, face.get(39 + 6 * e).x, face.get(41 + 6 * e).y);
        }
        return eyes;
    }

    /**
     * The top and bottom eighths of the picture lie far from the face.
     */
    private static void assertFarOutsideUnchanged(Bitmap before, Bitmap after) {
        int w = before.getWidth();
        int h = before.getHeight();
        // For a 900-row picture the bands are rows 0 to 111 and 787 to 899.
        assertEquals(0, diff(before, after, new Rect(0, 0, w, h / 8)), 0);
        assertEquals(0, diff(before, after, new Rect(0, h * 7 / 8, w, h)), 0);
    }

    private static float diff(Bitmap a, Bitmap b, Rect r) {
        float sum = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int p = a.getPixel(x, y);
                int q = b.getPixel(x, y);
                // The sum of absolute red, green and blue differences, so each pixel scores 0 to
                // 765.
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q));
            }
        }
        // An empty box divides 0 by 0 and gives NaN, which fails both assertEquals and every
        // greater-than check.
        return sum / (r.width() * r.height());
    }

    private static float average(Bitmap b, Rect r, int[] weights) {
        float sum = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int p = b.getPixel(x, y);
                // Weighted channel sum; with weights -1, 0, 1 a pixel (150, 110, 90) scores -60.
                sum += weights[0] * Color.red(p) + weights[1] * Color.green(p) + weights[2] * Color.blue(p);
            }
        }
        return sum / (r.width() * r.height());
    }

    private static float luminance(Bitmap b, Rect r) {
        // Dividing by 3 gives the mean channel; the light tile (225, 190, 160) scores about 191.7.
        return average(b, r, new int[]{1, 1, 1}) / 3;
    }

    private static float blueOverRed(Bitmap b, Rect r) {
        return average(b, r, new int[]{-1, 0, 1});
    }

    private static float redOverGreen(Bitmap b, Rect r) {
        return average(b, r, new int[]{1, -1, 0});
    }
    // endregion
}
