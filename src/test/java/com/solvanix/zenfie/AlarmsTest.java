/*
 * Drives the Alarms screen of the More tab through its views and checks what reaches the platform
 * alarm manager, read through Robolectric's shadow. Each test opens a session's alarm detail,
 * switches the alarm on, picks a repeat type and reads back the single scheduled alarm. It then
 * fires that alarm's pending intent to check the dialog, the started service or the opened
 * activity. The helpers at the end find rows in the expandable phase list, look sessions up in the
 * app's database, compare an alarm's schedule and extras, and read which session file was asked to
 * play.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.solvanix.zenfie.activities.SplashActivity;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.fragments.AlarmDetailFragment;
import com.solvanix.zenfie.fragments.AlarmFragment;
import com.solvanix.zenfie.fragments.SessionFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.model.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** More › Alarms: session alarms, from scheduling to what shows when they fire. */
public class AlarmsTest extends MoreTabTest {

    /** J29: a session's alarm daily and once is set for the picked time, shown again on reopening, its type changed there; fired in front, OK plays the session. */
    @Test
    public void sessionAlarmIsScheduledAndItsDialogPlaysTheSession() throws Exception {
        AlarmDetailFragment detail = openSessionAlarm("Attention", 0);
        Calendar day = Calendar.getInstance();
        // A day in the next year keeps the one-time alarm in the future, whatever day the test
        // runs.
        day.set(day.get(Calendar.YEAR) + 1, Calendar.FEBRUARY, 1);
        ((DatePicker) detail.getView().findViewById(R.id.session_alarm_date)).updateDate(
                day.get(Calendar.YEAR), Calendar.FEBRUARY, 1);
        TimePicker picker = detail.getView().findViewById(R.id.session_alarm_time);
        picker.setHour(1);
        picker.setMinute(1);
        // Compared in seconds, as assertAlarm does, so milliseconds in the stored trigger do not
        // matter.
        long expected = at(day, 1, 1) / 1000;
        Session session = session(102, "Session1");

        // Turns the alarm on. Each repeat checkbox then leaves a single scheduled alarm, replacing
        // the one before.
        detail.getView().findViewById(R.id.session_alarm_switch).performClick();
        detail.getView().findViewById(R.id.daily_checkbox).performClick();
        assertAlarm(onlyAlarm(), expected, AlarmManager.INTERVAL_DAY, session.getId(), 102, false);
        detail.getView().findViewById(R.id.once_checkbox).performClick();
        // Kept so it can be fired later, after its schedule has been replaced.
        ShadowAlarmManager.ScheduledAlarm once = onlyAlarm();
        assertAlarm(once, expected, 0, session.getId(), 102, false);

        // Leaves and reopens the detail to check that the picked date and time were stored.
        app.onBackPressed();
        AppDriver.settle(300);
        detail = sessionAlarm("Attention", 0);
        DatePicker date = detail.getView().findViewById(R.id.session_alarm_date);
        picker = detail.getView().findViewById(R.id.session_alarm_time);
        // DatePicker months count from 0, so February reads as 1.
        assertEquals(day.get(Calendar.YEAR) + "-1-1 1:1",
                date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth() + " " + picker.getHour() + ":" + picker.getMinute());
        // Another type for the saved alarm, the switch untouched, replaces its schedule.
        detail.getView().findViewById(R.id.daily_checkbox).performClick();
        assertAlarm(onlyAlarm(), expected, AlarmManager.INTERVAL_DAY, session.getId(), 102, false);

        // The pending intent of the replaced one-time alarm still shows the session dialog while
        // the app is in front.
        assertNull(fire(once));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("It is time for Session1 of the phase Attention", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK switches to the tab at index 2 and plays the session once the delayed play
        // command goes out.
        assertTrue(AppDriver.runUntil(this::playedAfterAWhile, 20000));
        assertEquals(2, app.getCurrentSelectedTabIndex());
        assertTrue(played(), played().endsWith("phase2/session1.mp3"));
    }

    /** A weekday alarm repeats daily but reaches NotificationService only from Monday to Friday. */
    @Test
    public void weekdayAlarmSkipsTheWeekend() throws Exception {
        AlarmDetailFragment detail = openSessionAlarm("Attention", 1);
        detail.getView().findViewById(R.id.session_alarm_switch).performClick();
        detail.getView().findViewById(R.id.week_days_checkbox).performClick();
        TimePicker picker = detail.getView().findViewById(R.id.session_alarm_time);
        // Scheduled for today at the picker's time, repeating daily, with the weekDays extra set.
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertAlarm(alarm, todayAt(picker.getHour(), picker.getMinute()) / 1000, AlarmManager.INTERVAL_DAY,
                session(102, "Session2").getId(), 102, true);
        // The default zone is global to the JVM. It is restored in finally so that later tests do
        // not run on a shifted clock.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Each day is paired with whether the alarm should reach the service on that day.
            int[] days = {Calendar.SATURDAY, Calendar.SUNDAY, Calendar.MONDAY, Calendar.FRIDAY};
            boolean[] delivered = {false, false, true, true};
            for (int i = 0; i < days.length; i++) {
                makeToday(days[i]);
                // Sends the alarm's pending intent, as the alarm manager would when the alarm goes
                // off.
                alarm.operation.send();
                AppDriver.settle(100);
                // getNextStartedService takes the recorded start off the queue, so each round sees
                // only what its own send started.
                assertEquals("day " + days[i], delivered[i], shadowOf(app.getApplication()).getNextStartedService() != null);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A one-time alarm is set only for a time to come. */
    @Test
    public void onceAlarmInThePastIsNotSet() throws Exception {
        AlarmDetailFragment detail = openSessionAlarm("Attention", 0);
        Calendar yesterday = Calendar.getInstance();
        // A one-time alarm for yesterday's date lies in the past.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePicker) detail.getView().findViewById(R.id.session_alarm_date)).updateDate(
                yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        detail.getView().findViewById(R.id.session_alarm_switch).performClick();
        detail.getView().findViewById(R.id.once_checkbox).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /** Fired while the app is closed, a session alarm opens the app, which then plays that session. */
    @Test
    public void sessionAlarmWithTheAppClosedOpensTheAppOnTheSession() throws Exception {
        AlarmDetailFragment detail = openSessionAlarm("Attention", 2);
        detail.getView().findViewById(R.id.session_alarm_switch).performClick();
        detail.getView().findViewById(R.id.daily_checkbox).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        // Closes the app. tabs is cleared so that closeApp does not destroy the activity a second
        // time.
        tabs.pause().stop().destroy();
        tabs = null;
        assertNull(fire(alarm));
        // Fired with no activity running, the alarm starts SplashActivity with the session and
        // phase ids it was saved with.
        Intent opened = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        long sessionId = session(102, "Session3").getId();
        assertEquals(sessionId, opened.getLongExtra(SplashActivity.INTENT_EXTRA_SESSION_ID, 0));
        assertEquals(102, opened.getLongExtra(SplashActivity.INTENT_EXTRA_PHASE_ID, 0));

        // Starts the app from that intent and keeps its controller, so closeApp tears it down.
        tabs = AppDriver.start(opened);
        app = tabs.get();
        assertTrue(AppDriver.runUntil(this::playedAfterAWhile, 20000));
        assertEquals(2, app.getCurrentSelectedTabIndex());
        assertTrue(played(), played().endsWith("phase2/session3.mp3"));
    }

    // --- helpers ---

    /** Sets the default time zone so that it is now noon of the given weekday. */
    private static void makeToday(int dayOfWeek) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Days forward from today in UTC, wrapping around the week: from Wednesday (4) it is 3
        // days to Saturday (7) and 5 days to Monday (2).
        int days = (dayOfWeek - utc.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        // The offset is those days plus the hours to noon. At Wednesday 09:00 UTC, asking for
        // Saturday gives 3 days + 3 hours, so local time reads Saturday 12:00. The hour part is
        // negative after noon UTC.
        TimeZone.setDefault(new SimpleTimeZone(days * 86400000 + (12 - utc.get(Calendar.HOUR_OF_DAY)) * 3600000, "test"));
    }

    /** Opens More › Alarms, expands the phase and opens the alarm of its session at that index. */
    private AlarmDetailFragment openSessionAlarm(String phase, int sessionIndex) throws Exception {
        openMore();
        tapRow("Alarms");
        return sessionAlarm(phase, sessionIndex);
    }

    /** On More › Alarms, expands the phase if needed and opens the alarm of its session at that index. */
    private AlarmDetailFragment sessionAlarm(String phase, int sessionIndex) throws Exception {
        ExpandableListView phases = pushed(AlarmFragment.class).getView().findViewById(R.id.lvExp);
        int group = 0;
        // Finds the group whose item equals the phase name, searching from the first group.
        while (!phase.equals(phases.getExpandableListAdapter().getGroup(group))) {
            group++;
        }
        // Clicking an expanded group would collapse it, so the group is clicked only while it is
        // closed.
        if (!phases.isGroupExpanded(group)) {
            clickItem(phases, phases.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
        }
        // Flat positions count group and child rows together, so the packed child position is
        // converted before clicking.
        clickItem(phases, phases.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, sessionIndex)));
        return pushed(AlarmDetailFragment.class);
    }

    private static void clickItem(ListView list, int position) throws Exception {
        // Scrolls the row into view and waits until it is laid out, because only visible rows
        // exist as children.
        list.setSelection(position);
        assertTrue(AppDriver.runUntil(() -> list.getLastVisiblePosition() >= position, 5000));
        // Children are numbered from the first visible row, not from the top of the list.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppDriver.settle(200);
    }

    /**
     * Looks a session up by title among that phase's sessions in the app's database. A missing
     * title fails the test with the title in the message.
     */
    private Session session(long phaseId, String title) throws Exception {
        for (Session s : SQLDataSourceHelper.getInstance(app).findSessionsByPhaseId(phaseId)) {
            if (s.getTitle().equals(title)) {
                return s;
            }
        }
        throw new AssertionError("no " + title);
    }

    /**
     * Checks an alarm as the app schedules it: a wake-up alarm on wall-clock time, its trigger in
     * whole seconds, and an interval of 0 for one-time alarms. It also checks the session, phase
     * and weekDays extras of the saved intent; missing extras read as 0 or false.
     */
    private static void assertAlarm(ShadowAlarmManager.ScheduledAlarm alarm, long triggerSeconds, long interval,
                                    long sessionId, long phaseId, boolean weekDays) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(triggerSeconds, alarm.getTriggerAtMs() / 1000);
        assertEquals(interval, alarm.getIntervalMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(sessionId, intent.getLongExtra(SplashActivity.INTENT_EXTRA_SESSION_ID, 0));
        assertEquals(phaseId, intent.getLongExtra(SplashActivity.INTENT_EXTRA_PHASE_ID, 0));
        assertEquals(weekDays, intent.getBooleanExtra("weekDays", false));
    }

    /** Lets the main looper's clock run on (the play command goes out after a delay), then tells whether a session played. */
    private boolean playedAfterAWhile() {
        // Each poll advances the clock by 100 ms, so the runUntil loop around it moves time
        // forward until the play command is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return played() != null;
    }

    /** The path of the last session the app asked PlayingService to play, or null. */
    private String played() {
        String path = null;
        // Every ServicePlay broadcast overwrites the path, so the latest one wins.
        for (Intent sent : shadowOf(app.getApplication()).getBroadcastIntents()) {
            if ("ServicePlay".equals(sent.getAction())) {
                path = sent.getStringExtra(SessionFragment.INTENT_EXTRA_SESSION_PATH);
            }
        }
        return path;
    }
}
