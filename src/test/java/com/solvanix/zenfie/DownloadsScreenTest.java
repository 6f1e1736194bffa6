/*
 * Downloads phase 1, then checks the Downloads screen's total size text and its per-session rows.
 * It deletes the first session from its row and finally clears everything with the clear-cache
 * button. Each step is checked both on screen and on disk, through the session's file path and the
 * downloaded count.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.host.AppDriver;

import org.junit.Test;

import java.io.File;

public class DownloadsScreenTest extends DownloadTestBase {

    /** J17: the Downloads screen shows the files' size and deletes one session or every file. */
    @Test
    public void downloadsScreen() throws Exception {
        AppTabs app = startApp();
        downloadPhase1();
        View screen = openDownloads();
        assertEquals("16.2 KB", text(screen, R.id.sizeTextView));
        ListView sessions = screen.findViewById(R.id.phases_content_list_view);
        // The list is laid out before its rows are counted, and again after the delete, because it
        // has child views only once measured.
        assertEquals(3, layout(sessions).getChildCount());
        assertEquals("4.1 KB", text(sessions.getChildAt(0), R.id.sesseion_size));

        String path = phase(101).getSessions().get(0).getPath();
        sessions.getChildAt(0).findViewById(R.id.sesseion_delete).performClick();
        AppDriver.settle(200);
        // Deleting one row must remove its file and bring the count down from the 4 reached by
        // downloadPhase1 to 2.
        assertTrue(!new File(path).exists() && downloaded(101) == 2);
        assertEquals(2, layout(sessions).getChildCount());
        assertEquals("8.1 KB", text(screen, R.id.sizeTextView));

        screen.findViewById(R.id.clear_cache_btn).performClick();
        File movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // Clearing finishes later, so the test polls up to 10 s for the size text to read "0 Mb".
        // Only then does it check that the "101_en" entry under the app's Movies files directory
        // is gone.
        assertTrue(AppDriver.runUntil(() -> "0 Mb".equals(text(screen, R.id.sizeTextView)), 10000));
        assertTrue(!new File(movies, "101_en").exists() && downloaded(101) == 0);
    }
}
