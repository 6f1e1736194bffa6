/*
 * Checks that content changed on the test backend reaches the screens after a sync. A sync can
 * start from the toolbar's sync button or from the checkNewContent broadcast. Each test opens the
 * first group through GroupsDrawerTest's helpers, edits posts on the backend through put, and
 * polls the list with AppDriver.runUntil. put and restoreBackend share the saved map, so every
 * post a test touches goes back to its original once the test ends.
 */
package com.solvanix.zenfie.shell;

import static com.solvanix.zenfie.shell.GroupsDrawerTest.groupNames;
import static com.solvanix.zenfie.shell.GroupsDrawerTest.openDrawer;
import static com.solvanix.zenfie.shell.GroupsDrawerTest.openFirstGroup;
import static com.solvanix.zenfie.shell.GroupsDrawerTest.phaseTitles;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.solvanix.zenfie.AppTest;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.host.AppDriver;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentSyncTest extends AppTest {

    /**
     * Holds each post's state from before the test, keyed by id. A null value means the post did
     * not exist and is removed again on restore.
     */
    private final Map<Long, JsonObject> saved = new HashMap<>();

    /** J4: a phase added, changed and removed on the backend, then the sync button: the Files list shows it. */
    @Test
    public void syncButtonShowsPhasesAddedChangedAndRemoved() throws Exception {
        AppTabs app = startApp();
        View files = openFirstGroup(app, 0);
        // Two separate copies of post 102 serve as the base for both the changed phase and the
        // added one.
        JsonObject changed = post(102);
        changed.addProperty("title", "Attention claire");
        JsonObject added = post(102);
        added.addProperty("id", 104);
        added.addProperty("slug", "phase4");
        added.addProperty("title", "Nouvelle");
        put(102, changed);
        put(104, added);
        // Removing post 101 takes the first phase out of the group.
        put(101, null);

        View sync = ToolbarManager.getInstance().getToolbarView().findViewById(R.id.sync_img_btn);
        assertEquals(View.VISIBLE, sync.getVisibility());
        sync.performClick();
        // The list shows titles in capitals. With 101 gone, 102 retitled and 104 added, the first
        // group holds exactly these two phases.
        List<String> expected = Arrays.asList("ATTENTION CLAIRE", "NOUVELLE");
        // The sync runs asynchronously, so the test polls for up to 20 s. The assertEquals that
        // follows gives a readable failure if the wait timed out.
        AppDriver.runUntil(() -> expected.equals(phaseTitles(files)), 20000);
        assertEquals(expected, phaseTitles(files));
        assertEquals(View.GONE, app.findViewById(R.id.progressLayout).getVisibility());
    }

    /** With nothing new on the backend, the sync button's progress goes away and the list stays. */
    @Test
    public void syncWithNothingNewHidesTheProgressAndKeepsTheList() throws Exception {
        AppTabs app = startApp();
        View files = openFirstGroup(app, 0);
        ToolbarManager.getInstance().getToolbarView().findViewById(R.id.sync_img_btn).performClick();
        View progress = app.findViewById(R.id.progressLayout);
        // The progress layout shows as soon as the button is clicked, before the sync has
        // finished.
        assertEquals(View.VISIBLE, progress.getVisibility());
        AppDriver.runUntil(() -> progress.getVisibility() == View.GONE, 20000);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(Arrays.asList("PREMIERS PAS", "ATTENTION"), phaseTitles(files));
    }

    /** The "checkNewContent" broadcast syncs too: a phase removed leaves the Sessions list. */
    @Test
    public void checkNewContentBroadcastRefreshesTheSessionsList() throws Exception {
        AppTabs app = startApp();
        // Tab 2 is the Sessions list, which the broadcast must refresh as well as Files.
        View sessions = openFirstGroup(app, 2);
        put(102, null);
        app.sendBroadcast(new Intent("checkNewContent"));
        List<String> expected = Arrays.asList("PREMIERS PAS");
        AppDriver.runUntil(() -> expected.equals(phaseTitles(sessions)), 20000);
        assertEquals(expected, phaseTitles(sessions));
    }

    /** The drawer leaves out a group whose last phase went away in a sync. */
    @Test
    public void drawerLeavesOutAGroupLeftWithoutPhases() throws Exception {
        AppTabs app = startApp();
        openFirstGroup(app, 0);
        // Phase 103 is the only phase of the second group, so removing it leaves that group empty.
        put(103, null);
        ToolbarManager.getInstance().getToolbarView().findViewById(R.id.sync_img_btn).performClick();
        AppDriver.runUntil(() -> app.mDrawerList.getAdapter().getCount() == 1, 20000);
        assertEquals(Arrays.asList("Découvrir"), groupNames(openDrawer(app)));
    }

    private JsonObject post(long id) {
        return backend.post(id);
    }

    /** Changes the backend's phase post, keeping the original to put back after the test. */
    private void put(long id, JsonObject post) {
        // Only the first original is kept, so changing one post twice still restores the backend's
        // own version.
        if (!saved.containsKey(id)) {
            saved.put(id, backend.post(id));
        }
        backend.putPost(id, post);
    }

    @After
    public void restoreBackend() {
        for (Map.Entry<Long, JsonObject> entry : saved.entrySet()) {
            backend.putPost(entry.getKey(), entry.getValue());
        }
    }
}
