/*
 * Passes the entry's index and its displayed title.
 */
package com.solvanix.zenfie.listener;

/**
 * Told which entry of the Plus list was selected.
 */
public interface SelectPlusCellListener {

    void plusOptionSelected(int index, String title);
}
