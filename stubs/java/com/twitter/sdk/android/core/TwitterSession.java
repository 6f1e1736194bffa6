/*
 * Stand-in for the Twitter sign-in library: a signed-in session.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {

    /**
     * Twitter Kit's session also carries a user id and user name; this one holds only the token.
     */
    private final TwitterAuthToken authToken;

    public TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
