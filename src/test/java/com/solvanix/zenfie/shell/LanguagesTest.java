/*
 * Checks the language screen on a device set to French. It checks the languages the backend
 * offers, that Done saves the chosen session and text languages, and that the default Locale
 * follows the choice. It also checks that the tabs reload without registering a second offline
 * listener, and that a Done followed at once by a back press still tells the content-changed
 * listeners. The default Locale is saved before the test and restored after it, because the app
 * changes it.
 */
package com.solvanix.zenfie.shell;

import static com.solvanix.zenfie.SettingsTest.offlineListeners;
import static com.solvanix.zenfie.shell.GroupsDrawerTest.openFirstGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.Fragment;

import com.solvanix.zenfie.AppTest;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.fragments.LanguageFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Runs the device in French, so the app starts in French before English is picked.
 */
@Config(qualifiers = "fr")
public class LanguagesTest extends AppTest {

    /**
     * The app changes the process-wide default locale, so the starting one is kept for
     * restoreLocale.
     */
    private final Locale locale = Locale.getDefault();

    /** J6: the language screen lists the backend's languages; Done saves English (the French device started in French), the app info comes back in it and the tabs reload, More's list with no second listener; Done then back at once still tells the screens. */
    @Test
    public void languageScreenSavesTheChoiceAndReloadsTheContent() throws Exception {
        AppTabs app = startApp();
        // With no session language stored yet, the screen stores the app's default, French.
        AppUtils.removeSharedPreferences(app, "SessionLanguage");
        ((ViewGroup) app.findViewById(R.id.tabs)).getChildAt(4).performClick();
        AppDriver.settle(300);
        // The count taken before the change shows whether the reload registers a second offline
        // listener.
        int listeners = offlineListeners();
        Fragment infos = app.getSupportFragmentManager().findFragmentByTag("Fragment_2");
        // The current view is kept because a reloaded fragment gets a new view, and that new view
        // is the sign the tab has reloaded.
        View infosView = infos.getView();
        openFirstGroup(app, 0);
        Fragment files = app.getSupportFragmentManager().findFragmentByTag("Fragment_1");
        ToolbarManager.getInstance().getToolbarView().findViewById(R.id.language_img_btn).performClick();
        AppDriver.settle(300);
        // The language screen opens as a child of the Files fragment, under the tag
        // "LanguageFragment".
        View screen = files.getChildFragmentManager().findFragmentByTag("LanguageFragment").getView();
        Spinner session = screen.findViewById(R.id.session_language_spinner);
        Spinner text = screen.findViewById(R.id.text_language_spinner);
        // The spinners get their adapters only once the backend's languages have arrived.
        AppDriver.runUntil(() -> session.getAdapter() != null && text.getAdapter() != null, 10000);
        Set<String> offered = new HashSet<>(Arrays.asList("Français", "English"));
        assertEquals(offered, items(session.getAdapter()));
        assertEquals(offered, items(text.getAdapter()));

        assertEquals("fr", AppUtils.getStringValueFromDefaultSharedPreferences(app, "TextLanguage"));
        assertEquals("fr", AppUtils.getStringValueFromDefaultSharedPreferences(app, "SessionLanguage"));
        session.setSelection(position(session.getAdapter(), "English"));
        text.setSelection(position(text.getAdapter(), "English"));
        screen.findViewById(R.id.language_done).performClick();
        // The reload is finished when the fragment has a new view and the progress layout is gone.
        AppDriver.runUntil(() -> infos.getView() != infosView
                && app.findViewById(R.id.progressLayout).getVisibility() == View.GONE, 20000);

        // The backend answers the app info in the languages the request carried (else French); the app saves its answer.
        assertEquals("en", AppUtils.getStringValueFromDefaultSharedPreferences(app, "SessionLanguage"));
        assertEquals("en", AppUtils.getStringValueFromDefaultSharedPreferences(app, "TextLanguage"));
        assertEquals("en", Locale.getDefault().getLanguage());
        assertNotSame(infosView, infos.getView());
        assertEquals(listeners, offlineListeners());

        // The language screen is still there after Done, so it is used again for the second
        // change.
        View again = files.getChildFragmentManager().findFragmentByTag("LanguageFragment").getView();
        Spinner session2 = again.findViewById(R.id.session_language_spinner);
        AppDriver.runUntil(() -> session2.getAdapter() != null, 10000);
        session2.setSelection(position(session2.getAdapter(), "Français"));
        boolean[] told = {false};
        // Records the flag the listener receives, so the wait below succeeds only when it is told
        // the content changed.
        ZenfieFragmentManager.getInstance().addContentChangedListener(changed -> told[0] = changed);
        again.findViewById(R.id.language_done).performClick();
        // Pressing back right after Done checks that leaving the screen does not drop the
        // content-changed notice.
        app.onBackPressed();
        assertTrue(AppDriver.runUntil(() -> told[0], 20000));
        assertEquals(View.GONE, app.findViewById(R.id.progressLayout).getVisibility());
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static Set<String> items(SpinnerAdapter adapter) {
        Set<String> items = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    private static int position(SpinnerAdapter adapter, String item) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(item)) {
                return i;
            }
        }
        // Returns -1 when the item is not among the adapter's entries.
        return -1;
    }
}

