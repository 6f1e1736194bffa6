/*
 * Shows a login form inside the tab activity, checks the email and password locally, then asks
 * PhaseManager to log the user in. On success it clears local rates, resets the visit count,
 * stores the active user id, sends offline listened sessions, followed sessions and rates, and
 * saves the user. It then fetches preferred sessions and application info before going back to the
 * stats tab, fetching personal stats first when the base fragment is not the stats screen. The
 * login and back-button exits go through onBackClicked, which hides the keyboard, pops this
 * fragment and, under SessionFragment, logs a tracking event chosen by loginFromPopup.
 */
package com.solvanix.zenfie.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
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

public class LoginFragment extends CustomFragment {

	ToolbarManager toolbarManager;

	private View view;
	private InputMethodManager keyBoard;
	public static boolean getStats = false;
	/**
	 * Stays false until a login from this fragment succeeds; onBackClicked reads it to choose
	 * between the "register" and "not register" tracking events.
	 */
	private boolean loginFromPopup = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			toolbarManager = ToolbarManager.getInstance();
			// Runs before the view is inflated because it only touches the shared toolbar, and it
			// does nothing unless this fragment is on top.
			setToolbarLoginScreen();

			view = inflater.inflate(R.layout.activity_login, container,
					false);
			// Kept so the soft keyboard can be hidden on exit and when a login response arrives.
			keyBoard = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			init();
			return view;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
			// On any failure the view from super is returned, and view or keyBoard may then stay
			// null, so later handlers can throw into their own catch blocks.
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}

	/**
	 * The parameter, not the static field of the same name, decides the tab switch; true comes
	 * only from backToStatsPage, false from the toolbar back button and the auto-close in
	 * onHiddenChanged.
	 */
	private void onBackClicked(boolean getStats) throws Exception {

		AppUtils.removeSharedPreferences(getActivity(),
				"currentlyOnlinePeapleTime");
		// Needs getView() to be non-null, so this must run while the fragment still has its view,
		// which is why it comes before popFragment.
		keyBoard.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
		// The tab switch is done before the pop, so the pop happens after the stats tab is
		// selected.
		if (getStats) {
			((AppTabs) getActivity()).moveToTab(AppTabs.STATS_TAB);
		}

		popFragment();

		// Checked after the pop, by comparing simple class names; no event is logged when the base
		// fragment is anything other than SessionFragment.
		if (SessionFragment.class.getSimpleName().equals(
				getBaseFragment().getClass().getSimpleName())) {
			if (loginFromPopup) {
				TrackingManager.getInstance()
						.logTrackEvent(
								AppsflyerEvent.EVENT_SEEING_REGISTRATION_AND_REGISTER,
								getActivity(), null);
			} else {
				TrackingManager
						.getInstance()
						.logTrackEvent(
								AppsflyerEvent.EVENT_SEEING_REGISTRATION_AND_NOT_REGISTER,
								getActivity(), null);
			}
		}

	}

	private void init() throws Exception {
		final EditText email = (EditText) view.findViewById(R.id.textEmail);
		final EditText password = (EditText) view
				.findViewById(R.id.textPassword);
		UIHelper.setShortTextFont(getActivity(), email);
		UIHelper.setShortTextFont(getActivity(), password);

		final TextView loginButton = (TextView) view
				.findViewById(R.id.loginButton);
		UIHelper.setButtonTitleTextFont(getActivity(), loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					email.setText(email.getText().toString().trim());
					if (isEmptyField(email.getText().toString())) {
						Toast.makeText(
								getActivity(),
								R.string.COMMON_SCREEN_ENTER_EMAIL_MESSAGE,
								Toast.LENGTH_SHORT).show();
					} else if (isEmptyField(password.getText().toString())) {
						Toast.makeText(
								getActivity(),
								R.string.COMMON_SCREEN_ENTER_PASSWORD_MESSAGE,
								Toast.LENGTH_SHORT).show();
					} else if (!isEmailValid(email.getText().toString())) {
						Toast.makeText(
								getActivity(),
								R.string.COMMON_SCREEN_ENTER_VALID_EMAIL_MESSAGE,
								Toast.LENGTH_SHORT).show();
					} else {

						final User user = new User();
						user.setEmail(email.getText().toString());
						user.setPassword(password.getText().toString());
						((AppTabs) getActivity())
								.showProgressDialog(getString(R.string.LOGIN));
						// The progress dialog shown just above is hidden either in a failure
						// branch below or by backToStatsPage once the post-login requests finish.
						PhaseManager.getInstance().loginUser(getActivity(),
								new ResponseListener() {

									@Override
									public void onResponseSucceed(Object object) {
										try {
											keyBoard.hideSoftInputFromWindow(
													getView().getWindowToken(),
													0);
											final User loggedUser = (User) object;
											// A null user or a user id of 0 counts as a failed
											// login and goes to the error toasts.
											if (loggedUser != null
													&& loggedUser.getUserId() != 0) {

												// Local rates are deleted before the offline rates
												// are sent further down.
												SQLDataSourceHelper.getInstance(
														getActivity())
														.deleteRates();
												SharedPreferences preferences = getActivity()
														.getSharedPreferences(
																"ZenfieApplicationPrefs",
																Context.MODE_PRIVATE);
												
												// The visit count is reset to 1 and written with
												// commit, which writes synchronously before the next
												// steps.
												int visit = 1;
												preferences
														.edit()
														.putInt("visitCount",
																visit).commit();
												// Stored as a string, so user id 42 is saved as
												// "42"; the offline data below is sent after this
												// key is set.
												AppUtils.saveStringToDefaultSharedPreferences(
														getActivity(),
														"ACTIVE_USER",
														String.valueOf(loggedUser
																.getUserId()));

												PhaseManager
														.getInstance()
														.recordSessionIntroListenedforNonLogedUser(
																getActivity());
												PhaseManager.getInstance()
														.sendOfflineListenedSessions(
																getActivity());
												PhaseManager.getInstance()
														.sendOfflineFollowedSessions(
																getActivity());
												PhaseManager
														.getInstance()
														.sendOfflineRates(
																getActivity());

												// The user row is inserted only after the offline
												// data has been sent.
												SQLDataSourceHelper.getInstance(
														getActivity())
														.insertUser(loggedUser);
												// Both outcomes of the preferred-sessions request
												// lead to the same next step, so a failure here does
												// not stop the login flow.
												PhaseManager
														.getInstance()
														.getPreferredSessions(
																getActivity(),
																new ResponseListener() {

																	@Override
																	public void onResponseSucceed(
																			Object object) {
																		try {
																			doAfterUpdatePreferredSessions(loggedUser);
																		} catch (Exception e) {
																			AppUtils.logHandledException(e);
																		}

																	}

																	@Override
																	public void onResponseFailure(
																			Exception e) {
																		try {
																			doAfterUpdatePreferredSessions(loggedUser);
																		} catch (Exception ex) {
																			AppUtils.logHandledException(ex);
																		}
																	}

																});

											} else {
												((AppTabs) getActivity())
														.hideProgressDialog();
												// The specific invalid-credentials toast appears
												// only when the server message is exactly that
												// sentence; a null user, a different message or an
												// empty one all get the generic error toast.
												if (loggedUser != null
														&& !""
														.equals(loggedUser
																.getMessage())
														&& "Invalid username and/or password."
																.equals(loggedUser
																		.getMessage())) {
													Toast.makeText(
															getActivity(),
															R.string.LOGIN_INVALID,
															Toast.LENGTH_SHORT)
															.show();
												} else {
													Toast.makeText(
															getActivity(),
															R.string.LOGIN_SCREEN_ERROR_MESSAGE,
															Toast.LENGTH_SHORT)
															.show();
												}

											}
										} catch (Exception e) {
											AppUtils.logHandledException(e);
										}
									}

									// Starts the application-info request; the steps after it are
									// outside its callbacks, so they run whatever that request
									// returns, while navigation happens only in the callbacks.
									private void doAfterUpdatePreferredSessions(
											final User loggedUser)
											throws Exception {

										// Fetch the application info, then go
										// back to the stats page either way.
										PhaseManager.getInstance()
												.getApplicationInfo(
														getContext(),
														new ResponseListener() {

															@Override
															public void onResponseSucceed(
																	Object object) {
																try {

																	AppUtils.removeSharedPreferences(
																			getActivity(),
																			"currentlyOnlinePeapleTime");
																	String baseFragmentName = getBaseFragment()
																			.getClass()
																			.getSimpleName();
																	// When the base fragment is the stats screen it goes
																	// straight back; otherwise personal stats are
																	// fetched first, and both outcomes of that request
																	// then go back.
																	if (StatsFragment.class
																			.getSimpleName()
																			.equals(baseFragmentName)) {
																		backToStatsPage();
																	} else {
																		getPersonalStats();
																	}
																} catch (Exception e) {
																	AppUtils.logHandledException(e);
																}
															}

															// A failed application-info request is logged and
															// still returns to the stats page, so the dialog is
															// not left showing.
															@Override
															public void onResponseFailure(
																	Exception e) {
																try {
																	AppUtils.logHandledException(e);
																	backToStatsPage();
																} catch (Exception ex) {
																	AppUtils.logHandledException(ex);
																}

															}
														});

										// The key's presence is the flag: it is stored when the
										// user is subscribed and removed otherwise.
										if (loggedUser.isSubscribedNewsLetter()) {
											AppUtils.saveStringToDefaultSharedPreferences(
													getActivity(),
													"receiveNewsletter",
													"receiveNewsletter");
										} else {
											AppUtils.removeSharedPreferences(
													getActivity(),
													"receiveNewsletter");
										}
										// Set before the eventual onBackClicked runs, so that exit
										// logs the "register" event.
										loginFromPopup = true;
										ZenfieFragmentManager.getInstance()
												.notifyAccountHasBeenChanged();
									}

									@Override
									public void onResponseFailure(Exception e) {
										// Network failure: the dialog is hidden and the generic
										// error is shown, and the user stays on the form.
										try {
											((AppTabs) getActivity())
													.hideProgressDialog();

											Toast.makeText(
													getActivity(),
													R.string.LOGIN_SCREEN_ERROR_MESSAGE,
													Toast.LENGTH_SHORT).show();
											keyBoard.hideSoftInputFromWindow(
													getView().getWindowToken(),
													0);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								}, user);
					}
				} catch (Exception e) {
					AppUtils.logHandledException(e);
				}

			}
		});

		final TextView signUpButton = (TextView) view
				.findViewById(R.id.new_users_link);
		UIHelper.setButtonTitleTextFont(getActivity(), signUpButton);
		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					goToSignUpScreen();
				} catch (Exception e) {
					AppUtils.logHandledException(e);
				}

			}
		});

		final TextView forgotButton = (TextView) view
				.findViewById(R.id.forgot_password_button);
		UIHelper.setButtonTitleTextFont(getActivity(), forgotButton);
		forgotButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Uses the base fragment as host, whereas sign-up is opened from this fragment
					// itself.
					ZenfieFragmentManager.getInstance().displayFragment(
							getBaseFragment(), ResetPasswordFragment.class,
							null);
				} catch (Exception e) {
					AppUtils.logHandledException(e);
				}

			}
		});

	}

	protected void goToSignUpScreen() throws Exception {
		ZenfieFragmentManager.getInstance().displayFragment(this,
				SignUpFragment.class, null);

	}

	public static boolean isEmailValid(String email) {

		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isEmptyField(String text) {
		// Only the exact empty string counts as empty, so a password of spaces passes this check.
		return "".equals(text);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.v(getClass().getSimpleName(), getClass().getSimpleName()
				+ " ====>>>>> onHiddenChanged hidden== "
				+ (hidden ? " true" : "false") + "  base = "
				+ getBaseFragment().getClass().getSimpleName());
		try {
			if (!hidden) {
				setToolbarLoginScreen();

				// If a login already happened (for example through sign-up), the screen closes
				// itself when shown again instead of staying visible, once the running pop is over.
				if (AppUtils.isUserLogged(getActivity())) {
					getView().post(new Runnable() {
						@Override
						public void run() {
							try {
								// The runnable is run later, after the current pop has finished,
								// and by then the fragment may already be gone, so onBackClicked
								// runs only while it is still added.
								if (isAdded()) {
									onBackClicked(false);
								}
							} catch (Exception e) {
								AppUtils.logHandledException(e);
							}
						}
					});
				} else {
					super.onHiddenChanged(hidden);
				}
			} else {
				super.onHiddenChanged(hidden);
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

	}

	/**
	 * Both outcomes return to the stats page, so a failure here still closes the login screen.
	 */
	private void getPersonalStats() throws Exception {
		// retrieve Personal Stats
		PhaseManager.getInstance().getPersonalStats(getActivity(),
				new ResponseListener() {

					@Override
					public void onResponseSucceed(Object object) {
						try {
							backToStatsPage();
						} catch (Exception e) {
							AppUtils.logHandledException(e);
						}
					}

					@Override
					public void onResponseFailure(Exception e) {
						try {
							backToStatsPage();
						} catch (Exception ex) {
							AppUtils.logHandledException(ex);
						}
					}
				});
	}

	/**
	 * Hides the dialog shown at login and exits with true, which moves to the stats tab before
	 * popping.
	 */
	public void backToStatsPage() throws Exception {
		((AppTabs) getActivity()).hideProgressDialog();

		onBackClicked(true);

	}

	/**
	 * Set Toolbar for LoginScreen
	 * 
	 * */
	private void setToolbarLoginScreen() throws Exception {
		// Make sure this fragment is on top, before moving forward.
		if (!isMeTheTop(this)) {
			return;
		}
		// Clears the toolbar first so only the secondary toolbar with this back handler remains;
		// its back press exits without switching tabs.
		toolbarManager.restAllItems();
		toolbarManager.setSecondaryToolbar(new BackButtonListener() {

			@Override
			public void onBackButtonPressed() throws Exception {
				try {
					onBackClicked(false);
				} catch (Exception e) {
					AppUtils.logHandledException(e);
				}

			}
		});
	}
}
