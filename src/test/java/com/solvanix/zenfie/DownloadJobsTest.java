package com.solvanix.zenfie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.business.PhaseDownloadManager;
import com.solvanix.zenfie.client.sql.CacheDataManager;
import com.solvanix.zenfie.fragments.SessionFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;

import com.thin.downloadmanager.ThinDownloadManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadJobsTest extends AppTest {

    /** J16: the Files tab downloads phase 1's sessions and intro into its folder and flags them. */
    @Test
    public void downloadAPhase() throws Exception {
        AppTabs app = startApp();
        View files = openPhase1();
        View download = files.findViewById(R.id.download_btn);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        assertEquals("Downloading file 1 of 4", text(files, R.id.progress_count_files_text_view));
        assertTrue(AppDriver.runUntil(() -> downloaded(101) == 4, 20000));

        File folder = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "101_en");
        for (Session s : phase(101).getSessions()) {
            assertEquals(new File(folder, s.getTitle() + ".mp3").getPath(), s.getPath());
            assertArrayEquals(bytes(s.getUrl()), Files.readAllBytes(new File(s.getPath()).toPath()));
        }
        assertArrayEquals(bytes(phase(101).getSessions().get(0).getIntroContentUrl()),
                Files.readAllBytes(new File(folder, "intro_Session1.mp4").toPath()));
        assertEquals("4 of 4 files downloaded", text(files, R.id.clear_files_text_view));

        files.findViewById(R.id.clear_cache_btn).performClick();
        assertTrue(!folder.exists() && downloaded(101) == 0);
        assertEquals(View.VISIBLE, download.getVisibility());
    }

    /** An interrupted download, after a restart, resumes and fetches only the missing files. */
    @Test
    public void interruptedDownloadResumesWithTheMissingFilesOnly() throws Exception {
        newProcess();
        startApp();
        openPhase1().findViewById(R.id.download_btn).performClick();
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (downloaded(101) == 0 && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        assertEquals(1, downloaded(101));
        tabs.pause().stop().destroy();
        File kept = keptFile(phase(101));
        Files.write(kept.toPath(), "kept".getBytes());

        resetApp();
        newProcess();
        startApp();
        View files = openPhase1();
        assertEquals("1 of 4 files already downloaded", text(files, R.id.files_count_text_view));
        files.findViewById(R.id.resume_btn).performClick();
        assertTrue(AppDriver.runUntil(() -> downloaded(101) == 4, 20000));
        assertEquals("kept", new String(Files.readAllBytes(kept.toPath())));
        assertEquals("4 of 4 files downloaded", text(files, R.id.clear_files_text_view));
    }

    /** A download started after the app was closed mid-download, in the same process, completes. */
    @Test
    public void downloadAfterTheAppClosedMidDownload() throws Exception {
        startApp();
        openPhase1().findViewById(R.id.download_btn).performClick();
        tabs.pause().stop().destroy();
        startApp();
        downloadPhase1();
    }

    /** A session counts as downloaded only while its file is there and not empty. */
    @Test
    public void downloadedOnlyWithItsFilePresent() throws Exception {
        startApp();
        downloadPhase1();
        List<Session> sessions = phase(101).getSessions();
        assertTrue(new File(sessions.get(1).getPath()).delete());
        Files.write(new File(sessions.get(2).getPath()).toPath(), new byte[0]);
        openTab(1);
        assertEquals("2 of 4 files already downloaded", text(openTab(0), R.id.files_count_text_view));
    }

    /** The phase folder is named by the session language: "101" for fr, "101_en" otherwise. */
    @Test
    public void phaseFolderNamedByLanguage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Session session = new Session();
        session.setPhaseID(101);
        session.setTitle("Session1");
        session.setUrl("http://127.0.0.1/media/session1.mp3");
        session.setIntroContentUrl("http://127.0.0.1/media/intro.mp4");
        File movies = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        PhaseDownloadManager downloads = PhaseDownloadManager.getInstance();
        AppUtils.saveStringToDefaultSharedPreferences(context, "SessionLanguage", "fr");
        assertEquals(movies + "/101/Session1.mp3", downloads.buildDownloadDestinationUriPathForSession(context, session).toString());
        AppUtils.saveStringToDefaultSharedPreferences(context, "SessionLanguage", "en");
        assertEquals(movies + "/101_en/intro_Session1.mp4", downloads.buildDownloadDestinationUriPathForIntro(context, session).toString());
    }

    /** J17: the Downloads screen shows the files' size and deletes one session or every file. */
    @Test
    public void downloadsScreen() throws Exception {
        AppTabs app = startApp();
        downloadPhase1();
        View screen = openDownloads();
        assertEquals("16 KB", text(screen, R.id.sizeTextView));
        ListView sessions = screen.findViewById(R.id.phases_content_list_view);
        assertEquals(3, layout(sessions).getChildCount());
        assertEquals("4 KB", text(sessions.getChildAt(0), R.id.sesseion_size));

        String path = phase(101).getSessions().get(0).getPath();
        sessions.getChildAt(0).findViewById(R.id.sesseion_delete).performClick();
        AppDriver.settle(200);
        assertTrue(!new File(path).exists() && downloaded(101) == 2);
        assertEquals(2, layout(sessions).getChildCount());
        assertEquals("8 KB", text(screen, R.id.sizeTextView));

        screen.findViewById(R.id.clear_cache_btn).performClick();
        File movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        assertTrue(AppDriver.runUntil(() -> "0 Mb".equals(text(screen, R.id.sizeTextView)), 10000));
        assertTrue(!new File(movies, "101_en").exists() && downloaded(101) == 0);
    }

    /** J18: offline mode limits the tabs to downloaded content, which plays from its file. */
    @Test
    public void offlineMode() throws Exception {
        startApp();
        downloadPhase1();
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
        assertEquals(1, phases.getAdapter().getCount());

        ConnectivityManager manager = (ConnectivityManager) tabs.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        network.setActiveNetworkInfo(null);
        sessions.findViewById(R.id.next_img_btn).performClick();
        AppDriver.settle(300);
        ViewPager pager = sessions.findViewById(R.id.session_videos_pager);
        pager.findViewWithTag("1").findViewById(R.id.play_session_img_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent play = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("ServicePlay".equals(i.getAction())) {
                play = i;
            }
        }
        assertEquals(phase(101).getSessions().get(1).getPath(), play.getStringExtra(SessionFragment.INTENT_EXTRA_SESSION_PATH));
        network.setActiveNetworkInfo(connected);

        openTab(4);
        offline.performClick();
        AppDriver.settle(300);
        assertEquals(View.GONE, openTab(0).findViewById(R.id.offline_Layout).getVisibility());
        assertEquals(View.VISIBLE, files.findViewById(R.id.clear_cache_layout).getVisibility());
        assertEquals(View.GONE, openTab(3).findViewById(R.id.offline_Relative_layout).getVisibility());
        openTab(2);
        assertEquals(2, phases.getAdapter().getCount());
    }

    // Helpers

    private View openTab(int index) throws Exception {
        ViewGroup tabBar = tabs.get().findViewById(R.id.tabs);
        tabBar.getChildAt(index).performClick();
        AppDriver.settle(300);
        return tabRoot(index).getView();
    }

    /** Opens the More tab's entry with this title and returns its screen. */
    private View openMore(String title) throws Exception {
        Fragment more = tabRoot(4);
        if (more == null || !more.isVisible()) {
            openTab(4);
            more = tabRoot(4);
        }
        clickRow(more.getView().findViewById(R.id.plus_list_view), title);
        List<Fragment> pushed = more.getChildFragmentManager().getFragments();
        return pushed.get(pushed.size() - 1).getView();
    }

    private void downloadPhase1() throws Exception {
        openPhase1().findViewById(R.id.download_btn).performClick();
        assertTrue(AppDriver.runUntil(() -> downloaded(101) == 4, 20000));
    }

    /** Opens More, Settings, Downloads and returns the Downloads screen. */
    private View openDownloads() throws Exception {
        clickRow(openMore("Settings").findViewById(R.id.parameters_list_view), "Downloads");
        return tabRoot(4).getChildFragmentManager().findFragmentByTag("DownloadsFragment").getView();
    }

    private static ListView layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static void clickRow(ListView list, String title) throws Exception {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title_txt_view)).getText().toString())) {
                row.performClick();
                AppDriver.settle(300);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens the Files tab, the "discover" group, and returns the Files screen showing phase 1. */
    private View openPhase1() throws Exception {
        View files = openTab(0);
        ListView groups = files.findViewById(R.id.groups_list);
        groups.performItemClick(null, 0, 0);
        AppDriver.settle(300);
        return files;
    }

    /** As in a new process, download ids start again at 1. */
    private static void newProcess() throws Exception {
        Field nextId = ThinDownloadManager.class.getDeclaredField("NEXT_ID");
        nextId.setAccessible(true);
        ((AtomicInteger) nextId.get(null)).set(1);
    }

    private File keptFile(Phase p) throws Exception {
        for (Session s : p.getSessions()) {
            if (s.isSessionDownloaded(tabs.get())) {
                return new File(s.getPath());
            }
            if (s.isIntroDownloaded(tabs.get())) {
                return new File(s.getIntroContentoPath());
            }
        }
        return null;
    }

    private Fragment tabRoot(int index) {
        return tabs.get().getSupportFragmentManager().findFragmentByTag("Fragment_" + (index + 1));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Phase phase(long id) throws Exception {
        return CacheDataManager.getInstance().findPhaseById(id);
    }

    private int downloaded(long phaseId) {
        try {
            int n = 0;
            for (Session s : phase(phaseId).getSessions()) {
                n += (s.isSessionDownloaded(tabs.get()) ? 1 : 0) + (s.isIntroDownloaded(tabs.get()) ? 1 : 0);
            }
            return n;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
