/*
 * Stand-in for the Twitter sign-in library: holds the active session in memory.
 */
package com.twitter.sdk.android.core;

public class SessionManager {

    /**
     * Unlike Twitter Kit, which persists sessions, the active session here is lost when the
     * process ends.
     */
    private TwitterSession activeSession;

    public synchronized TwitterSession getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(TwitterSession session) {
        activeSession = session;
    }

    public synchronized void clearActiveSession() {
        activeSession = null;
    }
}
