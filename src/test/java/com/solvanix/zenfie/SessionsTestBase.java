/*
 * Provides the shared steps of the Sessions tab tests. openSessions starts the app and sets app
 * and screen, and every lookup helper reads those two fields, so it must run before any of them.
 * reopenSessions destroys the activity held in tabs and opens the tab again, which gives a fresh
 * start that sees only stored state. Playback is simulated by setting up Robolectric's MediaPlayer
 * through playedSources, starting PlayingService by hand from the intent the app requested, and
 * stepping the main looper with advance. logIn registers a new user and logs it in for tests that
 * check the backend.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.fragments.SessionFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.User;
import com.solvanix.zenfie.service.PlayingService;
import com.solvanix.zenfie.utils.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the Sessions tab tests: the tab, its lists and player, a logged-in user, the backend's view. */
public abstract class SessionsTestBase extends AppTest {

    /**
     * This is the activity started by the latest openSessions.
     */
    protected AppTabs app;
    /**
     * This is the Sessions fragment's root view, looked up once per openSessions.
     */
    protected View screen;

    /** Starts the app and opens the Sessions tab by its tab cell. */
    protected void openSessions() throws Exception {
        app = startApp();
        ((ViewGroup) app.findViewById(R.id.tabs)).getChildAt(2).performClick();
        // The settle lets the tab's fragment transaction run, so that getView is no longer null.
        AppDriver.settle(300);
        screen = sessions().getView();
    }

    /** Closes the app and opens it again on the Sessions tab: the next visit. */
    protected void reopenSessions() throws Exception {
        // The full lifecycle down to destroy ends the visit, and tabs is cleared before startApp
        // runs again.
        tabs.pause().stop().destroy();
        tabs = null;
        openSessions();
    }

    protected SessionFragment sessions() {
        return (SessionFragment) app.getSupportFragmentManager().findFragmentByTag("Fragment_3");
    }

    protected void pickGroup(int position) throws Exception {
        ListView groups = screen.findViewById(R.id.groups_list);
        // The row's position is also passed as its id.
        groups.performItemClick(groups.getChildAt(position), position, position);
        AppDriver.settle(300);
    }

    protected void pickPhase(int position) throws Exception {
        ListView phases = screen.findViewById(R.id.phases_list_view);
        // The clicked row is built by the adapter, not taken from the laid-out children, so its
        // click handler runs for any position.
        phases.getAdapter().getView(position, null, phases).performClick();
        AppDriver.settle(300);
    }

    /** The icon the phase list shows for the phase: lock, filled or empty star. */
    protected int phaseIcon(int position) {
        ListView phases = screen.findViewById(R.id.phases_list_view);
        ImageView icon = phases.getAdapter().getView(position, null, phases).findViewById(R.id.lock_img_view);
        // The drawable's source resource identifies which icon is shown.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    protected void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        AppDriver.settle(100);
    }

    protected String text(int id) {
        return text(screen, id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected FancyCoverFlow carousel() {
        return screen.findViewById(R.id.carousel_view_pager);
    }

    protected ViewPager pager() {
        return screen.findViewById(R.id.session_videos_pager);
    }

    /** The pager page of the current session. */
    protected View page() {
        // Each pager page is tagged with its position as a string.
        return pager().findViewWithTag(String.valueOf(pager().getCurrentItem()));
    }

    /** Robolectric's media player plays any source for the given length; the list gets what the app asked to play. */
    protected static List<DataSource> playedSources(int durationMillis) {
        // Like a real player, it refuses a call made in the wrong state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        List<DataSource> played = new ArrayList<>();
        // Every source the app sets is recorded in order and plays for durationMillis, with a
        // preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(durationMillis, 0);
        });
        return played;
    }

    protected void pressPlayButton() throws Exception {
        page().findViewById(R.id.play_session_img_btn).performClick();
        AppDriver.settle(200);
    }

    /** Presses play and lets the system start the service the app asked for. */
    protected PlayingService pressPlay() throws Exception {
        pressPlayButton();
        return startService();
    }

    protected PlayingService startService() throws Exception {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PlayingService.class.getName(), start.getComponent().getClassName());
        // The service is created and given one start command with flags 0 and start id 1, as the
        // system would do.
        PlayingService service = Robolectric.buildService(PlayingService.class, start).create().startCommand(0, 1).get();
        // 600 ms lets the player prepare and start before the test goes on.
        advance(600);
        return service;
    }

    /** Runs the app's clock forward, as time passes while a session plays. */
    protected static void advance(long millis) throws Exception {
        // The clock moves in 100 ms steps so that repeating progress updates run at each step;
        // 3000 ms is 30 steps, and an amount like 150 rounds up to two steps.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        AppDriver.settle(50);
    }

    /** Registers and logs in a new user through the backend, storing it as the Login screen does; returns its id. */
    protected static long logIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // nanoTime gives each test a new email, so registration never collides with an earlier
        // account.
        User user = register("Ana", "ana" + System.nanoTime() + "@example.com", "secret1");
        // The reply slot holds either the logged-in User or the Exception, and a non-null value
        // ends the wait.
        Object[] reply = new Object[1];
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResponseSucceed(Object object) {
                reply[0] = object;
            }

            @Override
            public void onResponseFailure(Exception exception) {
                reply[0] = exception;
            }
        };
        PhaseManager.getInstance().loginUser(context, listener, user);
        assertTrue(AppDriver.runUntil(() -> reply[0] != null, 10000));
        // A failed login leaves an Exception in the slot, so this cast throws and the test fails.
        long id = ((User) reply[0]).getUserId();
        // The id is stored as a string under ACTIVE_USER, which is where the app looks for the
        // logged-in user.
        AppUtils.saveStringToDefaultSharedPreferences(context, "ACTIVE_USER", String.valueOf(id));
        return id;
    }
}
