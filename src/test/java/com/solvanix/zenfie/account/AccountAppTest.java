/*
 * Base class for the account and stats tests. The started AppTabs is held in app, and each test
 * must assign it from startApp before calling any helper, because every lookup goes through it.
 * The helpers find the screen on top of the current tab through its tag and child container, then
 * click, type and read views there. Where the backend is involved, they poll with AppDriver until
 * a toast, dialog or progress change appears.
 */
package com.solvanix.zenfie.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvanix.zenfie.AppTest;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.fragments.LoginFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.ui.RateDialog;
import com.solvanix.zenfie.utils.AppUtils;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers for the account and stats jobs: the screens pushed on the current tab and their views. */
public abstract class AccountAppTest extends AppTest {

    protected static final String PASSWORD = "secret1";

    protected AppTabs app;

    protected static String newEmail(String job) {
        // nanoTime makes each email unique across runs against the same backend, so registration
        // never meets an existing account.
        return job + "." + System.nanoTime() + "@example.org";
    }

    /** Registers an account through the app's ClientManager, as SignUp does, and waits for the reply. */
    protected void register(String email) throws Exception {
        // Calls the three-argument register from AppTest; tests that need the returned user id
        // call that form directly.
        register("Anna", email, PASSWORD);
    }

    /** Rates a session from the app's rating dialog, as the session screen opens it. */
    protected void rate(long phase, int order, int button) throws Exception {
        // The dialog is built on the activity with the session order and the phase, as the session
        // screen builds it.
        RateDialog dialog = new RateDialog(app, order, phase, null);
        dialog.show();
        dialog.findViewById(button).performClick();
        AppDriver.settle(200);
    }

    /** Opens the Stats tab as the tab bar does. */
    protected void openStats() throws Exception {
        app.moveToTab(AppTabs.STATS_TAB);
        // The progress layout hiding marks the end of the tab's loading; the wait gives up after
        // 15 seconds.
        AppDriver.runUntil(() -> !progressShown(), 15000);
    }

    /** Logs in from the Stats tab's log-in button and waits until the app is back on Stats. */
    protected void logIn(String email) throws Exception {
        openStats();
        click(R.id.stats_login_bt);
        type(R.id.textEmail, email);
        type(R.id.textPassword, PASSWORD);
        click(R.id.loginButton);
        // Both conditions are needed: the logged-in flag alone does not show that the log-in
        // screen has been popped.
        assertTrue(AppDriver.runUntil(() -> AppUtils.isUserLogged(app) && !(top() instanceof LoginFragment), 30000));
        AppDriver.settle(300);
    }

    protected boolean progressShown() {
        return app.findViewById(R.id.progressLayout).getVisibility() == View.VISIBLE;
    }

    /** The screen on top of the current tab: the last pushed one, else the tab's root. */
    protected Fragment top() {
        // The tags number tabs from one, so tab index 0 is "Fragment_1"; a missing root throws
        // NullPointerException on the next line.
        Fragment root = app.getSupportFragmentManager().findFragmentByTag("Fragment_" + (app.getCurrentSelectedTabIndex() + 1));
        Fragment child = root.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        return child == null ? root : child;
    }

    /**
     * The generic return lets a caller assign to any View subtype without a cast; a wrong type
     * fails with ClassCastException at the call site.
     */
    protected <T extends View> T view(int id) {
        return top().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) throws Exception {
        view(id).performClick();
        AppDriver.settle(200);
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Clicks the view and returns the next toast's text (waiting for the backend if needed). */
    protected String toastAfter(int id) throws Exception {
        int shown = ShadowToast.shownToastCount();
        view(id).performClick();
        // The toast count is compared rather than the latest text, so the same message shown twice
        // in a row is still seen as new.
        AppDriver.runUntil(() -> ShadowToast.shownToastCount() > shown, 15000);
        // On timeout this returns null instead of an earlier toast's text.
        return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : null;
    }

    /** Clicks the view and returns the alert dialog it opens (waiting for the backend if needed). */
    protected AlertDialog dialogAfter(int id) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        view(id).performClick();
        // The wait compares identity with the dialog seen before the click; if none opens within
        // 15 seconds, the old dialog, possibly null, is returned.
        AppDriver.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 15000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
