/*
 * The argument is the position of the clicked drawer item.
 */
package com.solvanix.zenfie.listener;

/**
 * Handles a click on an item of the slide menu.
 */
public interface SlideMenuListener {

    void onDrawerViewItemClicked(int position);
}
