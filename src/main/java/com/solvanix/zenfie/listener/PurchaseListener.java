/*
 * On success both methods are called; onPurshaseFinished always comes last.
 */
package com.solvanix.zenfie.listener;

/**
 * Told when a purchase flow has ended, and when it ended with a purchase.
 */
public interface PurchaseListener {

    void onPurshaseFinished();

    void onPurshaseFinishedSuccessful();
}
