/*
 * Stand-in for the Simple Facebook sign-in library: no Facebook service is contacted. Sign-in is
 * kept in memory on this device and posts are only logged; listeners are called on the main
 * thread.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

public class SimpleFacebook {

    private static final String TAG = "SimpleFacebook";
    private static SimpleFacebook instance;
    private static SimpleFacebookConfiguration configuration;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loggedIn;
    private int postCount;

    private SimpleFacebook() {
    }

    /**
     * The activity is ignored here, while the library keeps it to open its login screen and
     * dialogs.
     */
    public static synchronized SimpleFacebook getInstance(Activity activity) {
        return getInstance();
    }

    public static synchronized SimpleFacebook getInstance() {
        if (instance == null) {
            instance = new SimpleFacebook();
        }
        return instance;
    }

    public static void setConfiguration(SimpleFacebookConfiguration config) {
        configuration = config;
    }

    /** No sign-in screen is opened, so there is no result to handle. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public boolean isLogin() {
        return loggedIn;
    }

    /**
     * Sign-in always succeeds at once without asking the user, while the library opens Facebook's
     * login, which can also be cancelled or fail.
     */
    public void login(final OnLoginListener listener) {
        loggedIn = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLogin();
            }
        });
    }

    public void logout(final OnLogoutListener listener) {
        loggedIn = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLogout();
            }
        });
    }

    /**
     * withDialog is ignored, so no feed dialog is ever shown.
     */
    public void publish(Feed feed, boolean withDialog, final OnPublishListener listener) {
        if (!loggedIn) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFail("Not logged in");
                }
            });
            return;
        }
        final String postId = "local_" + (++postCount);
        Log.d(TAG, "post " + postId + ": " + feed.getMessage() + " " + feed.getLink());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(postId);
            }
        });
    }
}
