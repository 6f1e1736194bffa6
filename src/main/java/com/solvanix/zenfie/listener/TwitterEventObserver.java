/*
 * Holds at most one Activity reference. Registering a new activity replaces the old one.
 */
package com.solvanix.zenfie.listener;

import android.app.Activity;

/**
 * Links a screen to Twitter sharing while the screen is started: the screen registers its
 * activity in onStart and unregisters in onStop, so results of a share are only delivered to a
 * visible screen and the activity is not kept after it stops.
 */
public class TwitterEventObserver {

    /**
     * Null until registerListeners is called, and null again after unregisterListeners.
     */
    private Activity activity;

    public static TwitterEventObserver newInstance() {
        return new TwitterEventObserver();
    }

    public void registerListeners(Activity activity) {
        this.activity = activity;
    }

    public void unregisterListeners() {
        activity = null;
    }
}
