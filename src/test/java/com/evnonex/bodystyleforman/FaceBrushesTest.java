/*
 * Opens EditorActivity through the eraser route on a generated 160 px picture. Each beauty tool
 * fragment is then driven with synthetic touches, and the test checks its drawn layers and the
 * picture it saves. open() clicks a tool button and returns the fragment placed in
 * edit_fragment_layout. stroke() and tap() turn picture pixels into view points through the image
 * matrix. awaitSaved() waits until the fragment is gone and the editor's imagePath names the
 * tool's Temp file. Pixel checks use loose thresholds because brushes have soft edges.
 */
package com.evnonex.bodystyleforman;

import static com.evnonex.bodystyleforman.TestSupport.doneWhileRecreated;
import static com.evnonex.bodystyleforman.TestSupport.field;
import static com.evnonex.bodystyleforman.TestSupport.idle;
import static com.evnonex.bodystyleforman.TestSupport.redrawWhenEnabled;
import static com.evnonex.bodystyleforman.TestSupport.tapInWindow;
import static com.evnonex.bodystyleforman.TestSupport.touch;
import static com.evnonex.bodystyleforman.TestSupport.waitFor;
import static com.evnonex.bodystyleforman.TestSupport.waitForBackground;
import static com.evnonex.bodystyleforman.TestSupport.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnonex.bodystyleforman.activities.EditorActivity;
import com.evnonex.bodystyleforman.fragments.BeautyBlurFragment;
import com.evnonex.bodystyleforman.fragments.BlemishFragment;
import com.evnonex.bodystyleforman.fragments.HairColorFragment;
import com.evnonex.bodystyleforman.fragments.SkinColorFragment;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.view.ImageViewSpotSingleTap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The face brushes of the editor's beauty row, each from its button to the saved Temp picture:
 * blemish spots, skin and hair colour, blur and whiten.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceBrushesTest {
    /**
     * Red 200, green 150; isSkin and isBlurred measure against these channels.
     */
    private static final int SKIN = 0xFFC89678;
    /**
     * Red 48, well under isDark's limit of 100.
     */
    private static final int SPOT = 0xFF301010;
    private static final int SIZE = 160;

    /**
     * Rewritten at the same path by each setUp and deleted in tearDown.
     */
    private File source;
    /**
     * Reassigned by each setUp, so the recreate test gets a fresh editor every round.
     */
    private EditorActivity activity;

    /** A skin-coloured picture with a dark 11 px spot in the middle and dark stripes below it. */
    @Before
    public void setUp() throws Exception {
        Bitmap picture = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        picture.eraseColor(SKIN);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // With SIZE 160 the spot covers x and y from 75 to 85: 11 px centred on pixel 80.
                boolean spot = Math.abs(x - SIZE / 2) < 6 && Math.abs(y - SIZE / 2) < 6;
                // Rows from 121 down carry dark 4 px columns at x 0–3, 8–11 and so on, giving the
                // blur two colours to mix.
                boolean stripe = y > SIZE * 3 / 4 && (x / 4) % 2 == 0;
                if (spot || stripe) {
                    picture.setPixel(x, y, SPOT);
                }
            }
        }
        source = writePng(picture, new File(Constants.appDirPath, "face-brushes-source.png"));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(source));
        intent.putExtra("crop", "crop");
        // "crop" with the file as data is the eraser route. idle lets loading finish before any
        // tool opens.
        activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        source.delete();
        // Each tool saves under its own name in tempDirPath. Deleting them keeps a later test from
        // decoding an earlier test's file.
        for (String name : new String[]{Constants.skinAcne, Constants.toolSkinColor,
                Constants.toolHairColor, Constants.toolBlur, Constants.toolWhitten}) {
            new File(Constants.tempDirPath + name + ".png").delete();
        }
    }

    @Test
    public void blemishTapCoversSpotUndoBringsItBackAndDoneSavesAcne() throws Exception {
        BlemishFragment fragment = open(R.id.text_cleanser, BlemishFragment.class);
        View root = fragment.getView();
        ImageViewSpotSingleTap spotView = root.findViewById(R.id.blemish_removal_view);
        View container = root.findViewById(R.id.blemish_container);
        // Adding 0.5 aims at a pixel's centre. The spot point is picture (80.5, 80.5); the rim is
        // (76.5, 76.5), inside the spot near its corner.
        float[] spot = toView(spotView.getImageViewMatrix(), SIZE / 2 + 0.5f, SIZE / 2 + 0.5f);
        float[] rim = toView(spotView.getImageViewMatrix(), SIZE / 2 - 3.5f, SIZE / 2 - 3.5f);
        // The container must show the dark spot before any tap, or the later checks would prove
        // nothing.
        assertTrue(isDark(pixel(container, spot)));
        SeekBar brush = root.findViewById(R.id.blemish_intensity_seekbar);

        // brush 35 lays the skin around the spot over all of it
        brush.setProgress(25);
        tap(spotView, spot);
        assertTrue(isSkin(pixel(container, spot)));
        assertTrue(isSkin(pixel(container, rim)));

        // Undo removes the last patch, so the dark spot returns.
        root.findViewById(R.id.undo_blemish).performClick();
        idle();
        assertTrue(isDark(pixel(container, spot)));

        // brush 10 lies inside the spot: nothing to take from, the spot's corner stays
        brush.setProgress(0);
        tap(spotView, spot);
        assertTrue(isDark(pixel(container, rim)));
        // A second full-size tap, so done has a covered spot to save.
        brush.setProgress(25);
        tap(spotView, spot);

        // compare shows the untouched picture while held
        touch(root.findViewById(R.id.compare_blemish), MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(isDark(pixel(container, spot)));
        touch(root.findViewById(R.id.compare_blemish), MotionEvent.ACTION_UP, 1, 1);

        root.findViewById(R.id.img_blemish_done).performClick();
        Bitmap saved = awaitSaved(Constants.skinAcne);
        // The saved file is read at the same view points, so both spot and rim must be skin there
        // too.
        assertTrue(isSkin(saved.getPixel((int) spot[0], (int) spot[1])));
        assertTrue(isSkin(saved.getPixel((int) rim[0], (int) rim[1])));
        // Done also removes the fragment from the editor.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout));
    }

    @Test
    public void blemishTapAtThePictureEdgeKeepsLaterSpotsInPlace() throws Exception {
        BlemishFragment fragment = open(R.id.text_cleanser, BlemishFragment.class);
        View root = fragment.getView();
        ImageViewSpotSingleTap spotView = root.findViewById(R.id.blemish_removal_view);
        View container = root.findViewById(R.id.blemish_container);
        // Two pixels in from the right edge, so the brush reaches past the picture.
        float[] edge = toView(spotView.getImageViewMatrix(), SIZE - 2, SIZE / 2);
        float[] spot = toView(spotView.getImageViewMatrix(), SIZE / 2 + 0.5f, SIZE / 2 + 0.5f);
        ((SeekBar) root.findViewById(R.id.blemish_intensity_seekbar)).setProgress(25);

        // the brush at the right edge runs past the picture; the spot tapped next is still covered
        tap(spotView, edge);
        tap(spotView, spot);
        assertTrue(isSkin(pixel(container, spot)));

        // undo takes the spot, then the edge
        root.findViewById(R.id.undo_blemish).performClick();
        idle();
        assertTrue(isDark(pixel(container, spot)));
        // The second undo takes the edge patch; the spot stays dark.
        root.findViewById(R.id.undo_blemish).performClick();
        idle();
        assertTrue(isDark(pixel(container, spot)));
    }

    @Test
    public void skinColourPaintsOnlyStrokesEraseRestoresAndDoneSaves() throws Exception {
        SkinColorFragment fragment = open(R.id.text_skin_color, SkinColorFragment.class);
        View root = fragment.getView();
        // The gallery must hold 15 colour children.
        assertEquals(15, ((LinearLayout) root.findViewById(R.id.skin_color_gallery)).getChildCount());
        // Children are found by plain ids. Clicking 3 must show view 103 and fill the static
        // blendColorBitmap with the asserted colour.
        root.findViewById(3).performClick();
        idle();
        assertEquals(View.VISIBLE, root.findViewById(103).getVisibility());
        assertEquals(-2177866, SkinColorFragment.blendColorBitmap.getPixel(0, 0));

        paintAndErase(root, R.id.skincolor_imageview_foreground, R.id.text_skin_color_erase,
                R.id.text_skin_color_draw);
        root.findViewById(R.id.img_skincolor_done).performClick();
        // redrawWhenEnabled gets the done button after the click and before the wait for the saved
        // file.
        redrawWhenEnabled(root.findViewById(R.id.img_skincolor_done));
        assertNotNull(awaitSaved(Constants.toolSkinColor));
    }

    @Test
    public void hairColourOffersItsColoursAndPickerPaintsErasesAndSaves() throws Exception {
        HairColorFragment fragment = open(R.id.text_hair_color, HairColorFragment.class);
        View root = fragment.getView();
        // The hair gallery holds 37 children. Clicking 36 must fill blendColorBitmap with #352a2a
        // and show view 136.
        assertEquals(37, ((LinearLayout) root.findViewById(R.id.hair_color_gallery)).getChildCount());
        root.findViewById(36).performClick();
        idle();
        assertEquals(Color.parseColor("#352a2a"), HairColorFragment.blendColorBitmap.getPixel(0, 0));
        assertEquals(View.VISIBLE, root.findViewById(136).getVisibility());

        // a tap on the pick button's word opens the picker, whose OK colours the layer with its colour
        View pick = root.findViewById(R.id.img_color_pick);
        // The tap lands 6 dp above the pick button's bottom edge, still counting as a tap on it.
        tapInWindow(pick, pick.getWidth() / 2f, pick.getHeight() - 6 * pick.getResources().getDisplayMetrics().density);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.GREEN, HairColorFragment.blendColorBitmap.getPixel(0, 0));
        assertEquals(View.INVISIBLE, root.findViewById(136).getVisibility());

        paintAndErase(root, R.id.haircolor_imageview_foreground, R.id.text_hair_erase,
                R.id.text_hair_draw);
        root.findViewById(R.id.img_haircolor_done).performClick();
        redrawWhenEnabled(root.findViewById(R.id.img_haircolor_done));
        assertNotNull(awaitSaved(Constants.toolHairColor));
    }

    @Test
    public void blurBrushShowsBlurWhereasEraseRestoresAndStrengthReblurs() throws Exception {
        BeautyBlurFragment fragment = open(R.id.text_blur, BeautyBlurFragment.class);
        View root = fragment.getView();
        assertEquals("Blur", ((TextView) root.findViewById(R.id.blur_adjust_text)).getText().toString());
        ImageView bottom = root.findViewById(R.id.blur_image);
        ImageView top = root.findViewById(R.id.blur_image1);
        // stripeY is 140, inside the stripes. left 40, middle 90 and right 120 all fall on dark
        // columns, since 40/4, 90/4 and 120/4 are even.
        int stripeY = SIZE * 7 / 8;
        int left = SIZE / 4, right = SIZE * 3 / 4, middle = SIZE * 9 / 16;

        // a stroke over the stripes punches the mask and shows the blur under it
        root.findViewById(R.id.text_blur_apply).performClick();
        // From 0 to 100 along y 140: 25 moves of 4 px.
        stroke(top, 0, stripeY, SIZE * 5 / 8, stripeY);
        assertTrue(isHole(bitmap(top).getPixel(left, stripeY)));
        assertTrue(isBlurred(bitmap(bottom).getPixel(left, stripeY)));

        // a stronger blur goes under later strokes
        int before = bitmap(bottom).getPixel(right, stripeY + 4);
        SeekBar strength = root.findViewById(R.id.blur_intensity_seekbar);
        strength.setProgress(3);
        ((SeekBar.OnSeekBarChangeListener) fragment).onStopTrackingTouch(strength);
        assertNotEquals(before, bitmap(bottom).getPixel(right, stripeY + 4));

        // erase brings the original back under its strokes
        root.findViewById(R.id.text_blur_erase).performClick();
        // Erases from x 0 to 8 in two moves, so x 8 returns to the dark original while 90 stays
        // blurred.
        stroke(top, 0, stripeY, 8, stripeY);
        root.findViewById(R.id.img_blur_done).performClick();
        redrawWhenEnabled(root.findViewById(R.id.img_blur_done));
        Bitmap saved = awaitSaved(Constants.toolBlur);
        assertTrue(isBlurred(saved.getPixel(middle, stripeY)));
        assertTrue(isDark(saved.getPixel(8, stripeY)));
        // (90, 40) is above the stripes and outside the spot, so an untouched area keeps the exact
        // skin colour.
        assertEquals(SKIN, saved.getPixel(middle, SIZE / 4));
    }

    @Test
    public void whitenBrushShowsTheWhiteningLayerAndSavesWhitten() throws Exception {
        BeautyBlurFragment fragment = open(R.id.text_whitten, BeautyBlurFragment.class);
        View root = fragment.getView();
        assertEquals("Whitten", ((TextView) root.findViewById(R.id.blur_adjust_text)).getText().toString());
        assertEquals("Whitten", ((TextView) root.findViewById(R.id.text_blur_apply)).getText().toString());
        ImageView bottom = root.findViewById(R.id.blur_image);
        ImageView top = root.findViewById(R.id.blur_image1);

        // the whitening filter's copy of the picture lies under the mask, and a stroke shows it
        root.findViewById(R.id.text_blur_apply).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.whitten_size_seekbar).getVisibility());
        // Reads the fragment's private blurredBitmap by reflection; the bottom view must hold that
        // same object.
        Bitmap whitened = (Bitmap) field(fragment, "blurredBitmap");
        assertNotNull(whitened);
        assertSame(whitened, bitmap(bottom));
        // A stroke along y 80 from 0 to 80 opens the mask at (40, 80), while (40, 20), away from
        // it, stays solid.
        stroke(top, 0, SIZE / 2, SIZE / 2, SIZE / 2);
        assertTrue(isHole(bitmap(top).getPixel(SIZE / 4, SIZE / 2)));
        assertTrue(isSolid(bitmap(top).getPixel(SIZE / 4, SIZE / 8)));

        root.findViewById(R.id.img_blur_done).performClick();
        // The whitened picture is saved at the full 160 px width.
        assertEquals(SIZE, awaitSaved(Constants.toolWhitten).getWidth());
    }

    @Test
    public void saveFinishingAfterTheEditorIsRecreatedIsDropped() throws Exception {
        // Each pair is a tool button and its done button; blur and whiten share img_blur_done.
        int[][] tools = {{R.id.text_cleanser, R.id.img_blemish_done}, {R.id.text_blur, R.id.img_blur_done},
                {R.id.text_whitten, R.id.img_blur_done}, {R.id.text_skin_color, R.id.img_skincolor_done},
                {R.id.text_hair_color, R.id.img_haircolor_done}};
        for (int[] tool : tools) {
            // Builds a fresh editor each round; the first round replaces the one @Before made.
            setUp();
            Fragment fragment = open(tool[0], Fragment.class);
            // Lets the fragment's own background work finish before done is pressed.
            waitForBackground();
            // doneWhileRecreated gets the editor, the done button and the serial executor. No
            // assertion follows, so a round passes as long as nothing throws.
            doneWhileRecreated(activity, fragment.getView().findViewById(tool[1]), AsyncTask.SERIAL_EXECUTOR);
            waitForBackground();
        }
    }

    // A stroke across the upper third cuts the photo layer open so the colour layer shows there;
    // erasing part of it closes it again, and switching back to draw keeps only the strokes left.
    private void paintAndErase(View root, int foregroundId, int eraseId, int drawId) {
        ImageView foreground = root.findViewById(foregroundId);
        // y is 53 and the stroke runs from 0 to 120. So x 40 and 80 are holes, while (40, 106)
        // below the stroke stays solid.
        int y = SIZE / 3;
        stroke(foreground, 0, y, SIZE * 3 / 4, y);
        assertTrue(isHole(bitmap(foreground).getPixel(SIZE / 4, y)));
        assertTrue(isHole(bitmap(foreground).getPixel(SIZE / 2, y)));
        assertTrue(isSolid(bitmap(foreground).getPixel(SIZE / 4, SIZE * 2 / 3)));

        // Right after switching to erase, before any erase stroke, the shown foreground must
        // already read solid at x 80.
        root.findViewById(eraseId).performClick();
        idle();
        assertTrue(isSolid(bitmap(foreground).getPixel(SIZE / 2, y)));
        // The erase stroke runs from 60 to 160, covering 80 and 100 but not 20.
        stroke(foreground, SIZE / 2 - 20, y, SIZE, y);
        root.findViewById(drawId).performClick();
        idle();
        // Back in draw mode, x 20 keeps the first stroke's hole and x 100 stays closed by the
        // erase.
        assertTrue(isHole(bitmap(foreground).getPixel(SIZE / 8, y)));
        assertTrue(isSolid(bitmap(foreground).getPixel(SIZE * 5 / 8, y)));
    }

    private <T extends Fragment> T open(int buttonId, Class<T> type) {
        // idle lets the fragment transaction commit before the lookup.
        activity.findViewById(buttonId).performClick();
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout);
        assertTrue(type.isInstance(fragment));
        return type.cast(fragment);
    }

    /** The tool closed and handed its saved Temp picture to the editor as the working picture. */
    private Bitmap awaitSaved(String name) throws Exception {
        String path = Constants.tempDirPath + name + ".png";
        // Both must hold: the fragment is gone, and the editor's private imagePath, read by
        // reflection, equals the Temp path.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.edit_fragment_layout) == null
                && path.equals(field(activity, "imagePath")));
        return BitmapFactory.decodeFile(path);
    }

    private static void tap(View view, float[] at) {
        touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(view, MotionEvent.ACTION_UP, at[0], at[1]);
        // A longer idle after each tap before the next check.
        idle(500);
    }

    // A finger drag in picture pixels from (x0, y0) to (x1, y1), in 4 px steps.
    private static void stroke(ImageView view, int x0, int y0, int x1, int y1) {
        Matrix matrix = view.getImageMatrix();
        float[] p = toView(matrix, x0, y0);
        touch(view, MotionEvent.ACTION_DOWN, p[0], p[1]);
        // For example, 0 to 120 gives 30 moves. A stroke shorter than 4 px gets none, so it is
        // only a down and an up at the start point.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 4;
        for (int i = 1; i <= steps; i++) {
            // Divides in float so in-between points fall between pixels instead of being
            // truncated.
            p = toView(matrix, x0 + (x1 - x0) * i / (float) steps, y0 + (y1 - y0) * i / (float) steps);
            touch(view, MotionEvent.ACTION_MOVE, p[0], p[1]);
        }
        touch(view, MotionEvent.ACTION_UP, p[0], p[1]);
        idle();
    }

    /**
     * mapPoints overwrites the array in place with view coordinates.
     */
    private static float[] toView(Matrix matrix, float x, float y) {
        float[] point = {x, y};
        matrix.mapPoints(point);
        return point;
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static int pixel(View view, float[] at) {
        // Draws the whole view into a fresh bitmap, so the check sees all layers combined rather
        // than a single drawable.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel((int) at[0], (int) at[1]);
    }

    // Brush strokes have soft (blurred) edges: a hole is mostly see-through, not always fully
    private static boolean isHole(int color) {
        // Alpha below 128 of 255.
        return Color.alpha(color) < 128;
    }

    private static boolean isSolid(int color) {
        // Alpha above 200 of 255, so a partly see-through pixel is neither hole nor solid.
        return Color.alpha(color) > 200;
    }

    private static boolean isDark(int color) {
        // Only red is compared: SKIN's red is 200 and SPOT's is 48.
        return Color.red(color) < 100;
    }

    private static boolean isSkin(int color) {
        // Red and green must be within 25 of SKIN's 200 and 150; blue is ignored.
        return Math.abs(Color.red(color) - Color.red(SKIN)) < 25
                && Math.abs(Color.green(color) - Color.green(SKIN)) < 25;
    }

    // Neither the skin nor the stripe colour, but a mix of both
    private static boolean isBlurred(int color) {
        // Red must lie strictly between 68 and 180, at least 20 away from SPOT's 48 and SKIN's
        // 200.
        return Color.red(color) > Color.red(SPOT) + 20 && Color.red(color) < Color.red(SKIN) - 20;
    }
}
