/*
 * Shows a dialog with five rating labels. A tap on one builds a Rate for the given session and
 * phase, stores and sends it through PhaseManager, and closes the dialog. A sixth label opens the
 * RateThisApp store-rating prompt. Each rating handler hands its Rate to addRateToSession and then
 * calls the overridden dismiss, which tells the optional OnRateDialogListener that the dialog has
 * closed. Failures while saving or sending are logged and do not stop the dialog from closing.
 */
package com.solvanix.zenfie.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kskkbys.rate.RateThisApp;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.listener.OnRateDialogListener;
import com.solvanix.zenfie.model.Rate;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.Date;

// class that create a dialog that to rate user experience with application.
public class RateDialog extends Dialog {

    /**
     * The session and phase the rating belongs to, copied from the constructor. The click handlers
     * read the constructor parameters of the same names, which hold the same values.
     */
    private long sessionId;
    private long phaseId;
    /**
     * Optional; when null, dismiss notifies nobody.
     */
    private OnRateDialogListener onRateDialogListener = null;

    public RateDialog(final Context context, long sessionId, long phaseId, OnRateDialogListener onRateDialogListener) {
        super(context);
        this.sessionId = sessionId;
        this.phaseId = phaseId;
        this.onRateDialogListener = onRateDialogListener;
        // The dialog width is 80% of the screen width, truncated to int, so a 1080 px wide screen
        // gives 864 px. The height wraps the content.
        double width = context.getResources().getDisplayMetrics().widthPixels;
        width *= 0.8;
        // Window features must be requested before setContentView adds content, otherwise Android
        // rejects the request, so this call has to come before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.rate_layout);

        // A transparent window background lets only rate_layout's own drawing show instead of the
        // default dialog frame. Both window calls come after setContentView, so the content
        // already exists.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout((int) width, LinearLayout.LayoutParams.WRAP_CONTENT);

        ((TextView) findViewById(R.id.great_textview)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Rate rate = new Rate();
                    rate.setPhaseId(phaseId);
                    rate.setSessionId(sessionId);
                    // The labels map to ratings from 5 for great down to 1 for very poor. The
                    // other four handlers repeat this block with 4, 3, 2 and 1.
                    rate.setRating(5);
                    rate.setDate(new Date());
                    // addRateToSession catches its own exceptions, so the dismiss below still runs
                    // when saving or sending fails.
                    addRateToSession(context, rate);
                    dismiss();
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });

        ((TextView) findViewById(R.id.good_textview)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Rate rate = new Rate();
                    rate.setPhaseId(phaseId);
                    rate.setSessionId(sessionId);
                    rate.setRating(4);
                    rate.setDate(new Date());
                    addRateToSession(context, rate);
                    dismiss();
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });

        ((TextView) findViewById(R.id.fair_textview)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Rate rate = new Rate();
                    rate.setPhaseId(phaseId);
                    rate.setSessionId(sessionId);
                    rate.setRating(3);
                    rate.setDate(new Date());
                    addRateToSession(context, rate);
                    dismiss();
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });

        ((TextView) findViewById(R.id.poor_textview)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Rate rate = new Rate();
                    rate.setPhaseId(phaseId);
                    rate.setSessionId(sessionId);
                    rate.setRating(2);
                    rate.setDate(new Date());
                    addRateToSession(context, rate);
                    dismiss();
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });

        ((TextView) findViewById(R.id.very_poor_textview)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Rate rate = new Rate();
                    rate.setPhaseId(phaseId);
                    rate.setSessionId(sessionId);
                    rate.setRating(1);
                    rate.setDate(new Date());
                    addRateToSession(context, rate);
                    dismiss();
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });


        ((TextView) findViewById(R.id.rate_app)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the library's store-rating prompt on top of this dialog without dismissing
                // it, so no Rate is stored and the listener is not notified.
                try {
                    // show rating dialog
                    RateThisApp.showRateDialog(getContext());
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
        adjustTextStyle(context);
    }

    /**
     * adjustTextStyle is function that adjust font style and font size of texts of views that are located in RateDialog
     */
    private void adjustTextStyle(Context context) {
        // A single try covers all seven labels, so an exception on one label skips the fonts of
        // every label after it.
        try {
            UIHelper.setShortTextFont(getContext(), ((TextView) findViewById(R.id.rate_app)));
            UIHelper.setShortTextFont(getContext(), ((TextView) findViewById(R.id.very_poor_textview)));
            UIHelper.setShortTextFont(getContext(), ((TextView) findViewById(R.id.poor_textview)));
            UIHelper.setShortTextFont(getContext(), ((TextView) findViewById(R.id.fair_textview)));
            UIHelper.setShortTextFont(getContext(), ((TextView) findViewById(R.id.good_textview)));
            UIHelper.setShortTextFont(getContext(), ((TextView) findViewById(R.id.rate_dialog_title)));
            UIHelper.setShortTextFont(getContext(), ((TextView) findViewById(R.id.great_textview)));
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Calls rateSession first and sendSessionRate second on the PhaseManager singleton. If
     * rateSession throws, the send is skipped and the exception is only logged, never passed to
     * the caller.
     */
    private void addRateToSession(Context context, Rate rate) {
        try {
            PhaseManager.getInstance().rateSession(context, rate);
            PhaseManager.getInstance().sendSessionRate(context, rate);
            
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }


    }

    @Override
    public void dismiss() {
        // super.dismiss runs first, so the dialog is already closing when the listener hears about
        // it. Every call to dismiss reaches the listener, including the one each rating handler
        // makes.
        super.dismiss();
        if (onRateDialogListener != null) {
            onRateDialogListener.onRateDialogDismiss();
        }
    }
}
