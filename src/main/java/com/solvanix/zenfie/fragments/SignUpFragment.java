/*
 * Shows a registration form with first name, email, password and a newsletter switch, validates it
 * on submit, and passes the filled-in User to PhaseManager.createUser, then handles the
 * asynchronous result. The one User field is filled from the form and, on success, updated with
 * the returned id, written to the local SQL store, and its id saved as ACTIVE_USER in default
 * shared preferences. After that the fragment hands queued offline session data to PhaseManager,
 * optionally records the newsletter subscription, and calls back() to move to the stats tab and
 * pop itself. Cancel and the toolbar back button call back() without switching tabs. The toolbar
 * is rebuilt each time the fragment becomes visible, and the fragment closes itself if a user is
 * already logged in.
 */
package com.solvanix.zenfie.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.business.AppsflyerEvent;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.business.TrackingManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.User;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

public class SignUpFragment extends CustomFragment {

    private EditText email_signup;
    private Switch receive_news_letter;
    private TextView sumbit;
    private TextView cancel;
    private InputMethodManager keyBoard;
    /**
     * Matched by exact string equality against the message of a returned User whose id is 0; any
     * other text falls through to the generic sign-up error toast.
     */
    private String USER_ALREADY_EXISTS = "Username already exists.";
    private EditText firstName;
    private EditText passwordField;
    private String email;
    private String nonceToken;
    /**
     * Created in onCreateView with the newsletter flag set to true. It is shared by the submit
     * handler, the switch listener and the createUser callbacks, which all change this one
     * instance.
     */
    private User user;
    /**
     * Minimum password length: a 5-character password is rejected and a 6-character one is
     * accepted.
     */
    private final int minCharacter = 6;
    /**
     * Assigned in onCreateView before setToolbarSignUpScreen dereferences it, so onHiddenChanged
     * depends on onCreateView having run first.
     */
    ToolbarManager toolbarManager;
    private View view;


    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            try {
                setToolbarSignUpScreen();
                // A user who is already logged in has no use for the form, so the fragment pops
                // itself without switching tabs or logging a tracking event.
                if (AppUtils.isUserLogged(getActivity())) {
                    try {
                        back(false, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                AppUtils.logHandledException(e);
            }
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            toolbarManager = ToolbarManager.getInstance();
            setToolbarSignUpScreen();

            view = inflater.inflate(R.layout.sign_up_screen, container, false);
            firstName = (EditText) view.findViewById(R.id.reg_firtname);
            email_signup = (EditText) view.findViewById(R.id.reg_email);
            passwordField = (EditText) view.findViewById(R.id.reg_password);
            receive_news_letter = (Switch) view.findViewById(R.id.news_letter);
            sumbit = (TextView) view.findViewById(R.id.reg_sumbit);
            cancel = (TextView) view.findViewById(R.id.reg_cancel);
            UIHelper.setShortTextFont(getActivity(), firstName);
            UIHelper.setShortTextFont(getActivity(), email_signup);
            UIHelper.setShortTextFont(getActivity(), receive_news_letter);
            UIHelper.setShortTextFont(getActivity(), passwordField);
            UIHelper.setButtonTitleTextFont(getActivity(), sumbit);
            UIHelper.setButtonTitleTextFont(getActivity(), cancel);
            UIHelper.setShortTextFont(getActivity(), (TextView) view.findViewById(R.id.news_letter_label));
            // Converts 25 dp to pixels with the screen density, for example density 2.0 gives
            // (int)(50 + 0.2) = 50 px. The result is added to the switch's existing left padding
            // rather than replacing it.
            final float scale = getResources().getDisplayMetrics().density;
            int leftPadding = (int) (25 * scale + 0.2f);
            receive_news_letter.setPadding(receive_news_letter.getPaddingLeft() + leftPadding,
                    receive_news_letter.getPaddingTop(),
                    receive_news_letter.getPaddingRight(),
                    receive_news_letter.getPaddingBottom());
            keyBoard = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            user = new User();

            // Keeps the stored flag in step with the switch's initial state until the user toggles
            // it; on success the switch is read again anyway.
            user.setSubscribedNewsLetter(true);
            sumbit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        email = email_signup.getText().toString().trim();
                        // Writes the trimmed email back into the field so that the value re-read
                        // on success matches what was validated here.
                        email_signup.setText(email);
                        boolean isValidEmail = isEmailValid(email);
                        String password = passwordField.getText().toString();


                        // The checks run in order and only the first one that fails shows a toast.
                        // The first name is not trimmed here, so a name made only of spaces
                        // passes.
                        if (firstName.getText().toString().isEmpty()) {

                            Toast.makeText(getActivity(), R.string.ENTER_FIRST_NAME_MESSAGE, Toast.LENGTH_SHORT).show();
                        } else if (email.isEmpty()) {

                            Toast.makeText(getActivity(),
                                    R.string.COMMON_SCREEN_ENTER_EMAIL_MESSAGE,
                                    Toast.LENGTH_SHORT).show();
                        } else if (!isValidEmail) {

                            Toast.makeText(getActivity(),
                                    R.string.COMMON_SCREEN_ENTER_VALID_EMAIL_MESSAGE,
                                    Toast.LENGTH_SHORT).show();
                        } else if (password.isEmpty()) {

                            Toast.makeText(getActivity(),
                                    R.string.COMMON_SCREEN_ENTER_PASSWORD_MESSAGE,
                                    Toast.LENGTH_SHORT).show();
                        } else if (!(password.length() >= minCharacter)) {

                            Toast.makeText(getActivity(), R.string.PASSWORD_SIX_CHAR_MESSAGE, Toast.LENGTH_SHORT).show();
                        } else {

                            // When the connectivity helper returns false, nothing is submitted and
                            // the helper is given the message resource to report.
                            if (AppUtils.isConnectingToNetwork(getActivity(),true,
                                    R.string.COMMON_SCREEN_CHECK_INTERNET_CONNECTION)) {

                                user.setFirstName(firstName.getText().toString());
                                user.setEmail(email);
                                user.setPassword(passwordField.getText().toString());
                                // The language comes from default shared preferences under
                                // TextLanguage and is passed to the User exactly as returned.
                                String lang = AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "TextLanguage");
                                user.setLanguage(lang);
                                createUser();
                            }

                        }
                    } catch (Resources.NotFoundException e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        keyBoard.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        // Cancel stays on the current tab and passes the not-registered event,
                        // which back() logs only when the base fragment is a SessionFragment.
                        back(false, AppsflyerEvent.EVENT_SEEING_REGISTRATION_AND_NOT_REGISTER);
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });

