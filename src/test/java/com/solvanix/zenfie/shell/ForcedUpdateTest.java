/*
 * Checks the forced update flow. The app compares its version, 1.0.0, with the supported versions
 * the backend lists. When any listed version is higher and more than a day has passed since the
 * last check, resuming the activity shows a GeneralDialog, and closing it opens the store. Each
 * case sets the last check time 25 hours back, pauses and resumes the tabs, and then looks at the
 * latest Robolectric dialog.
 */
package com.solvanix.zenfie.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.solvanix.zenfie.AppTest;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.ui.GeneralDialog;
import com.solvanix.zenfie.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ForcedUpdateTest extends AppTest {

    /** J5: a supported version above 1.0.0 brings the update dialog once a day has passed; closing it opens the store. */
    @Test
    public void supportedVersionAboveTheAppsBringsTheUpdateDialogThatOpensTheStore() throws Exception {
        // Set before the app starts, so the app reads this list from the backend.
        backend.setSupportedVersion("(1.0.1)");
        AppTabs app = startApp();
        // Right after start the dialog is not up. It appears only once the stored time of the last
        // check is over a day old.
        assertFalse(updateDialogShown());

        dayPassed(app);
        tabs.pause().resume();
        AppDriver.runUntil(this::updateDialogShown, 5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.general_dialog_button).performClick();

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.solvanix.zenfie", store.getDataString());
        // Closing the dialog also finishes the activity, so the app cannot be used without the
        // update.
        assertTrue(app.isFinishing());
    }

    /** The comparison pads and compares parts as numbers; the update is due when any listed version is above. */
    @Test
    public void updateIsDueOnlyWhenAListedVersionIsAboveTheApps() throws Exception {
        AppTabs app = startApp();
        // Parts are padded and compared as numbers. (1) and (1.0) pad to 1.0.0, which equals the
        // app's version. (0.10) loses to 1 at its first part, 0 < 1.
        String[] notDue = {"(1.0.0)", "(1)", "(1.0)", "(0.9.9)", "(0.10)(0.9)"};
        for (String supported : notDue) {
            assertFalse(supported, updateDialogAfterResume(app, supported));
        }
        // One listed version above is enough. In (0.9)(1.0.10), 1.0.10 beats 1.0.0 at the third
        // part, 10 > 0.
        String[] due = {"(1.0.1)", "(1.1)", "(2)", "(0.9)(1.0.10)"};
        for (String supported : due) {
            assertTrue(supported, updateDialogAfterResume(app, supported));
        }
    }

    private boolean updateDialogAfterResume(AppTabs app, String supported) throws Exception {
        // Clearing the recorded dialogs keeps the previous case's dialog from counting.
        ShadowDialog.reset();
        AppUtils.saveStringToDefaultSharedPreferences(app, "supported_version", supported);
        dayPassed(app);
        tabs.pause().resume();
        // A case that is not due simply lets this wait time out after 1500 ms, and shown is then
        // false.
        AppDriver.runUntil(this::updateDialogShown, 1500);
        boolean shown = updateDialogShown();
        if (shown) {
            // The dialog is dismissed so the next case starts with nothing showing.
            ShadowDialog.getLatestDialog().dismiss();
        }
        return shown;
    }

    private static void dayPassed(AppTabs app) {
        // 25 hours back is safely over one day, so the check runs on the next resume.
        AppUtils.save(app, "SUPPORTED_VERSION_LAST_UPDATE", new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)));
    }

    private boolean updateDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof GeneralDialog && dialog.isShowing();
    }

    @After
    public void restoreBackend() {
        // Puts the backend back to the app's own version, so later tests see no update dialog.
        backend.setSupportedVersion("(1.0.0)");
    }
}
