/*
 * Each method matches one broadcast action that PlayingServiceBroadcastReceiver handles.
 * Durations, progress and buffering arrive as ints, and the two times as preformatted strings.
 */
package com.solvanix.zenfie.listener;

/**
 * Receives the player events PlayingService broadcasts.
 */
public interface PlayingServiceBroadcastListener {

    void onMediaPlayerPrepared();

    void onMediaPlayerCompletion(int duration);

    void onMediaPlayerError(int what, int extra);

    void onBufferingUpdateListener(int bufferingProgressPercent);

    void onProgressUpdateListener(int progressPercent, String currentTime, String totalTime,
            int bufferingProgressPercent);

    void updatePlayPauseButton();

    void reset();

    void setBufferingStarted(boolean started);
}
