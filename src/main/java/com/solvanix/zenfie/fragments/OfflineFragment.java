/*
 * Shows a switch for offline mode that saves its state to the "OFFLINE_MODE" preference and
 * notifies the fragment manager only when the saved value differs from the one read just before
 * saving. The switch is reloaded from the preference on resume and whenever the fragment is shown
 * again, and the toolbar gets a back button that pops this fragment.
 */
package com.solvanix.zenfie.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

/**
 * This class is responsible for offline mode changes on the screen.
 */
public class OfflineFragment extends CustomFragment {
	private View view;
	private Switch togglebutton;
	private ToolbarManager tbm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			tbm = ToolbarManager.getInstance();
			view = inflater.inflate(R.layout.fragment_plus_offline, container,
					false);

			togglebutton = (Switch) view.findViewById(R.id.toggleButton1);
			TextView titleTv = (TextView) view
					.findViewById(R.id.offlineTitleText);
			UIHelper.setShortTextFont(getActivity(), titleTv);
			togglebutton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							try {
								// The old value is read before saving so the comparison below can
								// detect a real change; if isChecked equals it, nothing is
								// notified.
								boolean prefIsChecked = AppUtils
										.isOfflineModeEnabled(getContext());

								AppUtils.save(getContext(),
										"OFFLINE_MODE",
										isChecked);

								if (isChecked != prefIsChecked) {
									ZenfieFragmentManager.getInstance()
											.notifyOfflineModeChanged();
								}

							} catch (Exception e) {
								AppUtils.logHandledException(e);
							}
						}
					});

			setToolbar();

			return view;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
			// On failure the view from super is returned and togglebutton stays null, so a later
			// updateUI throws and is only logged.
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}

	private void setToolbar() throws Exception {
		// Make sure this fragment is on top, before moving forward.
		if (!isMeTheTop(this)) {
			return;
		}

		tbm.restAllItems();
		tbm.addScreenNameCapitalized(R.string.offline_str);
		tbm.addBackButton(new BackButtonListener() {
			@Override
			public void onBackButtonPressed() throws Exception {
				popFragment();
			}
		});

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.d(getClass().getSimpleName(), getClass().getSimpleName()
				+ ":onHiddenChanged:" + (hidden ? "isHidden" : "isNotHidden"));
		try {
			// Only when shown again are the toolbar and the switch refreshed; hiding just passes
			// through to super.
			if (!hidden) {
				setToolbar();
				updateUI();
			}
			super.onHiddenChanged(hidden);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	private void updateUI() throws Exception {
		Boolean boolVal = AppUtils.getValueFromDefaultSharedPreferences(
				getContext(), "OFFLINE_MODE", Boolean.class);
		// A missing preference is treated as offline mode off.
		if (boolVal == null) {
			boolVal = false;
		}
		togglebutton.setChecked(boolVal);
	}

	@Override
	public void onResume() {
		Log.d(getClass().getSimpleName(), getClass().getSimpleName()
				+ ":onResume");
		super.onResume();

		try {
			// Resyncs the switch with the stored preference each time the fragment resumes.
			updateUI();
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

	}
}
