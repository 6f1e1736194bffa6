/*
 * One callback; its boolean tells the listener whether it needs to refresh.
 */
package com.solvanix.zenfie.listener;

/**
 * Told after a content check, with whether the content changed.
 */
public interface CheckNewContentListener {

    void notifyDataChanged(boolean changed);
}
