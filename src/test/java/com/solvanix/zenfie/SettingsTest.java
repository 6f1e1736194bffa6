/*
 * Drives the More tab's Settings list and the social screen it opens, using MoreTabTest's helpers
 * to open More, tap rows by title, read the pushed or top fragment and switch offline mode. The
 * first test walks every row in a fixed order and comes back to Settings after each one. It then
 * shows that leaving Settings brings the offline-listener count, read by reflection from the
 * fragment manager singleton, back to its starting value. The second test toggles each social
 * connection twice and checks the row labels, the toasts and the Twitter session after every
 * click.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;

import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.fragments.DownloadsFragment;
import com.solvanix.zenfie.fragments.LanguageFragment;
import com.solvanix.zenfie.fragments.LoginFragment;
import com.solvanix.zenfie.fragments.PlusNotification;
import com.solvanix.zenfie.fragments.SettingsFragment;
import com.solvanix.zenfie.fragments.SocialFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** More › Settings and the social screen it opens. */
public class SettingsTest extends MoreTabTest {

    /** J30: each Settings row opens its screen; offline only notifications and downloads; closed, Settings leaves no listener behind. */
    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        openMore();
        // The count is taken before Settings opens, so the later equality shows that Settings
        // removes every listener it added.
        int listeners = offlineListeners();
        tapRow("Settings");
        ListView rows = pushed(SettingsFragment.class).getView().findViewById(R.id.parameters_list_view);
        // A LinkedHashMap keeps insertion order, so its key set can be compared with the visible
        // row order in the next assertion.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("Language", LanguageFragment.class);
        screens.put("Facebook", SocialFragment.class);
        screens.put("Reminders", PlusNotification.class);
        screens.put("Downloads", DownloadsFragment.class);
        screens.put("My account", LoginFragment.class);
        assertEquals(new ArrayList<>(screens.keySet()), rowTitles(rows));
        for (Map.Entry<String, Class<?>> row : screens.entrySet()) {
            tapRow(rows, row.getKey());
            // The row title is the assertion message, so a failure names the row that opened the
            // wrong screen.
            assertEquals(row.getKey(), row.getValue(), top().getClass());
            app.onBackPressed();
            // Back navigation runs on the main looper; settle lets the pop finish before top() is
            // read.
            AppDriver.settle(200);
            assertEquals(SettingsFragment.class, top().getClass());
        }
        // This second back press leaves Settings itself, which is the point where its listener
        // must be gone.
        app.onBackPressed();
        AppDriver.settle(200);
        assertEquals(listeners, offlineListeners());
        setOfflineMode(true);
        tapRow("Settings");
        // The list is looked up again from top() because the earlier ListView belonged to the
        // Settings screen that was closed.
        rows = top().getView().findViewById(R.id.parameters_list_view);
        // Offline, the same list keeps only these two rows, in this order.
        assertEquals(List.of("Reminders", "Downloads"), rowTitles(rows));
        tapRow(rows, "Downloads");
        assertEquals(DownloadsFragment.class, top().getClass());
    }

    /** J31: Facebook and Twitter connect and disconnect through their stand-ins; labels and messages follow. */
    @Test
    public void socialConnectsAndDisconnectsFacebookAndTwitter() throws Exception {
        openMore();
        tapRow("Settings");
        tapRow(top().getView().findViewById(R.id.parameters_list_view), "Facebook");
        View social = pushed(SocialFragment.class).getView();
        assertEquals("Connect to Facebook", text(social, R.id.facebook_text));
        assertEquals("Connect to Twitter", text(social, R.id.twitter_text));

        social.findViewById(R.id.layout_facebook).performClick();
        AppDriver.settle(200);
        assertEquals("Connected to Facebook.", ShadowToast.getTextOfLatestToast());
        assertEquals("Disconnect from Facebook", text(social, R.id.facebook_text));
        // The toast count before the disconnect click lets the test show that this click shows
        // exactly one toast, so no Twitter log-out message comes with it.
        int toasts = ShadowToast.shownToastCount();
        social.findViewById(R.id.layout_facebook).performClick();
        AppDriver.settle(200);
        assertEquals("You are logged out of Facebook.", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(ShadowToast.showedToast("You are logged out of Twitter."));
        assertEquals("Connect to Facebook", text(social, R.id.facebook_text));

        // No settle follows the Twitter clicks, so the label and the active session must change
        // within performClick itself.
        social.findViewById(R.id.layout_twitter).performClick();
        assertEquals("Disconnect from Twitter", text(social, R.id.twitter_text));
        assertNotNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
        social.findViewById(R.id.layout_twitter).performClick();
        assertEquals("Connect to Twitter", text(social, R.id.twitter_text));
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
    }

    /** How many offline-mode listeners are registered. */
    public static int offlineListeners() {
        // The private list is read by its field name through ReflectionHelpers, so renaming that
        // field fails here at run time, not at compile time.
        return ((List<?>) ReflectionHelpers.getField(ZenfieFragmentManager.getInstance(), "offlineChangedListenerList")).size();
    }
}
