/*
 * Lets the user connect or disconnect Facebook and Twitter from one screen. Facebook state comes
 * from the SimpleFacebook singleton and its login and logout listeners, which are built before the
 * click handler passes them on. Twitter state is kept as a token and secret in default shared
 * preferences, written by the login callback and removed on logout. A TwitterLoginButton that is
 * never added to the layout is clicked from code to start Twitter sign-in, and onActivityResult
 * forwards results to it. When this fragment is on top, the toolbar shows the share title and a
 * back button.
 */
package com.solvanix.zenfie.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class SocialFragment extends CustomFragment {

    private TextView facebookTextView, twitterkTextView;
    private ToolbarManager tbm;
    /**
     * Created in code rather than inflated. It only drives the Twitter login flow and must exist
     * before onActivityResult forwards to it.
     */
    private TwitterLoginButton twitterLoginButton;
    private OnLoginListener onLoginListener;
    private OnLogoutListener onLogoutListener;
    private SimpleFacebook facebook;
    private String TAG = "SocialFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            tbm = ToolbarManager.getInstance();
            setToolbarSocialScreen();
            View view = inflater.inflate(R.layout.layout_social, container, false);
            twitterLoginButton = new TwitterLoginButton(getActivity());


            facebookTextView = (TextView) view.findViewById(R.id.facebook_text);
            twitterkTextView = (TextView) view.findViewById(R.id.twitter_text);
            UIHelper.setShortTextFont(getActivity(), facebookTextView);
            UIHelper.setShortTextFont(getActivity(), twitterkTextView);

            // Both listeners must be assigned before the Facebook click handler can pass them to
            // login or logout.
            setLogin();
            setLogout();

            facebook = SimpleFacebook.getInstance();

            // The label always offers the opposite of the current state: "disconnect" when logged
            // in, "connect" otherwise.
            if (facebook.isLogin()) {
                facebookTextView.setText(getString(R.string.disconnect_facebook_str));
            } else
                facebookTextView.setText(getString(R.string.connect_facebook_str));

            twitterLoginButton
                    .setCallback(new Callback<TwitterSession>() {
                        @Override
                        public void success(Result<TwitterSession> result) {

                            twitterkTextView.setText(getString(R.string.disconnect_twitter_str));
                            // The token and secret are read from TwitterCore's active session
                            // rather than from result. Storing them is what twitterIsAuthorized
                            // checks afterwards.
                            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                            TwitterAuthToken authToken = session.getAuthToken();
                            String token = authToken.token;
                            String secret = authToken.secret;

                            AppUtils.saveStringToDefaultSharedPreferences(getContext(), "TWITTER_TOKEN", token);
                            AppUtils.saveStringToDefaultSharedPreferences(getContext(), "TWITTER_SECRET", secret);

                        }

                        @Override
                        public void failure(TwitterException exception) {

                        }
                    });
            // The initial Twitter label comes from the stored preferences, not from whether
            // TwitterCore holds a session.
            if (!twitterIsAuthorized()) {
                twitterkTextView.setText(getString(R.string.connect_twitter_str));
            } else
                twitterkTextView.setText(getString(R.string.disconnect_twitter_str));


            LinearLayout faceBookLayout = (LinearLayout) view.findViewById(R.id.layout_facebook);
            faceBookLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Toggles the connection: if logged in it logs out, otherwise it starts
                        // login; the matching listener updates the label when the result arrives.
                        if (facebook.isLogin()) {
                            facebook.logout(onLogoutListener);
                        } else {
                            facebook.login(onLoginListener);
                        }
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });

            LinearLayout twitterLayout = (LinearLayout) view.findViewById(R.id.layout_twitter);
            twitterLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Whether Twitter is connected is judged from the stored preferences; when
                        // it is not, the hidden button's click starts the SDK login flow.
                        if (twitterIsAuthorized()) {
                            twiterLogout();
                        } else
                            twitterLoginButton.performClick();
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });

            return view;
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * Preferences are cleared first so the screen reads as disconnected even without an active
     * session. Cookies and the session are cleared only when a session exists.
     */
    private void twiterLogout() {
        AppUtils.removeSharedPreferences(getContext(), "TWITTER_TOKEN");
        AppUtils.removeSharedPreferences(getContext(), "TWITTER_SECRET");
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();

        if (session != null) {
            ClearCookies();
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
        }

        twitterkTextView.setText(getString(R.string.connect_twitter_str));
    }

    private void ClearCookies() {
        // On API 22 and later, all cookies are removed asynchronously and then flushed. Older
        // versions use CookieSyncManager, removing all and session cookies between startSync and
        // sync. Either way every WebView cookie of the app is removed, not only Twitter's.
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Connected only when both the token and the secret are non-null and non-empty. Each value is
     * read from preferences twice: once for the null check and once for the emptiness check.
     */
    private boolean twitterIsAuthorized() {
        return AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "TWITTER_TOKEN") != null
                && !AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "TWITTER_TOKEN").isEmpty()
                && AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "TWITTER_SECRET") != null
                && !AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "TWITTER_SECRET").isEmpty();
    }


    /**
     * Builds the listener that the click handler passes to facebook.logout. Only onLogout switches
     * the label back to "connect", with its toast going through showToastOnUIThread.
     */
    private void setLogout() {
        try {
            onLogoutListener = new OnLogoutListener() {

                @Override
                public void onFail(String reason) {
                    Log.w(TAG, "Failed to login");
                    // After a failed logout the label still reads "disconnect", since the account
                    // stays connected.
                    facebookTextView.setText(getString(R.string.disconnect_facebook_str));
                }

                @Override
                public void onException(Throwable throwable) {
                    Log.e(TAG, "Bad thing happened", throwable);
                }

                @Override
                public void onThinking() {
                    Log.e(TAG, "on Thinking");
                }

                @Override
                public void onLogout() {
                    showToastOnUIThread(R.string.facebook_logged_out);

                    facebookTextView.setText(getString(R.string.connect_facebook_str));
                }
            };
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Builds the listener that the click handler passes to facebook.login. Only a successful login
     * changes the label; permission refusals and thinking states do nothing.
     */
    private void setLogin() {

        try {
            onLoginListener = new OnLoginListener() {
                @Override
                public void onLogin() {
                    Log.e(TAG, "Bad thing happened");

                    showToastOnUIThread(R.string.toast_facebook_auth_success);
                    facebookTextView.setText(getString(R.string.disconnect_facebook_str));
                }

                @Override
                public void onNotAcceptingPermissions(Permission.Type type) {
                }

                @Override
                public void onThinking() {
                }

                @Override
                public void onException(Throwable throwable) {
                    Log.e(TAG, "Bad thing happened", throwable);
                }

                @Override
                public void onFail(String reason) {
                    Log.w(TAG, "Failed to login");
                }
            };
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Posts the toast to the UI thread of the current activity. When the fragment is detached,
     * getActivity() returns null and nothing is shown.
     */
    private void showToastOnUIThread(final int textRes) {
        try {

            final Activity curActivity = getActivity();
            if (curActivity != null) {
                curActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(curActivity, textRes, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    private void setToolbarSocialScreen() throws Exception {

        // Only the fragment on top replaces the shared toolbar items. Its back button simply pops
        // this fragment.
        if (isMeTheTop(this)) {
            tbm.restAllItems();
            tbm.addScreenNameCapitalized(R.string.share_str);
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

    @Override
    public void onHiddenChanged(boolean hidden) {
        try {
            if (!hidden) {
                setToolbarSocialScreen();
            }
            // super is called inside the try after the toolbar update, so an exception from
            // setToolbarSocialScreen skips it.
            super.onHiddenChanged(hidden);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding lets the Twitter button finish its login flow and fire the callback set in
        // onCreateView.
        twitterLoginButton.onActivityResult(requestCode, resultCode, data);
    }
}
