/*
 * Drives the launch screen under Robolectric with native graphics and checks what it shows and
 * what it starts: the page carousel with its dots, the two lists, picking a photo into the editor,
 * store links that need a network, the back-key exit dialog, promotion intents, the daily reminder
 * alarm and the rate dialog. Shared helpers build and idle the activity, grant both storage
 * permissions and feed a file to the image picker. Each test reads its results from the activity's
 * shadow, so the order in which started intents are taken out of the shadow's queues matters.
 */
package com.evnonex.bodystyleforman;

import static com.evnonex.bodystyleforman.TestSupport.idle;
import static com.evnonex.bodystyleforman.TestSupport.solid;
import static com.evnonex.bodystyleforman.TestSupport.tap;
import static com.evnonex.bodystyleforman.TestSupport.waitFor;
import static com.evnonex.bodystyleforman.TestSupport.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnonex.bodystyleforman.activities.EditorActivity;
import com.evnonex.bodystyleforman.activities.LaunchActivity;
import com.evnonex.bodystyleforman.notification.NotificationAlarmReceiver;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.rate.RateThisApp;
import com.kbeanie.multipicker.api.Picker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** The launcher screen and what it starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    /**
     * Both storage permissions, used for granting and as the permission list handed back into
     * onRequestPermissionsResult.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * A fresh folder per test for the picked files, which JUnit removes after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the launcher through setup with the given intent, which may be null, then runs half a
     * second of posted work so delayed UI steps, such as dropping the loading cover, have happened
     * before the test looks.
     */
    static LaunchActivity launch(Intent intent) {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        idle(500);
        return activity;
    }

    static void grantStorage() {
        // Grants on the application shadow, so the permissions hold for every activity built
        // afterwards in the same test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /** Hands the picked file to the picker started for Picker.PICK_IMAGE_DEVICE and waits for the picker's thread. */
    static void pick(Activity activity, File file, Callable<Boolean> done) throws Exception {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Picker.PICK_IMAGE_DEVICE, picker.requestCode);
        // Clearing the started queue removes the picker's own entry, so the done check can treat
        // any started activity as the one the picked file led to.
        shadowOf(activity).clearNextStartedActivities();
        // Delivers the file as a file URI with RESULT_OK, the way a gallery answer arrives.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        waitFor(done);
    }

    static File png(File dir, String name, int color) throws Exception {
        // Writes a solid 120 by 90 picture of the given colour into dir under name and returns the
        // file.
        return writePng(solid(120, 90, color), new File(dir, name));
    }

    private static int dotColor(LinearLayout dots, int index) {
        // Reads the centre pixel of the dot at index; the tests compare it with the highlight and
        // plain colours to tell which page the dots mark.
        Bitmap dot = ((BitmapDrawable) ((ImageView) dots.getChildAt(index)).getDrawable()).getBitmap();
        return dot.getPixel(dot.getWidth() / 2, dot.getHeight() / 2);
    }

    @Test
    public void startsWithCarouselOnPageTwoAndBothListsAndDropsTheCoverWhenTheAdFails() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        View cover = activity.findViewById(R.id.ad_loading_layout);
        // The ad failure is reported later, never during onCreate.
        assertEquals(View.VISIBLE, cover.getVisibility());
        // Half a second of looper time lets the failure arrive and hide the cover.
        idle(500);
        assertEquals(View.GONE, cover.getVisibility());

        ViewPager pager = activity.findViewById(R.id.viewpager);
        LinearLayout dots = activity.findViewById(R.id.viewPagerCountDots);
        // The carousel opens on page 2 of 6, so the third dot carries the highlight and the first
        // does not; moving to page 4 moves the highlight with it.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(6, dots.getChildCount());
        assertEquals(0xFFFF8A00, dotColor(dots, 2));
        assertEquals(0xFF9E9E9E, dotColor(dots, 0));
        pager.setCurrentItem(4, false);
        assertEquals(0xFFFF8A00, dotColor(dots, 4));
        assertEquals(0xFF9E9E9E, dotColor(dots, 2));

        RecyclerView apps = activity.findViewById(R.id.recycler_view_apps);
        RecyclerView adverts = activity.findViewById(R.id.recycler_view_stickers);
        // The apps list holds two cells with Edit Photo first, and the advertise list holds three.
        assertEquals(2, apps.getAdapter().getItemCount());
        assertEquals(3, adverts.getAdapter().getItemCount());
        assertEquals("Edit Photo", ((TextView) apps.getChildAt(0).findViewById(R.id.template_title)).getText().toString());
    }

    @Test
    public void editPhotoAsksForStorageThenPicksAndOpensTheEditor() throws Exception {
        LaunchActivity activity = launch(null);
        tap(activity.findViewById(R.id.recycler_view_apps), 0);
        // Without the permission the tap asks for storage with request code 100; the for-result
        // start recorded with the same code is taken here so that pick finds the picker's request
        // next.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        grantStorage();
        // The grant answer is delivered to the activity directly, after which it starts the picker
        // that pick expects.
        activity.onRequestPermissionsResult(100, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        File photo = png(tmp.getRoot(), "photo.png", 0xFF336699);
        // The editor start is the first activity started after the picker entry was cleared, so
        // its appearance ends the wait.
        pick(activity, photo, () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The picker hands on its own copy of the chosen file.
        File opened = new File(editor.getStringExtra("imagePath"));
        assertEquals(photo.getName(), opened.getName());
        assertEquals(photo.length(), opened.length());
        // A photo from Edit Photo reaches the editor with the crop extra set to dontcrop.
        assertEquals("dontcrop", editor.getStringExtra("crop"));
    }

    @Test
    public void aFileThatIsNoImageOnlyToastsAndOpensNoEditor() throws Exception {
        grantStorage();
        LaunchActivity activity = launch(null);
        // Storage is granted before launch, so the button goes straight to the picker with no
        // permission round.
        activity.findViewById(R.id.appImageViewBtn).performClick();
        // The file has a .png name but text content, so only its content can reject it.
        File text = tmp.newFile("notes.png");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        pick(activity, text, () -> ShadowToast.getLatestToast() != null);

        assertEquals("Image format not supported..", ShadowToast.getTextOfLatestToast());
        // The picker entry was cleared, so a null here means no editor was started after the
        // toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void advertiseItemsOpenTheirStorePagesOnlyWithANetwork() {
        LaunchActivity activity = launch(null);
        RecyclerView adverts = activity.findViewById(R.id.recycler_view_stickers);
        tap(adverts, 0);
        // The first two cells map to fixed store URLs from Constants.
        assertEquals(Constants.marketPixelsUrl, shadowOf(activity).getNextStartedActivity().getDataString());
        tap(adverts, 1);
        assertEquals(Constants.marketAuthorUrl, shadowOf(activity).getNextStartedActivity().getDataString());

        // The third cell's label alternates every 6 s, and the label decides the store page.
        TextView label = adverts.getLayoutManager().findViewByPosition(2).findViewById(R.id.advertise_textView);
        assertEquals("Cooking Fest", label.getText().toString());
        tap(adverts, 2);
        assertEquals("market://details?id=com.example.cookinggame", shadowOf(activity).getNextStartedActivity().getDataString());
        // Six seconds of looper time flip the label once, and the next tap follows the new label.
        idle(6000);
        assertEquals("PicStun", label.getText().toString());
        tap(adverts, 2);
        assertEquals("market://details?id=com.example.videoonphoto", shadowOf(activity).getNextStartedActivity().getDataString());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the tap starts nothing and only toasts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(adverts, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Please Check Internet Connection..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void advertiseRotationEndsWhenTheLauncherIsDestroyed() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        idle(500);
        RecyclerView adverts = controller.get().findViewById(R.id.recycler_view_stickers);
        ImageView image = adverts.getLayoutManager().findViewByPosition(2).findViewById(R.id.advertise_image);
        // Captures the drawable object itself; after six seconds the rotation has put a different
        // one in place, so an identity comparison shows a tick.
        Drawable shown = image.getBackground();
        idle(6000);
        assertNotSame(shown, image.getBackground());

        // The first six seconds after destroy are left unchecked; only the six after them must
        // leave the same drawable in place.
        controller.pause().stop().destroy();
        idle(6000);
        shown = image.getBackground();
        idle(6000);
        assertSame(shown, image.getBackground());
    }

    @Test
    public void backClearsTheWorkFoldersAndTheExitDialogFinishes() throws Exception {
        String[] folders = {Constants.tempDirPath, Constants.picturesDirPath, Constants.cropDirPath};
        // Each work folder gets a leftover file first, so a missing folder afterwards shows it was
        // removed rather than never made.
        for (String folder : folders) {
            new File(folder).mkdirs();
            new File(folder, "left.png").createNewFile();
            assertTrue(new File(folder, "left.png").exists());
        }
        // Built without the half-second idle, so the splash cover is still up when back arrives.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // While the splash cover shows, back only hides it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_loading_layout).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        // The three folders are gone by the first back, and that back showed no dialog.
        for (String folder : folders) {
            assertFalse(folder, new File(folder).exists());
        }

        // With the cover gone, back opens the exit dialog; No finishes without starting anything.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnNo).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second launcher checks Yes, which opens the developer search page in the store and
        // also finishes.
        LaunchActivity second = launch(null);
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals("market://search?q=pub:Example Developer", shadowOf(second).getNextStartedActivity().getDataString());
        assertTrue(second.isFinishing());
    }

    @Test
    public void promoIntentShowsTheBannerDialogAndOpensItsStorePage() {
        Context context = RuntimeEnvironment.getApplication();
        // A launch intent carrying a package name and banner URL is taken as a cross-promotion:
        // the package is saved under appPackageNameFromFCM and a banner dialog shows.
        Intent promo = new Intent(context, LaunchActivity.class)
                .putExtra(Constants.appPackageNameKey, "com.example.promo")
                .putExtra(Constants.appBannerUrlKey, "http://127.0.0.1:9/banner.png");
        LaunchActivity activity = launch(promo);
        SharedPreferences prefs = context.getSharedPreferences(Constants.fcmCrossPromoPrefKey, Context.MODE_PRIVATE);
        assertEquals("com.example.promo", prefs.getString("appPackageNameFromFCM", null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Tapping the banner image closes the dialog and opens that package's store page.
        dialog.findViewById(R.id.image).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=com.example.promo", shadowOf(activity).getNextStartedActivity().getDataString());

        // A push arriving while the launcher runs does the same through onNewIntent.
        activity.onNewIntent(new Intent().putExtra(Constants.appPackageNameKey, "com.example.other")
                .putExtra(Constants.appBannerUrlKey, "http://127.0.0.1:9/other.png"));
        assertEquals("com.example.other", prefs.getString("appPackageNameFromFCM", null));
        Dialog second = ShadowDialog.getLatestDialog();
        // Each promotion builds a new dialog rather than reusing the first one.
        assertTrue(second != dialog && second.isShowing());
        assertTrue(second.findViewById(R.id.layoutContainer_dialog) instanceof FrameLayout);
    }

    @Test
    public void dailyReminderIsSetForNineAndPostsTheNextOfFourTexts() {
        // launched in a zone where it is 16:xx now, past 09:00: the first reminder is tomorrow's
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a zone where the local hour is 16: with UTC at 10:xx, (16 - 10 + 36) % 24 - 12 = 6
        // gives GMT+6 and 16:xx; with UTC at 20:xx, (16 - 20 + 36) % 24 - 12 = -4 gives GMT-4 and
        // 16:xx. Adding 36 keeps the left operand positive, so % never sees a negative number and
        // the offset stays within -12 to +11.
        TimeZone afternoon = TimeZone.getTimeZone(String.format("GMT%+d", (16 - utcHour + 36) % 24 - 12));
        TimeZone home = TimeZone.getDefault();
        // The zone only needs to be in force while the launcher schedules the alarm during launch,
        // and it is put back at once so later tests keep the usual default.
        TimeZone.setDefault(afternoon);
        LaunchActivity activity = launch(null);
        TimeZone.setDefault(home);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The trigger is read back in the same afternoon zone, where it must fall on 09:00
        // exactly.
        Calendar at = Calendar.getInstance(afternoon);
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // Being past 09:00 locally, the next 09:00 lies less than a day ahead, and it must not lie
        // in the past.
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(wait > 0 && wait < AlarmManager.INTERVAL_DAY);
        // The alarm's pending intent targets NotificationAlarmReceiver; the test calls the
        // receiver directly with that intent instead of firing the alarm.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationAlarmReceiver.class.getName(), fired.getComponent().getClassName());

        SharedPreferences count = activity.getSharedPreferences("notification_count", Context.MODE_PRIVATE);
        // The stored counter cycles through four texts: starting at 3, one delivery wraps it to 0
        // and the next moves it to 1.
        count.edit().putInt("notification_count", 3).commit();
        new NotificationAlarmReceiver().onReceive(activity, fired);
        assertEquals(0, count.getInt("notification_count", -1));
        new NotificationAlarmReceiver().onReceive(activity, fired);
        assertEquals(1, count.getInt("notification_count", -1));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        // The notification's custom content view is inflated into a throwaway parent so its two
        // text views can be read.
        View content = posted.contentView.apply(activity, new FrameLayout(activity));
        assertEquals("Try new templates!", ((TextView) content.findViewById(R.id.textView2)).getText().toString());
        assertEquals("Get the best look..", ((TextView) content.findViewById(R.id.textView3)).getText().toString());
    }

    @Test
    public void rateDialogShowsAndRateOpensTheStorePage() {
        LaunchActivity activity = launch(null);
        RateThisApp rate = new RateThisApp(activity);
        // The dialog is shown explicitly with this app's package and name.
        rate.showRateDialog(activity, "com.evnonex.bodystyleforman", "Body Style");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Tapping rate opens this package's store page and sets the opted-out flag.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rateus).performClick();
        assertEquals("market://details?id=com.evnonex.bodystyleforman",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(rate.isOptedOut());
    }
}
