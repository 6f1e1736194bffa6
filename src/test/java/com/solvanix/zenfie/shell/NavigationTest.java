/*
 * Drives the running app through its tab bar and the More tab's settings screen to check fragment
 * placement and back navigation. Each tab child is clicked in turn, and its root fragment is
 * looked up by the "Fragment_N" tag. From the PlusFragment, Settings is then opened four times:
 * twice closed with the toolbar back button and twice with the system back. Each close must leave
 * More's child back stack empty and restore its toolbar. One further back must finish the
 * activity.
 */
package com.solvanix.zenfie.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvanix.zenfie.AppTest;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.fragments.FilesFragment;
import com.solvanix.zenfie.fragments.InfoFragment;
import com.solvanix.zenfie.fragments.PlusFragment;
import com.solvanix.zenfie.fragments.SessionFragment;
import com.solvanix.zenfie.fragments.SettingsFragment;
import com.solvanix.zenfie.fragments.StatsFragment;
import com.solvanix.zenfie.host.AppDriver;

import org.junit.Test;

public class NavigationTest extends AppTest {

    /**
     * Order must match the tab bar's children: index i is child i and tag "Fragment_" + (i + 1),
     * so index 4 is PlusFragment under "Fragment_5".
     */
    private static final Class<?>[] ROOTS = {FilesFragment.class, InfoFragment.class, SessionFragment.class,
            StatsFragment.class, PlusFragment.class};

    /** J2: each tab shows its root; Settings pushed on More goes back to More's root by either back, every time. */
    @Test
    public void tabsShowTheirRootsAndPushedSettingsGoesBackToTheRoot() throws Exception {
        AppTabs app = startApp();
        for (int tab = 0; tab < ROOTS.length; tab++) {
            ((android.view.ViewGroup) app.findViewById(R.id.tabs)).getChildAt(tab).performClick();
            AppDriver.settle(300);
            Fragment root = app.getSupportFragmentManager().findFragmentByTag("Fragment_" + (tab + 1));
            assertTrue(ROOTS[tab].isInstance(root));
            assertTrue(root.isVisible());
        }
        // Read after the loop, once More has been shown and its fragment exists.
        PlusFragment more = (PlusFragment) app.getSupportFragmentManager().findFragmentByTag("Fragment_5");
        TextView back = ToolbarManager.getInstance().getToolbarView().findViewById(R.id.back_btn);
        for (int round = 0; round < 2; round++) {
            openSettings(more);
            back.performClick();
            assertBackAtMoreRoot(app, more);
            openSettings(more);
            app.onBackPressed();
            assertBackAtMoreRoot(app, more);
        }
        // More's child stack is now empty, so this back must close the activity rather than pop
        // anything.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    private static void openSettings(PlusFragment more) throws Exception {
        ListView list = more.getView().findViewById(R.id.plus_list_view);
        // Waits until the adapter has at least one row, so that getCount() - 1 below is never -1.
        AppDriver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
        int last = list.getAdapter().getCount() - 1;
        // Builds the last row's view from the adapter and clicks it, without depending on which
        // rows the ListView has laid out.
        list.getAdapter().getView(last, null, list).performClick();
        AppDriver.settle(200);
        assertTrue(more.getChildFragmentManager().findFragmentByTag("SettingsFragment") instanceof SettingsFragment);
    }

    private static void assertBackAtMoreRoot(AppTabs app, PlusFragment more) throws Exception {
        AppDriver.settle(200);
        assertFalse(app.isFinishing());
        // Zero entries means back popped SettingsFragment instead of leaving it stacked.
        assertEquals(0, more.getChildFragmentManager().getBackStackEntryCount());
        TextView title = ToolbarManager.getInstance().getToolbarView().findViewById(R.id.screen_name_tv);
        // Compared in lower case, so only a case difference in the toolbar text does not fail the
        // test.
        assertEquals(app.getString(R.string.plus_str).toLowerCase(), title.getText().toString().toLowerCase());
        assertEquals(View.GONE, ToolbarManager.getInstance().getToolbarView().findViewById(R.id.back_btn).getVisibility());
    }
}
