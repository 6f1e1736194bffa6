/*
 * Presents a locked phase with options to buy it alone, subscribe, restore earlier purchases or
 * close, sizing itself to 80% of the screen width. Buy and subscribe close the dialog and hand
 * control back to the SessionFragment that opened it; the buy path also logs a tracking event.
 * Restore keeps the dialog open and shows a progress dialog on the hosting AppTabs activity. It
 * then asks SubscriptionManager to re-query billing products for every stored phase and reports
 * the outcome in a toast from the query's callback.
 */
package com.solvanix.zenfie.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.business.AppsflyerEvent;
import com.solvanix.zenfie.business.QueryInBillingProductsFinishedListener;
import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.business.TrackingManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.fragments.SessionFragment;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

// This class make a dialog that appeared to user and contain buy, subscribe and restore buttoms.
public class ShowLockPhaseDialog extends Dialog {

    /**
     * Receives the buy and subscribe choices and supplies the activity used for the restore
     * progress dialog.
     */
    private SessionFragment parentFragment;

    public ShowLockPhaseDialog(final Context context, final Phase selectedPhase, SessionFragment fragment) {
        super(context);
        this.parentFragment = fragment;
        // Must come before setContentView, which is why the width and window setup follow it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.show_lock_phase_dialog);

        double width = context.getResources().getDisplayMetrics().widthPixels;
        width *= 0.8;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout((int) width, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView buyButton = (TextView) findViewById(R.id.show_lock_phase_buy);
        final TextView subscribeButton = (TextView) findViewById(R.id.show_lock_phase_subscripe);
        View buyView = (View) findViewById(R.id.buy_view);

        // Only phases sold individually show the buy label and buy_view. Otherwise both are GONE,
        // so the click listener set below cannot fire.
        if (selectedPhase.isSoldIndividual()) {
            buyButton.setVisibility(View.VISIBLE);
            buyView.setVisibility(View.VISIBLE);
            // The label is HTML: title, subtitle and the price from SubscriptionManager joined by
            // commas, then the localized buy word in bold. fromHtml turns the b tags into bold
            // styling.
            String buyTitle = selectedPhase.getTitle() + ", " + selectedPhase.getSubTitle() + ", " + SubscriptionManager.getInstance().getSukPrice(context, selectedPhase) + ", " + "\n<b>" + context.getString(R.string.buy_str) + "</b>";
            buyButton.setText(Html.fromHtml(buyTitle));
        } else {
            buyButton.setVisibility(View.GONE);
            buyView.setVisibility(View.GONE);
        }

        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    // The dialog closes before the event is logged and the fragment is told, so a
                    // failure in either step still leaves it closed.
                    dismiss();

                    TrackingManager.getInstance().logTrackEvent(AppsflyerEvent.EVENT_CLICK_BUY, context, null);

                    parentFragment.onBuyButtonClicked();
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });


        String subText = SubscriptionManager.getInstance().getYearlySubscriptionPrice(context);
        // The subscribe text is the two localized strings with the yearly price from
        // SubscriptionManager placed between them.
        subscribeButton.setText(context.getString(R.string.SUBSCRIPTION_SESSION_OR_FILES) +
                subText + context.getString(R.string.SUBSCRIPTION_SCREEN_SUBSCRIPTION_TEXT_PER_MONTH));

        subscribeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                    if (selectedPhase != null) {
                        parentFragment.onSubscribeButtonClicked();
                    }
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });

        TextView notNowButton = (TextView) findViewById(R.id.show_lock_phase_notnow);
        notNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView restoreButton = (TextView) findViewById(R.id.show_lock_phase_restore);
        restoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Without a connection nothing else happens here: the dialog stays open and no
                    // progress dialog is shown.
                    if (AppUtils.isConnectingToNetwork(context, true)) {
                        ((AppTabs) parentFragment.getActivity()).showProgressDialog(context.getString(R.string.restore_str));
                        // Both callbacks cast the fragment's activity to AppTabs, so the fragment
                        // must be hosted by AppTabs. The query covers all phases read through
                        // SQLDataSourceHelper.
                        SubscriptionManager.getInstance().retrieveInAppBillingProducts(context, new QueryInBillingProductsFinishedListener() {

                            @Override
                            public void onQueryInBillingProductsFinished(Boolean res) {
                                try {
                                    ((AppTabs) parentFragment.getActivity()).hideProgressDialog();
                                    // res chooses the toast: true shows the success message and
                                    // false the failure message. The failed callback below always
                                    // shows the failure message.
                                    String text = res ? context.getString(R.string.RESTORE_SUCCESS_MESSAGE) : context.getString(R.string.RESTORE_FAILIER_MESSAGE);
                                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onQueryInBillingProductsFailed() {
                                try {
                                    ((AppTabs) parentFragment.getActivity()).hideProgressDialog();
                                    Toast.makeText(context, context.getString(R.string.RESTORE_FAILIER_MESSAGE), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, SQLDataSourceHelper.getInstance(context).findAllPhases());
                    }
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });


        // Fonts are applied last, after text and visibility are set. The buy label gets its font
        // even when hidden.
        UIHelper.setLongtTextFont(context, buyButton);
        UIHelper.setNavigationBarTitleTextFont(getContext(), subscribeButton);
        UIHelper.setLongtTextFont(getContext(), restoreButton);
        UIHelper.setNavigationBarTitleTextFont(getContext(), notNowButton);
        UIHelper.setShortTextFont(getContext(), ((TextView) findViewById(R.id.show_lock_phase_title)));
    }
}
