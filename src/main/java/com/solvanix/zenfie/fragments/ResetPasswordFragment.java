/*
 * Lets the user ask the server, through PhaseManager, to email a password reset link to an entered
 * address. A tap on the reset button checks the network, trims and validates the address, then
 * shows a progress dialog and hides the keyboard before sending the request. The response listener
 * hides the dialog and matches the reply text to either a toast or an alert that cannot be
 * cancelled. Closing that alert leaves through back(true), while the toolbar back button uses
 * back(false). The toolbar is rebuilt both on creation and each time the fragment is shown again.
 */
package com.solvanix.zenfie.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

public class ResetPasswordFragment extends CustomFragment {

	private View view;
	private InputMethodManager keyBoard;
	ToolbarManager toolbarManager;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try {
			
			toolbarManager = ToolbarManager.getInstance();
			setToolbarResetPasswordScreen();
			
			view = inflater.inflate(R.layout.fragment_reset_password, container,false);

			// The toolbar back listener set up above reads keyBoard only when it is pressed, and
			// this assignment has run by then.
			keyBoard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			init();

			return view;

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		// Reached only when setup threw, so the screen falls back to the superclass view instead
		// of the inflated layout.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void init() {
		try {
			final EditText email = (EditText) view.findViewById(R.id.textEmail);

			TextView resetButton = (TextView) view.findViewById(R.id.resetButton);
			UIHelper.setButtonTitleTextFont(getActivity(), resetButton);
			resetButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						// check network
						if (AppUtils.isConnectingToNetwork(getActivity(), true)) {

							// check email not empty and valid
							email.setText(email.getText().toString().trim());
							// The field was trimmed just above, so an input of "   " becomes ""
							// here and gets the enter-email message rather than the invalid-email
							// one.
							if (isEmptyField(email.getText().toString())) {
								Toast.makeText(ResetPasswordFragment.this.getActivity(),
										R.string.COMMON_SCREEN_ENTER_EMAIL_MESSAGE, Toast.LENGTH_SHORT).show();

							} else if (!isEmailValid(email.getText().toString())) {
								Toast.makeText(ResetPasswordFragment.this.getActivity(),
										R.string.COMMON_SCREEN_ENTER_VALID_EMAIL_MESSAGE, Toast.LENGTH_SHORT).show();

							} else {

								// contact server
								((AppTabs) getActivity()).showProgressDialog(getString(R.string.reset_password_screen_reset_button));
								// getView() is the view returned from onCreateView, and its window
								// token identifies which window's keyboard to close.
								keyBoard.hideSoftInputFromWindow(getView().getWindowToken(), 0);
								try {

									// Arguments are the activity, the listener and, last, the
									// trimmed address taken from the field when the request is
									// sent.
									PhaseManager.getInstance().resetPassword(getActivity(),
											new ResponseListener() {

												@Override
												public void onResponseSucceed(Object data) {
													// server response success

													try {
														((AppTabs) getActivity()).hideProgressDialog();
														// If data is not a String, this cast throws into the
														// catch below. The progress dialog has already been
														// hidden at that point, so the user sees no message.
														String response_data = (String) data;
														// The reply must equal this literal exactly,
														// including the trailing space. Any other text,
														// including the success text with a difference in
														// case or spacing, falls through to the generic
														// error toast.
														if (("Your email address not found! ").equals(response_data)) {
															Toast.makeText(ResetPasswordFragment.this.getActivity(),
																	R.string.RESET_PASSWORD_SCREEN_NOTFOUND, Toast.LENGTH_SHORT).show();

														} else if (("Link for password reset has been emailed to you. Please check your email.").equals(response_data)) {

															// alert
															final AlertDialog.Builder alert = new AlertDialog.Builder(
																	getActivity());
															// Because the alert cannot be cancelled, the close
															// button is the only way out, and it always runs
															// back(true).
															alert.setMessage(getString(R.string.RESET_PASSWORD_POPUP_MESSAGE))
																	.setCancelable(false);
															alert.setPositiveButton(getActivity().getResources().getString(R.string.close_str),
																	new DialogInterface.OnClickListener() {

																		public void onClick(DialogInterface dialog, int whichButton) {
																			dialog.dismiss();
																			back(true);
																		}
																	});
															final AlertDialog dialog = alert.create();
															dialog.show();
														} else {
															Toast.makeText(ResetPasswordFragment.this.getActivity(),
																	R.string.COMMON_SCREEN_ERROR_MESSAGE,
																	Toast.LENGTH_SHORT).show();
														}
													} catch (Exception e) {
														AppUtils.logHandledException(e);
													}
												}

												@Override
												public void onResponseFailure(Exception exception) {
													// server failure
													try {
														((AppTabs) getActivity()).hideProgressDialog();
														Toast.makeText(ResetPasswordFragment.this.getActivity(),
																R.string.COMMON_SCREEN_ERROR_MESSAGE, Toast.LENGTH_SHORT)
																.show();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}, email.getText().toString());
								} catch (Exception e) {
									AppUtils.logHandledException(e);
								}
							}
						}
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}

				}
			});

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Always pops this screen. With popScreensBelow true, it first pops more, unless the base fragment is
	 * SessionFragment or StatsFragment. It pops two more under UserAccountFragment and one more
	 * under any other base, so that is 3, 2 or 1 pops in total.
	 */
	private void back(boolean popScreensBelow) {
		try {

			if (popScreensBelow) {
				// The base fragment's class is compared by name with each screen type, so
				// subclasses of these screens do not count as matches.
				if (!SessionFragment.class.getName().equals(getBaseFragment().getClass().getName()) && !StatsFragment.class.getName().equals(getBaseFragment().getClass().getName())) {
					if (UserAccountFragment.class.getName().equals(getBaseFragment().getClass().getName())) {
						popFragment();
						popFragment();
					} else {
						popFragment();
					}
				}
			}
			popFragment();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The whole string must match Android's built-in email pattern; a valid address with extra
	 * text around it returns false.
	 */
	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	/*
	 * field validation check
	 */
	public static boolean isEmptyField(String source) {
		// Only the exact empty string counts as empty. Whitespace-only text and null both return
		// false, which is why the caller trims first.
		return "".equals(source);
	}

	/**
	 * Sets up the toolbar for this screen when it is on top, with a back
	 * button that hides the keyboard and leaves the screen.
	 * 
	 * @throws Exception 
	 */
	private void setToolbarResetPasswordScreen() throws Exception {
		if(isMeTheTop(this)){
			toolbarManager.restAllItems();
			toolbarManager.setSecondaryToolbar(new BackButtonListener() {

				@Override
				public void onBackButtonPressed() throws Exception {
					try {
						keyBoard.hideSoftInputFromWindow(getView().getWindowToken(), 0);
						back(false);
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}
				}
			});
		}

	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Another screen may have replaced the shared toolbar items while this one was hidden, so
		// they are set again when it reappears.
		if (!hidden) {
			try {
				setToolbarResetPasswordScreen();
			} catch (Exception e) {
				AppUtils.logHandledException(e);
			}
		}
		super.onHiddenChanged(hidden);
	}

}
