/*
 * Declares three no-argument callbacks that implementers receive about scroll position.
 */
package org.eazegraph.lib.communication;

public interface GestureListener {


    public void onScrollToBegin();

    public void onScrollToEnd();

    public void onScrollToMedium();
}
