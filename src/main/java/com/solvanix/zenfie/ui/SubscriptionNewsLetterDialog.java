/*
 * Asks the user for a name and email to join a newsletter and records in SharedPreferences when
 * the prompt may return. The clickoutSide flag starts true and is cleared by the dismiss button
 * and by a subscribe attempt that passes validation. The dismiss listener therefore treats any
 * other close as a postponement: it stores a time 14 days ahead and logs the not-subscribed event.
 * A successful server call stores -1 under the same key instead, and a failed or offline attempt
 * stores the 14-day postponement. The subscribe handler casts its Context to AppTabs, so the
 * caller must pass that activity.
 */
package com.solvanix.zenfie.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.business.AppsflyerEvent;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.business.TrackingManager;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SubscriptionNewsLetterDialog extends Dialog {
	
	/**
	 * True while a close should count as a postponement; read by the dismiss listener.
	 */
	boolean clickoutSide;
	public SubscriptionNewsLetterDialog(final Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		clickoutSide = true;
		setContentView(R.layout.sub_letter_subscription);
		final EditText name = (EditText)findViewById(R.id.sub_uname);
		final EditText email = (EditText)findViewById(R.id.sub_e_mail);
		double width = context.getResources().getDisplayMetrics().widthPixels;
		width *= 0.9;
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setLayout((int)width, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Logged once per construction, before the user does anything.
		TrackingManager.getInstance().logTrackEvent(AppsflyerEvent.EVENT_SEEING_NEWSLETTER_POP_UP, context, null);
		
		Button dismissButton = (Button) findViewById(R.id.dismis);
		dismissButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				try {
					// Cleared before dismiss so the dismiss listener does not record and log a
					// second time; this handler does both itself.
					clickoutSide = false;
					recordNextSubscription(context);
					dismiss();
					
					TrackingManager.getInstance().logTrackEvent(AppsflyerEvent.EVENT_SEEING_NEWSLETTER_POP_UP_AND_NOT_SUBSCRIBE, context, null);
				}catch (Exception e) {
					AppUtils.logHandledException(e);
				}
			}
		});
		Button subscribeButton = (Button) findViewById(R.id.subscribe);
		subscribeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				try {
					// matches("") is true only for an empty field, so a name of only spaces passes
					// this check and is trimmed before sending.
					if (name.getText().toString().matches("")) {
						Toast.makeText(
								context,
								R.string.NEWSLETTER_USERNAME_IS_REQUIRED,
								Toast.LENGTH_LONG).show();
						return;
					}
					if (email.getText().toString().matches("")) {
						Toast.makeText(context, R.string.ENTER_EMAIL_MESSAGE,
								Toast.LENGTH_LONG).show();
						return;
					}
					// The email is trimmed before validation, so surrounding spaces are accepted.
					if (!isEmailValid(getContext(), email.getText().toString()
							.trim())) {
						Toast.makeText(context, R.string.EMAIL_WRONG_FORMAT,
								Toast.LENGTH_LONG).show();
						return;
					}
					// Cleared only once the fields are valid, so a touch-outside close after a
					// failed check still records the postponement.
					clickoutSide = false;
					((AppTabs)context).showProgressDialog("");
					// When offline, the progress dialog is hidden at once, the postponement is
					// stored and the dialog stays open for another try.
					if(AppUtils.isConnectingToNetwork(context, true)) {
						PhaseManager.getInstance().recordUserSubscribedNewLetter(context, email.getText().toString().trim(),
							name.getText().toString().trim(), new ResponseListener(){
						
						@Override
						public void onResponseSucceed(Object responseObject) {
							try {
								TrackingManager.getInstance().logTrackEvent(AppsflyerEvent.EVENT_SEEING_NEWSLETTER_POP_UP_AND_SUBSCRIBE, context, null);
								((AppTabs)context).hideProgressDialog();
								// dismiss runs with clickoutSide already false, so the listener
								// logs nothing. The -1 written next then replaces any stored
								// postponement time.
								dismiss();
								notSubscriptionNewsLetterDialogAgain(context);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onResponseFailure(Exception exception) {
							try {
								((AppTabs)context).hideProgressDialog();
								// A failed request counts as a postponement, stored before the
								// dialog closes.
								recordNextSubscription(context);
								dismiss();
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					}else{
						((AppTabs)context).hideProgressDialog();
						recordNextSubscription(context);
					}
				}catch (Exception e) {
					AppUtils.logHandledException(e);
				}
			}
		});
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				try {
					// True only when neither button handler cleared the flag first, for example
					// when the user touches outside the dialog.
					if(clickoutSide == true) {
						recordNextSubscription(context);
						
						TrackingManager.getInstance().logTrackEvent(AppsflyerEvent.EVENT_SEEING_NEWSLETTER_POP_UP_AND_NOT_SUBSCRIBE, context, null);
					}
				}catch (Exception e) {
					AppUtils.logHandledException(e);
				}
			}
		});
		UIHelper.setButtonTitleTextFont(getContext(), ((Button) findViewById(R.id.subscribe)));
        UIHelper.setButtonTitleTextFont(getContext(), ((Button) findViewById(R.id.dismis)));
        UIHelper.setShortTextFont(getContext(), email);
        UIHelper.setShortTextFont(getContext(), name);
        UIHelper.setShortTextFont(getContext(), ((TextView) findViewById(R.id.sub_desc)));
        
	}
	private void recordNextSubscription(Context context) {
		try {
			// The int product 14*24*60*60*1000 is 1,209,600,000 ms, below Integer.MAX_VALUE, so it
			// is exact before being widened to long and added to the current time.
			long nextSubscription = 14 * 24 * 60 * 60 * 1000;//14 days.
			Calendar currentCal = Calendar.getInstance();
			nextSubscription += currentCal.getTimeInMillis();
			
			 SharedPreferences preferences = context.getSharedPreferences("ZenfieApplicationPrefs", Context.MODE_PRIVATE);
			 Editor editor = preferences.edit();
	        
	         editor.putLong("SubscriptionTime", nextSubscription);
	         editor.commit();
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}
	private void notSubscriptionNewsLetterDialogAgain(Context context) {
		try {
			 SharedPreferences preferences = context.getSharedPreferences("ZenfieApplicationPrefs", Context.MODE_PRIVATE);
			 Editor editor = preferences.edit();
	        
	         // Writes -1 in place of a timestamp under the key that recordNextSubscription uses.
	         editor.putLong("SubscriptionTime", -1);
	         editor.commit();
		}catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}
	/**
	 * Returns false for null; otherwise the whole string must match the pattern.
	 */
	public static boolean isEmailValid(Context context, String email) {
        boolean isValid = false;
        if(email == null) {
        	return isValid;
        }

        try {
            Pattern pattern;
            Matcher matcher;

            String emailPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
            pattern = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE);

            matcher = pattern.matcher(email);
            isValid = matcher.matches();
        } catch (PatternSyntaxException e) {
        	AppUtils.logHandledException(e);
        }
        return isValid;
    }
}
