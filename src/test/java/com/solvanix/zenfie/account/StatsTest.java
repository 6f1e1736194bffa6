/*
 * Checks the Stats tab when logged out and when logged in. The first test records and rates three
 * sessions the way the session screen does, then waits until every rate and session is marked
 * sent. It reopens the tab twice, setting the saved time of the last people-now refresh so the
 * chart comes first from stored rates and then from the backend. After that it checks the counts,
 * times, level, bar colours and icons, and which label a tap shows. The second test stores unsent
 * sessions with chosen ages and durations to test the 30-day window.
 */
package com.solvanix.zenfie.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.model.Rate;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;

import org.eazegraph.lib.charts.BarChart;
import org.eazegraph.lib.models.BarModel;
import org.junit.Test;

import java.util.Date;
import java.util.List;

public class StatsTest extends AccountAppTest {

    /**
     * Index 0 is filler, so a bar's rating value, 1 to 5, indexes this array and ICONS directly.
     */
    private static final int[] COLOURS = {0, R.color.rate_very_poor_color, R.color.rate_poor_color,
            R.color.rate_fair_color, R.color.rate_good_color, R.color.rate_excellent_color};
    private static final int[] ICONS = {0, R.drawable.stats_screen_smiles_very_bad_icon, R.drawable.stats_screen_smiles_bad_icon,
            R.drawable.stats_screen_smiles_normal_icon, R.drawable.stats_screen_smiles_happy_icon, R.drawable.stats_screen_smiles_very_happy_icon};

    /** J19: logged out, the log-in and sign-up buttons; logged in after listening and rating, the practice, levels and rating bars. */
    @Test
    public void statsShowThePracticeAndRatingsOfTheUser() throws Exception {
        app = startApp();
        openStats();
        assertEquals(View.VISIBLE, view(R.id.login_bt_lin).getVisibility());
        assertTrue(view(R.id.stats_login_bt).isShown() && view(R.id.stats_signup_bt).isShown());
        String email = newEmail("j19");
        register(email);
        logIn(email);
        assertEquals(View.GONE, view(R.id.login_bt_lin).getVisibility());

        // The three durations are 600 + 1500 + 300 = 2400 seconds, which is the 40 minutes
        // expected later.
        listenAndRate(101, 1, 600, R.id.very_poor_textview);
        listenAndRate(101, 2, 1500, R.id.poor_textview);
        listenAndRate(102, 1, 300, R.id.great_textview);
        assertTrue(AppDriver.runUntil(this::allSent, 15000));
        // With no refresh due, the chart comes from the stored rates; three bars overflow it, so the back button shows.
        AppUtils.save(app, "currentlyOnlinePeapleTime", new Date());
        // Switching to another tab and back makes Stats load again.
        app.moveToTab(2);
        app.moveToTab(AppTabs.STATS_TAB);
        final BarChart chart = view(R.id.barchart);
        // The chart holds five entries, with the three ratings at indices 1 to 3.
        assertTrue(AppDriver.runUntil(() -> chart.getData().size() == 5, 10000));
        // The chart is drawn once onto an off-screen 100 by 100 bitmap before the back button's
        // visibility is waited on.
        chart.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertTrue(AppDriver.runUntil(() -> view(R.id.prev_btn).getVisibility() == View.VISIBLE, 5000));
        // The bar object is kept so the next wait can tell that the chart was rebuilt: index 1
        // must then hold a different object.
        final BarModel stored = chart.getData().get(1);
        // Three minutes later the people-now count is due again; the user comes back to Stats.
        AppUtils.save(app, "currentlyOnlinePeapleTime", new Date(System.currentTimeMillis() - 4 * 60000));
        app.moveToTab(2);
        app.moveToTab(AppTabs.STATS_TAB);
        // The rates and the personal stats come back in turn; the last reply hides the reached time row.
        assertTrue(AppDriver.runUntil(() -> !progressShown() && chart.getData().size() == 5 && chart.getData().get(1) != stored
                && view(R.id.next_level_time).getVisibility() == View.GONE, 20000));

        // The text is the failure message; the pattern needs a positive count with no leading
        // zero.
        assertTrue(text(R.id.currentlyOnlinePeapleTextView), text(R.id.currentlyOnlinePeapleTextView).matches("[1-9]\\d* people are meditating right now"));
        // Three sessions totalling 2400 seconds give 3 and 0 h 40 m, both overall and for the last
        // 30 days.
        assertEquals("3", text(R.id.total_sessions_number));
        assertEquals("3", text(R.id.last_30day_ssessions_number));
        assertEquals(minutes(40), text(R.id.total_time_mediating));
        assertEquals(minutes(40), text(R.id.last_30day_time_mediating));
        assertTrue(text(R.id.curLevelTitle).endsWith(" Débutant"));
        // The spaces around 2 keep it from matching a digit inside a larger number.
        assertTrue(text(R.id.next_level_sessions).contains(" 2 "));

        List<BarModel> bars = chart.getData();
        for (BarModel bar : bars.subList(1, 4)) {
            // A bar's value is its rating, used to pick the expected colour resource and icon
            // resource.
            int rating = (int) bar.getValue();
            assertEquals(ContextCompat.getColor(app, COLOURS[rating]), bar.getColor());
            assertEquals(ICONS[rating], shadowOf(bar.getIcon()).getCreatedFromResId());
        }
        // A tap on the middle of the second rating bar (the first bar pads the chart).
        tap(chart, chart.getBarMargin() + 2 * (chart.getBarWidth() + chart.getBarMargin()) + chart.getBarWidth() / 2 - chart.getScrollX());
        assertTrue(bars.get(2).isShowLabel());
        assertFalse(bars.get(1).isShowLabel() || bars.get(3).isShowLabel());
    }

