/*
 * Small working replacement for the RateThisApp library: counts launches and, once they reach a
 * threshold, or at once when the user asks, asks the user to rate the app in the store ("later"
 * restarts the count, "no" stops asking).
 */
package com.kskkbys.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {

    private static final String PREFS = "RateThisApp";
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_OPT_OUT = "opt_out";
    /**
     * Only launches are counted here, while the RateThisApp library also waits a number of days
     * after install before it asks.
     */
    private static final int LAUNCHES_BEFORE_ASKING = 7;

    private RateThisApp() {
    }

    /** Counts one launch. */
    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply();
    }

    /** Shows the rate prompt when enough launches were counted and the user did not opt out. */
    public static boolean showRateDialogIfNeeded(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_OPT_OUT, false)
                || prefs.getInt(KEY_LAUNCHES, 0) < LAUNCHES_BEFORE_ASKING) {
            return false;
        }
        showRateDialog(context);
        return true;
    }

    /** Shows the rate prompt at once, as when the user asks for it. */
    public static void showRateDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you mind taking a moment to rate it?")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
                        openStore(context);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs(context).edit().putInt(KEY_LAUNCHES, 0).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
                    }
                })
                .show();
    }

    private static void openStore(Context context) {
        String pkg = context.getPackageName();
        try {
            start(context, "market://details?id=" + pkg);
        } catch (ActivityNotFoundException e) {
            start(context, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    private static void start(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
