/*
 * Robolectric tests with native graphics for the Adjust, Focus and Filters tools, each run against
 * an editor opened in setUp on a 300x300 black-and-white checkerboard. A test clicks a tool button
 * through openTool, drives its views and sliders, reads internal state by reflection through
 * field, and after Done calls assertShown, which waits until the editor's imagePath names the
 * tool's saved file. The Focus tests judge sharpness with contrast: a sharp patch of the
 * checkerboard spans 0 to 255, while blur pulls values toward grey. cleanUp deletes the saved
 * files so each test starts without them.
 */
package com.evnonex.bodystyleforman;

import static com.evnonex.bodystyleforman.TestSupport.doneWhileRecreated;
import static com.evnonex.bodystyleforman.TestSupport.field;
import static com.evnonex.bodystyleforman.TestSupport.idle;
import static com.evnonex.bodystyleforman.TestSupport.openEditor;
import static com.evnonex.bodystyleforman.TestSupport.solid;
import static com.evnonex.bodystyleforman.TestSupport.tap;
import static com.evnonex.bodystyleforman.TestSupport.tapInWindow;
import static com.evnonex.bodystyleforman.TestSupport.touch;
import static com.evnonex.bodystyleforman.TestSupport.waitFor;
import static com.evnonex.bodystyleforman.TestSupport.waitForBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.evnonex.bodystyleforman.activities.EditorActivity;
import com.evnonex.bodystyleforman.util.Constants;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Adjust, Focus (blur) and Filters, each opened from the editor's button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustFiltersTest {
    /**
     * Reassigned by the recreation test, which opens a fresh editor for each tool.
     */
    private EditorActivity editor;

    @Before
    public void setUp() throws Exception {
        // A checkerboard of 10 px cells: sharp areas keep its contrast, blurred ones lose it.
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Cell parity decides the colour: pixel (15, 5) gives 1 + 0 = 1, so it is white;
                // (15, 15) gives 2, so it is black.
                picture.setPixel(x, y, ((x / 10 + y / 10) % 2 == 0) ? Color.BLACK : Color.WHITE);
            }
        }
        editor = openEditor(picture);
    }

    @After
    public void cleanUp() {
        // Runs after every test, whether or not that tool saved anything.
        for (String name : new String[]{"temp", "Adjust", "Blur", "Filters"}) {
            new File(Constants.tempDirPath + name + ".png").delete();
        }
    }

    @Test
    public void adjustToolsSetTheirFilterAndTheSliderItsValue() throws Exception {
        openTool(R.id.text_adjust);
        Fragment adjust = currentTool();
        SeekBar bar = adjust.getView().findViewById(R.id.adjust_seekbar);
        // Tool, filter, the field of its value, that value with the slider at its starting midpoint,
        // a slider value and the filter value it gives.
        Object[][] tools = {
                {R.id.text_brightness, GPUImageBrightnessFilter.class, "mBrightness", 0f, 40, 0.3f},
                {R.id.text_contrast, GPUImageContrastFilter.class, "mContrast", 1.24f, 50, 1.5f},
                {R.id.text_saturation, GPUImageSaturationFilter.class, "mSaturation", 1f, 75, 1.5f},
                {R.id.text_hue, GPUImageHueFilter.class, "mHue", 180f, 25, 90f},
                {R.id.text_sharpen, GPUImageSharpenFilter.class, "mSharpness", 0f, 75, 2f},
                {R.id.text_highlights, GPUImageWhiteBalanceFilter.class, "mTemperature", 5000f, 25, 3500f},
                {R.id.text_shadows, GPUImageHighlightShadowFilter.class, "mShadows", 0.5f, 40, 0.4f},
                {R.id.text_vignette, GPUImageVignetteFilter.class, "mVignetteStart", 0.5625f, 20, 0.6f},
        };
        // Each row is checked twice: the value right after the tool is picked, then the value
        // after the slider moves.
        for (Object[] tool : tools) {
            adjust.getView().findViewById((Integer) tool[0]).performClick();
            GPUImageFilter filter = (GPUImageFilter) field(adjust, "filter");
            assertEquals(tool[1], filter.getClass());
            assertEquals((Float) tool[3], (Float) field(filter, (String) tool[2]), 0.001f);
            // No release is simulated, so the filter must follow the progress change itself;
            // contrast, for example, is expected to go from 1.24 to 1.5 at progress 50.
            bar.setProgress((Integer) tool[4]);
            assertEquals((Float) tool[5], (Float) field(filter, (String) tool[2]), 0.001f);
        }

        // Done is checked only once, after all eight tools have been tried.
        adjust.getView().findViewById(R.id.img_adjust_done).performClick();
        assertShown(Constants.tempDirPath + "Adjust.png");
    }

    @Test
    public void adjustClearDismissesWithoutSaving() throws Exception {
        // Remembered so the test can prove that clearing leaves the working picture as it was.
        String before = (String) field(editor, "imagePath");
        openTool(R.id.text_adjust);
        currentTool().getView().findViewById(R.id.img_adjust_clear).performClick();
        // Gives the fragment removal time to run before the container is checked.
        idle(200);
        assertNull(currentTool());
        assertEquals(View.GONE, editor.findViewById(R.id.edit_fragment_layout).getVisibility());
        assertEquals(before, field(editor, "imagePath"));
        assertTrue(!new File(Constants.tempDirPath + "Adjust.png").exists());
    }

    @Test
    public void saveFinishingAfterTheEditorIsRecreatedIsDropped() throws Exception {
        // Each pair is a tool's opening button and its Done button.
        int[][] tools = {{R.id.text_adjust, R.id.img_adjust_done}, {R.id.text_focus, R.id.img_blur_done},
                {R.id.img_edit_category_filters, R.id.img_livefilters_done}};
        for (int[] tool : tools) {
            // A fresh editor on a plain grey picture for each tool, so one tool's save cannot
            // affect the next.
            editor = openEditor(solid(200, 300, Color.GRAY));
            openTool(tool[0]);
            // The tool's own loading must finish first, so Done starts a real save.
            idle(1500);
            waitForBackground();
            doneWhileRecreated(editor, currentTool().getView().findViewById(tool[1]), AsyncTask.SERIAL_EXECUTOR);
            // No assertion follows, so each round passes as long as these calls return without
            // throwing.
            waitForBackground();
        }
    }

    @Test
    public void focusRoundIsSharpInsideTheCircleThatFollowsADrag() throws Exception {
        Fragment blur = openFocus();
        View photo = blur.getView().findViewById(R.id.blur_photo);
        // The round focus starts around (160, 160) and is dragged to (100, 100) in two moves.
        touch(photo, MotionEvent.ACTION_DOWN, 160, 160);
        touch(photo, MotionEvent.ACTION_MOVE, 130, 130);
        touch(photo, MotionEvent.ACTION_MOVE, 100, 100);
        touch(photo, MotionEvent.ACTION_UP, 100, 100);
        // Leaves time for the blur to be drawn again around the new centre before saving.
        idle(3000);
        Bitmap saved = saveFocus(blur);
        assertTrue(contrast(saved, 100, 100) > 150);
        // The old centre, (165, 165), must now be blurred, as must the far corner.
        assertTrue(contrast(saved, 165, 165) < 60);
        assertTrue(contrast(saved, 290, 290) < 60);
    }

    @Test
    public void focusTapPutsTheCentreUnderTheFingerInBothModes() throws Exception {
        Fragment blur = openFocus();
        View photo = blur.getView().findViewById(R.id.blur_photo);
        int[] at = new int[2];
        photo.getLocationInWindow(at);
        // The photo must sit below the window's top edge, so a tap given in window coordinates
        // tests the offset between window and photo.
        assertTrue(at[1] > 0);
        Object overlays = field(blur, "overlayManager");
        Object[][] modes = {{R.id.text_blur_round, "roundController", "center", "roundBlurView"},
                {R.id.text_blur_linear, "linearController", "center", "linearBlurView"}};
        for (Object[] mode : modes) {
            blur.getView().findViewById((Integer) mode[0]).performClick();
            idle(3000);
            tapInWindow(photo, 180, 117);
            // Reads the controller's centre point inside the overlay manager, one reflective step
            // at a time.
            PointF centre = (PointF) field(field(overlays, (String) mode[1]), (String) mode[2]);
            assertEquals(180, centre.x, 0.5f);
            assertEquals(117, centre.y, 0.5f);
            // the blur is drawn around the tapped centre, not the old one
            idle(3000);
            // The blur view's own centre is checked too, so the picture and the controller cannot
            // disagree.
            Object drawn = field(overlays, (String) mode[3]);
            assertEquals(180, (Float) field(drawn, "centerX"), 0.5f);
            assertEquals(117, (Float) field(drawn, "centerY"), 0.5f);
        }
    }

    @Test
    public void focusLinearIsSharpAlongTheBand() throws Exception {
        Fragment blur = openFocus();
        blur.getView().findViewById(R.id.text_blur_linear).performClick();
        idle(3000);
        Bitmap saved = saveFocus(blur);
        // The band runs across row 160: both ends of that row stay sharp, while row 12, far above
        // it, is blurred.
        assertTrue(contrast(saved, 20, 160) > 150);
        assertTrue(contrast(saved, 300, 160) > 150);
        assertTrue(contrast(saved, 160, 12) < 60);
    }

    @Test
    public void focusSliderSetsTheBlurStrength() throws Exception {
        Fragment blur = openFocus();
        SeekBar bar = blur.getView().findViewById(R.id.blur_intensity_seekbar);
        // setProgress alone does not call onStopTrackingTouch, so the release is called by hand;
        // the blur is applied on that release, on a background task.
        bar.setProgress(0);
        ((SeekBar.OnSeekBarChangeListener) blur).onStopTrackingTouch(bar);
        waitForBackground();
        bar.setProgress(70);
        ((SeekBar.OnSeekBarChangeListener) blur).onStopTrackingTouch(bar);
        waitForBackground();
        idle(3000);
        Bitmap saved = saveFocus(blur);
        // At strength 70 the centre stays sharp and the corner is blurred.
        assertTrue(contrast(saved, 160, 160) > 150);
        assertTrue(contrast(saved, 290, 290) < 60);
    }

    @Test
    public void eachFilterIconSetsItsPresetAndDoneSaves() throws Exception {
        openTool(R.id.img_edit_category_filters);
        idle(1500);
        Fragment filters = currentTool();
        RecyclerView list = filters.getView().findViewById(R.id.live_filters_gallery);
        Set<Class<?>> presets = new HashSet<>();
        GPUImageFilter previous = null;
        for (int i = 0; i < 16; i++) {
            // Scrolling first makes item i laid out and tappable.
            list.scrollToPosition(i);
            idle(100);
            tap(list, i);
            GPUImageFilter filter = (GPUImageFilter) field(filters, "gpuFilter");
            assertNotNull(filter);
            // Every tap must build a new filter object, not reuse the one from the previous tap.
            assertNotSame(previous, filter);
            presets.add(filter.getClass());
            previous = filter;
        }
        // Sixteen distinct classes mean no two icons share a preset.
        assertEquals(16, presets.size());

        filters.getView().findViewById(R.id.img_livefilters_done).performClick();
        assertShown(Constants.tempDirPath + "Filters.png");
    }

    private void openTool(int button) {
        editor.findViewById(button).performClick();
        // Gives the fragment transaction time to attach the tool.
        idle(300);
        assertNotNull(currentTool());
    }

    private Fragment openFocus() throws Exception {
        openTool(R.id.text_focus);
        Fragment blur = currentTool();
        ViewGroup overlays = blur.getView().findViewById(R.id.layout_blur);
        // The blur overlays are added after the fragment opens; the idle then lets them draw.
        waitFor(() -> overlays.getChildCount() > 0);
        idle(3000);
        return blur;
    }

    private Bitmap saveFocus(Fragment blur) throws Exception {
        blur.getView().findViewById(R.id.img_blur_done).performClick();
        String path = Constants.tempDirPath + "Blur.png";
        assertShown(path);
        return BitmapFactory.decodeFile(path);
    }

    /** The tool saved the file, closed, and the editor shows it as the working picture. */
    private void assertShown(String path) throws Exception {
        // Done saves in the background, so the path is polled instead of checked once.
        waitFor(() -> path.equals(field(editor, "imagePath")));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertNotNull(saved);
        assertNull(currentTool());
        ImageView shown = editor.findViewById(R.id.edit_imageview);
        Bitmap onScreen = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // Only the size is compared, because what is shown may be a different bitmap from the one
        // decoded here.
        assertEquals(saved.getWidth(), onScreen.getWidth());
        assertEquals(saved.getHeight(), onScreen.getHeight());
    }

    private Fragment currentTool() {
        // The tool fragment in the editor's container, or null once the tool has closed.
        return editor.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout);
    }

    /** Spread of brightness in a 24 px square around (x, y). */
    private static int contrast(Bitmap bitmap, int x, int y) {
        // Starting at the extremes lets the first pixel set both bounds; the window runs from x -
        // 12 to x + 11 on both axes.
        int min = 255;
        int max = 0;
        for (int j = y - 12; j < y + 12; j++) {
            for (int i = x - 12; i < x + 12; i++) {
                // On a black-and-white picture the green channel alone gives brightness, 0 or 255.
                int value = Color.green(bitmap.getPixel(i, j));
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        return max - min;
    }
}
