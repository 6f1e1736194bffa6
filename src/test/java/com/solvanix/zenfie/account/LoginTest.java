/*
 * Exercises the log-in and reset-password screens opened from the Stats tab's button, against the
 * backend. The first test registers a user, marks one of its sessions preferred on the backend and
 * logs in. It then checks that the user row, the stats and the preferred flag reach both the SQL
 * store and the in-memory cache. The other tests submit forms repeatedly, fixing one field at a
 * time, to pin which validation message comes first at each stage and what the server answers once
 * every field passes.
 */
package com.solvanix.zenfie.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.client.sql.CacheDataManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.fragments.LoginFragment;
import com.solvanix.zenfie.fragments.ResetPasswordFragment;
import com.solvanix.zenfie.fragments.StatsFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.utils.AppUtils;

import org.junit.Test;

public class LoginTest extends AccountAppTest {

    /** J21: right credentials log in, load preferred sessions, app info and stats, and show the Stats tab. */
    @Test
    public void logInShowsTheStatsTab() throws Exception {
        app = startApp();
        String email = newEmail("j21");
        long user = register("Anna", email, PASSWORD).getUserId();
        // backendSays returns the raw reply, and the substring shows that session number 3 of
        // phase 102 is now preferred for this user.
        assertTrue(backendSays("toggle_preferred_session/?phase_id=102&session_number=3", user).contains("\"102\":[\"3\"]"));
        openStats();
        click(R.id.stats_login_bt);
        assertTrue(top() instanceof LoginFragment);
        // The leading space in the email does not stop the log-in from succeeding.
        type(R.id.textEmail, " " + email);
        type(R.id.textPassword, PASSWORD);
        click(R.id.loginButton);
        // Up to 30 seconds are allowed because log-in, app info and stats loading run one after
        // another.
        assertTrue(AppDriver.runUntil(() -> top() instanceof StatsFragment && !progressShown(), 30000));
        assertTrue(AppUtils.isUserLogged(app));
        assertEquals(AppTabs.STATS_TAB, app.getCurrentSelectedTabIndex());
        assertEquals(email, SQLDataSourceHelper.getInstance(app).findUser().getEmail());
        assertEquals(View.VISIBLE, view(R.id.total_sessions_number).getVisibility());
        // A freshly registered user has no sessions, so the total reads "0".
        assertEquals("0", text(R.id.total_sessions_number));
        // Index 2 is session number 3, the one toggled on the backend.
        assertTrue(SQLDataSourceHelper.getInstance(app).findSessionsByPhaseId(102).get(2).isPreferred());
        // The in-memory cache is only checked after a further settle, once the SQL store already
        // shows the flag.
        AppDriver.settle(300);
        assertTrue(CacheDataManager.getInstance().findSessionsByPhaseId(102).get(2).isPreferred());
    }

    /** Empty email, empty password and bad email are checked in that order; a wrong password gets the server's invalid-credentials message. */
    @Test
    public void fieldChecksRunInOrderAndAWrongPasswordIsRefused() throws Exception {
        app = startApp();
        String email = newEmail("j21b");
        register(email);
        openStats();
        click(R.id.stats_login_bt);
        // An email of spaces only counts as empty and gets the enter-email message, not the
        // invalid-email one.
        type(R.id.textEmail, "  ");
        type(R.id.textPassword, "");
        assertEquals(app.getString(R.string.COMMON_SCREEN_ENTER_EMAIL_MESSAGE), toastAfter(R.id.loginButton));
        type(R.id.textEmail, "anna@");
        // With a non-empty but malformed email, the empty password is still reported first, so the
        // password's presence is checked before the email's format.
        assertEquals(app.getString(R.string.COMMON_SCREEN_ENTER_PASSWORD_MESSAGE), toastAfter(R.id.loginButton));
        type(R.id.textPassword, "wrong1");
        assertEquals(app.getString(R.string.COMMON_SCREEN_ENTER_VALID_EMAIL_MESSAGE), toastAfter(R.id.loginButton));
        type(R.id.textEmail, email);
        // Only with every field valid does a request go out, and the server's refusal shows as
        // LOGIN_INVALID.
        assertEquals(app.getString(R.string.LOGIN_INVALID), toastAfter(R.id.loginButton));
        assertFalse(AppUtils.isUserLogged(app));
        assertFalse(progressShown());
    }

    /** J22: empty and bad email get their messages, an unknown email not-found, a known one the emailed message. */
    @Test
    public void resetPasswordAnswersForUnknownAndKnownEmails() throws Exception {
        app = startApp();
        String email = newEmail("j22");
        register(email);
        openStats();
        click(R.id.stats_login_bt);
        click(R.id.forgot_password_button);
        assertTrue(top() instanceof ResetPasswordFragment);
        // The reset screen opens with an empty email field, so the first submit gets the
        // enter-email message.
        assertEquals(app.getString(R.string.COMMON_SCREEN_ENTER_EMAIL_MESSAGE), toastAfter(R.id.resetButton));
        type(R.id.textEmail, "anna.example.org");
        assertEquals(app.getString(R.string.COMMON_SCREEN_ENTER_VALID_EMAIL_MESSAGE), toastAfter(R.id.resetButton));
        type(R.id.textEmail, newEmail("nobody"));
        // A fresh unique email cannot exist on the backend, so this answer is the not-found one.
        assertEquals(app.getString(R.string.RESET_PASSWORD_SCREEN_NOTFOUND), toastAfter(R.id.resetButton));
        type(R.id.textEmail, email);
        AlertDialog emailed = dialogAfter(R.id.resetButton);
        assertEquals(app.getString(R.string.RESET_PASSWORD_POPUP_MESSAGE), message(emailed));
        // Confirming the emailed popup returns to the log-in screen.
        emailed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(200);
        assertTrue(top() instanceof LoginFragment);
    }
}
