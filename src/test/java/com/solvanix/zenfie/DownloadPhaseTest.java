/*
 * Downloads phase 101 through the Files tab against the backend. It checks the files written under
 * the app's external movies folder, the counts the tab shows, and what survives restarts. Tests
 * start the app, open phase 1, press download, resume or clear, and wait on AppDriver until the
 * downloaded count reaches the expected value. Some tests simulate a new process by resetting the
 * app's singletons and the download library's id counter before starting again, so only state on
 * disk carries over. The last test calls the folder naming directly, with the language preference
 * set.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.business.PhaseDownloadManager;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;

import com.thin.downloadmanager.ThinDownloadManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadPhaseTest extends DownloadTestBase {

    /** J16: the Files tab downloads phase 1's sessions and intro into its folder and flags them. */
    @Test
    public void downloadAPhase() throws Exception {
        AppTabs app = startApp();
        View files = openPhase1();
        View download = files.findViewById(R.id.download_btn);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        // The progress text appears as soon as the button is pressed, before any file arrives.
        assertEquals("Downloading file 1 of 4", text(files, R.id.progress_count_files_text_view));
        assertTrue(AppDriver.runUntil(() -> downloaded(101) == 4, 20000));

        // Phase 101 in a language other than fr goes to the 101_en folder.
        File folder = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "101_en");
        for (Session s : phase(101).getSessions()) {
            assertEquals(new File(folder, s.getTitle() + ".mp3").getPath(), s.getPath());
            // Each file must equal the bytes the backend serves at its URL.
            assertArrayEquals(bytes(s.getUrl()), Files.readAllBytes(new File(s.getPath()).toPath()));
        }
        assertArrayEquals(bytes(phase(101).getSessions().get(0).getIntroContentUrl()),
                Files.readAllBytes(new File(folder, "intro_Session1.mp4").toPath()));
        assertEquals("4 of 4 files downloaded", text(files, R.id.clear_files_text_view));

        files.findViewById(R.id.clear_cache_btn).performClick();
        // Clearing removes the whole folder and resets the count to 0.
        assertTrue(!folder.exists() && downloaded(101) == 0);
        assertEquals(View.VISIBLE, download.getVisibility());
    }

    /** An interrupted download, after a restart, resumes and fetches only the missing files. */
    @Test
    public void interruptedDownloadResumesWithTheMissingFilesOnly() throws Exception {
        newProcess();
        startApp();
        openPhase1().findViewById(R.id.download_btn).performClick();
        // Runs the main looper one task at a time, sleeping while it is idle so download threads
        // can post back. This lets the app be stopped right after its first file completes.
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (downloaded(101) == 0 && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        // Exactly one file is done when the app is closed.
        assertEquals(1, downloaded(101));
        tabs.pause().stop().destroy();
        AppDriver.settle(300);
        File kept = keptFile(phase(101));
        // Marks the finished file, so fetching it again would be noticed.
        Files.write(kept.toPath(), "kept".getBytes());

        // Fresh singletons and download ids, as after a process restart; only the files on disk
        // remain.
        resetApp();
        newProcess();
        startApp();
        View files = openPhase1();
        assertEquals("1 of 4 files already downloaded", text(files, R.id.files_count_text_view));
        files.findViewById(R.id.resume_btn).performClick();
        assertTrue(AppDriver.runUntil(() -> downloaded(101) == 4, 20000));
        // The marked file was kept, not downloaded again.
        assertEquals("kept", new String(Files.readAllBytes(kept.toPath())));
        assertEquals("4 of 4 files downloaded", text(files, R.id.clear_files_text_view));
    }

    /** A download started after the app was closed mid-download, in the same process, completes. */
    @Test
    public void downloadAfterTheAppClosedMidDownload() throws Exception {
        startApp();
        openPhase1().findViewById(R.id.download_btn).performClick();
        // Destroyed mid-download. Singletons are not reset, so the second start runs with those of
        // the first.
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
        // An empty file counts as missing just like a deleted one, leaving 2 of 4.
        Files.write(new File(sessions.get(2).getPath()).toPath(), new byte[0]);
        // Switches to another tab and back before the count is read.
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
        // The language preference decides the folder name.
        AppUtils.saveStringToDefaultSharedPreferences(context, "SessionLanguage", "fr");
        assertEquals(movies + "/101/Session1.mp3", downloads.buildDownloadDestinationUriPathForSession(context, session).toString());
        AppUtils.saveStringToDefaultSharedPreferences(context, "SessionLanguage", "en");
        assertEquals(movies + "/101_en/intro_Session1.mp4", downloads.buildDownloadDestinationUriPathForIntro(context, session).toString());
    }

    /** As in a new process, download ids start again at 1. */
    private static void newProcess() throws Exception {
        // The download library's static id counter, reset through reflection.
        Field nextId = ThinDownloadManager.class.getDeclaredField("NEXT_ID");
        nextId.setAccessible(true);
        ((AtomicInteger) nextId.get(null)).set(1);
    }

    private File keptFile(Phase p) throws Exception {
        for (Session s : p.getSessions()) {
            // Returns the file of the first session whose audio counts as downloaded, or else
            // whose intro does.
            if (s.isSessionDownloaded(tabs.get())) {
                return new File(s.getPath());
            }
            if (s.isIntroDownloaded(tabs.get())) {
                return new File(s.getIntroContentoPath());
            }
        }
        return null;
    }

    private static byte[] bytes(String url) throws Exception {
        // Fetches what the backend serves at that URL, for comparison with the file on disk.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
