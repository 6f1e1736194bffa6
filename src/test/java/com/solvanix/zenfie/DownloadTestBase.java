/*
 * Test helpers that drive the app as a user would. They tap a tab in the bottom bar, find that
 * tab's root fragment by its "Fragment_N" tag, tap list rows by their shown title, and read a
 * phase's download state from the cache. openMore and openDownloads build on openTab and clickRow.
 * Every tap is followed by AppDriver.settle, so the fragment transactions it starts have run
 * before the next lookup. downloaded counts files through the app's own Session checks, so tests
 * can wait on it with AppDriver.runUntil.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvanix.zenfie.client.sql.CacheDataManager;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;

import java.util.List;

/** Helpers of the download and offline tests: the user's way to the Files tab and More screens. */
public abstract class DownloadTestBase extends AppTest {

    /**
     * Clicks the index-th child of the tab bar, waits, and returns the root view of that tab's
     * fragment. The index is zero-based, while the fragment tags count from 1 (see tabRoot).
     */
    protected View openTab(int index) throws Exception {
        ViewGroup tabBar = tabs.get().findViewById(R.id.tabs);
        tabBar.getChildAt(index).performClick();
        AppDriver.settle(300);
        return tabRoot(index).getView();
    }

    /** Opens the More tab's entry with this title and returns its screen. */
    protected View openMore(String title) throws Exception {
        // Index 4 is the More tab. It is opened only when its fragment is missing or hidden, so a
        // call made while More is already showing reuses it.
        Fragment more = tabRoot(4);
        if (more == null || !more.isVisible()) {
            openTab(4);
            more = tabRoot(4);
        }
        clickRow(more.getView().findViewById(R.id.plus_list_view), title);
        // The tapped row's screen is taken to be the last fragment in More's child manager, so
        // this expects the click to have pushed a fragment onto that stack.
        List<Fragment> pushed = more.getChildFragmentManager().getFragments();
        return pushed.get(pushed.size() - 1).getView();
    }

    protected void downloadPhase1() throws Exception {
        openPhase1().findViewById(R.id.download_btn).performClick();
        // Waits up to 20 s for phase 101 to report 4 files; downloaded counts one per session file
        // plus one per intro file.
        assertTrue(AppDriver.runUntil(() -> downloaded(101) == 4, 20000));
    }

    /** Opens More, Settings, Downloads and returns the Downloads screen. */
    protected View openDownloads() throws Exception {
        // Settings is itself a More screen, and its own list holds the Downloads row. That screen
        // is then looked up by its tag in More's child manager rather than taken as the last
        // pushed fragment.
        clickRow(openMore("Settings").findViewById(R.id.parameters_list_view), "Downloads");
        return tabRoot(4).getChildFragmentManager().findFragmentByTag("DownloadsFragment").getView();
    }

    /**
     * Measures and lays out the list at an exact 1000 by 2000 pixel size so that it creates its
     * row views. Without this, getChildCount stays 0 under the test runner and no row can be read
     * or clicked.
     */
    protected static ListView layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Only rows laid out within that size are searched. A title not among them ends the test with
     * an AssertionError naming it.
     */
    protected static void clickRow(ListView list, String title) throws Exception {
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
    protected View openPhase1() throws Exception {
        View files = openTab(0);
        ListView groups = files.findViewById(R.id.groups_list);
        groups.performItemClick(null, 0, 0);
        AppDriver.settle(300);
        return files;
    }

    protected Fragment tabRoot(int index) {
        // Tab fragments are tagged "Fragment_1" to "Fragment_5", so index 0 looks up "Fragment_1"
        // and index 4 looks up "Fragment_5". The result is null while that tab has not been
        // created.
        return tabs.get().getSupportFragmentManager().findFragmentByTag("Fragment_" + (index + 1));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Phase phase(long id) throws Exception {
        return CacheDataManager.getInstance().findPhaseById(id);
    }

    /**
     * Sums over the phase's sessions, adding 1 for a downloaded session file and 1 for a
     * downloaded intro. For example, two sessions with both files on disk give 4. Checked
     * exceptions from the cache lookup are rethrown unchecked so the method can be used inside a
     * runUntil lambda.
     */
    protected int downloaded(long phaseId) {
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
}
