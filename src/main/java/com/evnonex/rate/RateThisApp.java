/*
 * Shows a rate-or-feedback dialog and keeps an opt-out flag and a rate-us counter in the
 * "RateThisApp" shared preferences. The feedback button opens an email composer, aimed at Gmail
 * when that package is installed and at a chooser otherwise. The rate button opens the app's store
 * page, or RateConfig's marketUrl when one is set. Either button stores the opt-out flag, which
 * isOptedOut rereads on each call. A weak reference to the shown dialog blocks a second dialog
 * until the first is dismissed or backed out of.
 */
package com.evnonex.rate;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.evnonex.bodystyleforman.R;

import java.lang.ref.WeakReference;
import java.util.Date;

public class RateThisApp {

    private final static String TAG = "b";
    public final String prefsName = "RateThisApp";
    private final String installDateKey = "rta_install_date";
    private final String launchTimesKey = "rta_launch_times";
    public final String optOutKey = "rta_opt_out";
    private final String askLaterDateKey = "rta_ask_later_date";
    private String feedbackEmail = "feedback@app.example";
    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Date installDate = new Date();
    private int launchTimes = 0;
    /**
     * A cached copy of the opt-out flag, loaded in the constructor and refreshed by isOptedOut.
     */
    private boolean optedOut = false;
    private Date askLaterDate = new Date();
    private RateConfig config = new RateConfig();
    private RateListener listener = null;
    private View dialogView;
    public final String gmailPackage = "com.google.android.gm";
    private WeakReference<AlertDialog> dialogRef = null;

    public RateThisApp(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        optedOut = prefs.getBoolean(optOutKey, false);
        this.context = context;
    }

    // set opt out
    private void setOptOut(Context context, boolean optOut) {
        // Opens the same preferences name through the given context, so the flag lands where the
        // constructor and isOptedOut read it.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(optOutKey, optOut);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following isOptedOut already sees the new value.
        editor.apply();
    }

    /**
     * Get the stored rate-us count.
     */
    public int getRateUsCounts() {
        // Returns 0 when no count has been stored.
        return prefs.getInt("rate_us_counts", 0);
    }

    /**
     * Store the rate-us count.
     *
     * @param counts
     */
    public void setRateUsCounts(int counts) {
        // A fresh editor is taken on every call, even though it is kept in a field.
        editor = prefs.edit();
        editor.putInt("rate_us_counts", counts);
        editor.apply();
    }

    /**
     * Display rate us dialog
     */
    public void showRateDialog(final Context context, final String packageName, final String appName) {

        // Do nothing while a dialog is already showing
        if (dialogRef != null && dialogRef.get() != null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.rate_app_dailog, null);
        builder.setView(dialogView);
        dialogView.findViewById(R.id.suggestion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Get Gmail app if installed otherwise the default
                    context.getPackageManager().getApplicationInfo(gmailPackage, PackageManager.GET_ACTIVITIES);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/email");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
                    intent.putExtra(Intent.EXTRA_SUBJECT, appName + " - Feedback");
                    intent.putExtra(Intent.EXTRA_TEXT, "Dear ...,");
                    intent.setPackage(gmailPackage);
                    context.startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/email");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
                    intent.putExtra(Intent.EXTRA_SUBJECT, appName + " - Feedback");
                    intent.putExtra(Intent.EXTRA_TEXT, "Dear ...,");
                    // With no package set, the chooser lets the user pick any app that accepts the
                    // send intent.
                    context.startActivity(Intent.createChooser(intent, "Send Feedback:"));
                }
                // Sending feedback counts as an answer, so the user is opted out of further
                // prompts.
                setOptOut(context, true);
            }
        });
        builder.setView(dialogView);
        dialogView.findViewById(R.id.rateus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appPackage = packageName;
                String url = "market://details?id=" + appPackage;
                // A configured marketUrl replaces the default store link; the default RateConfig
                // leaves it null.
                if (!TextUtils.isEmpty(config.marketUrl)) {
                    url = config.marketUrl;
                }
                try {
                    // If no app handles the store link, the web store page for the same package id
                    // is opened.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException anfe) {
                    // if no Google Play client is installed
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage)));
                }
                setOptOut(context, true);
            }
        });
        // set dialog listeners,,,
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the reference lets the next showRateDialog call build a new dialog.
                dialogRef.clear();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back cancels the dialog and returns true to consume the key; every other key is
                // left to default handling.
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    dialog.cancel();
                    dialogRef.clear();
                    return true;
                }
                return false;
            }
        });
        // show() builds and displays the dialog, and only a weak reference to it is kept.
        dialogRef = new WeakReference<AlertDialog>(builder.show());

        dialogRef.get().getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.rate_us_color));
        dialogRef.get().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.rate_us_color));
    }

    public boolean isOptedOut() {
        optedOut = prefs.getBoolean(optOutKey, false);
        return optedOut;
    }

    //************************************* RATE CONFIGURATION AND LISTENER *****************************************

    // Rate listener.
    public interface RateListener {

    }

    // The default rate configuration.
    public static class RateConfig {
        private String marketUrl;
        private int promptDays = 0;
        private int promptLaunches = 0;
        private int reminderDays = 0;
        private int reminderLaunches = 0;
        private int ratedDays = 0;
        private int ratedLaunches = 0;
        private int laterCount = 0;
        private int laterLaunches = 0;

        public RateConfig() {
            // Default thresholds are 7 days and 10 launches, with no override for the market URL.
            this(7, 10);
            marketUrl = null;
        }

        public RateConfig(int days, int launches) {
            promptDays = days;
            promptLaunches = launches;
        }

    }
}
