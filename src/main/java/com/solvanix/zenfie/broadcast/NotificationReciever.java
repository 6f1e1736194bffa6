/*
 * onReceive drops weekday-only alarms on weekends. It then builds an explicit intent for
 * NotificationService and adds the two ids only when the incoming intent carries either of them.
 * Any exception is logged and not rethrown.
 */
package com.solvanix.zenfie.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvanix.zenfie.activities.SplashActivity;
import com.solvanix.zenfie.service.NotificationService;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.Calendar;

/**
 * Receives the scheduled alarms and hands them to NotificationService: a session alarm carries
 * the session and phase ids, the daily reminder carries nothing. A weekday alarm ("weekDays")
 * is skipped on Saturday and Sunday.
 */
public class NotificationReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getBooleanExtra("weekDays", false)) {
                // Calendar.getInstance uses the device's default time zone, so the weekend check
                // follows local time.
                int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                    return;
                }
            }
            Intent serviceIntent = new Intent(context, NotificationService.class);
            // NotificationService treats any extras as a session alarm, so only a session alarm's
            // ids are passed on (the alarm manager may add extras of its own).
            if (intent.hasExtra(SplashActivity.INTENT_EXTRA_SESSION_ID) || intent.hasExtra(SplashActivity.INTENT_EXTRA_PHASE_ID)) {
                // getLongExtra defaults to 0, so an alarm that carries only one id passes 0 for
                // the other.
                serviceIntent.putExtra(SplashActivity.INTENT_EXTRA_SESSION_ID, intent.getLongExtra(SplashActivity.INTENT_EXTRA_SESSION_ID, 0));
                serviceIntent.putExtra(SplashActivity.INTENT_EXTRA_PHASE_ID, intent.getLongExtra(SplashActivity.INTENT_EXTRA_PHASE_ID, 0));
            }
            // An intent with no extras makes the service take the daily reminder path.
            context.startService(serviceIntent);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }
}
