/*
 * Exactly one of the two callbacks reports how a clear attempt ended.
 */
package com.solvanix.zenfie.listener;

/**
 * Told when downloaded files have been cleared, or could not be.
 */
public interface ClearCacheListener {

    void onClearCacheComplete();

    void onClearCacheFailed();
}
