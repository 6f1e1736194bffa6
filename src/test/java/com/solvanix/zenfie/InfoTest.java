/*
 * Tests of the Infos tab: paging its five cards and following each card's link, the intro that a
 * logged-out first visit shows when the backend's show_intro_pages flag is false, and the offline
 * warning dialog. Screens pushed over the tab live in InfoFragment's child fragment manager next
 * to the cards (CustomFragmentInfo), so top skips cards when looking for the visible screen.
 * restart destroys the running activity and starts a new one through AppDriver, clearing recorded
 * dialogs so warning sees only the new launch. The offline test sets preferences and the shadowed
 * network before each restart and checks the dialog after it.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.fragments.CustomFragmentInfo;
import com.solvanix.zenfie.fragments.InfoFragment;
import com.solvanix.zenfie.fragments.IntroFragment;
import com.solvanix.zenfie.fragments.LoginFragment;
import com.solvanix.zenfie.fragments.PlusNotification;
import com.solvanix.zenfie.fragments.QuestionsFragment;
import com.solvanix.zenfie.fragments.SignUpFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.model.CouponSubscription;
import com.solvanix.zenfie.utils.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The Infos tab: its cards, the intro for a logged-out first visit, and the offline warnings. */
public class InfoTest extends AppTest {

    /**
     * One day in milliseconds (86,400,000). It places the last connection 29 or 31 days back and
     * subscription ends one day either side of now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Set by startApp and replaced by restart, so the helpers always read the current activity.
     */
    private AppTabs app;

    /** J32: the five cards page with prev/next and dots; each card's link opens its tab or screen. */
    @Test
    public void infoCardsPageAndOpenTheirTabsAndScreens() throws Exception {
        app = startApp();
        InfoFragment info = info();
        ViewGroup dots = info.getView().findViewById(R.id.view_pager_indicator);
        assertEquals(5, dots.getChildCount());
        assertPage(info, 0);
        // Pages forward from card 0 to 4, then back from 3 to 0, checking the dots, the arrow
        // visibility and the card's view after each tap.
        for (int page = 1; page < 5; page++) {
            info.getView().findViewById(R.id.next_fragment_btn).performClick();
            assertPage(info, page);
        }
        for (int page = 3; page >= 0; page--) {
            info.getView().findViewById(R.id.prev_fragment_btn).performClick();
            assertPage(info, page);
        }

        // Expected result per card index. tabs holds the tab a card's link switches to, and
        // screens holds the fragment class it pushes over Infos instead. -1 marks the cards that
        // push a screen, for which the tab must stay INFO_TAB.
        int[] tabs = {2, 0, -1, 4, -1};
        Class<?>[] screens = {null, null, PlusNotification.class, null, QuestionsFragment.class};
        // Each card starts by tapping the Infos tab again, because the previous card's link may
        // have switched to another tab.
        for (int card = 0; card < 5; card++) {
            ((ViewGroup) app.findViewById(R.id.tabs)).getChildAt(AppTabs.INFO_TAB).performClick();
            AppDriver.settle(200);
            // The pager keeps its page across tab switches, so it is advanced with the next button
            // only until it reaches this card.
            while (((ViewPager) info.getView().findViewById(R.id.pager)).getCurrentItem() < card) {
                info.getView().findViewById(R.id.next_fragment_btn).performClick();
                AppDriver.settle(100);
            }
            // The card's central image carries its link.
            card(info, card).getView().findViewById(R.id.info_center_img).performClick();
            AppDriver.settle(300);
            if (screens[card] == null) {
                assertEquals("card " + card, tabs[card], app.getCurrentSelectedTabIndex());
            } else {
                assertEquals(AppTabs.INFO_TAB, app.getCurrentSelectedTabIndex());
                assertEquals(screens[card], top(info).getClass());
                // Back pops the pushed screen, so the next card starts from the tab itself.
                app.onBackPressed();
                AppDriver.settle(200);
            }
        }
    }

    /** With the backend's show_intro_pages false, a logged-out first visit shows the intro once: sign up, log in, skip. */
    @Test
    public void introShowsOnceForALoggedOutFirstVisit() throws Exception {
        // The flag is set before startApp and set back to true in finally, so later tests see it
        // restored even when an assertion fails.
        backend.setShowIntroPages(false);
        try {
            app = startApp();
            InfoFragment info = info();
            IntroFragment intro = (IntroFragment) top(info);
            // The intro is pushed over Infos and hides the tab bar until it is skipped.
            assertEquals(View.GONE, app.findViewById(R.id.tabs).getVisibility());
            intro.getView().findViewById(R.id.sign_up_textView).performClick();
            AppDriver.settle(200);
            assertEquals(SignUpFragment.class, top(info).getClass());
            // Sign-up and login each push their own screen over the intro. Back returns to the
            // intro, which the test checks after the second one.
            app.onBackPressed();
            AppDriver.settle(200);
            intro.getView().findViewById(R.id.login_account_text_view).performClick();
            AppDriver.settle(200);
            assertEquals(LoginFragment.class, top(info).getClass());
            app.onBackPressed();
            AppDriver.settle(200);
            assertEquals(IntroFragment.class, top(info).getClass());
            intro.getView().findViewById(R.id.skip_textView).performClick();
            AppDriver.settle(200);
            assertEquals(info, top(info));
            assertEquals(View.VISIBLE, app.findViewById(R.id.tabs).getVisibility());

            // After a restart the intro must not come back: the new InfoFragment has nothing on
            // top of it.
            restart();
            assertEquals(info(), top(info()));
        } finally {
            backend.setShowIntroPages(true);
        }
    }

