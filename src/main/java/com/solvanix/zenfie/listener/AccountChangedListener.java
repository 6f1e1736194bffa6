/*
 * Single callback with no arguments; the listener gets no details about the new account.
 */
package com.solvanix.zenfie.listener;

/**
 * Told when the user logs in or out.
 */
public interface AccountChangedListener {

    void accountHasBeenChanged();
}
