/*
 * Robolectric tests with native graphics for the Slim, Height, Smooth, Muscle, Body, Arms and Crop
 * tools, plus the tools' bitmap loader. Each test builds a picture pixel by pixel through the
 * Picture interface, opens the editor on it, clicks a tool button and drives the tool with
 * touches, slider values and clicks. After Done, assertShown waits until the editor's imagePath
 * names Temp's NAME.png and decodes that file. Pixel helpers compare the result with the original
 * or with a value worked out here, such as the smoothing kernel. cleanUp restores the sticker URL
 * that openStickerTool overwrites and deletes every file a tool may have saved.
 */
package com.evnonex.bodystyleforman;

import static com.evnonex.bodystyleforman.TestSupport.doneWhileRecreated;
import static com.evnonex.bodystyleforman.TestSupport.field;
import static com.evnonex.bodystyleforman.TestSupport.idle;
import static com.evnonex.bodystyleforman.TestSupport.tap;
import static com.evnonex.bodystyleforman.TestSupport.touch;
import static com.evnonex.bodystyleforman.TestSupport.waitFor;
import static com.evnonex.bodystyleforman.TestSupport.waitForBackground;
import static com.evnonex.bodystyleforman.TestSupport.waitTaskByTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evnonex.bodystyleforman.activities.EditorActivity;
import com.evnonex.bodystyleforman.fragments.FileFragment;
import com.evnonex.bodystyleforman.util.Constants;
import com.isseiaoki.simplecropview.CropImageView;
import com.xiaopo.flying.sticker.StickerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Slim, Height, Smooth, Muscle, Body, Arms and Crop, each opened from the editor's button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BodyToolsTest {
    /**
     * Every file name a test here can leave in the temp directory, including the one written by
     * the loader test.
     */
    private static final String[] SAVED = {"temp", "Slim", "Height", "Smooth", "Muscle", "Body", "Arms", "Crop", "loader"};
    /**
     * JUnit builds a new instance for each test, so this captures the URL before any test changes
     * it.
     */
    private final String stickerBaseUrl = Constants.stickerBaseUrl;
    private EditorActivity editor;

    @After
    public void cleanUp() {
        Constants.stickerBaseUrl = stickerBaseUrl;
        for (String name : SAVED) {
            new File(Constants.tempDirPath + name + ".png").delete();
        }
    }

    @Test
    public void slimReshapeMovesPixelsUnderTheDragAndRestoreBringsThemBack() throws Exception {
        // Red rises with x, blue with y, and green alternates 0 and 200 in 15 px columns, so any
        // sideways shift changes pixels.
        openEditor(300, 300, (x, y) -> Color.rgb(x * 255 / 300, (x / 15 % 2) * 200, y * 255 / 300));
        Fragment slim = openTool(R.id.text_slim);
        // Gives the warp view time to load the picture before it is drawn.
        idle(1100);
        View warp = slim.getView().findViewById(R.id.signature_canvas);
        Bitmap before = draw(warp);
        // A step of width / 32 keeps the drag and the restore brush in proportion to the view
        // size.
        float x = warp.getWidth() / 2f, y = warp.getHeight() / 2f, step = warp.getWidth() / 32f;

        slim.getView().findViewById(R.id.text_slim_reshape).performClick();
        drag(warp, x, y, step);
        // At least one pixel within 10 px of the centre must differ from the snapshot.
        assertTrue(difference(draw(warp), before, (int) x, (int) y, 10) > 0);
        // Restore: brush back over the whole area the push reached.
        slim.getView().findViewById(R.id.text_slim_restore).performClick();
        touch(warp, MotionEvent.ACTION_DOWN, x, y);
        // The sweep reaches 16 steps to the right but only 12 to the left, because the push moved
        // pixels 4 steps to the right.
        for (float by = y - 12 * step; by <= y + 12 * step; by += step) {
            for (float bx = x - 12 * step; bx <= x + 16 * step; bx += step) {
                touch(warp, MotionEvent.ACTION_MOVE, bx, by);
            }
        }
        touch(warp, MotionEvent.ACTION_UP, x, y);
        // After restoring, no pixel in a square of half size 10 steps may differ by more than 6 in
        // all.
        assertEquals(0, difference(draw(warp), before, (int) x, (int) y, (int) (10 * step)));

        // A second push, so the saved picture has a change to check.
        slim.getView().findViewById(R.id.text_slim_reshape).performClick();
        drag(warp, x, y, step);
        slim.getView().findViewById(R.id.img_slim_done).performClick();
        Bitmap saved = assertShown("Slim");
        assertEquals(before.getWidth(), saved.getWidth());
        assertTrue(difference(saved, before, (int) x, (int) y, 10) > 0);
        // Both corners lie far from the push and must be unchanged.
        assertEquals(0, difference(saved, before, 20, 20, 15));
        assertEquals(0, difference(saved, before, saved.getWidth() - 20, saved.getHeight() - 20, 15));
    }

    @Test
    public void heightStretchesTheBandBetweenTheHandlesBySliderRows() throws Exception {
        // Red, green and blue bands; the handles start inside the green one.
        openEditor(200, 300, (x, y) -> y < 90 ? Color.RED : y < 210 ? Color.GREEN : Color.BLUE);
        Fragment height = openTool(R.id.text_scale);
        idle(200);
        ViewGroup overlay = height.getView().findViewById(R.id.height_increment_window_overlay);
        ImageView image = height.getView().findViewById(R.id.height_increment_stretch_img);
        Bitmap original = bitmapOf(image);
        int[] bandsBefore = colourRows(original);
        // Child 1 is taken as the lower handle; the assertion checks that it lies below child 0.
        View bottomHandle = overlay.getChildAt(1);
        float handleY = bottomHandle.getY();
        assertTrue(handleY > overlay.getChildAt(0).getY());
        // Drag the lower handle 20 rows down.
        touchUnderStatusBar(bottomHandle, MotionEvent.ACTION_DOWN, 10, handleY);
        touchUnderStatusBar(bottomHandle, MotionEvent.ACTION_MOVE, 10, handleY + 20);
        touchUnderStatusBar(bottomHandle, MotionEvent.ACTION_UP, 10, handleY + 20);
        // Two slider moves, each released: the second stretches the result of the first.
        SeekBar slider = height.getView().findViewById(R.id.height_adjust_seekbar);
        slider.setProgress(40);
        ((SeekBar.OnSeekBarChangeListener) height).onStopTrackingTouch(slider);
        slider.setProgress(50);
        ((SeekBar.OnSeekBarChangeListener) height).onStopTrackingTouch(slider);

        height.getView().findViewById(R.id.img_height_increment_done).performClick();
        Bitmap saved = assertShown("Height");
        assertEquals(original.getWidth(), saved.getWidth());
        // 40 + 50 = 90 rows are expected, so each release adds its progress to the result of the
        // one before.
        assertEquals(original.getHeight() + 90, saved.getHeight());
        int[] bandsAfter = colourRows(saved);
        assertEquals(bandsBefore[0], bandsAfter[0], 1);
        // Only the green band, which lies between the handles, grows; red and blue keep their row
        // counts within 1 or 2.
        assertEquals(bandsBefore[1] + 90, bandsAfter[1], 2);
        assertEquals(bandsBefore[2], bandsAfter[2], 2);
    }

    @Test
    public void heightSliderTapAndDoneWithoutStretchDismisses() throws Exception {
        openEditor(200, 300, (x, y) -> Color.GRAY);
        Object before = field(editor, "imagePath");
        Fragment height = openTool(R.id.text_scale);
        // A tap on the slider that leaves its value as it is.
        SeekBar slider = height.getView().findViewById(R.id.height_adjust_seekbar);
        // A tap at the track's start leaves the progress at 0.
        touch(slider, MotionEvent.ACTION_DOWN, slider.getPaddingLeft(), slider.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_UP, slider.getPaddingLeft(), slider.getHeight() / 2f);
        assertEquals(0, slider.getProgress());
        height.getView().findViewById(R.id.img_height_increment_done).performClick();
        waitForBackground();
        assertNull(currentTool());
        assertEquals(View.GONE, editor.findViewById(R.id.edit_fragment_layout).getVisibility());
        assertEquals(before, field(editor, "imagePath"));
        // With no stretch, Done closes the tool without writing a file or changing the working
        // picture.
        assertFalse(new File(Constants.tempDirPath + "Height.png").exists());
    }

    @Test
    public void toolsOnAMissingPictureCloseAndTakeTheProgressAway() throws Exception {
        openEditor(200, 300, (x, y) -> Color.GRAY);
        // The working picture is deleted before any tool opens, so each tool's load fails.
        new File((String) field(editor, "imagePath")).delete();
        for (int button : new int[]{R.id.text_scale, R.id.text_slim, R.id.text_smooth, R.id.text_focus}) {
            editor.findViewById(button).performClick();
            idle(1100);
            waitForBackground();
            assertNull(currentTool());
            assertEquals(View.GONE, editor.findViewById(R.id.edit_fragment_layout).getVisibility());
            // Every dialog Robolectric has seen shown must be closed again, so no progress dialog
            // is left over.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse(dialog.isShowing());
            }
        }
    }

    @Test
    public void saveFinishingAfterTheEditorIsRecreatedIsDropped() throws Exception {
        int[][] tools = {{R.id.text_scale, R.id.img_height_increment_done}, {R.id.text_smooth, R.id.img_smooth_done},
                {R.id.text_muscles, R.id.img_muscle_done}};
        for (int[] tool : tools) {
            // A fresh editor for each tool, so one round's save cannot affect the next.
            openEditor(200, 300, BodyToolsTest::checker);
            openTool(tool[0]);
            waitForBackground();
            doneWhileRecreated(editor, currentTool().getView().findViewById(tool[1]), AsyncTask.SERIAL_EXECUTOR);
            // No assertion follows, so each round passes as long as these calls return without
            // throwing.
            waitForBackground();
        }
    }

    @Test
    public void smoothAutoConvolvesTheWholePicture() throws Exception {
        openEditor(300, 300, BodyToolsTest::checker);
        // Loaded the same way the tools load it, so both bitmaps have the same scale.
        Bitmap original = loadLikeTheTools();
        openTool(R.id.text_smooth);
        waitForBackground();
        currentTool().getView().findViewById(R.id.img_smooth_done).performClick();
        Bitmap saved = assertShown("Smooth");
        // Every third pixel is checked, skipping the outer edge, where the 3x3 kernel would read
        // outside the bitmap.
        for (int y = 1; y < saved.getHeight() - 1; y += 3) {
            for (int x = 1; x < saved.getWidth() - 1; x += 3) {
                assertEquals(smoothed(original, x, y), saved.getPixel(x, y));
            }
        }
    }

    @Test
    public void smoothManualSmoothsOnlyWhereBrushed() throws Exception {
        openEditor(300, 300, BodyToolsTest::checker);
        Bitmap original = loadLikeTheTools();
        Fragment smooth = openTool(R.id.text_smooth);
        waitForBackground();
        smooth.getView().findViewById(R.id.text_smooth_manual).performClick();
        ImageView foreground = smooth.getView().findViewById(R.id.smooth_imageview_foreground);
        // A stroke along picture row 80, from column 40 to 120, in view coordinates.
        Matrix toView = foreground.getImageMatrix();
        // Picture coordinates, mapped through the image matrix so the touches land on row 80 of
        // the picture.
        float[] from = {40, 80};
        float[] to = {120, 80};
        toView.mapPoints(from);
        toView.mapPoints(to);
        touch(foreground, MotionEvent.ACTION_DOWN, from[0], from[1]);
        for (int i = 1; i <= 20; i++) {
            touch(foreground, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 20, from[1]);
        }
        touch(foreground, MotionEvent.ACTION_UP, to[0], to[1]);
        smooth.getView().findViewById(R.id.img_smooth_done).performClick();
        Bitmap saved = assertShown("Smooth");

        int nearer = 0;
        // Columns 50 to 109 stay 10 px inside the stroke's ends at 40 and 120.
        for (int x = 50; x < 110; x++) {
            int pixel = saved.getPixel(x, 80);
            if (distance(pixel, smoothed(original, x, 80)) < distance(pixel, original.getPixel(x, 80))) {
                nearer++;
            }
            // Row 20 lies away from the stroke and must be untouched exactly.
            assertEquals(original.getPixel(x, 20), saved.getPixel(x, 20));
        }
        // More than 40 of the 60 checked pixels must be closer to the smoothed value than to the
        // original.
        assertTrue("brushed pixels are smoothed: " + nearer, nearer > 40);
    }

    @Test
    public void muscleBulgeTakesTheTouchAndSliderAndSavesThroughGpuImage() throws Exception {
        openEditor(200, 300, BodyToolsTest::checker);
        Bitmap temp = BitmapFactory.decodeFile((String) field(editor, "imagePath"));
        Fragment muscle = openTool(R.id.text_muscles);
        idle(200);
        View image = muscle.getView().findViewById(R.id.gpuimage);
        // Touching at a quarter of the width and half the height should give a normalised centre
        // of (0.25, 0.5).
        touch(image, MotionEvent.ACTION_DOWN, image.getWidth() / 4f, image.getHeight() / 2f);
        ((SeekBar) muscle.getView().findViewById(R.id.muscle_seekbar)).setProgress(80);
        Object bulge = field(muscle, "gpuFilter");
        PointF centre = (PointF) field(bulge, "mCenter");
        assertEquals(0.25f, centre.x, 0.01f);
        assertEquals(0.5f, centre.y, 0.01f);
        // Slider progress 80 is expected to give a bulge scale of 0.6.
        assertEquals(0.6f, (Float) field(bulge, "mScale"), 0.001f);

        muscle.getView().findViewById(R.id.img_muscle_done).performClick();
        Bitmap saved = assertShown("Muscle");
        assertEquals(temp.getWidth(), saved.getWidth());
        // Pixel (7, 7) lies far from the bulge and must keep its colour.
        assertEquals(temp.getPixel(7, 7), saved.getPixel(7, 7));
    }

    @Test
    public void bodyImageTapAddsStickerWithSliderOpacityMergedOnDone() throws Exception {
        openEditor(200, 300, (x, y) -> Color.GRAY);
        Fragment body = openStickerTool(R.id.text_body);
        StickerView stickers = body.getView().findViewById(R.id.beard_sticker_view);
        tap(body.getView().findViewById(R.id.beard_recycler_view), 0);
        assertNotNull(stickers.getCurrentSticker());
        ((SeekBar) body.getView().findViewById(R.id.beard_intensity_seekbar)).setProgress(100);
        body.getView().findViewById(R.id.img_beard_done).performClick();

        Bitmap saved = assertShown("Body");
        // Pixel (60, 80) of the first bundled image is the colour expected to cover the picture's
        // centre.
        int image = BitmapFactory.decodeResource(editor.getResources(), Constants.bodyImages[0]).getPixel(60, 80);
        int centre = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // Progress 100 gives alpha 150 / 255, about 0.588; with grey's red channel 136, the
        // expected red is 136 * 0.412 + image red * 0.588, allowing a difference of 6.
        float alpha = (100 + 50) / 255f;
        assertEquals(Color.red(Color.GRAY) * (1 - alpha) + Color.red(image) * alpha, Color.red(centre), 6);
        assertEquals(Color.green(Color.GRAY) * (1 - alpha) + Color.green(image) * alpha, Color.green(centre), 6);
    }

    @Test
    public void armsCloseRemovesTheStickerBeforeDone() throws Exception {
        openEditor(200, 300, (x, y) -> Color.GRAY);
        Fragment arms = openStickerTool(R.id.text_arms);
        StickerView stickers = arms.getView().findViewById(R.id.beard_sticker_view);
        tap(arms.getView().findViewById(R.id.beard_recycler_view), 0);
        assertNotNull(stickers.getCurrentSticker());
        arms.getView().findViewById(R.id.close_sticker_view).performClick();
        // Closing removes the sticker, so Done has nothing to merge and the centre must stay
        // exactly grey.
        assertNull(stickers.getCurrentSticker());
        arms.getView().findViewById(R.id.img_beard_done).performClick();

        Bitmap saved = assertShown("Arms");
        assertEquals(Color.GRAY, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
    }

    @Test
    public void cropRatioButtonsSetTheFrameAndDoneSavesIt() throws Exception {
        openEditor(300, 200, BodyToolsTest::checker);
        Bitmap temp = BitmapFactory.decodeFile((String) field(editor, "imagePath"));
        Fragment crop = openTool(R.id.text_crop);
        CropImageView cropView = crop.getView().findViewById(R.id.cropImageView);
        // The crop frame exists only once the picture has loaded into the view.
        waitFor(() -> cropView.getActualCropRect() != null);
        Object[][] ratios = {{R.id.text_crop_1_1, 1f}, {R.id.text_crop_4_5, 0.8f}, {R.id.text_crop_4_3, 4 / 3f},
                {R.id.text_crop_3_4, 0.75f}, {R.id.text_crop_16_9, 16 / 9f}, {R.id.text_crop_9_16, 9 / 16f},
                {R.id.text_crop_2_3, 2 / 3f}, {R.id.text_crop_2_1, 2f},
                {R.id.text_crop_original, temp.getWidth() / (float) temp.getHeight()}};
        for (Object[] ratio : ratios) {
            crop.getView().findViewById((Integer) ratio[0]).performClick();
            RectF frame = cropView.getActualCropRect();
            assertEquals((Float) ratio[1], frame.width() / frame.height(), 0.01f);
        }
        crop.getView().findViewById(R.id.text_crop_3_4).performClick();
        // The 3:4 frame is recorded just before Done, so the saved size can be compared with it.
        RectF frame = cropView.getActualCropRect();
        crop.getView().findViewById(R.id.img_crop_done).performClick();

        Bitmap saved = assertShown("Crop");
        assertEquals(frame.width(), saved.getWidth(), 1);
        assertEquals(frame.height(), saved.getHeight(), 1);
        // The progress dialog must be gone once the crop has been saved.
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
    }

    @Test
    public void cropThatFailsOrEndsWhileTheEditorIsPausedLeavesNoProgressDialog() throws Exception {
        openEditor(300, 200, BodyToolsTest::checker);
        File picture = new File((String) field(editor, "imagePath"));
        File moved = new File(picture.getPath() + ".moved");
        Fragment crop = openTool(R.id.text_crop);
        CropImageView cropView = crop.getView().findViewById(R.id.cropImageView);
        waitFor(() -> cropView.getActualCropRect() != null);
        View done = crop.getView().findViewById(R.id.img_crop_done);

        // The picture is gone when Done is tapped, so the crop fails.
        assertTrue(picture.renameTo(moved));
        done.performClick();
        // Done is taken to be enabled again once the failed crop has finished.
        waitTaskByTask(done::isEnabled);
        idle();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
        assertTrue(moved.renameTo(picture));

        done.performClick();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The editor is paused while the second crop runs; the save must still arrive, and
        // resuming must not bring the dialog back.
        instrumentation.callActivityOnPause(editor);
        assertShown("Crop");
        instrumentation.callActivityOnResume(editor);
        idle();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
    }

    @Test
    public void theToolsLoaderGivesNullForAFileThatIsNoPicture() throws Exception {
        File file = new File(Constants.tempDirPath + "loader.png");
        file.getParentFile().mkdirs();
        // Text bytes in a .png file, which cannot be decoded as a picture.
        Files.write(file.toPath(), "no picture".getBytes());
        assertNull(new FileFragment().loadScaledBitmap(file.getPath(), 720));
    }

    private interface Picture {
        /**
         * Gives the colour of pixel (x, y); openEditor calls it once for each pixel.
         */
        int colour(int x, int y);
    }

    private static int checker(int x, int y) {
        // 10 px cells alternating a dark (30, 40, 50) and a light (230, 210, 190), so edges are
        // sharp and interiors uniform.
        return (x / 10 + y / 10) % 2 == 0 ? Color.rgb(30, 40, 50) : Color.rgb(230, 210, 190);
    }

    private void openEditor(int width, int height, Picture picture) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, picture.colour(x, y));
            }
        }
        // Assigns the editor that every other helper reads.
        editor = TestSupport.openEditor(bitmap);
    }

    private Fragment openTool(int button) {
        editor.findViewById(button).performClick();
        idle(300);
        assertNotNull(currentTool());
        // The fragment now in the editor's container.
        return currentTool();
    }

    /** Body and Arms with the sticker server out of reach: the bundled images are listed. */
    private Fragment openStickerTool(int button) throws Exception {
        // Port 1 on the loopback address is given as the sticker server, so fetching fails and the
        // bundled images are listed.
        Constants.stickerBaseUrl = "http://127.0.0.1:1/";
        Fragment tool = openTool(button);
        RecyclerView list = tool.getView().findViewById(R.id.beard_recycler_view);
        // The list's adapter is set only once the failed fetch falls back; the idle then lets its
        // items be laid out.
        waitFor(() -> list.getAdapter() != null);
        idle(300);
        return tool;
    }

    private Fragment currentTool() {
        return editor.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout);
    }

    /** The tool saved Temp/NAME.png, closed, and the editor shows it as the working picture. */
    private Bitmap assertShown(String name) throws Exception {
        String path = Constants.tempDirPath + name + ".png";
        // Done saves in the background, so the path is polled; the tool must then be closed and
        // the file must decode.
        waitFor(() -> path.equals(field(editor, "imagePath")));
        assertNull(currentTool());
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertNotNull(saved);
        return saved;
    }

    /** The working picture as the tools load it (FileFragment.loadScaledBitmap at screen width). */
    private Bitmap loadLikeTheTools() throws Exception {
        int screenWidth = editor.getResources().getDisplayMetrics().widthPixels;
        // Scaled to the screen width, as the tools scale the picture.
        return new FileFragment().loadScaledBitmap((String) field(editor, "imagePath"), screenWidth);
    }

    /** The 3x3 kernel 1,1,1 / 1,5,1 / 1,1,1, divisor 13, offset 1, worked out here. */
    private static int smoothed(Bitmap bitmap, int x, int y) {
        int[] sums = new int[3];
        for (int j = -1; j <= 1; j++) {
            for (int i = -1; i <= 1; i++) {
                // The centre pixel counts 5 times and its 8 neighbours once each, 13 in all;
                // inside a dark checker cell, red sums to 13 * 30 = 390, and 390 / 13 + 1 gives
                // 31.
                int pixel = bitmap.getPixel(x + i, y + j);
                int weight = i == 0 && j == 0 ? 5 : 1;
                sums[0] += Color.red(pixel) * weight;
                sums[1] += Color.green(pixel) * weight;
                sums[2] += Color.blue(pixel) * weight;
            }
        }
        int[] rgb = new int[3];
        for (int c = 0; c < 3; c++) {
            // The offset of 1 can push 255 to 256, so the value is capped at 255; the cast
            // truncates any fraction.
            rgb[c] = Math.min(255, (int) (sums[c] / 13.0 + 1));
        }
        // Alpha is taken from the centre pixel, not smoothed.
        return Color.argb(Color.alpha(bitmap.getPixel(x, y)), rgb[0], rgb[1], rgb[2]);
    }

    private static int distance(int a, int b) {
        // Sum of absolute RGB differences, from 0 to 765; alpha is ignored.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    /** Rows that are mostly red, green and blue, in column 5. */
    private static int[] colourRows(Bitmap bitmap) {
        int[] rows = new int[3];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int pixel = bitmap.getPixel(5, y);
            int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
            // A row counts toward a colour only if that channel is above 128 and larger than the
            // other two; dark or mixed rows count toward none.
            if (r > 128 && r > g && r > b) rows[0]++;
            else if (g > 128 && g > r && g > b) rows[1]++;
            else if (b > 128 && b > r && b > g) rows[2]++;
        }
        return rows;
    }

    /** Pixels that differ by more than 2 per channel in the square of half size r around (x, y). */
    private static int difference(Bitmap a, Bitmap b, int x, int y, int r) {
        int count = 0;
        // The bounds come from a alone, so b must be at least as large as a around the square.
        for (int j = Math.max(0, y - r); j < Math.min(a.getHeight(), y + r); j++) {
            for (int i = Math.max(0, x - r); i < Math.min(a.getWidth(), x + r); i++) {
                // A pixel counts when its RGB differences sum to more than 6.
                if (distance(a.getPixel(i, j), b.getPixel(i, j)) > 6) {
                    count++;
                }
            }
        }
        return count;
    }

    private static Bitmap draw(View view) {
        // The view must have been laid out, since a bitmap needs a width and height above zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Bitmap bitmapOf(ImageView view) {
        // A copy, so later changes to the view's bitmap leave this snapshot as it was.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    /** A touch as a phone reports it with a 24 px status bar above the window: raw Y is 24 px lower. */
    private static void touchUnderStatusBar(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Raw Y is set from the position given here; offsetLocation then shifts only the local Y
        // back to y.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y + 24, 0);
        event.offsetLocation(0, -24);
        view.dispatchTouchEvent(event);
        // The event came from obtain, so it is returned to the pool once dispatched.
        event.recycle();
    }

    /** A push to the right, in four steps, from (x, y). */
    private static void drag(View view, float x, float y, float step) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x + i * step, y);
        }
        // The push ends 4 steps to the right of where it started.
        touch(view, MotionEvent.ACTION_UP, x + 4 * step, y);
    }
}
