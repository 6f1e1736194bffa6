/*
 * Checks the two ways the app can start. A normal start must end on the Infos tab with the
 * backend's content cached. A start from an alarm intent that carries a phase id and a session id
 * must open that session. The alarm test first tears down the activity from the normal start,
 * launches SplashActivity with the ids and idles the main looper. It then reads the selected tab,
 * the tab's fragment, and the service start and play broadcast that Robolectric's shadows record.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.SplashActivity;
import com.solvanix.zenfie.client.sql.CacheDataManager;
import com.solvanix.zenfie.fragments.SessionFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.service.PlayingService;

import org.junit.Test;

import java.time.Duration;

public class StartTest extends AppTest {

    /** J1: the start fetches the application info, caches the content and opens the five tabs on Infos. */
    @Test
    public void startOpensAppTabsOnInfosWithTheBackendsContentCached() throws Exception {
        AppTabs app = startApp();
        assertEquals(5, ((ViewGroup) app.findViewById(R.id.tabs)).getChildCount());
        assertEquals(AppTabs.INFO_TAB, app.getCurrentSelectedTabIndex());
        // These counts are the phases and groups cached from the backend at start, so they change
        // whenever that content changes.
        assertEquals(3, CacheDataManager.getInstance().findAllPhases().size());
        assertEquals(2, CacheDataManager.getInstance().findAllGroups().size());
    }

    /** J1: an alarm's ids given to SplashActivity open that session on the Sessions tab and play it. */
    @Test
    public void alarmIdsOpenTheSessionOnTheSessionsTabAndPlayIt() throws Exception {
        startApp();
        // Index 1 is the second session of phase 102, the one whose audio path the play broadcast
        // must end with.
        Session session = CacheDataManager.getInstance().findPhaseById(102).getSessions().get(1);
        // The first activity is torn down so that the alarm launch builds a fresh AppTabs.
        tabs.pause().stop().destroy();

        Intent alarm = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        alarm.putExtra(SplashActivity.INTENT_EXTRA_SESSION_ID, session.getId());
        alarm.putExtra(SplashActivity.INTENT_EXTRA_PHASE_ID, 102L);
        tabs = AppDriver.start(alarm);
        // Two seconds of looper time lets the splash's delayed work run before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(2, tabs.get().getCurrentSelectedTabIndex());
        // Tab index 2 is looked up under the tag "Fragment_3" because the tags number tabs from
        // one, the same scheme top() uses.
        assertTrue(tabs.get().getSupportFragmentManager().findFragmentByTag("Fragment_3") instanceof SessionFragment);
        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(PlayingService.class.getName(), service.getComponent().getClassName());
        // The flag is ORed over every broadcast, so the play intent may appear anywhere in the
        // list.
        boolean played = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            played |= "ServicePlay".equals(sent.getAction())
                    && sent.getStringExtra(SessionFragment.INTENT_EXTRA_SESSION_PATH).endsWith("phase2/session2.mp3");
        }
        assertTrue(played);
    }
}
