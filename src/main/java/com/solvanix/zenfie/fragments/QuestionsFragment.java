/*
 * Shows the FAQ list. When a network is available it asks PhaseManager for the questions under a
 * progress dialog. It shows them in a sectioned HeaderListView through FaqsHeaderListViewAdapter.
 * isSavedInstance holds back the error dialog for a failed fetch after the view was recreated from
 * saved state, until the screen is shown again.
 */
package com.solvanix.zenfie.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.applidium.headerlistview.HeaderListView;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.adapter.FaqsHeaderListViewAdapter;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.List;

public class QuestionsFragment extends CustomFragment {


	private HeaderListView headerListView;
	private ToolbarManager tbm;
	/**
	 * Set when the view is rebuilt from saved state and cleared in onHiddenChanged(false).
	 */
	private boolean isSavedInstance = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			tbm = ToolbarManager.getInstance();
			setToolbarQuestionsScreen();
			View view = inflater.inflate(R.layout.faqs_frag, container, false);
			headerListView = (HeaderListView) view.findViewById(R.id.content);
			headerListView.setId(1000);
			if (savedInstanceState != null) {
				isSavedInstance = true;
			}
			init();
			return view;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void init() {
		try {
			headerListView.getListView().setCacheColorHint(Color.TRANSPARENT);
			headerListView.getListView().setDividerHeight(0);
			// Without a connection no request is made, and the list stays without an adapter.
			if (AppUtils.isConnectingToNetwork(getActivity(), true)) {
				((AppTabs) getActivity()).showProgressDialog("");
				PhaseManager.getInstance().getQuestions(getActivity(), new ResponseListener() {
					@Override
					public void onResponseSucceed(Object data) {

						try {
							((AppTabs) getActivity()).hideProgressDialog();
							// The response is taken as an untyped List and handed straight to the
							// adapter.
							List questionsList = (List) data;
							FaqsHeaderListViewAdapter adapter = new FaqsHeaderListViewAdapter(
									getActivity(), questionsList);
							headerListView.setAdapter(adapter);

						} catch (Exception e) {
							AppUtils.logHandledException(e);
						}
					}

					@Override
					public void onResponseFailure(Exception ex) {
						try {
							((AppTabs) getActivity()).hideProgressDialog();
							// Recreation from saved state fetches silently; a failure then just
							// leaves the list empty.
							if (!isSavedInstance) {
								UIHelper.showErrorDialog(getActivity());
							}
						} catch (Exception e) {
							e.printStackTrace();

						}
					}
				});
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	private void setToolbarQuestionsScreen()throws  Exception {
		if (isMeTheTop(this)) {
			tbm.restAllItems();
			tbm.addScreenNameCapitalized(R.string.faqs_str);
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
				setToolbarQuestionsScreen();
				// After the screen is shown again, a failure of a request still pending brings up
				// the error dialog.
				isSavedInstance = false;
			}
			super.onHiddenChanged(hidden);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}
}
