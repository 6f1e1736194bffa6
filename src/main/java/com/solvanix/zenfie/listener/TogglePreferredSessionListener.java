/*
 * A single callback with no arguments; listeners must reload the preferred state themselves.
 */
package com.solvanix.zenfie.listener;

/**
 * Told after the preferred flag of a session was toggled.
 */
public interface TogglePreferredSessionListener {

    void onTogglePreferredSession();
}
