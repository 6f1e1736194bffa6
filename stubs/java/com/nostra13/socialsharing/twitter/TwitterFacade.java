/*
 * Stand-in for the old Twitter posting library: no Twitter service is contacted; a message is
 * offered through the system share sheet.
 */
package com.nostra13.socialsharing.twitter;

import android.app.Activity;
import android.content.Intent;

public class TwitterFacade {

    private final Activity activity;

    /**
     * The consumer key and secret are ignored here, while the library uses them to sign in to
     * Twitter and post the message there.
     */
    public TwitterFacade(Activity activity, String consumerKey, String consumerSecret) {
        this.activity = activity;
    }

    public void publishMessage(String message) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
