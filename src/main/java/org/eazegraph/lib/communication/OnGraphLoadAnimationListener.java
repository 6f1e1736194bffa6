package org.eazegraph.lib.communication;

/**
 * Callback when the graph loads/had been loaded
 */
public interface OnGraphLoadAnimationListener {

    /**
     * Called when the graph loads/had been loaded
     */
    void onGraphLoaded();
}