    /** Offline, the warning shows after more than 30 days since the last connection, or once the subscription has ended. */
    @Test
    public void offlineWarningsShowWhenDue() throws Exception {
        app = startApp();
        Date connected = AppUtils.getValueFromDefaultSharedPreferences(app, "LAST_TIME_USER_CONNECTED", Date.class);
        // startApp records the last connection time in the default shared preferences, and it must
        // be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - connected.getTime()) < 60000);
        // Removing the active network makes every launch below start offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // 29 days stays under the 30-day limit, so no warning shows. The next launch uses 31 days,
        // which is over it.
        AppUtils.save(app, "LAST_TIME_USER_CONNECTED", new Date(System.currentTimeMillis() - 29 * DAY));
        restart();
        assertNull(warning());
        AppUtils.save(app, "LAST_TIME_USER_CONNECTED", new Date(System.currentTimeMillis() - 31 * DAY));
        restart();
        Dialog warning = warning();
        assertNotNull(warning);
        warning.findViewById(R.id.general_dialog_button).performClick();
        // The dialog's button must open the system Wi-Fi picker, checked through the action of the
        // next started activity.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(app).getNextStartedActivity().getAction());

        // A subscription valid until tomorrow suppresses the warning even though the last
        // connection is still 31 days back.
        AppUtils.save(app, "ACTIVE_SUBSCRIPTION", subscriptionUntil(System.currentTimeMillis() + DAY));
        restart();
        assertNull(warning());
        AppUtils.save(app, "LAST_TIME_USER_CONNECTED", new Date());
        // With a fresh connection date but a subscription that ended yesterday, the warning shows
        // again. An ended subscription is therefore enough on its own.
        AppUtils.save(app, "ACTIVE_SUBSCRIPTION", subscriptionUntil(System.currentTimeMillis() - DAY));
        restart();
        assertNotNull(warning());
    }

    // --- helpers ---

    private InfoFragment info() {
        // Infos is the second tab, tagged "Fragment_2".
        return (InfoFragment) app.getSupportFragmentManager().findFragmentByTag("Fragment_2");
    }

    /** The screen pushed on top of the Infos tab, or the tab itself. */
    private static Fragment top(InfoFragment info) {
        // Starts from the tab and keeps the last added, non-hidden child that is not a card, so
        // the screen latest in the list wins. With nothing pushed, the tab itself is returned.
        Fragment top = info;
        for (Fragment f : info.getChildFragmentManager().getFragments()) {
            if (!(f instanceof CustomFragmentInfo) && f.isAdded() && !f.isHidden()) {
                top = f;
            }
        }
        return top;
    }

    private static CustomFragmentInfo card(InfoFragment info, int index) {
        for (Fragment f : info.getChildFragmentManager().getFragments()) {
            // Cards are told apart by the "index" int in their arguments. A card the pager has not
            // created yet is not found, and the test fails.
            if (f instanceof CustomFragmentInfo && f.getArguments().getInt("index") == index) {
                return (CustomFragmentInfo) f;
            }
        }
        throw new AssertionError("card " + index + " not shown");
    }

    private static void assertPage(InfoFragment info, int page) throws Exception {
        // Settles first so the page change from the last arrow tap has been applied before the
        // dots are read.
        AppDriver.settle(100);
        ViewGroup dots = info.getView().findViewById(R.id.view_pager_indicator);
        for (int i = 0; i < 5; i++) {
            // Each dot is found by its Integer tag 0 to 4, and only the dot of the current page
            // may be selected.
            assertEquals("dot " + i + " on page " + page, i == page, dots.findViewWithTag(i).isSelected());
        }
        // The previous arrow shows on every page but the first, and the next arrow on every page
        // but the last (index 4).
        assertEquals(page > 0, info.getView().findViewById(R.id.prev_fragment_btn).getVisibility() == View.VISIBLE);
        assertEquals(page < 4, info.getView().findViewById(R.id.next_fragment_btn).getVisibility() == View.VISIBLE);
        assertNotNull(card(info, page).getView());
    }

    /** Closes the app and starts it again from the launcher. */
    private void restart() throws Exception {
        // Takes the activity through pause, stop and destroy, then starts a fresh one with a null
        // intent.
        tabs.pause().stop().destroy();
        // Clears the dialogs recorded so far, so warning looks only at those of the new launch.
        ShadowDialog.reset();
        tabs = AppDriver.start(null);
        app = tabs.get();
    }

    /** The offline warning shown, if any. */
    private static Dialog warning() {
        // Any shown dialog using the general dialog layout can be in this list, so the message
        // prefix picks out the offline warning. Dismissed dialogs and dialogs without that message
        // view are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.general_dialog_message);
            if (dialog.isShowing() && message != null
                    && message.getText().toString().startsWith("You have been offline for too long")) {
                return dialog;
            }
        }
        return null;
    }

    private static CouponSubscription subscriptionUntil(long time) {
        // Formats the instant in UTC as "yyyy-MM-dd HH:mm:ss", the string form
        // setSubscriptionValidUntil takes here. A time one day ahead therefore yields a
        // subscription ending tomorrow.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        CouponSubscription subscription = new CouponSubscription();
        subscription.setSubscriptionValidUntil(format.format(new Date(time)));
        return subscription;
    }
}
