/*
 * Receives taps on a chart as an index into its bar list.
 */
package org.eazegraph.lib.communication;

/**
 * Notified when a bar of a BarChart is tapped.
 */
public interface IOnBarClickedListener {

    public void onBarClicked(int index);
}
