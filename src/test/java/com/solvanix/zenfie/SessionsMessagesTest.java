/*
 * Tests the two messages the Sessions tab shows on later visits: the backend's flash message popup
 * and the newsletter prompt. It also tests PhaseManager storing a newer flash from the application
 * info. A visit is one reopenSessions, which destroys the app and starts it again, so only stored
 * state carries from one visit to the next. On the first visit nothing shows, on the second the
 * flash shows, and on the third the newsletter prompt shows. Whether a message appeared is judged
 * by whether the latest popup or dialog is a new one.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.Flash;
import com.solvanix.zenfie.ui.SubscriptionNewsLetterDialog;
import com.solvanix.zenfie.utils.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SessionsMessagesTest extends SessionsTestBase {

    /** J14: from the second visit on, the backend's flash message shows in its popup, once. */
    @Test
    public void flashMessageShowsOnce() throws Exception {
        openSessions();
        pickGroup(0);
        // The first visit shows no popup at all.
        assertNull(latestPopup());
        reopenSessions();
        pickGroup(0);
        PopupWindow flash = latestPopup();
        assertTrue(flash.isShowing());
        WebView message = flash.getContentView().findViewById(R.id.flash_meesage);
        // The message is loaded into the WebView as HTML data, and the check only looks for a
        // substring of it.
        assertTrue(shadowOf(message).getLastLoadDataWithBaseURL().data.contains("Nouvelle phase disponible"));
        flash.getContentView().findViewById(R.id.flash_close).performClick();
        assertFalse(flash.isShowing());
        reopenSessions();
        pickGroup(0);
        // The latest popup is still the closed one, so no new popup was created: the flash shows
        // only once.
        assertSame(flash, latestPopup());
    }

    /** A newer flash in the application info is saved as the flash itself, for the Sessions tab to show. */
    @Test
    public void applicationInfoSavesItsNewerFlash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A stored flashId of 6 makes the backend's flash 7 count as newer.
        AppUtils.save(context, "flashId", 6);
        // A one-element array lets the anonymous listener set a flag that the lambda below can
        // read.
        boolean[] done = new boolean[1];
        PhaseManager.getInstance().getApplicationInfo(context, new ResponseListener() {
            @Override
            public void onResponseSucceed(Object object) {
                done[0] = true;
            }

            @Override
            public void onResponseFailure(Exception exception) {
                done[0] = true;
            }
        });
        // The wait needs both a callback and a non-empty saved flashObject, because the save may
        // land after the response.
        assertTrue(AppDriver.runUntil(() -> done[0] && !"".equals(AppUtils.getStringValueFromDefaultSharedPreferences(context, "flashObject")), 20000));
        Flash flash = PhaseManager.getInstance().getSavedFlashMessage(context);
        assertEquals(7, flash.getId());
        assertTrue(flash.getMessage().contains("Nouvelle phase disponible"));
    }

    /** J13: the newsletter prompt checks the name and the email, then the backend records the subscription. */
    @Test
    public void newsletter() throws Exception {
        Dialog prompt = newsletterPrompt();
        EditText name = prompt.findViewById(R.id.sub_uname);
        EditText email = prompt.findViewById(R.id.sub_e_mail);
        // With both fields empty, the missing name is reported first.
        prompt.findViewById(R.id.subscribe).performClick();
        assertEquals(app.getString(R.string.NEWSLETTER_USERNAME_IS_REQUIRED), ShadowToast.getTextOfLatestToast());
        name.setText("Ana Maria");
        // An address without a domain suffix gets the wrong-format toast.
        email.setText("ana@example");
        prompt.findViewById(R.id.subscribe).performClick();
        assertEquals(app.getString(R.string.EMAIL_WRONG_FORMAT), ShadowToast.getTextOfLatestToast());
        // nanoTime makes the address unique on each run, so the backend lookup finds this
        // subscription and no earlier one.
        String address = "ana" + System.nanoTime() + "@example.com";
        email.setText(address);
        prompt.findViewById(R.id.subscribe).performClick();
        // The prompt closes only once the subscription went through, which is polled because it is
        // asynchronous.
        assertTrue(AppDriver.runUntil(() -> !prompt.isShowing(), 10000));
        assertEquals("Ana Maria", backend.newsletterName(address));
    }

    /** "Not now" postpones the newsletter prompt by 14 days: the next visit does not show it. */
    @Test
    public void newsletterPostponed() throws Exception {
        Dialog prompt = newsletterPrompt();
        prompt.findViewById(R.id.dismis).performClick();
        long postponedTo = app.getSharedPreferences("ZenfieApplicationPrefs", Context.MODE_PRIVATE).getLong("SubscriptionTime", 0);
        // 14 days are 14 * 86400000 ms, and the check allows one minute either way for the time
        // the test takes.
        assertEquals(System.currentTimeMillis() + 14 * 86400000L, postponedTo, 60000);
        reopenSessions();
        pickGroup(0);
        // The same dialog is still the latest, so the next visit opened no new prompt.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    /** The third visit: the flash was shown on the second, so the newsletter prompt comes instead. */
    private Dialog newsletterPrompt() throws Exception {
        // openSessions is the first visit, and each reopenSessions after it is one more, making
        // this the third.
        openSessions();
        reopenSessions();
        pickGroup(0);
        reopenSessions();
        pickGroup(0);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof SubscriptionNewsLetterDialog && prompt.isShowing());
        return prompt;
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
