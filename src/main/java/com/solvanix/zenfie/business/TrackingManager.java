/*
 * Sends analytics events to AppsFlyer through a lazily created singleton. For listening-session
 * and downloading-files events, the event name sent is taken from the supplied map under the
 * matching key. Every other event sends its own value, and failures are printed rather than
 * thrown.
 */
package com.solvanix.zenfie.business;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class TrackingManager {

    private static TrackingManager instance;

    public static synchronized TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }
        return instance;
    }

    /**
     * A null context returns without sending anything. With a null values map, the two special
     * events fall through and send their own value.
     */
    public void logTrackEvent(AppsflyerEvent event, Context context, Map<String, String> values) {
        if(context == null) {
            return;
        }
        try {
            String eventValue = event.getValue();
            if( values != null && eventValue == AppsflyerEvent.EVENT_LISTENING_SESSION.getValue() ) {
                String newEventValue = values.get(AppsflyerEvent.LISTEN_SESSION);
                AppsFlyerLib.sendTrackingWithEvent(context, newEventValue, "");
            } else if( values != null && eventValue == AppsflyerEvent.EVENT_DOWNLOADING_FILES.getValue() ) {
                String newEventValue = values.get(AppsflyerEvent.DOWNLOADING_FILES);
                AppsFlyerLib.sendTrackingWithEvent(context, newEventValue, "");
            } else
                AppsFlyerLib.sendTrackingWithEvent(context, eventValue, "");
        } catch(Exception e){
            e.printStackTrace();
        }

    }

}
