/*
 * Drives the More tab's daily reminder screen through Robolectric from end to end. The test picks
 * a time and switches the reminder on, then checks the repeating alarm it schedules. It fires that
 * alarm with the app resumed, stopped and destroyed, and follows the posted notification's tap
 * into a freshly started app. Back on the reminder screen, it turns the reminder off. The fields
 * tabs and app are reassigned after that restart, so every later helper call acts on the new app
 * instance.
 */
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

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** More › Daily reminder. */
public class ReminderTest extends MoreTabTest {

    /** J28: the switch schedules a daily reminder at the picked time; posted on a channel only with the app away, its tap opens the app; off cancels it. */
    @Test
    public void dailyReminderIsScheduledPostedWhenAwayAndCancelled() throws Exception {
        openMore();
        tapRow("Daily reminder");
        PlusNotification reminder = pushed(PlusNotification.class);
        TimePicker picker = reminder.getView().findViewById(R.id.timePicker1);
        Switch toggle = reminder.getView().findViewById(R.id.toggleButton1);
        Calendar now = Calendar.getInstance();
        // A first visit shows the current time.
        int late = Math.floorMod(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
                - picker.getHour() * 60 - picker.getMinute(), 24 * 60);
        // floorMod wraps the difference around a day, so a clock that ticked one minute between
        // the screen reading it and this line still passes, even across midnight: a picker at
        // 23:59 and a now of 00:00 give floorMod(-1439, 1440) = 1.
        assertTrue(late <= 1);

        // The time is set before the switch is clicked, because switching on schedules whatever
        // the picker holds at that moment.
        picker.setHour(7);
        picker.setMinute(30);
        toggle.performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        // A wall-clock alarm that wakes the device and repeats every INTERVAL_DAY gives one
        // reminder a day at the same time.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Once 7:30 is past today, the first reminder is tomorrow's.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, todayAt(7, 30) < System.currentTimeMillis() ? 1 : 0);
        // Both sides are divided down to whole seconds, so only the milliseconds of the two clock
        // readings may differ.
        assertEquals(at(day, 7, 30) / 1000, alarm.getTriggerAtMs() / 1000);

        // fire returns what the alarm posted, and null shows that nothing is posted while the app
        // is in the foreground.
        assertNull(fire(alarm));
        // Stopping the activity already counts as away, so the next firing posts a notification.
        tabs.pause().stop();
        assertNotNull(fire(alarm));
        // With the activity destroyed the reminder still posts; this last notification is the one
        // inspected.
        tabs.destroy();
        Notification posted = fire(alarm);
        assertEquals(app.getString(R.string.REMINDER_BODY), shadowOf(posted).getContentTitle().toString());
        // The notification's channel must be registered with the NotificationManager, or the
        // system would not show it.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(posted.getChannelId()));
        // Sending the content intent is what a tap on the notification does.
        posted.contentIntent.send();
        Intent opened = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());

        // The app restarts from exactly the intent the tap started, and its new activity replaces
        // app.
        tabs = AppDriver.start(opened);
        app = tabs.get();
        showMore();
        tapRow("Daily reminder");
        reminder = pushed(PlusNotification.class);
        picker = reminder.getView().findViewById(R.id.timePicker1);
        toggle = reminder.getView().findViewById(R.id.toggleButton1);
        // Both the picked 7:30 and the on state of the switch survive the restart.
        assertEquals(7 * 60 + 30, picker.getHour() * 60 + picker.getMinute());
        assertTrue(toggle.isChecked());
        // Clicking the checked switch turns the reminder off, which leaves no alarm scheduled.
        toggle.performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
