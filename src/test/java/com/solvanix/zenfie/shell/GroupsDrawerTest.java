/*
 * Checks the drawer of groups on the Files and Sessions tabs. It also provides the static helpers
 * the other shell tests use: opening a tab's first group, opening the drawer, and reading group
 * names and phase titles from freshly built adapter rows. The helpers drive the UI with
 * performClick and performItemClick, then let the main looper run through AppDriver until the
 * screen has settled.
 */
package com.solvanix.zenfie.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvanix.zenfie.AppTest;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.host.AppDriver;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupsDrawerTest extends AppTest {

    /** J3: on Files and Sessions the drawer lists the groups with icon and name; a pick shows that group's phases. */
    @Test
    public void drawerListsGroupsAndPickingOneShowsOnlyItsPhases() throws Exception {
        AppTabs app = startApp();
        // Tab 0 is Files and tab 2 is Sessions. Both must filter their phases by the group picked
        // in the drawer.
        for (int tab : new int[] {0, 2}) {
            View screen = openFirstGroup(app, tab);
            assertEquals(Arrays.asList("PREMIERS PAS", "ATTENTION"), phaseTitles(screen));
            List<View> rows = openDrawer(app);
            assertEquals(Arrays.asList("Découvrir", "Approfondir"), groupNames(rows));
            for (View row : rows) {
                assertNotNull(((ImageView) row.findViewById(R.id.group_icon)).getDrawable());
            }
            // Picks the second row, Approfondir, which holds only the paid phase.
            app.mDrawerList.performItemClick(rows.get(1), 1, 0);
            AppDriver.settle(300);
            assertEquals(Arrays.asList("APPROFONDIR"), phaseTitles(screen));
        }
    }

    /** Clicks the tab, then the first group of its groups list; returns the tab's root view. */
    static View openFirstGroup(AppTabs app, int tab) throws Exception {
        ((ViewGroup) app.findViewById(R.id.tabs)).getChildAt(tab).performClick();
        AppDriver.settle(300);
        // Tab fragments are tagged from 1, so tab 0 finds "Fragment_1".
        View screen = app.getSupportFragmentManager().findFragmentByTag("Fragment_" + (tab + 1)).getView();
        ListView groups = screen.findViewById(R.id.groups_list);
        // The row view is built from the adapter because performItemClick needs a view to pass to
        // the click listener.
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        AppDriver.settle(500);
        return screen;
    }

    /** Opens the drawer with the toolbar's button; returns its rows once their icons are loaded. */
    static List<View> openDrawer(AppTabs app) throws Exception {
        View button = ToolbarManager.getInstance().getToolbarView().findViewById(R.id.nav_drawer_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The drawer slides in as frames are drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Gives the drawer up to 40 × 50 ms, 2 seconds, to finish opening.
        for (int i = 0; i < 40 && !app.mDrawerLayout.isDrawerOpen(app.mDrawerList); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            app.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(app.mDrawerLayout.isDrawerOpen(app.mDrawerList));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < app.mDrawerList.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, not taken from the rows on screen, so rows
            // that are scrolled away are read as well.
            View row = app.mDrawerList.getAdapter().getView(i, null, app.mDrawerList);
            // Group icons load asynchronously, so each row waits up to 5 s for its drawable.
            AppDriver.runUntil(() -> ((ImageView) row.findViewById(R.id.group_icon)).getDrawable() != null, 5000);
            rows.add(row);
        }
        return rows;
    }

    static List<String> groupNames(List<View> rows) {
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(((TextView) row.findViewById(R.id.group_name)).getText().toString());
        }
        return names;
    }

    /**
     * Reads every row's title through the adapter. The titles are in capitals as the list shows
     * them.
     */
    static List<String> phaseTitles(View screen) {
        ListView list = screen.findViewById(R.id.phases_list_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.phase_title_txt_view)).getText().toString());
        }
        return titles;
    }
}
