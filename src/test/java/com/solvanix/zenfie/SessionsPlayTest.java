/*
 * Tests browsing and playback on the Sessions tab: choosing a group, a phase and a session, and
 * streaming it through PlayingService with the player controls. It also covers the intro video
 * that comes before the first session, and playing a session from its downloaded file.
 * playedSources records every data source the app hands to Robolectric's MediaPlayer. The tests
 * compare those sources with the expected URL or path, and they move time forward with advance so
 * that progress and completion run.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.solvanix.zenfie.activities.VideoPlayerActivity;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.service.PlayingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class SessionsPlayTest extends SessionsTestBase {

    /** J7: a group, then a phase: its description and sessions show; next/previous move. */
    @Test
    public void browse() throws Exception {
        openSessions();
        pickGroup(0);
        pickPhase(1);
        assertEquals("Attention", text(R.id.phase_text));
        assertTrue(text(R.id.content_txt_view).contains("Stabiliser l'attention."));
        // Phase 102 has three sessions, and the carousel and the pager list them in step.
        assertEquals(3, carousel().getAdapter().getCount());
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals("S/01", text(R.id.session_text));
        // Next moves the pager and the carousel together to index 1.
        click(R.id.next_img_btn);
        assertEquals("S/02", text(R.id.session_text));
        assertEquals(1, pager().getCurrentItem());
        assertEquals(1, carousel().getSelectedItemPosition());
        assertTrue(text(R.id.session_details_txt_view).contains("couter sans juger."));
        click(R.id.prev_img_btn);
        assertEquals("S/01", text(R.id.session_text));
        assertEquals(0, pager().getCurrentItem());
    }

    /** J8: play streams the session's URL; pause (kept by a skip), resume, seek, +/-10 s and the times follow; completion is recorded; the player is released. */
    @Test
    public void play() throws Exception {
        List<DataSource> played = playedSources(60000);
        long user = logIn();
        openSessions();
        pickGroup(0);
        pickPhase(1);
        click(R.id.next_img_btn);
        PlayingService service = pressPlay();
        // Next was clicked before play, so the second session of the second phase is streamed from
        // the backend URL.
        assertEquals(DataSource.toDataSource(backend.baseUrl() + "media/phase2/session2.mp3"), played.get(0));
        assertTrue(PlayingService.isPlaying);
        View page = page();
        advance(3000);
        assertEquals("00:03", text(page, R.id.tv_current_time));
        // The player reports 60000 ms, which shows as 01:00.
        assertEquals("01:00", text(page, R.id.tv_duration));
        // On a playing session btn_play pauses, so five seconds later the time still reads 00:03.
        page.findViewById(R.id.btn_play).performClick();
        advance(5000);
        assertFalse(PlayingService.isPlaying);
        assertEquals("00:03", text(page, R.id.tv_current_time));
        // btn_next jumps 10 s forward while paused: 00:03 becomes 00:13, and playback does not
        // resume.
        page.findViewById(R.id.btn_next).performClick();
        advance(2000);
        assertEquals("00:13", text(page, R.id.tv_current_time));
        page.findViewById(R.id.btn_play).performClick();
        advance(1000);
        assertTrue(PlayingService.isPlaying);
        SeekBar seek = page.findViewById(R.id.seekBar1);
        // Progress is a percentage: 50 of 60 s is 00:30, and one second of play gives 00:31.
        seek.setProgress(50);
        // setProgress alone does not seek, so the listener is told that the touch ended, as when a
        // finger lifts.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        advance(1000);
        assertEquals("00:31", text(page, R.id.tv_current_time));
        // +10 s gives 00:41, and one second of play gives 00:42.
        page.findViewById(R.id.btn_next).performClick();
        advance(1000);
        assertEquals("00:42", text(page, R.id.tv_current_time));
        // -10 s gives 00:32, and one second of play gives 00:33.
        page.findViewById(R.id.btn_prev).performClick();
        advance(1000);
        assertEquals("00:33", text(page, R.id.tv_current_time));
        // 33 s + 30 s passes the 60 s end, so the second session (index 1) is marked listened and
        // reported.
        advance(30000);
        assertTrue(SQLDataSourceHelper.getInstance(app).findPhaseById(102).getSessions().get(1).isListened());
        assertTrue(AppDriver.runUntil(() -> backendSays("sessions/get_personal_stats/?", user)
                .contains("\"phase\":\"102\",\"session\":\"2\""), 10000));
        service.onDestroy();
        // The service's private field mp holds the player, and destroying the service leaves that
        // player in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mp")).getState());
    }

    /** J9: phase 1's first session plays its intro video first, then the session. */
    @Test
    public void introVideoThenSession() throws Exception {
        List<DataSource> played = playedSources(60000);
        openSessions();
        pickGroup(0);
        // Play is pressed without starting the service, because this session first starts the
        // video activity for a result.
        pressPlayButton();
        ShadowActivity.IntentForResult video = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(VideoPlayerActivity.class.getName(), video.intent.getComponent().getClassName());
        assertEquals(backend.baseUrl() + "media/phase1/intro_session1.mp4", video.intent.getStringExtra("EXTRA_VIDEO_URL"));
        assertTrue(played.isEmpty());
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, video.intent).setup();
        VideoView view = player.get().findViewById(R.id.videoView);
        // Simulating the end of the video makes the activity finish.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        Robolectric.buildActivity(VideoPlayerActivity.class).setup().pause().stop().destroy(); // no URL: closes without a crash
        // Even a cancelled result from the video leads the app to request PlayingService, which
        // startService then runs.
        shadowOf(app).receiveResult(video.intent, Activity.RESULT_CANCELED, null);
        startService();
        assertEquals(DataSource.toDataSource(backend.baseUrl() + "media/phase1/session1.mp3"), played.get(0));
        assertTrue(PlayingService.isPlaying);
    }

    /** A session downloaded in the Files tab plays from its file rather than its URL. */
    @Test
    public void downloadedSessionPlaysItsFile() throws Exception {
        List<DataSource> played = playedSources(60000);
        openSessions();
        ViewGroup tabCells = app.findViewById(R.id.tabs);
        // Tab cell 0 opens the Files tab, whose fragment is tagged Fragment_1.
        tabCells.getChildAt(0).performClick();
        AppDriver.settle(300);
        View files = app.getSupportFragmentManager().findFragmentByTag("Fragment_1").getView();
        ListView groups = files.findViewById(R.id.groups_list);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        AppDriver.settle(300);
        ListView phases = files.findViewById(R.id.phases_list_view);
        // The adapter's row for position 1 is clicked, which selects phase 102 for the download.
        phases.getAdapter().getView(1, null, phases).performClick();
        files.findViewById(R.id.download_btn).performClick();
        // The download is polled for up to 20 s, until the first session of phase 102 counts as
        // downloaded.
        assertTrue(AppDriver.runUntil(() -> downloaded(102, 0), 20000));
        tabCells.getChildAt(2).performClick();
        AppDriver.settle(300);
        pickGroup(0);
        pickPhase(1);
        pressPlay();
        String path = SQLDataSourceHelper.getInstance(app).findPhaseById(102).getSessions().get(0).getPath();
        // The stored path must point to a non-empty file, and that path rather than a URL reaches
        // the player.
        assertTrue(new java.io.File(path).length() > 0);
        assertEquals(DataSource.toDataSource(path), played.get(0));
    }

    /**
     * Any exception while the phase or its session is still being read counts as not downloaded
     * yet, so runUntil keeps polling instead of failing.
     */
    private boolean downloaded(long phase, int session) {
        try {
            return SQLDataSourceHelper.getInstance(app).findPhaseById(phase).getSessions().get(session).isSessionDownloaded(app);
        } catch (Exception e) {
            return false;
        }
    }
}
