/*
 * Drives the sign-up form, reached once through the log-in screen's new-users link and once
 * through the Stats tab's own sign-up button. The first test submits a valid form and checks the
 * log-in state, the tab, the screen and that AppUtils logged no exception. The second fixes one
 * field per submit to pin the order of the checks. It then gets the backend's existing-email
 * answer and, with airplane mode on, the error message.
 */
package com.solvanix.zenfie.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.fragments.SignUpFragment;
import com.solvanix.zenfie.fragments.StatsFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.utils.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SignUpTest extends AccountAppTest {

    /** J20: a good form reached from the Stats tab's Log in screen creates the account on the backend and logs it in. */
    @Test
    public void signUpCreatesTheAccount() throws Exception {
        app = startApp();
        openStats();
        click(R.id.stats_login_bt);
        click(R.id.new_users_link);
        assertTrue(top() instanceof SignUpFragment);
        String email = newEmail("j20");
        type(R.id.reg_firtname, "Anna");
        // The spaces around the email do not stop the account from being created.
        type(R.id.reg_email, " " + email + " ");
        type(R.id.reg_password, PASSWORD);
        assertEquals(app.getString(R.string.ACCOUNT_IS_CREATED), toastAfter(R.id.reg_sumbit));
        assertTrue(AppUtils.isUserLogged(app));
        assertEquals(AppTabs.STATS_TAB, app.getCurrentSelectedTabIndex());
        AppDriver.settle(300);
        assertTrue(top() instanceof StatsFragment);
        // Any AppUtils log entry that carries a throwable fails the test, with the entry's message
        // as the reason.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppUtils")) {
            assertNull(item.msg, item.throwable);
        }
    }

    /** Each check gives its message, in order, and an existing email gets the server's "already exists". */
    @Test
    public void fieldChecksRunInOrderAndAnExistingEmailIsRefused() throws Exception {
        app = startApp();
        String email = newEmail("j20b");
        register(email);
        openStats();
        click(R.id.stats_signup_bt);
        assertEquals(app.getString(R.string.ENTER_FIRST_NAME_MESSAGE), toastAfter(R.id.reg_sumbit));
        type(R.id.reg_firtname, "Anna");
        // An email of spaces only is reported as empty, not as invalid.
        type(R.id.reg_email, "   ");
        assertEquals(app.getString(R.string.COMMON_SCREEN_ENTER_EMAIL_MESSAGE), toastAfter(R.id.reg_sumbit));
        type(R.id.reg_email, "anna@example");
        assertEquals(app.getString(R.string.COMMON_SCREEN_ENTER_VALID_EMAIL_MESSAGE), toastAfter(R.id.reg_sumbit));
        type(R.id.reg_email, email);
        assertEquals(app.getString(R.string.COMMON_SCREEN_ENTER_PASSWORD_MESSAGE), toastAfter(R.id.reg_sumbit));
        // Five characters is one short of the six the message asks for; PASSWORD has seven.
        type(R.id.reg_password, "12345");
        assertEquals(app.getString(R.string.PASSWORD_SIX_CHAR_MESSAGE), toastAfter(R.id.reg_sumbit));
        type(R.id.reg_password, PASSWORD);
        // The existing-email answer arrives as a dialog rather than a toast.
        assertEquals(app.getString(R.string.EMAIL_IS_CREATED_BEFORE), message(dialogAfter(R.id.reg_sumbit)));
        assertTrue(!AppUtils.isUserLogged(app));
        // In flight mode the request fails: the error shows instead of an endless wait.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // A new email means the next failure can only come from the network, not from a duplicate.
        type(R.id.reg_email, newEmail("j20c"));
        assertEquals(app.getString(R.string.SIGNUP_SCREEN_ERROR_MESSAGE), toastAfter(R.id.reg_sumbit));
    }
}