    /** Sessions listened without a network wait unsent; they add to the totals, and to the 30-day figures only when recent. */
    @Test
    public void offlineSessionsAddToTheTotalsAndOnlyRecentOnesToTheLast30Days() throws Exception {
        app = startApp();
        String email = newEmail("j19b");
        register(email);
        logIn(email);
        // The first session is 40 days old and lasts 600 s, the second is 2 days old and lasts
        // 1200 s, so the totals are 2 sessions and 30 minutes, and the last 30 days hold 1 session
        // and 20 minutes.
        listenOffline(101, 3, 600, 40);
        listenOffline(102, 2, 1200, 2);
        app.moveToTab(2);
        app.moveToTab(AppTabs.STATS_TAB);
        assertTrue(AppDriver.runUntil(() -> !progressShown() && "2".equals(text(R.id.total_sessions_number)), 20000));
        assertEquals("1", text(R.id.last_30day_ssessions_number));
        assertEquals(minutes(30), text(R.id.total_time_mediating));
        assertEquals(minutes(20), text(R.id.last_30day_time_mediating));
    }

    /** As the session screen saves a finished session when it cannot send it. */
    private void listenOffline(long phase, int order, int seconds, int daysAgo) throws Exception {
        // order counts from one while the session list counts from zero.
        Session session = SQLDataSourceHelper.getInstance(app).findPhaseById(phase).getSessions().get(order - 1);
        session.setListened(true);
        // The L suffix makes the product long; 40 days is 3,456,000,000 ms, which would overflow
        // an int.
        session.setListenedAt(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        session.setDuration(String.valueOf(seconds));
        session.setSent(false);
        SQLDataSourceHelper.getInstance(app).updateSession(session, true);
    }

    private String minutes(int minutes) {
        // Hours are always 0 in these tests, so the expected text is "0", the hour unit, the
        // minutes and the minute unit, separated by spaces.
        return "0 " + app.getString(R.string.STATS_SCREEN_H) + " " + minutes + " " + app.getString(R.string.STATS_SCREEN_M);
    }

    /** What the session screen does when a logged-in user finishes a session: record it, then rate it. */
    private void listenAndRate(long phase, int order, int seconds, int rateButton) throws Exception {
        // The session is marked as followed first and only then completed with its duration in
        // seconds as a string, the order the session screen uses.
        PhaseManager.getInstance().recordSessionFollowed(app, phase, order);
        PhaseManager.getInstance().recordSessionCompletelyFollowed(app, phase, order, String.valueOf(seconds));
        rate(phase, order, rateButton);
    }

    private boolean allSent() {
        // Any exception while reading counts as not yet sent, so runUntil keeps polling instead of
        // failing.
        try {
            for (Rate rate : SQLDataSourceHelper.getInstance(app).findAllRates()) {
                if (!rate.isSent()) {
                    return false;
                }
            }
            // These three are exactly the sessions listenAndRate recorded: the first two of phase
            // 101 and the first of phase 102.
            for (Session session : SQLDataSourceHelper.getInstance(app).findPhaseById(101).getSessions().subList(0, 2)) {
                if (!session.isSent()) {
                    return false;
                }
            }
            return SQLDataSourceHelper.getInstance(app).findPhaseById(102).getSessions().get(0).isSent();
        } catch (Exception e) {
            return false;
        }
    }

    private static void tap(View view, float x) {
        // A tap needs both a down and an up event at the same point, here 50 ms apart at y = 10
        // with no meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }
}
