/*
 * A callback with no arguments; listeners must read the new state themselves.
 */
package com.solvanix.zenfie.listener;

/**
 * Told when offline mode or the downloaded content changes.
 */
public interface OfflineModeChangedListener {

    void OfflineModeChanged();
}
