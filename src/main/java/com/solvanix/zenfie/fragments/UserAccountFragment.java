/*
 * Shows the signed-in user's account screen: their email, a logout action and, when coupons are
 * enabled, a coupon section that switches between an "add coupon" link and the active coupon's
 * details. onCreateView picks the layout from the coupon flag and calls updateUI, which fills
 * views from the local database and default shared preferences. onHiddenChanged repeats the
 * toolbar setup and updateUI when the screen is shown again. Coupon validation stores the server's
 * answer in preferences and in the counponText/couponValidDate fields, which displayCoupon reads.
 * Logout resets session progress, deletes stored user and coupon data, stops downloads, clears the
 * cache and replaces this screen with LoginFragment.
 */
package com.solvanix.zenfie.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.business.PhaseDownloadManager;
import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.client.ClientManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.listener.ClearCacheListener;
import com.solvanix.zenfie.listener.OnCouponDialogListener;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.CouponSubscription;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.model.User;
import com.solvanix.zenfie.ui.CouponDialog;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Fields below are written while building the screen and read later from click and network
 * callbacks, so those callbacks always act on the most recently inflated view and the latest
 * coupon values.
 */
public class UserAccountFragment extends CustomFragment {

    /**
     * Root of the inflated layout; every findViewById here goes through it, so updateUI must only
     * run after onCreateView has assigned it.
     */
    private View view;
    /**
     * Toolbar singleton, assigned in onCreateView before setToolbarAccountScreen dereferences it.
     */
    private ToolbarManager tbm;
    /**
     * Overwritten in onCreateView before updateUI runs; updateUI looks up coupon views only when
     * this is true, matching the coupon layout inflated for the same flag.
     */
    private boolean couponEnabled = true;
    /**
     * Coupon id shown by displayCoupon, filled from the "COUPON_ID" preference in updateUI or from
     * the server's "coupon_id" after validation.
     */
    private String counponText;
    /**
     * Holds the stored "yyyy-MM-dd HH:mm:ss" timestamp only briefly; it is reformatted to
     * "dd/MM/yyyy" before displayCoupon puts it in the expiry text.
     */
    private String couponValidDate;

