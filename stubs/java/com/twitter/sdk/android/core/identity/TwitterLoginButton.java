/*
 * Stand-in for the Twitter sign-in library: a click signs in at once with a session made on this
 * device (random token and secret), makes it the active session and reports success.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.security.SecureRandom;

public class TwitterLoginButton extends Button {

    private static final SecureRandom RANDOM = new SecureRandom();
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Twitter");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Failure is never called and no sign-in screen opens, unlike Twitter Kit, which
                // authorizes through the Twitter app or a web page and reports cancels and errors
                // to failure.
                TwitterSession session = new TwitterSession(new TwitterAuthToken(randomHex(), randomHex()));
                TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                if (callback != null) {
                    callback.success(new Result<>(session));
                }
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /** No sign-in screen is opened, so there is no result to handle. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
