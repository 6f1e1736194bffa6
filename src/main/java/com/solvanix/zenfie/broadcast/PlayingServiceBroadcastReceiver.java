/*
 * A BroadcastReceiver that compares each intent's action against the INTENT_FILTER constants in
 * SessionFragment. It reads the matching extras and calls the single listener method for that
 * event. The screen that owns the player sets the listener through the setter. Unknown actions are
 * ignored, and an exception thrown by the listener is logged rather than passed out of onReceive.
 */
package com.solvanix.zenfie.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvanix.zenfie.fragments.SessionFragment;
import com.solvanix.zenfie.listener.PlayingServiceBroadcastListener;
import com.solvanix.zenfie.utils.AppUtils;

/**
 * Turns the player state broadcasts of PlayingService into calls on its listener. Without a
 * listener the broadcasts are ignored.
 */
public class PlayingServiceBroadcastReceiver extends BroadcastReceiver {

    /**
     * May be null or be replaced at any time. Setting it to null detaches the screen, and
     * broadcasts are dropped after that.
     */
    private PlayingServiceBroadcastListener playingServiceBroadcastListener;

    public void setPlayingServiceBroadcastListener(PlayingServiceBroadcastListener playingServiceBroadcastListener) {
        this.playingServiceBroadcastListener = playingServiceBroadcastListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once into a local, so a listener cleared during dispatch is not used after the null
        // check.
        PlayingServiceBroadcastListener listener = playingServiceBroadcastListener;
        String action = intent.getAction();
        if (listener == null || action == null) {
            return;
        }
        try {
            // The sender must use these same SessionFragment action strings, or the event is
            // silently ignored.
            if (action.equals(SessionFragment.INTENT_FILTER_PREPARED)) {
                listener.onMediaPlayerPrepared();
            } else if (action.equals(SessionFragment.INTENT_FILTER_COMPLETION)) {
                // A missing extra reaches the listener as 0. Both string extras in the progress
                // branch below can reach it as null.
                listener.onMediaPlayerCompletion(intent.getIntExtra(SessionFragment.INTENT_EXTRA_DURATION, 0));
            } else if (action.equals(SessionFragment.INTENT_FILTER_ERROR)) {
                // The error codes travel under the plain keys "what" and "extra", not under
                // SessionFragment constants.
                listener.onMediaPlayerError(intent.getIntExtra("what", 0), intent.getIntExtra("extra", 0));
            } else if (action.equals(SessionFragment.INTENT_FILTER_PROGRESS_UPDATE)) {
                listener.onProgressUpdateListener(intent.getIntExtra(SessionFragment.INTENT_EXTRA_PROGRESS_PERCENT, 0),
                        intent.getStringExtra(SessionFragment.INTENT_EXTRA_CURRENT_TIME),
                        intent.getStringExtra(SessionFragment.INTENT_EXTRA_TOTAL_TIME),
                        intent.getIntExtra(SessionFragment.INTENT_EXTRA_BUFFERING_PERCENT, 0));
            } else if (action.equals(SessionFragment.INTENT_FILTER_BUFFERING_UPDATE)) {
                listener.onBufferingUpdateListener(intent.getIntExtra(SessionFragment.INTENT_EXTRA_BUFFERING_PERCENT, 0));
            } else if (action.equals(SessionFragment.INTENT_FILTER_UPDATE_PLAY_PAUSE_BUTTON)) {
                listener.updatePlayPauseButton();
            } else if (action.equals(SessionFragment.INTENT_FILTER_RESET)) {
                listener.reset();
            } else if (action.equals(SessionFragment.INTENT_FILTER_BUFFERING_STARTED)) {
                // Buffering started and buffering ended both map to setBufferingStarted, with true
                // and false.
                listener.setBufferingStarted(true);
            } else if (action.equals(SessionFragment.INTENT_FILTER_BUFFERING_ENDED)) {
                listener.setBufferingStarted(false);
            }
        } catch (Exception e) {
            // A failing listener is logged, so one bad event does not crash the receiver.
            AppUtils.logHandledException(e);
        }
    }
}
