/*
 * Stand-in for the Twitter sign-in library: a failed call.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
