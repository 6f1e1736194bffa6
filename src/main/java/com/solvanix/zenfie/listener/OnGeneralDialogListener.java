/*
 * A single callback with no arguments, raised when the general dialog is confirmed.
 */
package com.solvanix.zenfie.listener;

/**
 * Told when the general dialog is confirmed.
 */
public interface OnGeneralDialogListener {

    void onGeneralDialogDismiss();
}
