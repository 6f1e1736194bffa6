/*
 * Builds the subscription purchase screen: it inflates the layout, fills the monthly and yearly
 * price and label views from SubscriptionManager, and attaches click handlers that start a
 * purchase, open the subtitle link, show the restore info dialog or re-query the billing products.
 * Every handler that can change subscription state ends by calling updateUI. updateUI checks the
 * active subscriptions, sets the status text and disables the buttons through disableButton.
 * updateUI and disableButton read the view fields assigned in onCreateView, so they may only run
 * after that method has assigned them. The toolbar is rebuilt on creation and again each time the
 * fragment is shown after being hidden.
 */
package com.solvanix.zenfie.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.business.AppsflyerEvent;
import com.solvanix.zenfie.business.QueryInBillingProductsFinishedListener;
import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.business.TrackingManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.listener.PurchaseListener;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

/**
 * Fragment that shows the Subscription View so the user can purchase a subscription
 */

public class SubscriptionFragment extends CustomFragment {

    /**
     * Restore button. disableButton disables it while any subscription is active. updateUI enables
     * it again only in the no-subscription branch.
     */
    private TextView restoreTextView;

    /**
     * The root View
     */
    private View view;

    /**
     * The toolbar manager
     */
    private ToolbarManager tbm;

    /**
     * The Text View that will show the yearly Subscription Price
     */
    private TextView yearlySubscriptionPriceView;

    /**
     * The Text View that will show the monthly Subscription Price
     */
    private TextView monthlySubscriptionPriceView;

    /**
     * The Text View that will show the Text yearly Subscription
     */
    private TextView yearlySubscriptionTextView;

    /**
     * The Text View that will show the monthly Subscription Text
     */
    private TextView monthlySubscriptionTextView;
    /**
     * Info icon next to the restore button. Tapping it opens a dialog anchored to the icon.
     */
    private ImageView restoreInfoImageView;

    /**
     * Flag that tell us if the click is out side the button Area
     */
    boolean clickOutSide = true;

