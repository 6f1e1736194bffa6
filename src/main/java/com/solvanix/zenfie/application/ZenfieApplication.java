/*
 * Counts activities through the lifecycle callbacks it registers on itself. aliveActivities rises
 * on create and falls on destroy; startedActivities rises on start and falls on stop. The static
 * checks read these two counters. Both are static, so callers need no reference to the
 * Application.
 */
package com.solvanix.zenfie.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's Application. It follows the activities' lifecycle, so services can tell whether the
 * app is in front, in the background or closed, and sets up the image loader once.
 */
public class ZenfieApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Activities created and not yet destroyed.
     */
    private static int aliveActivities = 0;
    /**
     * Activities started and not yet stopped.
     */
    private static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both counts start at zero before the callbacks are registered, so they reflect only
        // activities this instance has seen.
        aliveActivities = 0;
        startedActivities = 0;
        // Registering in onCreate, before any activity is created, means every create and start is
        // counted.
        registerActivityLifecycleCallbacks(this);

        // Adapters display images before any of them may have initialised the loader.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
    }

    /**
     * True while an activity of the app is started or resumed.
     */
    public static boolean isApplicationActive() {
        // When one activity opens another, the new one starts before the old one stops. The count
        // goes 1, 2, 1 and never reaches 0, so the app does not appear to go to the background.
        return startedActivities > 0;
    }

    /**
     * True when no activity of the app is alive.
     */
    public static boolean isApplicationClosed() {
        return aliveActivities == 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        aliveActivities++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Never drops below zero, even if a stop arrives without a matching start. The same guard
        // applies to destroy below.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (aliveActivities > 0) {
            aliveActivities--;
        }
    }
}
