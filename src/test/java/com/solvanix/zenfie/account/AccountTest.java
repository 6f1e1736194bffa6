/*
 * Covers the account screen opened from the user button: what it shows for a logged-in user,
 * log-out, and the coupon section. Each test registers a fresh account, logs in from the Stats tab
 * and opens that screen. storeCoupon writes the coupon preferences directly, so a coupon can be
 * shown without the backend accepting one. Each clear is checked by reading every coupon key back
 * as an empty string.
 */
package com.solvanix.zenfie.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.fragments.LoginFragment;
import com.solvanix.zenfie.fragments.UserAccountFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.model.CouponSubscription;
import com.solvanix.zenfie.utils.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class AccountTest extends AccountAppTest {

    /** A coupon valid for a year from today. */
    private static final LocalDate VALID_UNTIL = LocalDate.now().plusYears(1);
    /**
     * These are the keys storeCoupon writes; after log-out or coupon removal each must read back
     * as "".
     */
    private static final String[] COUPON_KEYS = {"ACTIVE_SUBSCRIPTION", "HAS_COUPON", "COUPON_ID", "COUPON_VALID_DATE"};

    /** J23: the account screen shows the connected email; log out clears user, rates and coupon, and opens log-in. */
    @Test
    public void logOutClearsTheAccount() throws Exception {
        app = startApp();
        String email = newEmail("j23");
        register(email);
        logIn(email);
        // A rate is stored before log-out, so the empty rate table afterwards shows that log-out
        // cleared it.
        rate(101, 1, R.id.good_textview);
        storeCoupon();
        openAccount();
        // The expected text comes from the same string resource filled with the email, so it
        // follows whatever locale the app uses.
        assertEquals(app.getString(R.string.settings_screen_user_currently_connected_text, email), text(R.id.user_already_connected));

        AlertDialog confirm = dialogAfter(R.id.logout);
        // Log-out only goes ahead through the confirmation's positive button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.runUntil(() -> top() instanceof LoginFragment, 15000));
        assertFalse(AppUtils.isUserLogged(app));
        assertNull(SQLDataSourceHelper.getInstance(app).findUser());
        assertTrue(SQLDataSourceHelper.getInstance(app).findAllRates().isEmpty());
        for (String key : COUPON_KEYS) {
            assertEquals(key, "", AppUtils.getStringValueFromDefaultSharedPreferences(app, key));
        }
    }

    /** J24: the backend accepts no coupon (its message); a stored coupon is shown, and removing it asks, then clears it and offers a new one. */
    @Test
    public void couponIsRefusedAndAStoredOneCanBeRemoved() throws Exception {
        app = startApp();
        String email = newEmail("j24");
        register(email);
        logIn(email);
        openAccount();
        assertEquals(View.VISIBLE, view(R.id.coupon_layout).getVisibility());
        click(R.id.add_coupon);
        Dialog couponDialog = ShadowDialog.getLatestDialog();
        ((EditText) couponDialog.findViewById(R.id.coupon_edit_text)).setText(" ZEN-2024 ");
        // The toast count is taken before the click, so the wait ends on the refusal toast rather
        // than on an earlier one.
        int shown = ShadowToast.shownToastCount();
        couponDialog.findViewById(R.id.coupon_validate_button).performClick();
        assertTrue(AppDriver.runUntil(() -> ShadowToast.shownToastCount() > shown, 15000));
        assertEquals(app.getString(R.string.account_screen_coupn_section_invalid_coupon), ShadowToast.getTextOfLatestToast());
        // A refused coupon leaves the HAS_COUPON flag unwritten.
        assertEquals("", AppUtils.getStringValueFromDefaultSharedPreferences(app, "HAS_COUPON"));
        assertEquals(View.VISIBLE, view(R.id.add_coupon).getVisibility());

        // Only the test can hold a coupon: it is stored as the app stores a valid reply.
        storeCoupon();
        // Leaving and reopening the account screen makes it read the stored preferences again.
        app.findViewById(R.id.back_btn).performClick();
        openAccount();
        assertEquals("ZEN-2024", text(R.id.coupon_text));
        // Only the date part of the stored value is shown, reformatted as dd/MM/yyyy; the time
        // after it does not appear.
        assertEquals(app.getString(R.string.account_screen_coupn_section_expire_date, VALID_UNTIL.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))), text(R.id.coupon_status));
        AlertDialog confirm = dialogAfter(R.id.remove_coupon);
        assertEquals(app.getString(R.string.account_screen_coupn_section_confirm_delete_coupon), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(200);
        for (String key : COUPON_KEYS) {
            assertEquals(key, "", AppUtils.getStringValueFromDefaultSharedPreferences(app, key));
        }
        assertEquals(View.VISIBLE, view(R.id.add_coupon).getVisibility());
        // After removal the coupon details are gone, and the add button opens the same input
        // dialog again.
        assertEquals(View.GONE, view(R.id.coupon_info_layout).getVisibility());
        click(R.id.add_coupon);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.coupon_edit_text));
    }

    private void openAccount() throws Exception {
        app.findViewById(R.id.user_img_btn).performClick();
        AppDriver.settle(200);
        // The assertion fails at once if the user button pushed some other screen.
        assertTrue(top() instanceof UserAccountFragment);
    }

    /** The four preferences UserAccountFragment writes after a valid coupon reply. */
    private void storeCoupon() {
        CouponSubscription coupon = new CouponSubscription();
        coupon.setActiveSubscription(true);
        coupon.setCouponId("ZEN-2024");
        // LocalDate.toString gives yyyy-MM-dd, so the stored value reads as that date followed by
        // " 10:00:00".
        coupon.setSubscriptionValidUntil(VALID_UNTIL + " 10:00:00");
        // The subscription object is saved through AppUtils.save under ACTIVE_SUBSCRIPTION; the
        // other three keys hold plain strings.
        AppUtils.save(app, "ACTIVE_SUBSCRIPTION", coupon);
        AppUtils.saveStringToDefaultSharedPreferences(app, "HAS_COUPON", "1");
        AppUtils.saveStringToDefaultSharedPreferences(app, "COUPON_ID", "ZEN-2024");
        AppUtils.saveStringToDefaultSharedPreferences(app, "COUPON_VALID_DATE", VALID_UNTIL + " 10:00:00");
    }
}
