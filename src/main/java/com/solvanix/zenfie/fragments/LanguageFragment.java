/*
 * Lets the user pick a session language and a text language from two spinners filled from a server
 * list of language codes, which is cached in shared preferences. onCreateView builds the screen,
 * registers checkNewContentListener with ZenfieFragmentManager, and fills the spinners from the
 * cache through setLanguage or fetches the list through init. doneAction compares the spinner
 * selections with the positions setLanguage recorded, saves the changed codes and switches the app
 * locale for a new text language. It then requests application info and calls
 * ZenfieFragmentManager.notifyContentHasBeenChanged(true). Notifications that reach
 * checkNewContentListener while the fragment is not visible are deferred through reciveNewContent
 * until onResume or onHiddenChanged.
 */
package com.solvanix.zenfie.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.application.ZenfieApplication;
import com.solvanix.zenfie.business.PhaseDownloadManager;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.listener.CheckNewContentListener;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LanguageFragment extends CustomFragment {

	private ToolbarManager tbm;
	private View view;
	private Spinner textLanguagesSpinner;
	private Spinner sessionLanguagesSpinner;
	private ArrayAdapter<String> sessionLanguagesAdapter;
	private ArrayAdapter<String> textLanguagesAdapter;
	/**
	 * Language codes read from the "TextLanguage" and "SessionLanguage" preferences; they are
	 * re-read before every comparison, so they are not a source of truth between calls.
	 */
	private String textPrefLanguage, sessionPrefLanguage;
	/**
	 * Set by doneAction; if either this flag or sessionLanguageChanged is true, the content reload
	 * starts.
	 */
	private boolean textLanguageChanged = false;
	private boolean sessionLanguageChanged = false;
	/**
	 * Fallback session code used when no session preference exists; setLanguage also saves it as
	 * the preference in that case.
	 */
	private String sessionLanguage = "fr";
	/**
	 * Map a language's name, written in that language and passed through toCamelCase, to its code;
	 * the spinner items are the key sets, so their order follows HashMap iteration, not the
	 * server's order.
	 */
	private Map<String, String> sessionMap, textMap;
	/**
	 * Preference key for the cached server response; LANGUAGE_LAST_UPDATED is the key for the time
	 * it was fetched.
	 */
	public static String LANGUAGE = "language";
	public static String LANGUAGE_LAST_UPDATED = "languageLastUpdate";
	public String PHASELIST = "PhasesList";
	private Button doneButton;
	View.OnClickListener oldListener;
	/**
	 * Spinner positions recorded by setLanguage; doneAction treats any other selection as a change
	 * and, when offline, restores these positions.
	 */
	int textSpinnerPosition = 0;
	int sessionSpinnerPosition = 0;
	/**
	 * True when a notification arrived while the app was inactive or this fragment was not on top,
	 * so completeNewContent still has to run.
	 */
	private boolean reciveNewContent = false;
	private boolean haveNewContent = true;
	/**
	 * True when the view was rebuilt from saved state; it suppresses the error dialog on a failed
	 * fetch and is cleared once the fragment is shown again.
	 */
	private boolean isSavedInstance = false;
	
	CheckNewContentListener checkNewContentListener = new CheckNewContentListener() {

		@Override
		public void notifyDataChanged(boolean doYouHaveNewContent) {
			try {
				// Only one case is ignored: a deferred "new content" notice is pending and the new
				// notice says false. For example, with haveNewContent true and reciveNewContent
				// true, a call with false does nothing, so the pending reload is not lost.
				if(!(haveNewContent && reciveNewContent && !doYouHaveNewContent)) {
					haveNewContent = doYouHaveNewContent;
					// While the application is inactive, or this fragment is not on top, the work
					// is deferred; onResume or onHiddenChanged finishes it through completeNewContent.
					if(!ZenfieApplication.isApplicationActive() || !isMeTheTop(LanguageFragment.this))
						reciveNewContent = true ;
					else 
						completeNewContent();
				}
			} catch (Exception e) {
				AppUtils.logHandledException(e);
			}
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {

			tbm = ToolbarManager.getInstance();
			// Run before the view exists; it only changes the toolbar when this fragment is on
			// top.
			setToolbarLanguageScreen();

			view = inflater.inflate(R.layout.activity_language, container, false);
			sessionLanguagesSpinner = (Spinner) view.findViewById(R.id.session_language_spinner);
			textLanguagesSpinner = (Spinner) view.findViewById(R.id.text_language_spinner);

			UIHelper.setLongtTextFont(getActivity(), (TextView) view.findViewById(R.id.language_description));
			UIHelper.setShortTextFont(getActivity(), (TextView) view.findViewById(R.id.session_language));
			UIHelper.setShortTextFont(getActivity(), (TextView) view.findViewById(R.id.text_language));
			doneButton = ((Button) view.findViewById(R.id.language_done));
			doneButton.setText(UIHelper.captilizeButtonText(getString(R.string.LANGUAGE_SCREEN_DONE)));
			UIHelper.setButtonTitleTextFont(getActivity(), doneButton);
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						doneAction();
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}
				}
			});
			// Paired with the removal in onDestroyView, so the listener is not called for a
			// destroyed view.
			ZenfieFragmentManager.getInstance().addContentChangedListener(checkNewContentListener);
			
			if(savedInstanceState != null)
				isSavedInstance = true;
			// A cached response is reused unless refreshContent returns true for its stored time;
			// with no cache or a due refresh, init fetches the list again.
			Object obj = AppUtils.getValueFromDefaultSharedPreferences(getActivity(), LANGUAGE, Object.class);
			if(obj != null) {
				boolean refresh = PhaseManager.getInstance().refreshContent(getActivity(), LANGUAGE_LAST_UPDATED);
				if (!refresh)
					setLanguage(obj);
				else
					init();
			}
			else {
				init();
			}
			return view;
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
			// On any failure, the base fragment's view is returned instead of the inflated layout.
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}
	
	@Override
	public void onDestroyView() {
		try {
			ZenfieFragmentManager.getInstance().removeContentChangedListener(checkNewContentListener);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		super.onDestroyView();
	}
	
	/**
	 * Both branches hide the progress dialog and clear both flags, and only new content also
	 * reloads the fragments. They do this only when the fragment is on top and attached; otherwise
	 * the flags stay set, so a later onResume or onHiddenChanged tries again.
	 */
	private void completeNewContent() {
		try {
			if(haveNewContent) {
				if(isMeTheTop(this) && getActivity() != null) {
					((AppTabs)getActivity()).hideProgressDialog();
					((AppTabs)getActivity()).reloadFragments(this);
					reciveNewContent = false;
					haveNewContent = false;
				}
			}
			else {
				if(isMeTheTop(this) && getActivity() != null) {
					((AppTabs)getActivity()).hideProgressDialog();
					reciveNewContent = false;
					haveNewContent = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		Log.v(getClass().getSimpleName(), getClass().getSimpleName()+"  ======>>>>>> onResume ");
		super.onResume();
		try {
			if(reciveNewContent)
				completeNewContent(); 
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Without a network, no request is made and the spinners get no adapter. On success, the
	 * response fills the spinners and is cached along with its fetch time. On failure, the
	 * progress dialog is hidden, and the error dialog appears only if the view was not restored
	 * from saved state.
	 */
	public void init() throws Exception {
		if (AppUtils.isConnectingToNetwork(getActivity(), true)) {
			((AppTabs)getActivity()).showProgressDialog("");
				PhaseManager.getInstance().getLanguages(getActivity(), new ResponseListener() {

				@Override
				public void onResponseSucceed(Object result) {
					try {
						setLanguage(result);
						AppUtils.save(getActivity(), LANGUAGE, result);
						PhaseManager.getInstance().saveTimeOfLastCall(getActivity(), LANGUAGE_LAST_UPDATED);
						((AppTabs)getActivity()).hideProgressDialog();
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}
				}

				@Override
				public void onResponseFailure(Exception exception) {
					try {
						((AppTabs)getActivity()).hideProgressDialog();
						if(!isSavedInstance)
							UIHelper.showErrorDialog(getActivity());
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}
				}
			});
		}
	}

	/**
	 * Splits on underscores and capitalises each part, joining them without a separator; for
	 * example, "foo_bar" becomes "FooBar". An empty part, as in "a__b" or an empty string, makes
	 * toProperCase throw, and then s is returned unchanged.
	 */
	private String toCamelCase(String s) throws Exception {
		try {
			String[] parts = s.split("_");
			String camelCaseString = "";
			for (String part : parts) {
				camelCaseString = camelCaseString + toProperCase(part);
			}
			return camelCaseString;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
			return s;
		}
	}

	/**
	 * Requires a non-empty string; it uppercases the first character and lowercases the rest.
	 */
	private String toProperCase(String s) throws Exception {
		return s.substring(0, 1).toUpperCase() +
				s.substring(1).toLowerCase();
	}

	/**
	 * Re-reads every label from resources after the locale switch in doneAction, so the visible
	 * text follows the new configuration.
	 */
	private void refreshUI() throws Exception {
		doneButton.setText(UIHelper.captilizeButtonText(getString(R.string.LANGUAGE_SCREEN_DONE)));
		((TextView) view.findViewById(R.id.language_description)).setText(getString(R.string.LANGUAGE_SCREEN_DESCRIPTION));
		((TextView) view.findViewById(R.id.session_language)).setText(getString(R.string.LANGUAGE_SCREEN_SESSION_LANGYAGE));
		((TextView) view.findViewById(R.id.text_language)).setText(getString(R.string.LANGUAGE_SCREEN_TEXT_LANGYAGE));
		setToolbarLanguageScreen();
	}
	/**
	 * Saves the selected session and text languages and reloads the content when either changed.
	 */
	private void doneAction() {
		try {
			// Nothing happens unless at least one spinner differs from the position recorded by
			// setLanguage.
			if (textSpinnerPosition != textLanguagesSpinner.getSelectedItemPosition() ||
					sessionSpinnerPosition != sessionLanguagesSpinner.getSelectedItemPosition()){
				// If there is internet then apply otherwise keep the old language in the list
				if (AppUtils.isConnectingToNetwork(getActivity(), true)) {
					// The selected item is null when the adapter is empty or was never set.
					if (sessionLanguagesSpinner.getSelectedItem() == null)
						return;
					String sessionSelectedLanguage = sessionLanguagesSpinner.getSelectedItem().toString();
					sessionPrefLanguage = AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "SessionLanguage");
					// Compares names, not codes; when languageName returns null, the comparison
					// fails and the language counts as changed.
					if (!sessionSelectedLanguage.equalsIgnoreCase(languageName(sessionPrefLanguage))) {
						// Downloads are cancelled before the new session code is stored.
						PhaseDownloadManager.getInstance().cancelAllCurrentDownloads(getActivity());
						AppUtils.saveStringToDefaultSharedPreferences(getActivity(), "SessionLanguage", sessionMap.get(sessionSelectedLanguage));
						sessionLanguageChanged = true;
					}else sessionLanguageChanged = false;
					//--------------------
					String textSelectedLanguage =  textLanguagesSpinner.getSelectedItem().toString();
					textPrefLanguage = AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "TextLanguage");
					if (!textSelectedLanguage.equalsIgnoreCase(languageName(textPrefLanguage))) {
						AppUtils.saveStringToDefaultSharedPreferences(getActivity(), "TextLanguage", textMap.get(textSelectedLanguage));
						AppUtils.removeSharedPreferences(getActivity(), "lastUpdatedToMorePage");
						textLanguageChanged = true;
						// The default locale and the resource configuration are both switched, so
						// getString in refreshUI and AppTabs.updateUI resolves in the new
						// language.
						Locale locale = new Locale(textMap.get(textSelectedLanguage));
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						getActivity().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
						refreshUI();
						((AppTabs) getActivity()).updateUI();
					} else  textLanguageChanged = false;
					if ((textLanguageChanged || sessionLanguageChanged)
						&& AppUtils.isConnectingToNetwork(getActivity(), false)){
						Log.v(getClass().getSimpleName(), getClass().getSimpleName()+"  ===>>> language changed and there are internet .... ");
						((AppTabs)getActivity()).showProgressDialog("");
						// Start time used only to log the elapsed seconds of the request.
						final long starting = System.currentTimeMillis();
						PhaseManager.getInstance().getApplicationInfo(getContext(),new ResponseListener() {

							@Override
							public void onResponseSucceed(Object object) {
								Log.d("", "Interval "+"Language " + (System.currentTimeMillis() - starting)/1000);
								if(getActivity() != null)
									((AppTabs)getActivity()).hideProgressDialog();
								onLanguageChanged();
							}

							@Override
							public void onResponseFailure(Exception exception) {
								// A failed request still runs onLanguageChanged, so the reload
								// uses whatever phases the local database already holds.
								onLanguageChanged();
							}

							public void onLanguageChanged() {
								try {
									// Billing products are requested only for a non-empty phase
									// list; the content-changed notice is sent either way.
									List<Phase> phases = SQLDataSourceHelper.getInstance(getActivity()).findAllPhases();
									if(phases != null && phases.size() != 0)
										SubscriptionManager.getInstance().retrieveInAppBillingProducts(getActivity(), null , phases);
									ZenfieFragmentManager.getInstance().notifyContentHasBeenChanged(true);
								} catch (Exception exception) {
									AppUtils.logHandledException(exception);
								}
							}
						});
					}
				}
				else{
					// Offline: the selections go back to the recorded positions and nothing is
					// saved.
					textLanguagesSpinner.setSelection(textSpinnerPosition);
					sessionLanguagesSpinner.setSelection(sessionSpinnerPosition);
				}
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}




	}
	/**
	 * Turns a code into its name in that same language, via toCamelCase; for example, "fr" gives
	 * "français", then "Français". Any exception, such as a null code, gives null.
	 */
	private String languageName(String language){
		try {
			Locale locale = new Locale(language);
			String langName = locale.getDisplayLanguage(locale);
			return toCamelCase(langName);
		} catch (Exception e) {
			return null;
		}
	}

	public  void setLanguage(Object result) {
		try {
			// The result must map "available_session_languages" and "available_text_languages" to
			// lists of codes; a different shape throws, is logged, and leaves the spinners partly
			// set up.
			Map<String, List<String>> map = (Map<String, List<String>>) result;
			//session languages
			List<String> sessionLanguages = map.get("available_session_languages");
			List<String> textLanguages = map.get("available_text_languages");
			sessionMap = new HashMap<String, String>();
			for (String entry : sessionLanguages) {
				Locale locale = new Locale(entry);
				String languageName = locale.getDisplayLanguage(locale);
				// Two codes with the same name share one key, and the later code wins.
				sessionMap.put(toCamelCase(languageName), entry);
			}
			List<String> sessionLanguageNames =  new ArrayList<String>(sessionMap.keySet());
			sessionLanguagesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sessionLanguageNames);
			sessionLanguagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sessionLanguagesSpinner.setAdapter(sessionLanguagesAdapter);
			
			//text languages
			textMap = new HashMap<String, String>();
			for (String entry : textLanguages) {
				Locale loc = new Locale(entry);
				String languageName = loc.getDisplayLanguage(loc);
				textMap.put(toCamelCase(languageName), entry);
			}
			List<String> textLanguageNames =  new ArrayList<String>(textMap.keySet());
			textLanguagesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, textLanguageNames);
			textLanguagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			textLanguagesSpinner.setAdapter(textLanguagesAdapter);

			textPrefLanguage = AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "TextLanguage");
			// With no saved text language, the device locale's language is used. getPosition
			// returns -1 when that name is not among the items.
			if (!"".equals(textPrefLanguage)) {
				textSpinnerPosition = textLanguagesAdapter.getPosition(languageName(textPrefLanguage));
			} else  textSpinnerPosition = textLanguagesAdapter.getPosition
					(languageName((Locale.getDefault().getLanguage())));

			textLanguagesSpinner.setSelection(textSpinnerPosition);

			sessionPrefLanguage = AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "SessionLanguage");
			if (!"".equals(sessionPrefLanguage)) {
				sessionSpinnerPosition = sessionLanguagesAdapter.getPosition(languageName(sessionPrefLanguage));
			} else{
				// With no saved session language, the fallback code is selected and also stored,
				// so later comparisons in doneAction find a preference.
				sessionSpinnerPosition = sessionLanguagesAdapter.getPosition(languageName(sessionLanguage));
				AppUtils.saveStringToDefaultSharedPreferences(getActivity(), "SessionLanguage", sessionLanguage);
			} 

			sessionLanguagesSpinner.setSelection(sessionSpinnerPosition);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ======>>>>>> onHiddenChanged:" + (hidden ? "Hidden" : "Not Hidden"));
		try {
			// When shown again, the fragment takes back the toolbar, finishes any deferred content
			// work, and stops treating itself as a restored instance.
			if (!hidden) {
				setToolbarLanguageScreen();
				if(reciveNewContent)
					completeNewContent(); 
				isSavedInstance = false;
			}
			super.onHiddenChanged(hidden);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Does nothing unless this fragment is on top. Otherwise it resets the toolbar, sets the title
	 * and a back button that pops this fragment, and updates the slide menu.
	 */
	private void setToolbarLanguageScreen() throws  Exception{
		Log.v(getClass().getSimpleName(), getClass().getSimpleName()+" ====>>>>>> setToolbarLanguageScreen ");
		if(isMeTheTop(this)) {
			tbm.restAllItems();
			tbm.addScreenNameCapitalized(R.string.LANGUAGE_SCREEN_TITLE);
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
			((AppTabs)getActivity()).updateSlideMenu(null, false, -1);
		}
	}

}
