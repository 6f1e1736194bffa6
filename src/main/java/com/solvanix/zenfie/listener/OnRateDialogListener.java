/*
 * A single callback with no arguments; whether the user rated is not reported.
 */
package com.solvanix.zenfie.listener;

/**
 * Told when the rate dialog closes.
 */
public interface OnRateDialogListener {

    void onRateDialogDismiss();
}