    @Override
    public View onCreateView(  LayoutInflater inflater,   ViewGroup container,  Bundle savedInstanceState) {
        // Any exception from setup is logged and control falls through to the superclass view
        // below.
        try {
            tbm = ToolbarManager.getInstance();
            setToolbarAccountScreen();
            // The flag is read only here; onHiddenChanged reuses it, so the flag stays consistent
            // with the layout inflated at this point.
            couponEnabled = SubscriptionManager.getInstance().isCouponEnabled(getContext());
            if(couponEnabled){
                view = inflater.inflate(R.layout.activity_user_coupon_account, container, false);
            }else {
                view = inflater.inflate(R.layout.activity_user_account, container, false);
            }

            // Must follow the inflate call because updateUI reads the view field.
            updateUI();

            return view;
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
        // Reached only when something in the try block threw.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Refreshes every dynamic part of the screen from stored data; exceptions, including a failed
     * date parse, propagate to onCreateView or onHiddenChanged, which log them.
     */
    private void updateUI() throws Exception {
        RelativeLayout connectedUserRelativeLayout = (RelativeLayout) view.findViewById(R.id.connectedUserLayout);
        TextView userTitle = (TextView) view.findViewById(R.id.user_already_connected);
        UIHelper.setShortTextFont(getActivity(), userTitle);
        // The user is read from the local database on every call, so a re-shown screen reflects
        // the currently stored account.
        User currentUser = SQLDataSourceHelper.getInstance(getActivity()).findUser();

        connectedUserRelativeLayout.setVisibility(View.VISIBLE);
        userTitle.setText(String.format(getString(R.string.settings_screen_user_currently_connected_text),
                currentUser.getEmail()));

        TextView logoutButton = (TextView) view.findViewById(R.id.logout);
        UIHelper.setButtonTitleTextFont(getActivity(), logoutButton);
        // setOnClickListener replaces any earlier listener, so repeated updateUI calls leave one
        // logout handler.
        registerLogoutButtonListener(logoutButton);

        if(couponEnabled){
            // These preferences are written by the validation callback and removed by deleteCoupon
            // and logout.
            counponText = AppUtils.getStringValueFromDefaultSharedPreferences(getContext(), "COUPON_ID");
            couponValidDate = AppUtils.getStringValueFromDefaultSharedPreferences(getContext(), "COUPON_VALID_DATE");
            final RelativeLayout couponInfoLayout = (RelativeLayout) view.findViewById(R.id.coupon_info_layout);
            final TextView addCoupon = (TextView) view.findViewById(R.id.add_coupon);
            RelativeLayout couponLayout = (RelativeLayout) view.findViewById(R.id.coupon_layout);
            couponLayout.setVisibility(View.VISIBLE);
            // Coupon details are shown only when a stored expiry is non-empty and
            // SubscriptionManager reports an active coupon subscription; otherwise the add-coupon
            // link is shown.
            if(!"".equals(couponValidDate) && SubscriptionManager.getInstance().hasActiveCouponSubscription(getContext())){
                // Converts the stored timestamp pattern to the day/month/year display pattern; a
                // ParseException propagates out of updateUI.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(couponValidDate);
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                couponValidDate = dateFormat.format(date);
                displayCoupon(couponInfoLayout, addCoupon);
            }else {
                displayAddCouponSection(couponInfoLayout, addCoupon);
            }
        }

    }

    /**
     * Shows the add link, hides the coupon details and makes the link open a CouponDialog whose
     * validate callback sends the entered id to the server.
     */
    private void displayAddCouponSection(final RelativeLayout couponInfoLayout, final TextView addCoupon) {
        addCoupon.setVisibility(View.VISIBLE);
        couponInfoLayout.setVisibility(View.GONE);

        addCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CouponDialog couponDialog = new CouponDialog(getContext());

                couponDialog.setOnCouponDialogListener(new OnCouponDialogListener() {
                    @Override
                    public void onCouponDialogValidate(String couponId) {
                        // Nothing is sent unless the network check passes.
                        if(AppUtils.isConnectingToNetwork(getContext(), true)){
                            try {
                                ((AppTabs)getContext()).showProgressDialog(getString(R.string.account_screen_coupn_section_dialog_validating_coupon_message));
                                // The id is trimmed so spaces typed around it are not sent; the
                                // progress dialog opened above is hidden in both the success and
                                // failure callbacks.
                                ClientManager.getInstance().validateCoupon(getContext(), couponId.trim(), new ResponseListener() {
                                    @Override
                                    public void onResponseSucceed(Object result) {
                                        try {
                                            ((AppTabs)getContext()).hideProgressDialog();
                                            // The result is read as a string map with the keys
                                            // "message", "code", "coupon_id" and "valid_until".
                                            HashMap<String, String> map = (HashMap<String, String>) result;

                                            String message = map.get("message");
                                            String code = map.get("code");
                                            // Code "404" is a rejection: the toast is picked by
                                            // exact message text, an unmatched message shows no
                                            // toast, and the early return saves nothing and leaves
                                            // the add link visible.
                                            if(code.equals("404")){
                                                if("Error: invalid coupon_id".equals(message)){
                                                    Toast.makeText(getContext(), R.string.account_screen_coupn_section_invalid_coupon, Toast.LENGTH_LONG).show();
                                                }else if("Error: Outdated coupon".equals(message)){
                                                    Toast.makeText(getContext(), R.string.account_screen_coupn_section_outdated_coupon, Toast.LENGTH_LONG).show();
                                                }else if("Error: Outdated coupon for this user".equals(message)){
                                                    Toast.makeText(getContext(), R.string.account_screen_coupn_section_add_coupon_used_before, Toast.LENGTH_LONG).show();
                                                }
                                                return;
                                            }
                                            // Any other code counts as success; both success
                                            // messages fall through to the same saving and display
                                            // steps below.
                                            if("Success: Valid coupon, subscription already existing".equals(message)){
                                                Toast.makeText(getContext(), R.string.account_screen_coupn_section_add_coupon_added_before, Toast.LENGTH_LONG).show();
                                            }else if("Success: Valid coupon, new subscription created".equals(message)){
                                                Toast.makeText(getContext(), R.string.account_screen_coupn_section_add_coupon_done, Toast.LENGTH_LONG).show();
                                            }
                                            String couponID = map.get("coupon_id");
                                            String validUntil = map.get("valid_until");
                                            // The subscription is stored under
                                            // "ACTIVE_SUBSCRIPTION" and the three string keys
                                            // match the ones updateUI and deleteCoupon use.
                                            CouponSubscription couponSubscription = new CouponSubscription();
                                            couponSubscription.setActiveSubscription(true);
                                            couponSubscription.setCouponId(couponID);
                                            couponSubscription.setSubscriptionValidUntil(validUntil);
                                            AppUtils.save(getContext(), "ACTIVE_SUBSCRIPTION", couponSubscription);
                                            AppUtils.saveStringToDefaultSharedPreferences(getContext(), "HAS_COUPON", "1");
                                            AppUtils.saveStringToDefaultSharedPreferences(getContext(), "COUPON_ID", couponID);
                                            AppUtils.saveStringToDefaultSharedPreferences(getContext(), "COUPON_VALID_DATE", validUntil);
                                            // Same reformatting as updateUI; if parsing fails here
                                            // the preferences are already written, the exception
                                            // is logged and the add link stays visible until the
                                            // screen is refreshed.
                                            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(validUntil);
                                            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                                            couponValidDate = dateFormat.format(date);
                                            // Both fields must be set before displayCoupon, which
                                            // reads them rather than taking parameters.
                                            counponText = couponID;
                                            displayCoupon(couponInfoLayout, addCoupon);
                                        } catch (ParseException e) {
                                            AppUtils.logHandledException(e);
                                        }
                                    }

                                    // A failed request only closes the progress dialog; no message
                                    // is shown.
                                    @Override
                                    public void onResponseFailure(Exception e) {
                                        ((AppTabs)getContext()).hideProgressDialog();
                                    }
                                });
                            } catch (Exception e) {
                                AppUtils.logHandledException(e);
                            }
                        }
                    }

                    @Override
                    public void onCouponDialogDismiss() {

                    }
                });

                // The dialog is rebuilt on each click, so each attempt gets a fresh listener.
                couponDialog.show();

            }
        });
    }

    /**
     * Hides the add link, shows the coupon id and the formatted expiry from the fields, and makes
     * the remove icon ask for confirmation before deleting.
     */
    private void displayCoupon(final RelativeLayout couponInfoLayout, final TextView addCoupon) {
        addCoupon.setVisibility(View.GONE);
        couponInfoLayout.setVisibility(View.VISIBLE);
        TextView couponIdView = (TextView) view.findViewById(R.id.coupon_text);
        couponIdView.setText(counponText);
        TextView couponStatus = (TextView) view.findViewById(R.id.coupon_status);
        couponStatus.setText(String.format(getString(R.string.account_screen_coupn_section_expire_date), couponValidDate));
        ImageView removeCoupon = (ImageView) view.findViewById(R.id.remove_coupon);
        removeCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.account_screen_coupn_section_confirm_delete_coupon))
                        .setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button deletes; the negative button just
                                // closes the dialog.
                                deleteCoupon(couponInfoLayout, addCoupon);
                            }
                        })
                        .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();

            }
        });
    }

    /**
     * Switches the UI back to the add link first, then removes the same four preference keys the
     * validation callback wrote; only local data is touched here.
     */
    private void deleteCoupon(RelativeLayout couponInfoLayout, TextView addCoupon) {
        displayAddCouponSection(couponInfoLayout, addCoupon);
        AppUtils.removeSharedPreferences(getContext(), "ACTIVE_SUBSCRIPTION");
        AppUtils.removeSharedPreferences(getContext(), "HAS_COUPON");
        AppUtils.removeSharedPreferences(getContext(), "COUPON_ID");
        AppUtils.removeSharedPreferences(getContext(), "COUPON_VALID_DATE");
    }

    /**
     * Installs the logout flow: network check, confirmation dialog, local cleanup, then navigation
     * to the login screen.
     */
    private void registerLogoutButtonListener(TextView logoutButton) {
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                     View v) {
                try{
                    // Without a network connection the confirmation dialog is never shown.
                    boolean connected = AppUtils.isConnectingToNetwork(getActivity(),true);

                    if(connected){

                        AlertDialog.Builder logoutDialog = new AlertDialog.Builder(getActivity());

                        // Not cancelable, so the dialog closes only through one of its two
                        // buttons.
                        logoutDialog.setMessage(getString(R.string.settings_screen_user_popuop_message)).setCancelable(false);

                        // On pressing logout button
                        logoutDialog.setPositiveButton(getActivity().getResources().getString(R.string.settings_screen_user_popuop_logout_buton), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                try {
                                    // The progress bar stays visible until one of the clear-cache
                                    // callbacks hides it.
                                    final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
                                    progressBar.setVisibility(View.VISIBLE);

                                    // Session progress is reset before the user row and preference
                                    // keys are deleted.
                                    updateSesions();
                                    // Edit preferences
                                    SharedPreferences preferences = getActivity().getSharedPreferences("ZenfieApplicationPrefs", Context.MODE_PRIVATE);


                                    // Uses the separate "ZenfieApplicationPrefs" file, not the
                                    // default preferences that hold the account and coupon keys.
                                    preferences.edit().putInt("visitCount", 1).commit();
                                    SQLDataSourceHelper.getInstance(getActivity()).deleteRates();
                                    // "ACTIVE_USER" holds the user's id as a string; if it is
                                    // missing or not numeric, Long.valueOf throws, the catch below
                                    // logs it and the remaining steps are skipped. It must be read
                                    // before the key is removed two lines later.
                                    SQLDataSourceHelper.getInstance(getActivity()).deleteUser(Long.valueOf(AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "ACTIVE_USER")));
                                    AppUtils.removeSharedPreferences(getActivity(), "receiveNewsletter");
                                    AppUtils.removeSharedPreferences(getActivity(), "ACTIVE_USER");
                                    AppUtils.removeSharedPreferences(getActivity(), "ACTIVE_SUBSCRIPTION");
                                    AppUtils.removeSharedPreferences(getContext(), "HAS_COUPON");
                                    AppUtils.removeSharedPreferences(getContext(), "COUPON_ID");
                                    AppUtils.removeSharedPreferences(getContext(), "COUPON_VALID_DATE");

                                    // Running downloads are cancelled before the cache they write
                                    // into is cleared.
                                    PhaseDownloadManager.getInstance().cancelAllCurrentDownloads(getActivity());
                                    // The static flag and the notification let other screens see
                                    // that the account changed.
                                    FilesFragment.accountChanged = true;
                                    ZenfieFragmentManager.getInstance().notifyAccountHasBeenChanged();

                                    // Both callbacks hide the progress bar, pop this screen and
                                    // show LoginFragment, so the user reaches the login screen
                                    // whether or not clearing the cache succeeded.
                                    PhaseDownloadManager.getInstance().clearCache(getActivity(), new ClearCacheListener() {
                                        @Override
                                        public void onClearCacheFailed() {
                                            try {
                                                progressBar.setVisibility(View.INVISIBLE);
                                                popFragment();
                                                ZenfieFragmentManager.getInstance().displayFragment(getBaseFragment(), LoginFragment.class, null);
                                            } catch (Exception e) {
                                                AppUtils.logHandledException(e);
                                            }
                                        }

                                        @Override
                                        public void onClearCacheComplete() {
                                            try {
                                                progressBar.setVisibility(View.INVISIBLE);
                                                popFragment();
                                                ZenfieFragmentManager.getInstance().displayFragment(getBaseFragment(), LoginFragment.class, null);
                                            } catch (Exception e) {
                                                AppUtils.logHandledException(e);
                                            }
                                        }
                                    });
                                }catch (Exception e){
                                    AppUtils.logHandledException(e);
                                }


                            }
                        });

                        // on pressing cancel button
                        logoutDialog.setNegativeButton(getActivity().getResources().getString(R.string.settings_screen_user_popuop_cancel_buton), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        // Showing Alert Message
                        logoutDialog.create().show();
                    }
                }catch (Exception e){
                    AppUtils.logHandledException(e);
                }


            }
        });
    }

    /**
     * Marks every session of every stored phase as not listened and not sent, and clears its
     * listen time and duration, writing each session back one at a time; an exception stops the
     * loop, leaving sessions already written in their reset state, and is logged.
     */
    private void updateSesions() {
        try{
            for (Phase p : SQLDataSourceHelper.getInstance(getActivity()).findAllPhases()) {
                for (Session s : p.getSessions()) {
                    s.setListened(false);
                    s.setListenedAt(null);
                    s.setSent(false);
                    s.setDuration(null);
                    SQLDataSourceHelper.getInstance(getActivity()).updateSession(s,true);
                }
            }
        }catch (Exception e){
            AppUtils.logHandledException(e);
        }
    }
    /**
     * When the fragment becomes visible again, the toolbar is rebuilt and updateUI reloads user
     * and coupon data that may have changed while it was hidden; the superclass is notified in
     * both cases.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(!hidden){
            try{
                setToolbarAccountScreen();
                updateUI();
            }catch (Exception e){
                AppUtils.logHandledException(e);
            }
        }

        super.onHiddenChanged(hidden);
    }

    /**
     * Only acts when this fragment is on top; it clears the toolbar, then sets the account title
     * and a back button that pops this fragment.
     */
    private void setToolbarAccountScreen() throws Exception {
        if(isMeTheTop(this)) {
            tbm.restAllItems();
            tbm.addScreenNameCapitalized(R.string.settings_screen_user_account);
            tbm.addBackButton(new BackButtonListener() {
                @Override
                public void onBackButtonPressed() throws Exception {
                    try {
                        popFragment();
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });
        }
    }
}
