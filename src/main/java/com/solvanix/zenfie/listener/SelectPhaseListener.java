/*
 * Passes both the row's position and its View.
 */
package com.solvanix.zenfie.listener;

import android.view.View;

/**
 * Told which phase row was selected.
 */
public interface SelectPhaseListener {

    void phaseSelected(int position, View row);
}
