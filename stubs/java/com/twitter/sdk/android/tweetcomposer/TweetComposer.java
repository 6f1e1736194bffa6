/*
 * Stand-in for the Twitter composer library: offers the text (and link) through the system share
 * sheet.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.net.URL;

public class TweetComposer {

    public static class Builder {
        private final Context context;
        private String text = "";
        private URL url;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public void show() {
            // Twitter Kit opens the Twitter app's composer or a web tweet page, while here any app
            // that accepts plain text may receive it.
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, url == null ? text : text + " " + url);
            Intent chooser = Intent.createChooser(send, null);
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        }
    }
}
