/*
 * Tests three playback rules of the Sessions tab. A session completed offline is queued and sent
 * on the next start. The last listened session is selected again on return to the tab. A new play
 * request switches the session that is playing. Connectivity is changed through the
 * ConnectivityManager shadow, and playback uses playedSources with advance.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.service.PlayingService;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** The rules playback rests on: the offline queue, the restored selection, the player's reset. */
public class SessionsPlaybackRulesTest extends SessionsTestBase {

    /** Offline at its end, a completed session is queued unsent and reaches the backend with the next start. */
    @Test
    public void sessionCompletedOfflineIsSentLater() throws Exception {
        playedSources(5000);
        long user = logIn();
        openSessions();
        pickGroup(0);
        pickPhase(1);
        pressPlay();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so that it can be restored after the offline part.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the app treats itself as offline when the session ends.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // 6000 ms runs past the 5000 ms session, so the session completes.
        advance(6000);
        Session done = SQLDataSourceHelper.getInstance(app).findPhaseById(102).getSessions().get(0);
        assertTrue(done.isListened());
        assertFalse(done.isSent());
        // The recorded duration is the session length in whole seconds, stored as a string.
        assertEquals("5", done.getDuration());
        AppDriver.settle(1000);
        // A second of settling still leaves the backend without phase 102, so nothing was sent.
        assertFalse(backendSays("sessions/get_personal_stats/?", user).contains("\"phase\":\"102\""));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        reopenSessions();
        // The check runs without polling, so the queued session must reach the backend while the
        // reopen settles.
        assertTrue(backendSays("sessions/get_personal_stats/?", user).contains("\"phase\":\"102\",\"session\":\"1\",\"duration\":\"5\""));
    }

    /** Back on the tab after the last session of a phase was listened, that session stays selected. */
    @Test
    public void lastListenedSessionIsRestored() throws Exception {
        playedSources(5000);
        openSessions();
        pickGroup(0);
        pickPhase(1);
        // Two next clicks select the third and last session of the phase.
        click(R.id.next_img_btn);
        click(R.id.next_img_btn);
        pressPlay();
        advance(6000);
        ViewGroup tabCells = app.findViewById(R.id.tabs);
        // Tab cell 3 leaves the Sessions tab, and tab cell 2 returns to it.
        tabCells.getChildAt(3).performClick();
        AppDriver.settle(300);
        tabCells.getChildAt(2).performClick();
        AppDriver.settle(300);
        assertEquals("Attention", text(R.id.phase_text));
        assertEquals("S/03", text(R.id.session_text));
    }

    /** A play request that reaches the service while a session plays starts the new session. */
    @Test
    public void playWhilePlayingSwitchesSession() throws Exception {
        List<DataSource> played = playedSources(60000);
        openSessions();
        pickGroup(0);
        pickPhase(1);
        pressPlay();
        advance(2000);
        String next = backend.baseUrl() + "media/phase2/session3.mp3";
        // The service is asked to play the third session directly while the first one is playing.
        sessions().play(app, next, "Session3", "Le silence");
        advance(1000);
        // Index 1 is the second source the player was given, which is the new session's URL.
        assertEquals(DataSource.toDataSource(next), played.get(1));
        assertTrue(PlayingService.isPlaying);
    }
}
