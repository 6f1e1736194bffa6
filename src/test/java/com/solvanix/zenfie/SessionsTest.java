package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.VideoPlayerActivity;
import com.solvanix.zenfie.fragments.SessionFragment;
import com.solvanix.zenfie.fragments.SubscriptionFragment;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.User;
import com.solvanix.zenfie.service.PlayingService;
import com.solvanix.zenfie.ui.RateDialog;
import com.solvanix.zenfie.ui.ShowLockPhaseDialog;
import com.solvanix.zenfie.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SessionsTest extends AppTest {

    private AppTabs app;
    private View screen;

    /** J7: a group, then a phase: its description and sessions show; next/previous move. */
    @Test
    public void browse() throws Exception {
        long t0 = System.currentTimeMillis();
        openSessions();
        pickGroup(0);
        pickPhase(1);
        assertEquals("Attention", text(R.id.phase_text));
        assertTrue(text(R.id.content_txt_view).contains("Stabiliser l'attention."));
        FancyCoverFlow carousel = screen.findViewById(R.id.carousel_view_pager);
        ViewPager pager = screen.findViewById(R.id.session_videos_pager);
        assertEquals(3, carousel.getAdapter().getCount());
        assertEquals("S/01", text(R.id.session_text));
        click(R.id.next_img_btn);
        assertEquals("S/02", text(R.id.session_text));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, carousel.getSelectedItemPosition());
        assertTrue(text(R.id.session_details_txt_view).contains("couter sans juger."));
        click(R.id.prev_img_btn);
        assertEquals("S/01", text(R.id.session_text));
        assertEquals(0, pager.getCurrentItem());
    }

    /** J8: play streams the session's URL; pause, resume, seek, +/-10 s and the times follow; completion is recorded. */
    @Test
    public void play() throws Exception {
        List<DataSource> played = playedSources(60000);
        long user = logIn();
        openSessions();
        pickGroup(0);
        pickPhase(1);
        click(R.id.next_img_btn);
        PlayingService service = pressPlay();
        assertEquals(DataSource.toDataSource(backend.baseUrl() + "media/phase2/session2.mp3"), played.get(0));
        assertTrue(PlayingService.isPlaying);
        View page = pager().findViewWithTag("1");
        advance(3000);
        assertEquals("00:03", text(page, R.id.tv_current_time));
        assertEquals("01:00", text(page, R.id.tv_duration));
        page.findViewById(R.id.btn_play).performClick();
        advance(5000);
        assertFalse(PlayingService.isPlaying);
        assertEquals("00:03", text(page, R.id.tv_current_time));
        page.findViewById(R.id.btn_play).performClick();
        advance(1000);
        assertTrue(PlayingService.isPlaying);
        SeekBar seek = page.findViewById(R.id.seekBar1);
        seek.setProgress(50);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        advance(1000);
        assertEquals("00:31", text(page, R.id.tv_current_time));
        page.findViewById(R.id.btn_next).performClick();
        advance(1000);
        assertEquals("00:42", text(page, R.id.tv_current_time));
        page.findViewById(R.id.btn_prev).performClick();
        advance(1000);
        assertEquals("00:33", text(page, R.id.tv_current_time));
        advance(30000);
        assertTrue(SQLDataSourceHelper.getInstance(app).findPhaseById(102).getSessions().get(1).isListened());
        assertTrue(AppDriver.runUntil(() -> backendSays("sessions/get_personal_stats/?", user).contains("\"phase\":\"102\",\"session\":\"2\""), 5000));
    }

    /** J9: phase 1's first session plays its intro video first, then the session. */
    @Test
    public void introVideoThenSession() throws Exception {
        List<DataSource> played = playedSources(60000);
        openSessions();
        pickGroup(0);
        pager().findViewWithTag("0").findViewById(R.id.play_session_img_btn).performClick();
        AppDriver.settle(200);
        ShadowActivity.IntentForResult video = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(VideoPlayerActivity.class.getName(), video.intent.getComponent().getClassName());
        assertEquals(backend.baseUrl() + "media/phase1/intro_session1.mp4", video.intent.getStringExtra("EXTRA_VIDEO_URL"));
        assertTrue(played.isEmpty());
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, video.intent).setup();
        VideoView view = player.get().findViewById(R.id.videoView);
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        shadowOf(app).receiveResult(video.intent, Activity.RESULT_CANCELED, null);
        startService();
        assertEquals(DataSource.toDataSource(backend.baseUrl() + "media/phase1/session1.mp3"), played.get(0));
        assertTrue(PlayingService.isPlaying);
    }

    /** J10: after a session, the rating chosen in RateDialog is stored and the backend lists it. */
    @Test
    public void rateAfterSession() throws Exception {
        playedSources(5000);
        long user = logIn();
        openSessions();
        pickGroup(0);
        pickPhase(1);
        pressPlay();
        advance(6000);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateDialog && rate.isShowing());
        rate.findViewById(R.id.good_textview).performClick();
        assertFalse(rate.isShowing());
        assertEquals(4, SQLDataSourceHelper.getInstance(app).findAllRates().get(0).getRating());
        assertTrue(AppDriver.runUntil(() -> backendSays("evaluations/get_evaluations/?", user)
                .contains("{\"session\":1,\"phase\":102,\"rating\":4"), 5000));
    }

    /** J11: the star toggles the session's preference on the backend and in the phase list. */
    @Test
    public void preferredSession() throws Exception {
        long user = logIn();
        openSessions();
        pickGroup(0);
        pickPhase(1);
        click(R.id.next_img_btn);
        ImageView star = carousel().getSelectedView().findViewById(R.id.session_lock);
        star.performClick();
        assertEquals(R.drawable.rate_fill_icon, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertTrue(AppDriver.runUntil(() -> backendSays("get_preferred_sessions/?", user).contains("\"102\":[\"2\"]"), 5000));
        AppDriver.settle(300);
        assertEquals(R.drawable.rate_fill_icon, phaseIcon(1));
        star.performClick();
        assertTrue(AppDriver.runUntil(() -> !backendSays("get_preferred_sessions/?", user).contains("\"102\""), 5000));
        AppDriver.settle(300);
        assertEquals(R.drawable.rate_empty_icon, phaseIcon(1));
    }

    /** J11: logged out, the star only says that preferred sessions need an account. */
    @Test
    public void preferredSessionNeedsLogIn() throws Exception {
        openSessions();
        pickGroup(0);
        carousel().getSelectedView().findViewById(R.id.session_lock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.PREFERRE_SESSION_DISABLED_ALERT_MESSAGE),
                ((TextView) dialog.findViewById(R.id.general_dialog_message)).getText().toString());
    }

    /** J12: phase 3 is locked: buy, subscribe and restore reach billing, which answers unpaid. */
    @Test
    public void lockedPhase() throws Exception {
        openSessions();
        pickGroup(1);
        assertEquals("Approfondir", text(R.id.phase_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock_img).getVisibility());
        pressPlayButton();
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock instanceof ShowLockPhaseDialog && lock.isShowing());
        lock.findViewById(R.id.show_lock_phase_buy).performClick();
        AppDriver.settle(500);
        assertFalse(lock.isShowing());
        assertTrue(shadowOf(app).getNextStartedService() == null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock_img).getVisibility());
        click(R.id.restore_btn);
        assertTrue(AppDriver.runUntil(() -> app.getString(R.string.RESTORE_FAILIER_MESSAGE).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock_img).getVisibility());
        pressPlayButton();
        ShadowDialog.getLatestDialog().findViewById(R.id.show_lock_phase_subscripe).performClick();
        AppDriver.settle(500);
        assertTrue(sessions().getChildFragmentManager().getFragments().get(0) instanceof SubscriptionFragment);
    }

    private int phaseIcon(int position) {
        ListView phases = screen.findViewById(R.id.phases_list_view);
        ImageView icon = phases.getAdapter().getView(position, null, phases).findViewById(R.id.lock_img_view);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private FancyCoverFlow carousel() {
        return screen.findViewById(R.id.carousel_view_pager);
    }

    /** Robolectric's media player plays any source for the given length; the list gets what the app asked to play. */
    private List<DataSource> playedSources(int durationMillis) {
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(durationMillis, 0);
        });
        return played;
    }

    private void pressPlayButton() throws Exception {
        pager().findViewWithTag(String.valueOf(pager().getCurrentItem())).findViewById(R.id.play_session_img_btn).performClick();
        AppDriver.settle(200);
    }

    /** The system starts the service the app asked for. */
    private PlayingService startService() throws Exception {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PlayingService.class.getName(), start.getComponent().getClassName());
        PlayingService service = Robolectric.buildService(PlayingService.class, start).create().startCommand(0, 1).get();
        advance(600);
        return service;
    }

    private PlayingService pressPlay() throws Exception {
        pressPlayButton();
        return startService();
    }

    /** Runs the app's clock forward, as time passes while a session plays. */
    private void advance(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        AppDriver.settle(50);
    }

    /** Registers and logs in a new user through the backend, as the Login screen does; returns the user's id. */
    private long logIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setFirstName("Ana");
        user.setLastName("Lune");
        user.setEmail("ana" + System.nanoTime() + "@example.com");
        user.setPassword("secret1");
        user.setLanguage("fr");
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
        PhaseManager.getInstance().createUser(context, user, false, listener);
        assertTrue(AppDriver.runUntil(() -> reply[0] != null, 10000));
        reply[0] = null;
        PhaseManager.getInstance().loginUser(context, listener, user);
        assertTrue(AppDriver.runUntil(() -> reply[0] != null, 10000));
        long id = ((User) reply[0]).getUserId();
        AppUtils.saveStringToDefaultSharedPreferences(context, "ACTIVE_USER", String.valueOf(id));
        return id;
    }

    /** The backend's reply to a request for the given user. */
    private String backendSays(String request, long user) {
        try (java.util.Scanner in = new java.util.Scanner(new URL(backend.baseUrl() + request + "&user_id=" + user).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        } catch (Exception e) {
            return "";
        }
    }

    private ViewPager pager() {
        return screen.findViewById(R.id.session_videos_pager);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void openSessions() throws Exception {
        app = startApp();
        ((ViewGroup) app.findViewById(R.id.tabs)).getChildAt(2).performClick();
        AppDriver.settle(300);
        screen = sessions().getView();
    }

    private SessionFragment sessions() {
        return (SessionFragment) app.getSupportFragmentManager().findFragmentByTag("Fragment_3");
    }

    private void pickGroup(int position) throws Exception {
        ListView groups = screen.findViewById(R.id.groups_list);
        groups.performItemClick(groups.getChildAt(position), position, position);
        AppDriver.settle(300);
    }

    private void pickPhase(int position) throws Exception {
        ListView phases = screen.findViewById(R.id.phases_list_view);
        phases.getAdapter().getView(position, null, phases).performClick();
        AppDriver.settle(300);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        AppDriver.settle(100);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
