/*
 * Two callbacks: deactivation gives a notification id, activation gives list positions.
 */
package com.solvanix.zenfie.listener;

/**
 * Told when a session alarm is switched off or on.
 */
public interface AlarmActivationListener {

    void onAlramDeactivted(int notificationId);

    void onAlarmActivated(int groupPosition, int childPosition);
}
