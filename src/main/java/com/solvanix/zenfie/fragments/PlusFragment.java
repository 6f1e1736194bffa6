/*
 * Shows the "plus" menu: server content items, cached as a string in default shared preferences,
 * followed by fixed local entries, and opens the matching screen when a row is tapped.
 * onCreateView, onHiddenChanged(false) and every offline-mode change go through loadData. loadData
 * either parses the cached JSON or calls getMoreList to fetch from PhaseManager. Each path ends in
 * addDefaultContentsVals and then setListAdapter. The offline-mode listener registered in
 * onCreateView is removed in onDestroyView.
 */
package com.solvanix.zenfie.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.adapter.PlusListAdapter;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.comparator.ContentComparator;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.OfflineModeChangedListener;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.listener.SelectPlusCellListener;
import com.solvanix.zenfie.model.Content;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlusFragment extends CustomFragment {

	/**
	 * JSON field names read by parse; FALLBACK_EMPTY is the value stored when a string field is
	 * missing.
	 */
	private static final String TITLE = "title";
	private static final String KEY = "key";
	private static final String POST_COUNT = "post_count";
	private static final String ID = "id";
	private static final String DESCRIPTION = "description";
	private static final String FALLBACK_EMPTY = "";
	private View returnView;
	/**
	 * Preference key for the cached list; it is paired with the "lastUpdatedToMorePage" timestamp
	 * key used by PhaseManager.
	 */
	private String MORE_PAGE_List="morePageList";

	private ToolbarManager toolbarManager;
	private PlusListAdapter plusListAdapter;
	private ListView plusListView;
	private OfflineModeChangedListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			returnView = inflater.inflate(R.layout.activity_plus, container,
					false);

			plusListView = (ListView) returnView
					.findViewById(R.id.plus_list_view);
            // Passing true lets the first load show the no-connection alert; later reloads pass
            // false.
            loadData(true);
			if (savedInstanceState != null) {
				// On recreation the tab index saved under "TabIndex" is restored before the
				// toolbar is set.
				if (savedInstanceState.containsKey("TabIndex")) {
					tabIndex = savedInstanceState.getInt("TabIndex");
				}
				clearChiledFragments();

			}
			setToolbarMoreScreen();
            checkForHideShowStats();

			// Rebuild the list whenever offline mode changes, since that decides whether server
			// items and the subscription entry appear. Removed in onDestroyView.
			listener = new OfflineModeChangedListener() {
				@Override
				public void OfflineModeChanged() {
					try {
						loadData(false);
					}
					catch (Exception e){
						AppUtils.logHandledException(e);
					}
				}
			};
			ZenfieFragmentManager.getInstance().addOfflineModeChangedListener(listener);
			return returnView;


		}
		catch (Exception e){
			AppUtils.logHandledException(e);
			// If building the view fails, the superclass view is returned instead and no
			// offline-mode listener is registered.
			return super.onCreateView(inflater, container, savedInstanceState);

		}
	}

	@Override
	public void onDestroyView() {
		try {
			ZenfieFragmentManager.getInstance().removeOfflineModeChangedListener(listener);
		}
		catch (Exception e){
			AppUtils.logHandledException(e);
		}
		super.onDestroyView();
	}

	/**
	 * Reads the cache and, when it is stale or absent, fetches from the server instead. For
	 * example, if a cached list exists and refreshContent returns false, the list is parsed, the
	 * defaults are appended and it is shown with no request.
	 */
	private void loadData(boolean showAlertIfNotConnected){

		try {

			//When device is offline, remove the saved values of MORE_PAGE_List and lastUpdatedToMorePage
			if(!AppUtils.isConnectingToNetwork(getActivity(), false)){
				// With the cache cleared, the check below falls through to getMoreList, which
				// without a network shows only the default entries.
				AppUtils.removeSharedPreferences(getActivity(), MORE_PAGE_List);
				AppUtils.removeSharedPreferences(getActivity(), "lastUpdatedToMorePage");
			}

			String json = AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), MORE_PAGE_List);
			//If the MORE_PAGE_List is null or empty we have to hit the server
			if (json != null && !json.isEmpty()) {
				//If the saved morePageList needs refreshing, we make a call to the server
				if (PhaseManager.getInstance().refreshContent(getActivity(), "lastUpdatedToMorePage")) {
					// refreshContent decides from the timestamp that getMoreList saves after each
					// successful fetch.
					getMoreList(showAlertIfNotConnected);
				}
				//Else display the list found in shared preferences
				else{
					JSONArray jsonArray = new JSONArray(json);
					List<Content> contents = parse(jsonArray);
					contents = addDefaultContentsVals(contents);
					setListAdapter(contents);
				}
			}else{
				getMoreList(showAlertIfNotConnected);
			}
		}catch(Exception e){
			// Failures here are only printed, so the list keeps whatever adapter it had before.
			e.printStackTrace();
		}
	}


	/**
	 * show and hide only change the list's visibility; INVISIBLE keeps its layout space.
	 */
	public void show(){
		super.show();
		View morePage = returnView.findViewById(R.id.plus_list_view);
		morePage.setVisibility(View.VISIBLE);
	}

	public void hide() {
		super.hide();
		View morePage = returnView.findViewById(R.id.plus_list_view);
		morePage.setVisibility(View.INVISIBLE);
	}

	/**
	 * A request is made only when connected; otherwise the default entries are shown at once.
	 */
	private void getMoreList(final boolean showAlertIfNotConnected) {
		try {


			if (AppUtils.isConnectingToNetwork(getActivity(), false)) {
				((AppTabs) getActivity()).showProgressDialog("");
				ResponseListener responseListener = new ResponseListener() {


					@Override
					public void onResponseSucceed(Object response) {
						try {

							// The raw response is cached before it is cast, so what gets stored is
							// the same object the list is built from.
							AppUtils.save(getActivity(), MORE_PAGE_List, response);
							List<Content> list = (List<Content>) response;

							// A null or empty response becomes a fresh list so the default entries
							// can still be appended.
							if (list == null || list.isEmpty()) {
								list = new ArrayList<Content>();
							}
							list = addDefaultContentsVals(list);
							setListAdapter(list);
							// The fetch time is stored only on success, so a failed fetch leaves
							// the refresh decision unchanged.
							PhaseManager.getInstance().saveTimeOfLastCall(getActivity(), "lastUpdatedToMorePage");
							((AppTabs) getActivity()).hideProgressDialog();
						}
						catch (Exception e){
							AppUtils.logHandledException(e);
						}
					}

					@Override
					public void onResponseFailure(Exception ex) {
						try {
							// On failure nothing is cached and only the default entries are
							// listed.
							List<Content> list = new ArrayList<Content>();
							list = addDefaultContentsVals(list);
							setListAdapter(list);
							((AppTabs) getActivity()).hideProgressDialog();
						}
						catch (Exception e){
							AppUtils.logHandledException(e);
						}
					}
				};
				PhaseManager.getInstance().getAdditionalContents(getActivity().getBaseContext(), responseListener);
			} else {
				// The alert appears only on the first load, and only when offline mode is not
				// enabled.
				if (showAlertIfNotConnected && !AppUtils.isOfflineModeEnabled(getContext())){
					AppUtils.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.MORE_SCREEN_DIALOG_INTENET_ACCESS_CONTENTS_MESSAGE));
				}
				List<Content> list = new ArrayList<Content>();
				list = addDefaultContentsVals(list);
				setListAdapter(list);
			}
		}
		catch (Exception e){
			AppUtils.logHandledException(e);
		}

	}

	/**
	 * Each call builds a new adapter. The row listener captures contentList, so a tapped index
	 * always refers to the same list the adapter shows.
	 */
	private void setListAdapter(final List<Content> contentList)throws Exception{
		plusListAdapter = new PlusListAdapter(getActivity(), contentList,
				new SelectPlusCellListener() {

					@Override
					public void plusOptionSelected(final int index,
												   final String title) {
						try {
							Content content = contentList.get(index);
							// Only the key is checked for the FAQ row. The other built-in rows are
							// matched by their localized title. Parsed items always have a title,
							// since parse falls back to FALLBACK_EMPTY.
							if (content.getKey() != null && content.getKey().equals("faq")) {
								ZenfieFragmentManager.getInstance().displayFragment(PlusFragment.this, QuestionsFragment.class, null);
							} else if (content.getTitle().equals(getString(R.string.notification_str))) {
								ZenfieFragmentManager.getInstance().displayFragment(PlusFragment.this, PlusNotification.class, null);
							} else if (content.getTitle().equals(getString(R.string.alaram_str))) {
								ZenfieFragmentManager.getInstance().displayFragment(PlusFragment.this, AlarmFragment.class, null);
							} else if (content.getTitle().equals(getString(R.string.parameters_str))) {
								ZenfieFragmentManager.getInstance().displayFragment(PlusFragment.this, SettingsFragment.class, null);
							} else if (content.getTitle().equals(getString(R.string.subscription_str))){
								ZenfieFragmentManager.getInstance().displayFragment(PlusFragment.this, SubscriptionFragment.class, null);
							} else if (content.getTitle().equals(getString(R.string.offline_str))){
								ZenfieFragmentManager.getInstance().displayFragment(PlusFragment.this, OfflineFragment.class, null);
							} else {
								// Any other row is a server content item. It opens the detail
								// screen with the item, its title and TypeDetails set to false.
								Bundle data = new Bundle();
								data.putBoolean("TypeDetails", false);
								data.putSerializable("SelectedContentObj", content);
								data.putString("Title", title);
								ZenfieFragmentManager.getInstance().displayFragment(PlusFragment.this, SubcontentDetailFragment.class, data);
							}
						}
						catch (Exception e){
							AppUtils.logHandledException(e);
						}
					}
				});
		plusListView.setAdapter(plusListAdapter);
	}

	/**
	 * Appends the fixed entries in this order: Notification, Alarm, Subscription if enabled,
	 * Offline, Parameters. For example, online with two server items and show_subscription_page
	 * true gives 7 rows.
	 */
	private List<Content> addDefaultContentsVals(List<Content> contents){
		try {
		    boolean offlineModeEnabled = AppUtils.isOfflineModeEnabled(getContext());

			//When we are in offline mode we just add Notification, Alarm, Offline and Parameters options
			if (offlineModeEnabled || contents == null || contents.isEmpty()) {
				// Otherwise the given list is appended to in place and then returned.
				contents = new ArrayList<>();
			}

			Content notification = new Content();
			notification.setTitle(getString(R.string.notification_str));
			contents.add(notification);

			Content alarm = new Content();
			alarm.setTitle(getString(R.string.alaram_str));
			contents.add(alarm);
			// Boolean.TRUE.equals also treats a missing or null preference as false.
			if (!offlineModeEnabled && Boolean.TRUE.equals(AppUtils.getValueFromDefaultSharedPreferences(getContext(), "show_subscription_page", Boolean.class))) {
				Content subscription = new Content();
				subscription.setTitle(getString(R.string.subscription_str));
				contents.add(subscription);
			}
			Content offline = new Content();
			offline.setTitle(getString(R.string.offline_str));
			contents.add(offline);

			Content parameters = new Content();
			parameters.setTitle(getString(R.string.parameters_str));
			contents.add(parameters);
		}
		catch (Exception e){
			AppUtils.logHandledException(e);
		}
		return  contents;
	}

	/**
	 * Skips entries titled "phase" and fills the absent fields with id 0, count 0 or
	 * FALLBACK_EMPTY. It then sorts the items with ContentComparator. If an element throws, the
	 * items gathered so far are returned unsorted.
	 */
	public List<Content> parse(JSONArray json) {
		List<Content> list = new ArrayList<Content>();

		try {
			// A null array yields an empty list.
			for (int i = 0; json != null && i < json.length(); i++) {
				JSONObject jsonObject = json.getJSONObject(i);
				if(!"phase".equals(jsonObject.opt(TITLE))) {
					Content content = new Content();
					content.setId(jsonObject.optLong(ID, 0));
					content.setTitle(jsonObject.optString(TITLE, FALLBACK_EMPTY));
					content.setKey(jsonObject.optString(KEY, FALLBACK_EMPTY));
					content.setDescription(jsonObject.optString(DESCRIPTION, FALLBACK_EMPTY));
					content.setSubContentsCount(jsonObject.optInt(POST_COUNT, 0));
					list.add(content);
				}
			}

			Collections.sort(list, new ContentComparator());
		}
		catch (Exception e){
			AppUtils.logHandledException(e);
		}
		return list;
	}

    public void onHiddenChanged(boolean hidden){

        // On becoming visible the toolbar is reset and the list is reloaded without the connection
        // alert.
        if(!hidden) {
			try {
				setToolbarMoreScreen();
				loadData(false);
			}
			catch (Exception e){
				AppUtils.logHandledException(e);
			}
        }
    	super.onHiddenChanged(hidden);

    }

	private void setToolbarMoreScreen() throws Exception {

            // The shared toolbar is changed only while this fragment is on top, so a screen pushed
            // above it keeps its own items.
            if (isMeTheTop(this)) {
                toolbarManager = ToolbarManager.getInstance();
                toolbarManager.restAllItems();
                toolbarManager.addScreenNameCapitalized(R.string.plus_str);
                toolbarManager.addInfoButton(R.string.MORE_SCREEN_INFO_TEXT);
                toolbarManager.addAccountButton(this, getFragmentManager());
            }

	}
}