    /**
     * Called when this fragment is visible
     * it called only the first time that fragment load
     *
     * @param inflater  is a layout inflater since a fragment don't have any layout inflater
     * @param container is the container for this fragment, in case we use it
     * @param savedInstanceState contain the restore data from {@link #onSaveInstanceState(Bundle)}
     * @return the view after setup it
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // All setup runs inside one try. If any step throws, the exception is logged and the view
        // from the superclass is returned instead of this layout.
        try {
            tbm = ToolbarManager.getInstance();
            // Runs before inflation because it touches only the shared toolbar. It has an effect
            // only when this fragment is on top of the stack.
            updateToolbarSubscribeScreen();
            view = inflater.inflate(R.layout.activity_subscription, container, false);

            //add subtitle in subscription that opens the subscription subtitle link
            boolean showSubTitle = AppUtils.getValueFromDefaultSharedPreferences(getContext(), "show_subscription_subtitle", Boolean.class);
            // The subtitle is shown only when the shared preference flag read above is true. GONE
            // also removes the space it would take up.
            final TextView subtitle = (TextView) view
                    .findViewById(R.id.subscription_subtitle);
            subtitle.setVisibility(showSubTitle ? View.VISIBLE : View.GONE);
            UIHelper.setButtonTitleTextFont(getActivity(), subtitle);

            restoreTextView= (TextView) view.findViewById(R.id.restore_rounded_text_view);
            UIHelper.setButtonTitleTextFont(getActivity(),restoreTextView);

            subtitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Opens the link stored in a string resource with an ACTION_VIEW intent, so
                    // the system picks the app that handles it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.subscription_screen_subtitle_link)));
                    startActivity(intent);

                }
            });



            restoreTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        // The restore query starts only when the network check returns true.
                        // Otherwise the tap does nothing more here.
                        if (AppUtils.isConnectingToNetwork(getActivity(), true)) {
                            ((AppTabs) getActivity()).showProgressDialog(getString(R.string.restore_str));

                            // Re-queries the billing products for all phases read from the local
                            // SQL data source. The listener reports the outcome, and the progress
                            // dialog shown above stays up until one of its callbacks hides it.
                            SubscriptionManager.getInstance().retrieveInAppBillingProducts(getActivity(),new QueryInBillingProductsFinishedListener() {

                                @Override
                                public void onQueryInBillingProductsFinished(Boolean result) {
                                    try {
                                        ((AppTabs) getActivity()).hideProgressDialog();
                                        // Refreshes the screen before the toast, so a restored
                                        // subscription greys out the buttons at once. Result true
                                        // shows the success message and false the failure message.
                                        // A null Boolean would throw on unboxing inside this try,
                                        // so no toast would appear.
                                        updateUI();
                                        Toast.makeText(getActivity(), result?getString(R.string.RESTORE_SUCCESS_MESSAGE):getString(R.string.RESTORE_FAILIER_MESSAGE), Toast.LENGTH_LONG).show();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onQueryInBillingProductsFailed() {
                                    try {
                                        ((AppTabs) getActivity()).hideProgressDialog();
                                        // Unlike the success path, the toast is shown before
                                        // updateUI. updateUI still runs, so the screen reflects
                                        // whatever state the manager now holds.
                                        Toast.makeText(getActivity(), getString(R.string.RESTORE_FAILIER_MESSAGE), Toast.LENGTH_LONG).show();
                                        updateUI();
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                    
                                }
                            },SQLDataSourceHelper.getInstance(getActivity())
                                    .findAllPhases());
                        }
                    } catch (Exception exception) {
                        AppUtils.logHandledException(exception);
                    }
                }
            });

            // The resource id is spelled restor_info_img_sub in the layout and is used as it
            // stands.
            restoreInfoImageView = (ImageView) view.findViewById(R.id.restor_info_img_sub);

            restoreInfoImageView.setOnClickListener(new View.OnClickListener() {


                public void onClick(View v) {
                    try {
                        UIHelper.showRestoreInfoDialog(getActivity(), v, getActivity().getResources().getString(R.string.RESTORE_INFO_TEXT));

                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }

                }
            });

            // The remaining static texts only get fonts here. Short and long texts use different
            // helpers.
            TextView firstText = (TextView) view.findViewById(R.id.first_text);
            UIHelper.setShortTextFont(getActivity(), firstText);

            TextView hintMessageText = (TextView) view.findViewById(R.id.hinit);
            UIHelper.setLongtTextFont(getActivity(), hintMessageText);

            TextView secondText = (TextView) view.findViewById(R.id.sec_text);
            // fourth_text is later reused by updateUI as the subscription status line, so its text
            // is set there and not here.
            TextView fourthText = (TextView) view.findViewById(R.id.fourth_text);
            UIHelper.setLongtTextFont(getActivity(), secondText);
            UIHelper.setShortTextFont(getActivity(), fourthText);

            monthlySubscriptionPriceView = (TextView) view
                    .findViewById(R.id.subscribe_monthly_price);
            // The label is the monthly price followed by the per-month suffix resource, then
            // uppercased. For example, a price of "4.99" with a suffix of "/month" would display
            // as "4.99/MONTH".
            monthlySubscriptionPriceView
                    .setText((SubscriptionManager.getInstance()
                            .getMonthlySubscriptionPrice(getActivity()) + getString(R.string.SUBSCRIPTION_SCREEN_SUBSCRIPTION_TEXT_PER_MONTH))
                            .toUpperCase());
            UIHelper.setButtonTitleTextFont(getActivity(),
                    monthlySubscriptionPriceView);

            monthlySubscriptionTextView = (TextView) view
                    .findViewById(R.id.subscribe_monthly_text);
            monthlySubscriptionTextView
                    .setText(getString(R.string.SUBSCRIPTION_SCREEN_SUBSCRIPTION_TEXT_MONTHLY).toUpperCase());
            UIHelper.setButtonTitleTextFont(getActivity(),
                    monthlySubscriptionTextView);

            // One listener instance is shared by the monthly price view and the monthly text view,
            // so a tap on either one starts the same purchase.
            View.OnClickListener onMonthlyListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (AppUtils.isConnectingToNetwork(getActivity(), true)) {

                            // The click event is logged before the purchase starts, so it is
                            // recorded whatever the purchase outcome. The second argument true
                            // passed to purshaseItem is forwarded unchanged.
                            TrackingManager.getInstance().logTrackEvent(
                                    AppsflyerEvent.EVENT_CLICK_MONTHLY_SUBSCRIBE, getActivity(),
                                    null);

                            // buy monthly subscription
                            SubscriptionManager.getInstance().purshaseItem(
                                    getActivity(),
                                    true,
                                    SubscriptionManager.getInstance()
                                            .getActiveMonthlySubscriptionKey(getContext()),
                                    new PurchaseListener() {

                                        // Called when the purchase flow finishes. It refreshes
                                        // this screen and tells the fragment manager, with true,
                                        // that content has changed so other screens can react.
                                        @Override
                                        public void onPurshaseFinished() {

                                            try {
                                                updateUI();
                                                ZenfieFragmentManager.getInstance()
                                                        .notifyContentHasBeenChanged(true);
                                            } catch (Exception e) {
                                                AppUtils.logHandledException(e);
                                            }
                                        }

                                        // Logged only through the success callback, separately
                                        // from the click event, so tracking can tell clicks apart
                                        // from completed subscriptions.
                                        @Override
                                        public void onPurshaseFinishedSuccessful() {
                                            TrackingManager
                                                    .getInstance()
                                                    .logTrackEvent(
                                                            AppsflyerEvent.EVENT_CLICK_MONTHLY_SUBSCRIB_AND_SUBSCRIBE,
                                                            getActivity(), null);

                                        }
                                    });

                        }
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            };

            // Mirrors the monthly listener but uses the active yearly subscription key and the
            // yearly tracking events.
            View.OnClickListener onYearlyListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (AppUtils.isConnectingToNetwork(getActivity(), true)) {

                            TrackingManager.getInstance().logTrackEvent(
                                    AppsflyerEvent.EVENT_CLICK_YEARLY_SUBSCRIBE, getActivity(),
                                    null);

                            // buy yearly subscription
                            SubscriptionManager.getInstance().purshaseItem(
                                    getActivity(),
                                    true,
                                    SubscriptionManager.getInstance()
                                            .getActiveYearlySubscriptionKey(getContext()),
                                    new PurchaseListener() {

                                        @Override
                                        public void onPurshaseFinished() {
                                            try {
                                                updateUI();
                                                ZenfieFragmentManager.getInstance()
                                                        .notifyContentHasBeenChanged(true);
                                            } catch (Exception e) {
                                                AppUtils.logHandledException(e);
                                            }
                                        }

                                        @Override
                                        public void onPurshaseFinishedSuccessful() {
                                            TrackingManager
                                                    .getInstance()
                                                    .logTrackEvent(
                                                            AppsflyerEvent.EVENT_CLICK_YEARLY_SUBSCRIB_AND_SUBSCRIBE,
                                                            getActivity(), null);
                                        }
                                    });

                        }
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            };

            // Listeners are attached here, but disableButton may disable these views later, after
            // which taps no longer start a purchase.
            monthlySubscriptionPriceView.setOnClickListener(onMonthlyListener);
            monthlySubscriptionTextView.setOnClickListener(onMonthlyListener);

            yearlySubscriptionPriceView = (TextView) view
                    .findViewById(R.id.subscribe_yearly_price);
            // Built like the monthly label: the yearly price from the manager plus the same
            // per-month suffix resource, uppercased on the next line.
            String priceWithCurrency = SubscriptionManager.getInstance()
                    .getYearlySubscriptionPrice(getActivity())
                    + getString(R.string.SUBSCRIPTION_SCREEN_SUBSCRIPTION_TEXT_PER_MONTH);
            yearlySubscriptionPriceView.setText(priceWithCurrency.toUpperCase());
            // The yearly views use the navigation-bar title font, while the monthly views use the
            // button title font, so the two options look different.
            UIHelper.setNavigationBarTitleTextFont(getActivity(),
                    yearlySubscriptionPriceView);

            yearlySubscriptionTextView = (TextView) view.findViewById(R.id.subscribe_yearly_text);
            yearlySubscriptionTextView.setText(getString(R.string.YERALY_SUBSCRIPTION).toUpperCase());
            UIHelper.setNavigationBarTitleTextFont(getActivity(),
                    yearlySubscriptionTextView);

            yearlySubscriptionPriceView.setOnClickListener(onYearlyListener);
            yearlySubscriptionTextView.setOnClickListener(onYearlyListener);

            // Must run last, because updateUI and disableButton dereference every view field
            // assigned above.
            updateUI();
            return view;
        } catch (Exception e) {
            AppUtils.logHandledException(e);
            return super.onCreateView(inflater, container, savedInstanceState);
        }

    }

    /**
     * Runs after the view is created and requests the billing products again, with a null
     * listener. No callback fires from this call, so the screen is not refreshed by it directly.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            SubscriptionManager.getInstance().retrieveInAppBillingProducts(getActivity(),null,
                    SQLDataSourceHelper.getInstance(getActivity())
                            .findAllPhases());
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Update the UI depending on the active subscription
     */
    private void updateUI() {

        try {
            // Reuses the fourth_text view as the status line that names the active subscription.
            TextView noActiveSubscriptionView = (TextView) view
                    .findViewById(R.id.fourth_text);

            // The checks run in order: yearly, then monthly, then coupon. If several subscriptions
            // are active, only the first match sets the message. Each matching branch disables the
            // buttons.
            if (SubscriptionManager.getInstance().hasActiveYearlySubscription(getActivity())) {

                noActiveSubscriptionView
                        .setText(R.string.SUBSCRIPTION_SCREEN_HAS_ACTIVE_YEARLY_SUBSCRIPTION);
                disableButton();
            } else if (SubscriptionManager.getInstance().hasActiveMontlySubscription(getActivity())) {
                noActiveSubscriptionView
                        .setText(R.string.SUBSCRIPTION_SCREEN_HAS_ACTIVE_MONTLY_SUBSCRIPTION);
                disableButton();

            } else if (SubscriptionManager.getInstance().hasActiveCouponSubscription(getActivity())){
                noActiveSubscriptionView
                        .setText(R.string.SUBSCRIPTION_SCREEN_HAS_ACTIVE_SUBSCRIPTION);
                disableButton();

            } else {

                noActiveSubscriptionView
                        .setText(R.string.SUBSCRIPTION_SCREEN_NO_ACTIVE_SUBSCRIPTION);
                // The no-subscription branch restores the white text and enables the restore
                // button only. It does not reset the background drawable set by disableButton.
                restoreTextView.setTextColor(getResources().getColor(R.color.white));
                restoreTextView.setEnabled(true);
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }

    }

    /**
     * disable buttons in case user has an active subscription and change their background and
     * text color
     */
    public void disableButton(){
        try {
            // Gives the restore button the disabled text color and background and makes it ignore
            // taps.
            restoreTextView.setTextColor(getResources().getColor(R.color.subscription_screen_restore_button_disable_state_text_color));
            restoreTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.subscription_screen_restore_button_disable_state));
            restoreTextView.setEnabled(false);
            // Greys out and disables both subscribe options, covering the text and the price
            // views, so neither purchase listener can be triggered.
            monthlySubscriptionTextView.setTextColor(getResources().getColor(R.color.subscription_screen_subscribe_button_disable_state_text_color));
            monthlySubscriptionTextView.setEnabled(false);
            ImageView subscribe_monthly_layout_icon = (ImageView) view.findViewById(R.id.subscribe_monthly_layout_icon);
            // An alpha of 0.25F draws the icons and dotted separators at a quarter of full
            // opacity, which marks them visually as inactive.
            subscribe_monthly_layout_icon.setAlpha(0.25F);
            View subscribe_monthly_dotted = view.findViewById(R.id.subscribe_monthly_dotted);
            subscribe_monthly_dotted.setAlpha(0.25F);
            monthlySubscriptionPriceView.setTextColor(getResources().getColor(R.color.subscription_screen_subscribe_button_disable_state_text_color));
            monthlySubscriptionPriceView.setEnabled(false);
            yearlySubscriptionTextView.setTextColor(getResources().getColor(R.color.subscription_screen_subscribe_button_disable_state_text_color));
            yearlySubscriptionTextView.setEnabled(false);
            yearlySubscriptionPriceView.setTextColor(getResources().getColor(R.color.subscription_screen_subscribe_button_disable_state_text_color));
            yearlySubscriptionPriceView.setEnabled(false);
            View subscribe_yearly_dotted = view.findViewById(R.id.subscribe_yearly_dotted);
            subscribe_yearly_dotted.setAlpha(0.25F);
            ImageView subscribe_yearly_layout_icon = (ImageView) view.findViewById(R.id.subscribe_yearly_layout_icon);
            subscribe_yearly_layout_icon.setAlpha(0.25F);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * When the fragment becomes visible again, it rebuilds the toolbar and re-reads the
     * subscription state, since a purchase or restore may have happened while it was hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        try {
            if (!hidden) {
                updateToolbarSubscribeScreen();
                updateUI();
            }
            super.onHiddenChanged(hidden);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * to update Toolbar
     *
     * @throws Exception
     */
    private void updateToolbarSubscribeScreen() throws Exception {
        // Only the fragment on top of the stack may rewrite the shared toolbar. Otherwise the
        // toolbar is left untouched.
        if (isMeTheTop(this)) {
            // The toolbar items are cleared first, then the capitalized screen title and a back
            // button are added.
            tbm.restAllItems();
            tbm.addScreenNameCapitalized(R.string.subscription_str);
            tbm.addBackButton(new BackButtonListener() {

                @Override
                public void onBackButtonPressed() throws Exception {
                    try {
                        // The back button pops this fragment. Any exception is logged instead of
                        // being passed up through the listener.
                        popFragment();
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });
        }
    }

}
