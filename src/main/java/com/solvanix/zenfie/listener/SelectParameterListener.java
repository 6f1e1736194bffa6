/*
 * A single callback; the argument is a string resource id, not a position.
 */
package com.solvanix.zenfie.listener;

/**
 * Told which settings entry was selected, by its string resource id.
 */
public interface SelectParameterListener {

    void selectParameter(int itemTextId);
}
