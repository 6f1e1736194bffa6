/*
 * Stand-in for the Twitter sign-in library: no Twitter service is contacted; gives access to the
 * session manager.
 */
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static TwitterCore instance;
    private final SessionManager sessionManager = new SessionManager();

    private TwitterCore() {
    }

    /**
     * No prior initialization is needed here, unlike Twitter Kit, whose getInstance throws when
     * the kit was never initialized.
     */
    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
