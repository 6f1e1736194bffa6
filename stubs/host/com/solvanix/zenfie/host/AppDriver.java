/*
 * Host-side driver (Robolectric is the host that runs the app here): starts the backend
 * replacement once per JVM, points the app at it, runs the main looper while the app's
 * background work finishes, and launches the app from SplashActivity.
 */
package com.solvanix.zenfie.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.SplashActivity;
import com.solvanix.zenfie.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

public final class AppDriver {

    private static BackendServer backend;

    private AppDriver() {
    }

    /** The backend replacement, started on a free port; the app's base address points at it. */
    public static synchronized BackendServer backend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0);
            System.setProperty("zenfie.backend.url", backend.baseUrl());
        }
        return backend;
    }

    /** Runs the main looper until the condition holds or the time runs out; returns the condition. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Lets the main looper and the app's worker threads settle for a while. */
    public static void settle(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }

    /**
     * Starts SplashActivity with the given intent (null for the launcher's), waits until it opens
     * AppTabs, then starts AppTabs with that intent and waits until it shows its first tab.
     */
    public static ActivityController<AppTabs> start(Intent splashIntent) throws Exception {
        ActivityController<SplashActivity> splash = splashIntent == null
                ? Robolectric.buildActivity(SplashActivity.class)
                : Robolectric.buildActivity(SplashActivity.class, splashIntent);
        splash.setup();
        final Activity activity = splash.get();
        final Intent[] next = new Intent[1];
        if (!runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 60000)) {
            throw new IllegalStateException("SplashActivity did not open AppTabs");
        }
        splash.pause().stop().destroy();
        final ActivityController<AppTabs> tabs = Robolectric.buildActivity(AppTabs.class, next[0]).setup();
        runUntil(() -> tabs.get().getCurrentSelectedTabIndex() != -1, 30000);
        settle(500);
        return tabs;
    }
}
