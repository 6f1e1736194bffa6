/*
 * Base class for the More-tab tests. It keeps the running activity in app, finds the More root
 * fragment by its "Fragment_5" tag and the screens pushed over it in its child fragment manager,
 * and taps list rows by their shown title. It also reads the alarms scheduled with the alarm
 * manager and replays one through its pending intent. It then runs the service that broadcast
 * starts, so reminder notifications can be checked without waiting for real time. openMore must be
 * called first, since every other helper reads app.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.fragments.PlusFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.service.NotificationService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Helpers for the tests that go through the More tab: open it, tap rows, find the screen on top, fire alarms. */
public abstract class MoreTabTest extends AppTest {

    /**
     * Null until openMore sets it.
     */
    protected AppTabs app;

    /** Starts the app and opens the More tab. */
    protected PlusFragment openMore() throws Exception {
        app = startApp();
        return showMore();
    }

    protected PlusFragment showMore() throws Exception {
        ViewGroup bar = app.findViewById(R.id.tabs);
        bar.getChildAt(4).performClick();
        // Waits up to 20 s until the More fragment exists, has its list and shows more than four
        // rows.
        assertTrue(AppDriver.runUntil(() -> plus() != null && list() != null && list().getChildCount() > 4, 20000));
        return plus();
    }

    protected PlusFragment plus() {
        return (PlusFragment) app.getSupportFragmentManager().findFragmentByTag("Fragment_5");
    }

    protected ListView list() {
        // Returns null while the More fragment has no view yet, so the condition in showMore can
        // poll before the tab is drawn.
        return plus().getView() == null ? null : plus().getView().findViewById(R.id.plus_list_view);
    }

    protected List<String> rowTitles() {
        return rowTitles(list());
    }

    /**
     * Titles come from the adapter, which builds each row view fresh. Rows scrolled off screen are
     * therefore included, and the list need not be laid out.
     */
    protected static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.title_txt_view));
        }
        return titles;
    }

    protected void tapRow(String title) throws Exception {
        tapRow(list(), title);
    }

    /** Scrolls the list to the row shown with this title and clicks it, as a finger would. */
    protected static void tapRow(ListView list, String title) throws Exception {
        int index = rowTitles(list).indexOf(title);
        // On a missing title the failure message lists every title found.
        assertTrue(title + " not in " + rowTitles(list), index >= 0);
        // setSelection scrolls the row into view. Once it lies between the first and last visible
        // positions, its view is the child at index minus the first visible position; for example,
        // row 7 with row 5 first visible is child 2.
        list.setSelection(index);
        assertTrue(AppDriver.runUntil(() -> list.getFirstVisiblePosition() <= index
                && index <= list.getLastVisiblePosition(), 5000));
        list.getChildAt(index - list.getFirstVisiblePosition()).performClick();
        AppDriver.settle(300);
    }

    /** The screen on top of the More tab's stack. */
    protected Fragment top() {
        // Returns the first added, non-hidden child of More's child manager. With no pushed
        // screen, it returns the More fragment itself.
        for (Fragment f : plus().getChildFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return plus();
    }

    /** Turns offline mode on or off through More › Offline mode, then goes back. */
    protected void setOfflineMode(boolean on) throws Exception {
        // The Offline mode screen is pushed over More. Its switch is set directly, and back pops
        // the screen so More's list shows again.
        tapRow("Offline mode");
        ((Switch) top().getView().findViewById(R.id.toggleButton1)).setChecked(on);
        app.onBackPressed();
        AppDriver.settle(300);
    }

    /**
     * Screens are looked up by their class's simple name as the tag. The test waits up to 10 s for
     * the screen to appear and fails if it does not.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T pushed(Class<T> type) throws Exception {
        assertTrue(AppDriver.runUntil(() -> plus().getChildFragmentManager().findFragmentByTag(type.getSimpleName()) != null, 10000));
        return (T) plus().getChildFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    protected ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Fails unless exactly one alarm is scheduled.
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    /**
     * Fires the alarm as the system would: its broadcast reaches NotificationReciever, whose
     * started service then runs. Returns the reminder then posted, if any.
     */
    protected Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels earlier notifications, so a notification read back with id 0 afterwards comes
        // from this alarm.
        notifications.cancelAll();
        // Sending the pending intent delivers its broadcast. The service the receiver starts is
        // only recorded by the test runner, so it is built and started by hand below.
        alarm.operation.send();
        AppDriver.settle(100);
        Intent service = shadowOf(app.getApplication()).getNextStartedService();
        // If no service was started, that step is skipped and the result is whatever notification
        // with id 0 exists, null when none was posted.
        if (service != null) {
            assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
            AppDriver.settle(100);
        }
        return shadowOf(notifications).getNotification(0);
    }

    protected static long todayAt(int hour, int minute) {
        return at(Calendar.getInstance(), hour, minute);
    }

    /**
     * Works on a copy, so the caller's Calendar is left unchanged. It sets hour and minute and
     * zeroes the seconds, keeping the milliseconds of the given instant.
     */
    protected static long at(Calendar day, int hour, int minute) {
        Calendar at = (Calendar) day.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        return at.getTimeInMillis();
    }
}
