/*
 * Shows a list of settings entries and opens the screen that matches each tapped entry through
 * ZenfieFragmentManager. Which entries appear depends on offline mode: two when it is enabled and
 * five otherwise. An offline-mode listener registered in onCreateView rebuilds the list with a new
 * adapter, and onDestroyView removes that same listener. The toolbar title and a back button that
 * pops this fragment are set on creation and on reshow, but only while this fragment is on top.
 */
package com.solvanix.zenfie.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.adapter.SettingsListAdapter;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.listener.OfflineModeChangedListener;
import com.solvanix.zenfie.listener.SelectParameterListener;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends CustomFragment {


	private ListView parametersListView;
	private SettingsListAdapter adapter;
	private ToolbarManager tbm;
	private OfflineModeChangedListener offlineModeChangedListener;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			tbm = ToolbarManager.getInstance();
			setToolbarSettingsScreen();
			final View view = inflater.inflate(R.layout.layout_parameters, container, false);
			init(view);
			// Rebuilds the item list when offline mode is toggled, because the set of entries
			// depends on it. Removed in onDestroyView.
			offlineModeChangedListener = new OfflineModeChangedListener() {
				@Override
				public void OfflineModeChanged() {
					try {
						// parametersListView is set only by init, so a null here means the first
						// build never reached it and no list is rebuilt.
						if(parametersListView!=null)
							init(view);
					} catch (Exception e) {
					}
				}
			};
			// Registration happens after the first build, so a later mode change always finds the
			// list already filled.
			ZenfieFragmentManager.getInstance().addOfflineModeChangedListener(offlineModeChangedListener);
			return view;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// The same listener instance created in onCreateView is passed here, so the manager
			// can find and remove it.
			ZenfieFragmentManager.getInstance().removeOfflineModeChangedListener(offlineModeChangedListener);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Each call creates a fresh adapter from fillItems, which is how a mode change swaps the
	 * visible entries.
	 */
	private void init(final View view) {
		try {
			parametersListView = (ListView) view.findViewById(R.id.parameters_list_view);
			List<Integer> itemsList = fillItems();
			adapter = new SettingsListAdapter(getActivity(), itemsList, new SelectParameterListener() {

				@Override
				public void selectParameter(int itemTextId) {
					try {
						// Each entry is a string resource id that serves as both its label and the
						// key chosen here; ids not handled here do nothing.
						if (itemTextId == R.string.share_facebook) {
							ZenfieFragmentManager.getInstance().displayFragment(SettingsFragment.this, SocialFragment.class, null);
						}else if(itemTextId==R.string.notifications_str){
							ZenfieFragmentManager.getInstance().displayFragment(SettingsFragment.this,PlusNotification.class,null);
						}else if(itemTextId == R.string.telechargements_str){
							ZenfieFragmentManager.getInstance().displayFragment(SettingsFragment.this,DownloadsFragment.class,null);
						}else if(itemTextId == R.string.LANGUAGE_SCREEN_TITLE){
							ZenfieFragmentManager.getInstance().displayFragment(SettingsFragment.this,LanguageFragment.class,null);
						}else if(itemTextId == R.string.settings_screen_user_account){
							// The account entry opens the login screen when no user is logged in,
							// and the account screen otherwise.
							if(!AppUtils.isUserLogged(getActivity())){
								ZenfieFragmentManager.getInstance().displayFragment(SettingsFragment.this,LoginFragment.class,null);
							}else{
								ZenfieFragmentManager.getInstance().displayFragment(SettingsFragment.this,UserAccountFragment.class,null);
							}
						}
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}

				}
			});
			parametersListView.setAdapter(adapter);

		} catch (Exception e) {
		}
	}

	private List<Integer> fillItems() {
		List<Integer> items;

		// In offline mode only notifications and downloads are listed, so the language, sharing
		// and account screens cannot be reached from here.
		if(AppUtils.isOfflineModeEnabled(getContext())){
			items =Arrays.asList(R.string.notifications_str,R.string.telechargements_str);
		}else{

			// The list order is the display order: language first, account last.
			items = Arrays.asList(R.string.LANGUAGE_SCREEN_TITLE, R.string.share_facebook,R.string.notifications_str, R.string.telechargements_str,
					R.string.settings_screen_user_account);
		}
		return items;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.v(getClass().getSimpleName(), getClass().getSimpleName()+"===>>> onHiddenChanged");
		try {
			
			if (!hidden) {
				setToolbarSettingsScreen();
				
			} 
			super.onHiddenChanged(hidden);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	private void setToolbarSettingsScreen() throws Exception {
		if(this.isMeTheTop(this)){
			tbm.restAllItems();
			tbm.addScreenNameCapitalized(R.string.parameters_str);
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
