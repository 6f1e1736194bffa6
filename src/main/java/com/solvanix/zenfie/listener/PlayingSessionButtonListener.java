/*
 * Screen callbacks; the play button handler may throw, and the seek callback receives the SeekBar.
 */
package com.solvanix.zenfie.listener;

import android.widget.SeekBar;

/**
 * Handles the play button and seek bar of the session player page.
 */
public interface PlayingSessionButtonListener {

    void playSessionButtonClicked() throws Exception;

    void onTrackingTouch(SeekBar seekBar);
}
