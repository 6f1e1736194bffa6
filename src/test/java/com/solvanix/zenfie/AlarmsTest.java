package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TimePicker;

import com.solvanix.zenfie.activities.SplashActivity;
import com.solvanix.zenfie.fragments.PlusNotification;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.service.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

/** The daily reminder and the session alarms, from scheduling to what shows when they fire. */
public class AlarmsTest extends MoreTabTest {

    /** J28: the switch schedules a daily reminder at the picked time; it is posted only when the app is not in front. */
    @Test
    public void dailyReminderIsScheduledPostedWhenAwayAndCancelled() throws Exception {
        openMore();
        tapRow("Daily reminder");
        PlusNotification reminder = pushed(PlusNotification.class);
        TimePicker picker = reminder.getView().findViewById(R.id.timePicker1);
        Switch toggle = reminder.getView().findViewById(R.id.toggleButton1);
        Calendar now = Calendar.getInstance();
        // A first visit shows the current time.
        assertTrue(Math.abs(picker.getHour() * 60 + picker.getMinute()
                - (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE))) <= 1);

        picker.setHour(7);
        picker.setMinute(30);
        toggle.performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(todayAt(7, 30) / 1000, alarm.getTriggerAtMs() / 1000);

        assertNull(fire(alarm));
        tabs.pause().stop();
        Notification posted = fire(alarm);
        assertNotNull(posted);
        assertEquals(app.getString(R.string.REMINDER_BODY), shadowOf(posted).getContentTitle().toString());
        posted.contentIntent.send();
        AppDriver.settle(100);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(app.getApplication()).getNextStartedActivity().getComponent().getClassName());

        tabs.start().resume();
        AppDriver.settle(300);
        toggle.performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    // --- helpers ---

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    /**
     * Fires the alarm as the system would: its broadcast reaches NotificationReciever, whose
     * started service then runs. Returns the reminder then posted, if any.
     */
    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        alarm.operation.send();
        AppDriver.settle(100);
        Intent service = shadowOf(app.getApplication()).getNextStartedService();
        if (service != null) {
            assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
            AppDriver.settle(100);
        }
        return shadowOf(notifications).getNotification(0);
    }

    private static long todayAt(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        return at.getTimeInMillis();
    }
}
