/*
 * Runs the app for viewing rather than for checking anything. Both screens pass through runLoopers
 * before screenshot, so posted and background work has landed before the view tree is drawn. The
 * editor is built from the very intent that openEditor starts, so it sees the extras exactly as
 * the launcher sets them.
 */
package com.evnonex.bodystyleforman;

import static com.evnonex.bodystyleforman.TestSupport.idle;
import static com.evnonex.bodystyleforman.TestSupport.writePng;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evnonex.bodystyleforman.activities.EditorActivity;
import com.evnonex.bodystyleforman.activities.LaunchActivity;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.stickerserver.StickerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (not a test of a job): mvn test -Dtest=StartApp [-Dimage=/path/to.png]. Starts the
 * sticker server stand-in, launches LaunchActivity, runs its loopers and writes
 * target/screens/launcher.png; with -Dimage it opens the editor on that picture the way the
 * launcher does and writes target/screens/editor.png too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // StickerServer.start returns the port it listens on; the app's sticker requests go to
        // that local address.
        Constants.stickerBaseUrl = "http://127.0.0.1:" + StickerServer.start() + "/";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        runLoopers();
        System.out.println("Launcher screen: " + screenshot(launcher, "launcher.png"));

        String image = System.getProperty("image");
        // An empty image property counts as absent.
        if (image != null && !image.isEmpty()) {
            launcher.openEditor(new File(image).getAbsolutePath());
            // The started intent is taken from the launcher's shadow, not built here, keeping the
            // launcher's own extras.
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
            runLoopers();
            System.out.println("Editor screen: " + screenshot(editor, "editor.png"));
        }
    }

    /** Runs posted work for two seconds, giving background threads (Retrofit, Glide) time. */
    private static void runLoopers() throws InterruptedException {
        // Ten rounds of 200 ms looper time, each followed by 100 ms of real sleep so threads
        // outside the looper get wall-clock time to post back; the final idle drains what they
        // posted.
        for (int i = 0; i < 10; i++) {
            idle(200);
            Thread.sleep(100);
        }
        idle();
    }

    private static String screenshot(Activity activity, String name) throws Exception {
        // Measures and lays out the decor view at exactly the display size, draws it into an ARGB
        // bitmap and writes it under target/screens, returning the absolute path that start
        // prints.
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return writePng(bitmap, new File("target/screens", name)).getAbsolutePath();
    }
}
