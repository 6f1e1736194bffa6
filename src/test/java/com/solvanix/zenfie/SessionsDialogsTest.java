/*
 * Tests the dialogs around the Sessions tab: the rating after a session and its offline queue, the
 * rate button, the preferred-session star, locked phases with billing and subscription, the lock
 * rule in SubscriptionManager, and the share menu. Each test starts the app through the
 * SessionsTestBase helpers, picks a group, a phase and a session, and then acts on the dialog that
 * appears. Work that reaches the backend runs asynchronously. Those results are therefore polled
 * with AppDriver.runUntil for up to ten seconds instead of being read at once.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.fragments.SubscriptionFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.model.CouponSubscription;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.ui.RateDialog;
import com.solvanix.zenfie.ui.ShowLockPhaseDialog;
import com.solvanix.zenfie.utils.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SessionsDialogsTest extends SessionsTestBase {

    /** J10: after a session, the rating chosen in RateDialog is stored and the backend lists it. */
    @Test
    public void rateAfterSession() throws Exception {
        // Five-second sessions let advance(6000) after play run past the end, which brings up the
        // rating dialog.
        playedSources(5000);
        long user = logIn();
        openSessions();
        pickGroup(0);
        pickPhase(1);
        pressPlay();
        advance(6000);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateDialog && rate.isShowing());
        // The good choice stores a rating of 4 and closes the dialog.
        rate.findViewById(R.id.good_textview).performClick();
        assertFalse(rate.isShowing());
        assertEquals(4, SQLDataSourceHelper.getInstance(app).findAllRates().get(0).getRating());
        // The upload is asynchronous, so the backend's evaluation list is polled until session 1
        // of phase 102 appears with rating 4.
        assertTrue(AppDriver.runUntil(() -> backendSays("evaluations/get_evaluations/?", user)
                .contains("{\"session\":1,\"phase\":102,\"rating\":4"), 10000));

        // Rated in flight mode: the rating waits through a start that cannot reach the backend, the next start sends it.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // The dialog is built directly for session 2 of phase 102, as the later backend check
        // shows.
        new RateDialog(app, 2, 102, null).show();
        // The poor choice stores a rating of 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.poor_textview).performClick();
        // A start while airplane mode is still on cannot send, so exactly one rating stays in the
        // offline table.
        reopenSessions();
        assertEquals(1, SQLDataSourceHelper.getInstance(app).findOfflineRates().size());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // The first start after airplane mode is cleared is the one that sends the queued rating.
        reopenSessions();
        assertTrue(AppDriver.runUntil(() -> backendSays("evaluations/get_evaluations/?", user)
                .contains("{\"session\":2,\"phase\":102,\"rating\":2"), 10000));
    }

    /** The rate button rates the session playing by its number in the phase (getSessionOrder), here 3; its "Rate the app" asks at once. */
    @Test
    public void rateButtonRatesTheSessionByItsNumber() throws Exception {
        // Sixty-second sessions keep the third session playing for the whole test, so only the
        // rate button opens a rating dialog.
        playedSources(60000);
        long user = logIn();
        openSessions();
        pickGroup(0);
        pickPhase(1);
        // Two next clicks move from the first session to the third, which is why the stored
        // session id is 3.
        click(R.id.next_img_btn);
        click(R.id.next_img_btn);
        pressPlay();
        click(R.id.rate_button);
        Dialog rate = ShadowDialog.getLatestDialog();
        // Rate the app opens its prompt at once, and the rating dialog stays usable underneath it.
        rate.findViewById(R.id.rate_app).performClick();
        assertEquals("Rate this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The great choice stores a rating of 5.
        rate.findViewById(R.id.great_textview).performClick();
        assertEquals(3, SQLDataSourceHelper.getInstance(app).findAllRates().get(0).getSessionId());
        assertTrue(AppDriver.runUntil(() -> backendSays("evaluations/get_evaluations/?", user)
                .contains("{\"session\":3,\"phase\":102,\"rating\":5"), 10000));
    }

    /** J11: the star toggles the session's preference on the backend and in the phase list. */
    @Test
    public void preferredSession() throws Exception {
        // Logging in comes first, because logged out the star shows only an alert.
        long user = logIn();
        openSessions();
        pickGroup(0);
        pickPhase(1);
        // The second session is selected, so the backend lists session 2 under phase 102.
        click(R.id.next_img_btn);
        ImageView star = carousel().getSelectedView().findViewById(R.id.session_lock);
        star.performClick();
        // The filled star shows at once, before the backend answers.
        assertEquals(R.drawable.rate_fill_icon, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertTrue(AppDriver.runUntil(() -> backendSays("get_preferred_sessions/?", user).contains("\"102\":[\"2\"]"), 10000));
        // The short settle lets the phase list redraw its icon for the preferred session.
        AppDriver.settle(300);
        assertEquals(R.drawable.rate_fill_icon, phaseIcon(1));
        star.performClick();
        assertEquals(R.drawable.rate_empty_icon, shadowOf(star.getDrawable()).getCreatedFromResId());
        // Removing the only preferred session drops phase 102 from the backend's list entirely.
        assertTrue(AppDriver.runUntil(() -> !backendSays("get_preferred_sessions/?", user).contains("\"102\""), 10000));
        AppDriver.settle(300);
        assertEquals(R.drawable.rate_empty_icon, phaseIcon(1));
    }

    /** J11: logged out, the star only says that preferred sessions need an account. */
    @Test
    public void preferredSessionNeedsLogIn() throws Exception {
        // There is no logIn here, and the first group's selected session is enough to reach the
        // star.
        openSessions();
        pickGroup(0);
        carousel().getSelectedView().findViewById(R.id.session_lock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.PREFERRE_SESSION_DISABLED_ALERT_MESSAGE), text(dialog.findViewById(android.R.id.content), R.id.general_dialog_message));
    }

    /** J12: phase 3 is locked: buy, restore and subscribe reach billing, which answers unpaid. */
    @Test
    public void lockedPhase() throws Exception {
        openSessions();
        pickGroup(1);
        // The first phase of the second group is for sale and shows its lock icon.
        assertEquals("Approfondir", text(R.id.phase_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock_img).getVisibility());
        // Play on a locked phase opens ShowLockPhaseDialog instead of starting the service.
        pressPlayButton();
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock instanceof ShowLockPhaseDialog && lock.isShowing());
        // Buy hands over to billing, which answers unpaid here, so the dialog closes and the lock
        // stays.
        lock.findViewById(R.id.show_lock_phase_buy).performClick();
        AppDriver.settle(500);
        assertFalse(lock.isShowing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock_img).getVisibility());
        click(R.id.restore_btn);
        // Restore finds no purchase and reports that with a toast, which is polled for.
        assertTrue(AppDriver.runUntil(() -> app.getString(R.string.RESTORE_FAILIER_MESSAGE).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock_img).getVisibility());
        pressPlayButton();
        ShadowDialog.getLatestDialog().findViewById(R.id.show_lock_phase_subscripe).performClick();
        AppDriver.settle(500);
        // Subscribe shows SubscriptionFragment as the first child fragment of the Sessions
        // fragment.
        assertTrue(sessions().getChildFragmentManager().getFragments().get(0) instanceof SubscriptionFragment);
    }

    /** A phase for sale stays locked unless billing stored its purchase or a coupon subscription is still valid. */
    @Test
    public void lockDecision() throws Exception {
        app = startApp();
        SubscriptionManager subscriptions = SubscriptionManager.getInstance();
        // Phase 103 is for sale, and phase 101 is free and never locked.
        Phase forSale = SQLDataSourceHelper.getInstance(app).findPhaseById(103);
        assertTrue(subscriptions.phaseShouldBeLocked(app, forSale));
        assertFalse(subscriptions.phaseShouldBeLocked(app, SQLDataSourceHelper.getInstance(app).findPhaseById(101)));
        // A purchase is looked up under the phase's IAP id followed by
        // SubscriptionManager.PURSHASE.
        String purchaseKey = forSale.getIapId() + SubscriptionManager.PURSHASE;
        AppUtils.save(app, purchaseKey, new Purchase("{\"productId\":\"com.zenfie.phase3\",\"purchaseState\":0}", "signature"));
        assertFalse(subscriptions.phaseShouldBeLocked(app, forSale));
        // The purchase is removed, so the coupon checks that follow decide the lock on the coupon
        // alone.
        AppUtils.removeSharedPreferences(app, purchaseKey);
        // A coupon that ended two days ago still leaves the phase locked, and one valid for two
        // more days unlocks it.
        AppUtils.save(app, "ACTIVE_SUBSCRIPTION", couponValidFor(-2));
        assertTrue(subscriptions.phaseShouldBeLocked(app, forSale));
        AppUtils.save(app, "ACTIVE_SUBSCRIPTION", couponValidFor(2));
        assertFalse(subscriptions.phaseShouldBeLocked(app, forSale));
    }

    /** J15: email opens a mail with the share text, Facebook and Twitter go through their stand-ins, rate reaches its prompt. */
    @Test
    public void shareMenu() throws Exception {
        openSessions();
        View share = screen.findViewById(R.id.share_relativeLayout);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.share_email_textview).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, and that inner intent is the
        // one checked.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(app.getString(R.string.share_email_subject), mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // The first Facebook tap only signs in, as its toast says, and the second tap publishes
        // the post.
        menu.findViewById(R.id.share_facebook_textview).performClick();
        AppDriver.settle(100);
        assertEquals(app.getString(R.string.toast_facebook_auth_success), ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.share_facebook_textview).performClick();
        AppDriver.settle(100);
        assertEquals(app.getString(R.string.facebook_post_published), ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.share_twitter_textview).performClick();
        Intent tweet = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The tweet text begins with the share message, and anything after that prefix is not
        // checked.
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.share_message)));
        menu.findViewById(R.id.share_rate_textview).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Rate this app", shadowOf(prompt).getTitle().toString());
    }

    /**
     * Builds a coupon whose end date lies the given number of days from now, formatted in UTC with
     * Locale.US so the digits stay ASCII whatever the default locale. The long constant 86400000L
     * keeps the arithmetic in long: in int arithmetic, 25 days would already overflow past
     * 2147483647. For example, days = -2 gives a date two days in the past.
     */
    private static CouponSubscription couponValidFor(int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        CouponSubscription coupon = new CouponSubscription();
        coupon.setSubscriptionValidUntil(format.format(new Date(System.currentTimeMillis() + days * 86400000L)));
        return coupon;
    }
}