            receive_news_letter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Mirrors the switch state into the User immediately, so the flag is current
                    // when submit is pressed.
                    if (((Switch) v).isChecked()) {

                        user.setSubscribedNewsLetter(true);
                    } else {

                        user.setSubscribedNewsLetter(false);
                    }
                }
            });

            return view;
        }catch (Exception e){
            // If inflating or wiring fails, the exception is logged and the superclass view is
            // returned, so none of the listeners above are attached.
            AppUtils.logHandledException(e);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public String getNonceToken() {
        return nonceToken;
    }

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns true only when the two strings are equal; a null first argument throws
     * NullPointerException.
     */
    public boolean checkMatchingPasswrod(String pasworrd, String retypePassword) throws Exception {

        if (!pasworrd.equals(retypePassword)) {
            return false;
        }

        return true;
    }

    /**
     * Shows the progress dialog, then calls PhaseManager.createUser with the filled-in User. The
     * callback paths hide the dialog again once a result is handled.
     */
    public void createUser() {
        try {
            ((AppTabs) getActivity()).showProgressDialog(getString(R.string.SIGNUP));

            // True only when the base fragment is an IntroFragment; the flag is passed on to
            // PhaseManager.createUser.
            boolean isIntro = false;
            if (getBaseFragment() instanceof IntroFragment)
                isIntro = true;


            PhaseManager.getInstance().createUser(getActivity(), user, isIntro, new ResponseListener() {

                @Override
                public void onResponseSucceed(Object obj) {
                    try {
                        keyBoard.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        // This local variable shadows the field; the field is reached through
                        // SignUpFragment.this further down.
                        User user = (User) obj;
                        // An id of 0 means the account was not created; the returned message
                        // chooses between the already-registered dialog and the generic error
                        // toast.
                        if (user.getUserId() == 0) {

                            if (user.getMessage().equals(USER_ALREADY_EXISTS)) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                // set dialog message
                                builder.setMessage(R.string.EMAIL_IS_CREATED_BEFORE)
                                        .setNegativeButton(R.string.ok_str, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {
                                                // if this button is clicked, just close
                                                // the dialog box and do nothing
                                                dialog.cancel();
                                            }
                                        });

                                builder.show();
                            } else {

                                Toast.makeText(getActivity(), R.string.SIGNUP_SCREEN_ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
                            }
                            ((AppTabs) getActivity()).hideProgressDialog();

                        } else {

                            // Only the id comes from the response. Email, first name and
                            // newsletter flag are re-read from the form and trimmed, so the stored
                            // name has no surrounding spaces even when the submitted one did.
                            SignUpFragment.this.user.setUserId(user.getUserId());
                            SignUpFragment.this.user.setEmail(email_signup.getText().toString().trim());
                            SignUpFragment.this.user.setFirstName(firstName.getText().toString().trim());
                            SignUpFragment.this.user.setSubscribedNewsLetter(receive_news_letter.isChecked());
                            // The user is inserted and the rates table is cleared before
                            // ACTIVE_USER is saved; the PhaseManager calls below all run after
                            // ACTIVE_USER is set.
                            SQLDataSourceHelper.getInstance(getActivity()).insertUser(SignUpFragment.this.user);
                            SQLDataSourceHelper.getInstance(getActivity()).deleteRates();
                            AppUtils.saveStringToDefaultSharedPreferences(getActivity(), "ACTIVE_USER", String.valueOf(SignUpFragment.this.user.getUserId()));
                            PhaseManager.getInstance().sendOfflineListenedSessions(getActivity());
                            PhaseManager.getInstance().sendOfflineFollowedSessions(getActivity());
                            PhaseManager.getInstance().recordSessionIntroListenedforNonLogedUser(getActivity());
                            if (receive_news_letter.isChecked()) {

                                // The preference key is also stored as its value; the else branch
                                // removes it, so its presence alone marks a newsletter subscriber.
                                AppUtils.saveStringToDefaultSharedPreferences(getActivity(), "receiveNewsletter", "receiveNewsletter");
                                // Both outcomes are handled the same way: the account already
                                // exists at this point, so either result hides the dialog,
                                // confirms creation and leaves the screen.
                                PhaseManager.getInstance().recordUserSubscribedNewLetter(getActivity(), SignUpFragment.this.user.getEmail(), SignUpFragment.this.user.getFirstName(), new ResponseListener() {

                                    @Override
                                    public void onResponseSucceed(Object result) {

                                        try {
                                            ((AppTabs) getActivity()).hideProgressDialog();
                                            Toast.makeText(getActivity(), R.string.ACCOUNT_IS_CREATED, Toast.LENGTH_SHORT).show();
                                            back(true, AppsflyerEvent.EVENT_SEEING_REGISTRATION_AND_REGISTER);

                                        } catch (Exception e) {
                                            AppUtils.logHandledException(e);
                                        }
                                    }

                                    @Override
                                    public void onResponseFailure(Exception excption) {

                                        try {
                                            ((AppTabs) getActivity()).hideProgressDialog();
                                            Toast.makeText(getActivity(), R.string.ACCOUNT_IS_CREATED, Toast.LENGTH_SHORT).show();
                                            back(true, AppsflyerEvent.EVENT_SEEING_REGISTRATION_AND_REGISTER);
                                        } catch (Exception e) {
                                            AppUtils.logHandledException(e);
                                        }
                                    }
                                });


                            } else {
                                ((AppTabs) getActivity()).hideProgressDialog();
                                AppUtils.removeSharedPreferences(getActivity(), "receiveNewsletter");
                                Toast.makeText(getActivity(), R.string.ACCOUNT_IS_CREATED, Toast.LENGTH_SHORT).show();
                                back(true, AppsflyerEvent.EVENT_SEEING_REGISTRATION_AND_REGISTER);

                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }

                // On failure only the dialog is hidden and a toast shown; the form keeps its input
                // so the user can submit again.
                @Override
                public void onResponseFailure(Exception exception) {

                    try {
                        ((AppTabs) getActivity()).hideProgressDialog();
                        Toast.makeText(getActivity(), R.string.SIGNUP_SCREEN_ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }


    /**
     * Optionally switches to the stats tab, pops this fragment, then inspects the new base
     * fragment. If it is a SessionFragment and an event is given, the event is logged. Otherwise,
     * after a successful sign-up, a second pop also removes the screen below. Example: cancel
     * opened from a session screen logs the not-registered event and pops once, while sign-up
     * started elsewhere pops twice.
     */
    private void back(boolean isNeedToMove, AppsflyerEvent event) throws Exception {

        if (isNeedToMove) {

            ((AppTabs) getActivity()).moveToTab(AppTabs.STATS_TAB);
        }

        popFragment();

        // Compares simple class names rather than using instanceof, so only a class named exactly
        // SessionFragment matches.
        if (SessionFragment.class.getSimpleName().equals(getBaseFragment().getClass().getSimpleName()) && event != null) {

            TrackingManager.getInstance().logTrackEvent(event,getActivity(),null);
        } else if (isNeedToMove && event != null) {

            popFragment();
        }
    }

    private void setToolbarSignUpScreen() throws Exception {


        // Only the fragment on top rewrites the shared toolbar, so a hidden instance cannot
        // overwrite another screen's items.
        if (isMeTheTop(this)) {

            toolbarManager.restAllItems();
            toolbarManager.setSecondaryToolbar(new BackButtonListener() {

                @Override
                public void onBackButtonPressed() throws Exception {
                    try {
                        // Toolbar back also clears the currentlyOnlinePeapleTime preference before
                        // leaving, which the cancel button does not do.
                        AppUtils.removeSharedPreferences(getActivity(),"currentlyOnlinePeapleTime");
                        keyBoard.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        back(false, AppsflyerEvent.EVENT_SEEING_REGISTRATION_AND_NOT_REGISTER);
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });
        }
    }
}
