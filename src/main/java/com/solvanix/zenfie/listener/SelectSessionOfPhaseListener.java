/*
 * Selection passes a position; the deletion callback passes nothing.
 */
package com.solvanix.zenfie.listener;

/**
 * Told when a downloaded session is selected, or after one has been deleted.
 */
public interface SelectSessionOfPhaseListener {

    void sessionSelected(int position);

    void sessionSelectedIsDeleted();
}
