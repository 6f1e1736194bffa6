/*
 * Stand-in for the AppsFlyer analytics library: events are only written to the log.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    private AppsFlyerLib() {
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        Log.d("AppsFlyerLib", "event: " + eventName + " value: " + eventValue);
    }
}
