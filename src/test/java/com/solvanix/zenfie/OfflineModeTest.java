/*
 * Runs one flow through offline mode. The app is first started, shown on the third tab and More ›
 * Settings, then destroyed and started again, so the rest follows a closed launch. Phase 1 is
 * downloaded, offline mode is switched on from More, and each tab is checked for its offline
 * state. A downloaded session is then played with the network off and must be sent by its file
 * path. Switching offline mode back off restores the tabs, and no NullPointerException may have
 * been logged under the AppUtils tag.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.solvanix.zenfie.fragments.SessionFragment;
import com.solvanix.zenfie.host.AppDriver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class OfflineModeTest extends DownloadTestBase {

    /** J18: offline mode limits the tabs to downloaded content, which plays from its file; a closed app's screens are not told. */
    @Test
    public void offlineMode() throws Exception {
        startApp();
        openTab(2);
        openMore("Settings");
        tabs.pause().stop().destroy();
        startApp();
        downloadPhase1();
        // openMore returns the Offline mode screen, and its switch is clicked as a user would
        // click it, not set directly.
        Switch offline = openMore("Offline mode").findViewById(R.id.toggleButton1);
        offline.performClick();
        AppDriver.settle(300);

        View files = openTab(0);
        assertEquals(View.VISIBLE, files.findViewById(R.id.offline_Layout).getVisibility());
        assertEquals(View.GONE, files.findViewById(R.id.download_Layout).getVisibility());
        assertEquals(View.VISIBLE, openTab(3).findViewById(R.id.offline_Relative_layout).getVisibility());
        View sessions = openTab(2);
        ((ListView) sessions.findViewById(R.id.groups_list)).performItemClick(null, 0, 0);
        AppDriver.settle(500);
        ListView phases = sessions.findViewById(R.id.phases_list_view);
        // With offline mode on, the first group lists one phase; once offline mode is off again it
        // lists 2.
        assertEquals(1, phases.getAdapter().getCount());

        ConnectivityManager manager = (ConnectivityManager) tabs.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back after the play check.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        network.setActiveNetworkInfo(null);
        sessions.findViewById(R.id.next_img_btn).performClick();
        AppDriver.settle(300);
        ViewPager pager = sessions.findViewById(R.id.session_videos_pager);
        // The pager's page for the session at index 1 is found by its "1" tag.
        pager.findViewWithTag("1").findViewById(R.id.play_session_img_btn).performClick();
        // Advances the main looper by one second so that delayed work after the tap runs before
        // the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent play = null;
        // Keeps the last "ServicePlay" broadcast sent. Its session path extra must be the file
        // path of session 1 of phase 101.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("ServicePlay".equals(i.getAction())) {
                play = i;
            }
        }
        assertEquals(phase(101).getSessions().get(1).getPath(), play.getStringExtra(SessionFragment.INTENT_EXTRA_SESSION_PATH));
        network.setActiveNetworkInfo(connected);

        openTab(4);
        // The same switch is clicked again, after going back to More, to turn offline mode off.
        offline.performClick();
        AppDriver.settle(300);
        assertEquals(View.GONE, openTab(0).findViewById(R.id.offline_Layout).getVisibility());
        assertEquals(View.VISIBLE, files.findViewById(R.id.clear_cache_layout).getVisibility());
        assertEquals(View.GONE, openTab(3).findViewById(R.id.offline_Relative_layout).getVisibility());
        openTab(2);
        assertEquals(2, phases.getAdapter().getCount());
        // Fails on any NullPointerException logged under the AppUtils tag during the run.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppUtils")) {
            assertFalse(item.msg, item.throwable instanceof NullPointerException);
        }
    }
}
