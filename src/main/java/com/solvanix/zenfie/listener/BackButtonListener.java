/*
 * A single callback; any exception it throws is left for the caller to handle.
 */
package com.solvanix.zenfie.listener;

/**
 * Handles the toolbar back button of the screen that set it.
 */
public interface BackButtonListener {

    void onBackButtonPressed() throws Exception;
}
