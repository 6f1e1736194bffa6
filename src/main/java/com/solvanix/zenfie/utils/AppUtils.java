/*
 * Shared helpers built on the default SharedPreferences file. Plain strings and alarm ids are
 * stored directly, while save and getValueFromDefaultSharedPreferences round-trip any object
 * through one Gson instance as JSON text. The network check and the login prompt can show alerts,
 * so they need a context able to host dialogs. Most helpers catch and log their own failures and
 * return a neutral "", null or false instead of throwing.
 */
package com.solvanix.zenfie.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.fragments.LoginFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the whole app: default shared preferences (objects are kept as Gson
 * JSON text), network state, common dialogs, dates and device information.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";
    /**
     * Shared by both getDateTime overloads so text written by one parses with the other. A new
     * SimpleDateFormat is made per call because that class is not thread-safe.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * True for a production build: the backend production URL and mode are used.
     */
    private static final boolean PRODUCTION_ENVIRONMENT = true;

    /**
     * Gson instances are thread-safe, so this one serves every call.
     */
    private static final Gson gson = new Gson();

    /**
     * Logs an exception that was caught and handled. Accepts null and never throws.
     */
    public static void logHandledException(Throwable throwable) {
        try {
            // Passing the throwable again as the last argument also logs its stack trace. A null
            // throwable prints as "null".
            Log.e(TAG, "Handled exception: " + throwable, throwable);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Every helper uses this one file, so keys from save, setAlarmID and the string helpers share
     * a single namespace.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the stored text, or "" when the key is absent.
     */
    public static String getStringValueFromDefaultSharedPreferences(Context context, String key) {
        try {
            // A key holding a non-string, such as a long written by setAlarmID, makes getString
            // throw ClassCastException, which the catch turns into "".
            return getPreferences(context).getString(key, "");
        } catch (Exception e) {
            logHandledException(e);
            return "";
        }
    }

    public static void saveStringToDefaultSharedPreferences(Context context, String key, String value) {
        // apply writes to disk in the background; the new value can be read back at once.
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Stores any object as its Gson JSON text, so it can be read back typed or as text. A null
     * value removes the key.
     */
    public static void save(Context context, String key, Object value) {
        if (value == null) {
            removeSharedPreferences(context, key);
            return;
        }
        // Example: the String "abc" is stored as the JSON text "\"abc\"", quotes included, so
        // reading it back with getStringValueFromDefaultSharedPreferences gives the quoted form.
        getPreferences(context).edit().putString(key, gson.toJson(value)).apply();
    }

    /**
     * Reads a value stored by save. Returns null when the key is absent or its text cannot be read
     * as the type. Object.class gives back maps as Map and arrays as List.
     */
    public static <T> T getValueFromDefaultSharedPreferences(Context context, String key, Class<T> type) {
        try {
            // A null default, rather than "", keeps an absent key apart from text that is stored.
            String json = getPreferences(context).getString(key, null);
            if (json == null) {
                return null;
            }
            // Text that Gson cannot turn into the type throws, and the catch below returns null.
            return gson.fromJson(json, type);
        } catch (Exception e) {
            logHandledException(e);
            return null;
        }
    }

    public static void removeSharedPreferences(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }

    public static void setAlarmID(Context context, String key, long id) {
        // Overwrites any earlier id under the same key.
        getPreferences(context).edit().putLong(key, id).apply();
    }

    /**
     * Returns -1 when no alarm id is stored under the key.
     */
    public static long getAlarmID(Context context, String key) {
        return getPreferences(context).getLong(key, -1);
    }

    /**
     * True when a network is connected. Otherwise, when showAlert is set, tells the user to check
     * the internet connection.
     */
    public static boolean isConnectingToNetwork(Context context, boolean showAlert) {
        return isConnectingToNetwork(context, showAlert, R.string.COMMON_SCREEN_CHECK_INTERNET_CONNECTION);
    }

    /**
     * Same as isConnectingToNetwork(Context, boolean), with the alert showing the given string.
     */
    public static boolean isConnectingToNetwork(Context context, boolean showAlert, int messageResId) {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager counts as not connected.
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // A network that exists but is still connecting reports false, so it counts as
                // offline.
                connected = networkInfo != null && networkInfo.isConnected();
            }
        } catch (Exception e) {
            logHandledException(e);
        }
        // The alert comes after the lookup, so it also covers a failure caught above.
        if (!connected && showAlert) {
            showAlertDialog(context, context.getString(messageResId));
        }
        return connected;
    }

    public static boolean isFlightModeEnabled(Context context) {
        // Reads the global airplane-mode setting; a missing value defaults to 0, which means off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isOfflineModeEnabled(Context context) {
        // Read through the Gson path, so a missing or unreadable OFFLINE_MODE gives null, which
        // counts as off.
        Boolean offlineMode = getValueFromDefaultSharedPreferences(context, "OFFLINE_MODE", Boolean.class);
        return offlineMode != null && offlineMode;
    }

    public static boolean isUserLogged(Context context) {
        // Logged in means ACTIVE_USER holds any non-empty text. An absent key and a read failure
        // both give "" and count as logged out.
        return !"".equals(getStringValueFromDefaultSharedPreferences(context, "ACTIVE_USER"));
    }

    public static boolean convertIntToBool(int value) {
        // Only exactly 1 is true; 2 or -1 read as false. This matches the 0 and 1 that
        // convertBoolToInt writes.
        return value == 1;
    }

    public static int convertBoolToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Shows the message in an alert with an OK button.
     */
    public static void showAlertDialog(Context context, String message) {
        try {
            // A null button listener makes OK just close the alert. If the context cannot host a
            // window, for example a finished activity, show throws and the failure is logged.
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_str, null)
                    .show();
        } catch (Exception e) {
            logHandledException(e);
        }
    }

    /**
     * Asks a logged-out user to log in, when the tab at tabIndex is the selected one. Confirming
     * pushes LoginFragment over the given fragment. Returns true when the dialog is shown.
     */
    public static boolean showAskUserLoginDialog(Activity activity, int tabIndex, final CustomFragment fragment) {
        try {
            // Logged-in users are never prompted.
            if (isUserLogged(activity)) {
                return false;
            }
            // Only AppTabs reports a selected tab; any other activity skips this check and is
            // prompted.
            if (activity instanceof AppTabs && ((AppTabs) activity).getCurrentSelectedTabIndex() != tabIndex) {
                return false;
            }
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.ASK_USER_LOGIN_MESSAGE)
                    .setPositiveButton(R.string.LOGIN, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Shows LoginFragment from the fragment captured when the dialog
                                // was built, with no arguments.
                                ZenfieFragmentManager.getInstance().displayFragment(fragment, LoginFragment.class, null);
                            } catch (Exception e) {
                                logHandledException(e);
                            }
                        }
                    })
                    .setNegativeButton(R.string.CANCEL, null)
                    .show();
            return true;
        } catch (Exception e) {
            logHandledException(e);
            return false;
        }
    }

    /**
     * Formats as yyyy-MM-dd HH:mm:ss, with ASCII digits in any locale so that SQLite's strftime
     * reads it. Returns null for a null date.
     */
    public static String getDateTime(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(date);
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss. Returns null for null or unreadable text.
     */
    public static Date getDateTime(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A ParseException is logged and gives null. parse(String) ignores trailing text after
            // a valid date.
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            logHandledException(e);
            return null;
        }
    }

    public static boolean isProductionEnvironment() {
        return PRODUCTION_ENVIRONMENT;
    }

    /**
     * The device's ANDROID_ID, or when there is none an id derived from the build's identity.
     */
    public static String getUniqueDeviceHardwareID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty ANDROID_ID is treated like a missing one.
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        String buildIdentity = Build.MANUFACTURER + Build.MODEL + Build.FINGERPRINT;
        // A name-based UUID from the MD5 of the build text, so the same maker, model and build
        // always give the same id. getBytes uses the platform charset.
        return UUID.nameUUIDFromBytes(buildIdentity.getBytes()).toString();
    }

    /**
     * The Android version of the device, e.g. "14".
     */
    public static String getVersion(Context context) {
        // The context is not used; the value comes from Build alone.
        return Build.VERSION.RELEASE;
    }

    /**
     * The manufacturer followed by the model, e.g. "Google Pixel 7".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids doubling the name. Manufacturer "Maker" with model "Maker X1" gives "Maker X1".
        // The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String encodeUTF8(Context context, String text) {
        try {
            // Encodes for a URL query, with spaces becoming "+": "a b&c" becomes "a+b%26c". The
            // context is not used.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logHandledException(e);
            // Java platforms must support UTF-8, so this branch hands back the text unencoded.
            return text;
        }
    }

    /**
     * The Facebook SDK is a stand-in here, so activating its events logger only logs.
     */
    public static void activateFacebookEventsLogger(Context context) {
        // Only writes a debug log line; no events are sent.
        Log.d(TAG, "Facebook events logger activated");
    }
}
