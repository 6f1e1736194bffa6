/*
 * A single callback with no arguments; the button that was clicked is not passed.
 */
package com.solvanix.zenfie.listener;

/**
 * Handles a click on a toolbar button.
 */
public interface ToolBarButtonListener {

    void onButtonClicked();
}
