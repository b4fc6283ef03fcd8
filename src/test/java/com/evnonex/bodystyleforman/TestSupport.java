package com.evnonex.bodystyleforman;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.evnonex.bodystyleforman.activities.EditorActivity;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.stickerlib.db.DbDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Looper, background-work, touch, picture and editor helpers that the tests share. */
final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper's work that is due now, without moving the clock. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, at most 15 s. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(done.call());
    }

    /** Waits until the AsyncTasks started so far have run (they run one after another), then delivers their results. */
    static void waitForBackground() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
        waitFor(() -> ran.getCount() == 0);
        idle(200);
    }

    /** Runs the services started so far (Robolectric only records them) until the category's stickers are stored. */
    @SuppressWarnings("unchecked")
    static void runStartedServices(int catId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
        DbDataSource db = new DbDataSource(app);
        waitFor(() -> db.getImagesByCatId(catId, 3) != null);
        assertNotNull(db.getImageByUrl(db.getImagesByCatId(catId, 3)[0].getActualitem_url()));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A single tap through the window at this point of the view, so a view drawn over it gets it first. */
    static void tapInWindow(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(view.getRootView(), MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y);
        touch(view.getRootView(), MotionEvent.ACTION_UP, at[0] + x, at[1] + y);
    }

    /** A single tap in the middle of the visible part of the list's row at this position. */
    static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = (row.getLeft() + Math.min(row.getRight(), list.getWidth())) / 2f;
        float y = (row.getTop() + row.getBottom()) / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        idle(300);
    }

    /** Reads a field of the object or of one of its superclasses. */
    static Object field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Bitmap solid(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /** The left half in one colour, the right half in another. */
    static Bitmap halves(int width, int height, int left, int right) {
        Bitmap bitmap = solid(width, height, right);
        Paint paint = new Paint();
        paint.setColor(left);
        new Canvas(bitmap).drawRect(0, 0, width / 2, height, paint);
        return bitmap;
    }

    /** Writes the picture to the file as a PNG, making its folder. */
    static File writePng(Bitmap picture, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Opens the editor on a picture the way the launcher does: the picture is written to a file
     * and EditorActivity starts with crop=dontcrop and imagePath. The editor works on its own copy
     * in Temp, so the file goes once the editor has read it.
     */
    static EditorActivity openEditor(Bitmap picture) throws IOException {
        File file = writePng(picture, new File(Constants.appDirPath, "editor_input.png"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("crop", "dontcrop").putExtra("imagePath", file.getPath());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        file.delete();
        idle(500);
        return editor;
    }

    /**
     * Runs the main looper one task at a time until the button is enabled again, as a tool's Done
     * button is when its save has ended, then draws the window, as a frame can before the tool's
     * removal has run.
     */
    static void redrawWhenEnabled(View button) throws Exception {
        waitTaskByTask(button::isEnabled);
        View root = button.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Taps a tool's Done while its save waits in the executor's queue, recreates the editor (a
     * turn of the phone) and then lets the save go on.
     */
    static void doneWhileRecreated(Activity editor, View done, Executor queue) throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        queue.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            done.performClick();
            editor.recreate();
            idle();
            assertTrue(editor.isDestroyed());
        } finally {
            release.countDown();
        }
    }

    /**
     * Runs the main looper one task at a time until the condition holds, at most 300 tasks 50 ms
     * apart. A spinning dialog keeps posting frames, so idle() would not end while one stays up.
     */
    static void waitTaskByTask(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(done.call());
    }
}
