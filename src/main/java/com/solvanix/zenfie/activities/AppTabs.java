/*
 * Hosts the app's main screen: a five-tab bar where each tab shows one fragment created on first
 * use, a side drawer listing content groups, a progress overlay, and background checks for new
 * content, an active subscription and a forced app update. onCreate builds the views and the
 * drawer. It then runs setup, either directly or, when state is being restored, after the cache
 * reloads; setup fills the drawer and registers the broadcast receiver. onResume starts the timers
 * and the update check. A content check flows from requestCheckNewContent to checkGroups to
 * notifyDataChanged, which waits while the activity is stopped and replays in onStart. Fragments
 * are found by tags built from the tab index plus one, so addFragment and every lookup must use
 * the same offset.
 */
package com.solvanix.zenfie.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.muratonnet.widget.SingleTabWidget;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.adapter.GroupsAdapter;
import com.solvanix.zenfie.application.ZenfieApplication;
import com.solvanix.zenfie.business.PhaseDownloadManager;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.client.ClientManager;
import com.solvanix.zenfie.client.sql.CacheDataManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.fragments.FilesFragment;
import com.solvanix.zenfie.fragments.InfoFragment;
import com.solvanix.zenfie.fragments.PlusFragment;
import com.solvanix.zenfie.fragments.SessionFragment;
import com.solvanix.zenfie.fragments.SocialFragment;
import com.solvanix.zenfie.fragments.StatsFragment;
import com.solvanix.zenfie.listener.ClearCacheListener;
import com.solvanix.zenfie.listener.OnGeneralDialogListener;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.listener.SlideMenuListener;
import com.solvanix.zenfie.model.Group;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.service.PlayingService;
import com.solvanix.zenfie.ui.GeneralDialog;
import com.solvanix.zenfie.utils.AppUtils;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppTabs extends FragmentActivity {
	/**
	 * Filled with the tab index plus one, so tab 0 gets the tag "Fragment_1" and the More tab (4)
	 * gets "Fragment_5".
	 */
	private final String FRAGMENT_TAG_FORMAT = "Fragment_%s";
	/**
	 * Broadcast action that makes the receiver show a dialog offering to play the session whose
	 * IDs are in the intent extras.
	 */
	public static String NOTIFICATION_SHOW_DIALOG ="Notification_Show_Dialog";
	/**
	 * Created and registered in setup for both actions it handles; unregistered in onDestroy.
	 */
	AppTabsReceiver myReceiver;

	/**
	 * Tab indices; they must match the order in which initializeTabs adds the tabs and the cases
	 * in createFragment.
	 */
	public static final int CATALOGUE_TAB = 0;
	public static final int INFO_TAB = 1;
	public static final int SESSIONS_TAB = 2;
	public static final int STATS_TAB = 3;
	public static final int MORE_TAB = 4;
	private SingleTabWidget tabWidget;
	private RelativeLayout progressLayout;
	private TextView progressMessageText;
	public DrawerLayout mDrawerLayout;
	public ListView mDrawerList;

	ImageView drawerButton;
	public ActionBarDrawerToggle mDrawerToggle;

	private SlideMenuListener slideMenuListener;

	/**
	 * Default labels; onCreate and updateUI replace them from string resources before the tabs are
	 * built.
	 */
	private String filesStr = "Files";
	private String sessionsStr = "Sessions";
	private String statsStr = "Stats";
	private String plusStr = "More";
	private String infosStr = "Infos";
	public static FragmentTabHost mTabHost;

	/**
	 * True between onStop and onStart. While it is set, notifyDataChanged only records notify and
	 * haveData, and onStart replays the call.
	 */
	private boolean stopped = false;
	private boolean notify = false;
	private boolean haveData = false;
	/**
	 * When true, the next cache-load completion hides the progress overlay and clears the flag.
	 */
	private boolean startProgressDialog = false;

	
	public GroupsAdapter groupAdapter;
	/**
	 * Groups shown in the drawer after loadMenuListData has dropped those that fail the phase
	 * check.
	 */
	private List<Group> listGroup = new ArrayList<Group>();
	/**
	 * Both timers are null when not scheduled. The schedule methods create a timer only when its
	 * field is null, and the cancel methods set it back to null.
	 */
	private Timer timerCheckActiveSubscription = null;
	private Timer timerUpdate = null;
	/**
	 * Created during activity construction on the main thread, so posts from timer threads and
	 * network callbacks run their UI work on the main thread.
	 */
	Handler _handler = new Handler();
	private ToolbarManager toolbarManager;

	private SimpleFacebook mSimpleFacebook;
	public static int filesLastItem;
	LinearLayout linearLayout;

	/**
	 * Reads the session and phase IDs from the broadcast, looks up both titles in the local
	 * database and shows a dialog that cannot be cancelled by tapping outside it. OK opens the
	 * Sessions tab and plays the session; Cancel only closes the dialog. The dialog is built only
	 * when the extras contain the session ID.
	 */
	private void recivedIntent(Context context, Intent intent) throws Exception{
		final long sessionId = intent.getExtras().getLong(SplashActivity.INTENT_EXTRA_SESSION_ID);
		final long phaseId = intent.getExtras().getLong(SplashActivity.INTENT_EXTRA_PHASE_ID);
		Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "   >>> sessionName = sessionId =" + sessionId + "  phaseId =" + phaseId) ;
		// Clears the same stored value that onCreate clears.
		AppUtils.removeSharedPreferences(this, "currentlyOnlinePeapleTime");
		getResources().getString(R.string.REMINDER_BODY);
		if (intent.getExtras() != null && intent.getExtras().containsKey(SplashActivity.INTENT_EXTRA_SESSION_ID)) {
			Phase phase = SQLDataSourceHelper.getInstance(context).findPhaseById(phaseId);
			String pName = phase.getTitle();
			String sName = SQLDataSourceHelper.getInstance(context).findSessionByID(phase,sessionId).getTitle();
			// Message is notification_first, the session title, notification_sec and the phase
			// title, joined by single spaces.
			String dialogMsg = getResources().getString(R.string.notification_first)+" "+sName+" "+getResources().getString(R.string.notification_sec)+" "+pName;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(dialogMsg);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_str,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						openSessionTabsAndPlaySession(phaseId, sessionId);
						dialog.dismiss();
					} catch (Exception exception) {AppUtils.logHandledException(exception);}
				}
			});
			builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	/**
	 * Inner, non-static receiver so it can call the activity's methods. It dispatches on the
	 * intent action, and exceptions are printed rather than thrown back to the system.
	 */
	public class AppTabsReceiver extends BroadcastReceiver{

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	try{
		        if(intent.getAction().equals(NOTIFICATION_SHOW_DIALOG)){
		        	recivedIntent(context,intent);
		        	
		        }else if(intent.getAction().equals("checkNewContent")){
		            Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ====>>>>> checkNewContent");
		        	requestCheckNewContent();
		        }
	    	}catch(Exception exception){exception.printStackTrace();}
	    }

	}

	/**
	 * If the SessionFragment exists, it is marked to remove its child fragments on resume, its tab
	 * is shown, and it is refreshed with the IDs and a third argument of true. Otherwise the IDs
	 * go into the activity intent, and moveToTab triggers addFragment, which copies them into the
	 * arguments of the new fragment.
	 */
	private void openSessionTabsAndPlaySession(long phaseId, long sessionId) throws Exception{
		Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " =====>>>> openSessionTabsAndPlaySession ");
		// Tags are built from the tab index plus one (see addFragment), so SESSIONS_TAB + 1 gives
		// "Fragment_3", the tag of the SessionFragment.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(String.format(FRAGMENT_TAG_FORMAT, SESSIONS_TAB + 1));
		if(frag != null)
		{
			Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " =====>>>> openSessionTabsAndPlaySession frag != null");
			((SessionFragment)frag).setRemoveChildOnResume(true);
			moveToTab(SESSIONS_TAB);
			((SessionFragment)frag).refreshWith(phaseId, sessionId, true); 
		}else
		{
			Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " =====>>>> openSessionTabsAndPlaySession frag == null");
			// These extras must be in place before moveToTab, because addFragment reads them while
			// it creates the fragment.
			getIntent().putExtra(SplashActivity.INTENT_EXTRA_SESSION_ID, sessionId);
			getIntent().putExtra(SplashActivity.INTENT_EXTRA_PHASE_ID, phaseId);
			moveToTab(SESSIONS_TAB);
		}
	}

	/**
	 * Replaces listGroup with every group from the database and drops each group for which
	 * checkGroupPhases returns false. A new adapter is set only if at least one group remains;
	 * otherwise the drawer and groupAdapter keep their previous values. Errors are logged, not
	 * thrown.
	 */
	private void loadMenuListData() {
		try {
			listGroup = null;
			listGroup = SQLDataSourceHelper.getInstance(this).findAllGroups();
			if(listGroup.size() > 0)
			{
				for (int j = 0; j < listGroup.size(); j++) {
					Group group = listGroup.get(j);
					if(!ClientManager.getInstance().checkGroupPhases(group.getSlug(), this)){
						// After a removal the next element moves into slot j, so j-- makes the
						// loop check that slot again. For example, removing index 1 of [A, B, C]
						// moves C to index 1, and C is checked next.
						listGroup.remove(j);
						j--;
					}
				}
				if(listGroup.size() > 0)
				{
					groupAdapter = new GroupsAdapter(this, listGroup);
					mDrawerList.setAdapter(groupAdapter);
				}
			}

		} catch (Exception exception) {
			AppUtils.logHandledException(exception);
		}
	}

	/**
	 * Builds the window, drawer, toolbar and tabs. It then runs setup directly on a fresh start,
	 * or after reloading the cache when saved state exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ---->>>> onCreate") ;
		try {
			// Passing null means the fragment manager restores no fragments, so addFragment
			// creates tab fragments anew. savedInstanceState is still used below to choose the
			// start-up path.
			super.onCreate(null);
			stopped = false;
			notify = false;
			haveData = false;
			startProgressDialog = false;
			setContentView(R.layout.main);
			tabWidget = (SingleTabWidget) findViewById(R.id.tabs);
			linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
			// Must run before initDrawer: drawer_layout and slid_list exist only once the drawer
			// layout has been inserted into the decor view.
			moveDrawerToTop();
			initDrawer();
			progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
			progressMessageText = (TextView) progressLayout.findViewById(R.id.progress_message);
			// The instance must be created before getInstance. setDrawerButtonListener needs the
			// mDrawerLayout set by initDrawer, and returns the button that the drawer toggle
			// rotates.
			ToolbarManager.createInstance(this);
			toolbarManager = ToolbarManager.getInstance();
			drawerButton = toolbarManager.setDrawerButtonListener(mDrawerLayout);
 			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.common_screen_tab_non_selected_color));
			}
 			// The fragment manager singleton outlives this activity, so its listeners are reset at
 			// each creation.
 			ZenfieFragmentManager.getInstance().resetAccountChangedListener();
 			ZenfieFragmentManager.getInstance().resetCheckNewContentListener();
 			ZenfieFragmentManager.getInstance().resetOfflineModeChangedListener();
 			AppUtils.removeSharedPreferences(this, "currentlyOnlinePeapleTime");
	 		PlayingService.isPlaying=false;
			filesStr = getResources().getString(R.string.files_str);
			sessionsStr = getResources().getString(R.string.sessions_str);
			plusStr = getResources().getString(R.string.plus_str);
			statsStr = getResources().getString(R.string.stats_str);
			infosStr = getResources().getString(R.string.infos_str);
			
			// Tabs are added but no fragment is shown yet; with no tab selected (-1), onResume
			// opens the Info tab.
			initializeTabs();
			// On the restore path the overlay stays up until the cache load ends. Success and
			// failure both run setup, hide the overlay and report changed content to the
			// fragments.
			if (savedInstanceState == null) {
				setup();
			} else {
				showProgressDialog("");
				Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ===>>>>> onCreate  >>> load from saved instance") ;
				CacheDataManager.getInstance().loadCache(this, new ResponseListener() {
					@Override
					public void onResponseSucceed(Object object) {
						Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ===>>>>> onCreate  >>> load from saved instance onResponseSucceed") ;
						complete();
					}
					@Override
					public void onResponseFailure(Exception exception) {
						Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ===>>>>> onCreate  >>> load from saved instance  onResponseFailure") ;
						complete();
					}
					private void complete(){
						try {
							AppTabs.this.setup();
							hideProgressDialog();
							ZenfieFragmentManager.getInstance().notifyContentHasBeenChanged(true);
						} catch (Exception exception) {
							AppUtils.logHandledException(exception);
						}
					}
				});
			}
		} catch (Exception exception) {
			Log.d("EXCEPTION", exception + ""); AppUtils.logHandledException(exception);
		}
	}
	
	/**
	 * Returns true when no last-update date is stored or at least one whole day has passed since
	 * it. For example, 23 hours gives toDays 0 and returns false, and 25 hours gives 1 and returns
	 * true. Any exception yields false.
	 */
	private boolean checkIntervalUpdateExpired(){
		try{
			Date lastUpdate = AppUtils.getValueFromDefaultSharedPreferences(this, "SUPPORTED_VERSION_LAST_UPDATE", Date.class);
			if(lastUpdate == null){
				return true;
			}
			long diff = System.currentTimeMillis() - lastUpdate.getTime();
			long days = TimeUnit.MILLISECONDS.toDays(diff);
			if(days > 0){
				return true;    
			}
		}catch(Exception exception){AppUtils.logHandledException(exception);}
		return false;
	}
	
	/**
	 * Pads a version to three parts by appending ".0" once for each missing dot, so "1" becomes
	 * "1.0.0" and "2.3" becomes "2.3.0". With two or more dots the loop runs zero times. It
	 * changes and returns the same builder.
	 */
	private StringBuilder adjustAppVersion( StringBuilder str ){  
		int index = 0;
		for( int i = 0; i < str.toString().length(); i++ ) {
		    if( str.charAt(i) == '.' ){
		    	index++;
		    }
		}
		for( int j = 0; j < 2-index; j++){
			str.append(".0");
		}
		return str;
	}
	
	 /**
	  * Returns -1, 0 or 1. Parts are compared numerically only at the first position where the
	  * strings differ, so "1.2.0" against "1.10.0" compares 2 with 10 and returns -1. A
	  * non-numeric part at that position makes Integer.valueOf throw NumberFormatException.
	  */
	 private int versionCompare(String v1, String v2) {
	      String[] vals1 = v1.split("\\.");
	      String[] vals2 = v2.split("\\.");
		      int i = 0;
		      // set index to first non-equal ordinal or length of shortest version string
		      while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
		        i++;
		      }
		      // compare first non-equal ordinal number
		      if (i < vals1.length && i < vals2.length) {
		          int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
		          return Integer.signum(diff);
		      } else { // the strings are equal or one string is a substring of the other
		          // With an equal prefix, the version with more parts counts as greater; "1.0"
		          // against "1.0.0" returns -1.
		          return Integer.signum(vals1.length - vals2.length);
		      }
	  }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " ===>>> onSaveInstanceState APP TABS =" + getClass().getSimpleName()) ;
		try {
			// Stores the selected tab index under "TabWidgetIndex" next to the framework state.
			outState.putInt("TabWidgetIndex", tabWidget.getCurrentTab());
			super.onSaveInstanceState(outState);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public int getCurrentSelectedTabIndex() {
		return tabWidget.getCurrentTab();
	}

	/**
	 * Null or empty messages fall back to the loading string. The overlay is the progress layout
	 * in this activity's own view, not a separate dialog window.
	 */
	public void showProgressDialog(String message) {
		try {
			if (message == null || "".equals(message)) {
				message = getString(R.string.loading);
			}
			progressMessageText.setText(message);
			progressLayout.setVisibility(View.VISIBLE);
		} catch (Exception exception) {
			AppUtils.logHandledException(exception);
		}
	}

	public void hideProgressDialog() {
		if (progressLayout != null) {
			progressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the drawer and sends its clicks to the current slideMenuListener. It then counts
	 * visits, clears the download cache on the first one, resets download flags, fetches billing
	 * products when online and phases exist, and registers the receiver. Both start-up paths in
	 * onCreate call it exactly once.
	 */
	private void setup() throws Exception {
		Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ---->>>> setup ") ;
		loadMenuListData();
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					if(slideMenuListener != null){
						// Stays null until a fragment calls updateSlideMenu; until then a click
						// only closes the drawer.
						slideMenuListener.onDrawerViewItemClicked(position);
					}
					mDrawerLayout.closeDrawer(mDrawerList);
				} catch (Exception exception) {
					AppUtils.logHandledException(exception);
				}
			}
		});
		
		SharedPreferences preferences = getSharedPreferences("ZenfieApplicationPrefs", Context.MODE_PRIVATE);
		// Count kept in "ZenfieApplicationPrefs"; commit writes synchronously before the
		// first-visit check below.
		int visitCount = preferences.getInt("visitCount", 0);
		preferences.edit().putInt("visitCount", visitCount + 1).commit();
		// clear the download cache on the first visit
		if (visitCount == 0) {
			PhaseDownloadManager.getInstance().clearCache(this, new ClearCacheListener() {
				@Override
				public void onClearCacheComplete() {

				}

				@Override
				public void onClearCacheFailed() {

				}
			});
		}
		// onDestroy cancels all downloads, so a phase still flagged as downloading from an earlier
		// run is reset here.
		markPhasesAsNotDownloading();
		if(AppUtils.isConnectingToNetwork(this, false)){
			if (SQLDataSourceHelper.getInstance(this).findAllPhases() != null && SQLDataSourceHelper.getInstance(this).findAllPhases().size() != 0 && SQLDataSourceHelper.getInstance(this).findAllGroups() != null) {
				SQLDataSourceHelper.getInstance(this).findAllGroups().size();
			}
		}
		if(AppUtils.isConnectingToNetwork(this, false)){
			List<Phase> phaseList = SQLDataSourceHelper.getInstance(this).findAllPhases();
			if (phaseList != null && phaseList.size() != 0) {
				SubscriptionManager.getInstance().retrieveInAppBillingProducts(this, null, phaseList);
			}
		}
		// Both filters feed one receiver object, so the single unregisterReceiver call in
		// onDestroy removes it for both actions.
		myReceiver = new AppTabsReceiver();
		registerReceiver(myReceiver, new IntentFilter(NOTIFICATION_SHOW_DIALOG));
		registerReceiver(myReceiver, new IntentFilter("checkNewContent"));
	}

	/**
	 * Lets the current fragment take over drawer clicks and lock or unlock the drawer. When
	 * enabled, the given position is highlighted.
	 */
	public void updateSlideMenu(SlideMenuListener slideMenuListener,
			boolean enableSlideMenu, int position) throws Exception {

		this.slideMenuListener = slideMenuListener;
		enableDrawer(enableSlideMenu);
		if (enableSlideMenu) {
			updateSlideMenuSelectedInted(position);
		}
	}
	

	/**
	 * Builds the adapter on demand. If loading still leaves no groups, groupAdapter stays null and
	 * nothing is highlighted.
	 */
	public void updateSlideMenuSelectedInted(int position) throws Exception {
		if(groupAdapter == null){
			loadMenuListData();
		}
		if(groupAdapter != null){
			groupAdapter.setSelectedView(position);
		}
	}

	/**
	 * Enabled means the drawer button is shown and the drawer unlocked; disabled means the button
	 * is hidden and the drawer locked closed. Nothing happens when mDrawerList was never found.
	 */
	private void enableDrawer(boolean enable) throws Exception {
		try {
			if (mDrawerList != null) {
				if (enable) {
					toolbarManager.showDrawerButton();
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				} else {
					toolbarManager.hideDrawerButton();
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			}
		} catch (Exception exception) {
			AppUtils.logHandledException(exception);
		}
	}
	
	

	/**
	 * Each teardown step runs inside one try block, so an exception is logged and super.onDestroy
	 * still runs.
	 */
	@Override
	protected void onDestroy() {
		Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " ===>>>> onDestroy");
		try {
			cancelCheckNewUpdateAlarmAlarm();
			cancelCheckActiveSubscriptionAlarm();
			PhaseDownloadManager.getInstance().cancelAllCurrentDownloads(this);
			SubscriptionManager.getInstance().getHelper();
			unregisterReceiver(myReceiver);
		} catch (Exception exception) {
			AppUtils.logHandledException(exception);
		}
		super.onDestroy();
	}

	/**
	 * Clears the downloading flag on every stored phase and writes each phase back. An exception
	 * stops the loop at that phase and is logged.
	 */
	private void markPhasesAsNotDownloading() {
		try {
			List<Phase> phases = SQLDataSourceHelper.getInstance(this).findAllPhases();
			for (Phase phase : phases) {
 				phase.setStartDownloading(false);
				SQLDataSourceHelper.getInstance(this).updatePhase(phase, false);
			}
		} catch (Exception exception) {
			AppUtils.logHandledException(exception);
		}
	}

	/**
	 * Runs requestCheckNewContent at once and then every 120000 ms (two minutes) on the timer's
	 * own thread. The null check keeps repeated onResume calls from starting a second timer.
	 */
	private void scheduleAlarmUpdate() {
		try {
			if (timerUpdate == null) {
				timerUpdate = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						try {
							requestCheckNewContent();
						} catch (Exception exception) {
							AppUtils.logHandledException(exception);
						}
					}
				};
				timerUpdate.schedule(task, 0, 120000);
			}
		} catch (Exception exception) {
			AppUtils.logHandledException(exception);
		}
	}

	@Override
	protected void onStop() {
		stopped = true;
		super.onStop();
	}

	@Override
	protected void onStart() {
		try {
			stopped = false;
		
			// Replays the deferred notification with the haveData value recorded most recently
			// while the activity was stopped.
			if (notify) {
				notifyDataChanged(haveData);
				notify = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStart();
	}

	/**
	 * While stopped, only the latest haveData is kept for onStart. Otherwise the work is posted to
	 * the main thread. With new data, the cache is reloaded first; then, whatever the load
	 * outcome, the overlay is hidden if it was started, fragments are notified, and the drawer is
	 * reloaded when there is data.
	 */
	private void notifyDataChanged(final boolean haveData) throws Exception {
		if (stopped) {
			notify = true;
			this.haveData = haveData;
			return;
		}
		_handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (haveData) {
						CacheDataManager.getInstance().loadCache(AppTabs.this, new ResponseListener() {
							@Override
							public void onResponseSucceed(Object object) {
								onCacheDataLoaded(haveData);
							}

							@Override
							public void onResponseFailure(Exception exception) {
								onCacheDataLoaded(haveData);
							}
						});
					} else {
						onCacheDataLoaded(haveData);
					}
				} catch (Exception exception) {
					AppUtils.logHandledException(exception);
				}
			}

			// Posts again so the UI work runs on the main thread, whichever thread loadCache calls
			// back on.
			private void onCacheDataLoaded(final boolean haveData) {
				try {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (startProgressDialog) {
									hideProgressDialog();
									startProgressDialog = false;
								}
								ZenfieFragmentManager.getInstance().notifyContentHasBeenChanged(haveData);
								if (haveData) {
									loadMenuListData();
								}
							} catch (Exception exception) {
								AppUtils.logHandledException(exception);
							}
						}
					});
				} catch (Exception exception) {
					AppUtils.logHandledException(exception);
				}
			}
		});
	}

	/**
	 * A successful group check always reports new data (true). On failure, the result of the
	 * earlier phase check is passed through, so data counts as changed if either check succeeded.
	 */
	private void checkGroups(final boolean haveNewPhasesData) throws Exception
	{
		ClientManager.getInstance().checkGroupNewContent(this, new ResponseListener() {
			@Override
			public void onResponseSucceed(Object object) {
				try{
					Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " ==>>>>> checkGroups >> onResponseSucceed");
			        if(!isFinishing()){
		    			notifyDataChanged(true);
			        }
				} catch (Exception exception) {
					AppUtils.logHandledException(exception);
				}
			}

			@Override
			public void onResponseFailure(Exception exception) {
				try{
					Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " ==>>>>> checkGroups >> onResponseFailure");
			        if(!isFinishing()){
			        	notifyDataChanged(haveNewPhasesData);
			        }
				} catch (Exception exception2) {
					AppUtils.logHandledException(exception2);
				}
			}
		});
	}
	
	/**
	 * Called from the update timer's thread, the receiver and other classes. It returns early
	 * while a notification is pending, which happens only after notifyDataChanged ran while the
	 * activity was stopped. The boolean from checkNewContent only decides which log line is
	 * written.
	 */
	public void requestCheckNewContent() throws Exception
	{
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>>> requestCheckNewContent ");

		if(notify){
	        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>>> requestCheckNewContent stopped");
			return;
		}
		// When offline or the application is inactive, notifyDataChanged(false) still runs, so a
		// started overlay is hidden and fragments get a no-new-data signal.
		if (AppUtils.isConnectingToNetwork(this, false) && ZenfieApplication.isApplicationActive()) {
	        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>>> requestCheckNewContent run");
	        if(!isFinishing()){
				if(PhaseManager.getInstance().checkNewContent(this,new ResponseListener() {
					@Override
					public void onResponseSucceed(Object object) {
			 			try{
							Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " ==>>>>> checkNewContent >> onResponseSucceed");
							if(!isFinishing()){
				 				checkGroups(true);
							}
			 			}catch(Exception exception){AppUtils.logHandledException(exception);}
					}
	
					@Override
					public void onResponseFailure(Exception exception) {
			 			try{
							Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " ==>>>>> checkNewContent >> onResponseFailure");
							if(!isFinishing()){
								checkGroups(false);
							}
			 			}catch(Exception exception1){AppUtils.logHandledException(exception1);}
					}
				})){
					Log.v(AppTabs.class.getName(), " ==>>>>> checkNewContent >> in processing");
				}else
				{
					Log.v(AppTabs.class.getName(), " ==>>>>> checkNewContent >> it have one in processing");
				}
	        }
		}else{
			notifyDataChanged(false);
		}
	}
	
	/**
	 * First runs after 3600000 ms (one hour), then every hour, and only when online with a
	 * logged-in user. The result is only logged.
	 */
	private void scheduleCheckActiveSubscriptionAlarm() {
		try {
			if (timerCheckActiveSubscription == null) {
				timerCheckActiveSubscription = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
		    			  Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>> scheduleCheckActiveSubscriptionAlarm on Run Method ");
						try {
							if (AppUtils.isConnectingToNetwork(AppTabs.this, false) && AppUtils.isUserLogged(AppTabs.this)) {
								Log.d(getClass().getSimpleName(), "Checking Active Subscription");
								PhaseManager.getInstance().requestActiveSubscription(AppTabs.this, new ResponseListener() {
							         public void onResponseSucceed(Object object) {
							        	 Log.d(getClass().getSimpleName(), "Active Subscription" +object);
							         }
							         public void onResponseFailure(Exception ex)
							         {
							        	 AppUtils.logHandledException(ex);
							         }
							     });
							}
						} catch (Exception exception) {
							AppUtils.logHandledException(exception);
						}
					}
				};
				timerCheckActiveSubscription.schedule(task, 3600000, 3600000);
			}
		} catch (Exception exception) {
			  AppUtils.logHandledException(exception);
		}
	}



	/**
	 * A cancelled Timer cannot be scheduled again, so the field is set to null and
	 * scheduleAlarmUpdate creates a new one.
	 */
	public void cancelCheckNewUpdateAlarmAlarm() {
		try {
			if (timerUpdate != null) {
				timerUpdate.cancel();
				timerUpdate = null;
			}
		} catch (Exception exception) {
			AppUtils.logHandledException(exception);
		}

	}

	/**
	 * Sets the field to null after cancelling so the next onResume schedules a fresh hourly timer.
	 */
	public void cancelCheckActiveSubscriptionAlarm() {
		try {
			if (timerCheckActiveSubscription != null) {
				timerCheckActiveSubscription.cancel();
				timerCheckActiveSubscription = null;
			}
		} catch (Exception exception) {
			AppUtils.logHandledException(exception);
		}
	}
	

	public void reloadFilesFragment() throws Exception{
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ==>>> reloadFraments ");
		// With the plus-one tag offset, CATALOGUE_TAB + 1 looks up "Fragment_1", the
		// FilesFragment's tag.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(String.format(FRAGMENT_TAG_FORMAT, CATALOGUE_TAB + 1));
		if(fragment != null){
			((FilesFragment)fragment).refreshListView();
		}
	}
	
	/**
	 * For each existing tab fragment, the given fragment is passed to reloadChild and the tab
	 * fragment is detached and reattached in its own transaction, which rebuilds its view. Tags
	 * are checked for indices 1 through the tab count. The drawer list is then reloaded.
	 */
	public void reloadFragments(Fragment fragment) throws Exception
	{
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ==>>> reloadFraments ");
        for (int i = 0; i < tabWidget.getTabCount(); i++) {
            Fragment tabFragment = getSupportFragmentManager().findFragmentByTag(String.format(FRAGMENT_TAG_FORMAT, i + 1));
            if (tabFragment != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ((CustomFragment) tabFragment).reloadChild(fragment);
                ft.detach(tabFragment);
                ft.attach(tabFragment);
                ft.commit();
            }
        }
        loadMenuListData();
	}

	
	/**
	 * The order of addTab calls defines the tab indices used by the constants and by
	 * createFragment. Each tab change is routed to addFragment.
	 */
	private void initializeTabs() throws Exception {
		tabWidget.setLayout(R.layout.single_tab_indicator);
		tabWidget.addTab(R.drawable.common_screen_tab_bar_files_icon, filesStr);
		tabWidget.addTab(R.drawable.common_screen_tab_bar_info_icon, infosStr);
		tabWidget.addTab(R.drawable.common_screen_tab_bar_sessions_icon, sessionsStr);
		tabWidget.addTab(R.drawable.common_screen_tab_bar_stats_icon, statsStr);
		tabWidget.addTab(R.drawable.common_screen_tab_bar_more_icon, plusStr);

		tabWidget.setOnTabChangedListener(new SingleTabWidget.OnTabChangedListener() {
			@Override
			public void onTabChanged(int tabIndex) {
				try {
					Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ==>>> initializeTabs  ++++ onTabChanged " + tabIndex);
					addFragment(tabIndex);

				} catch (Exception exception) {

					AppUtils.logHandledException(exception);

				}
			}
		});
	}

	public void setTabVisibility(boolean visible) {
		tabWidget.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * An index past the last tab falls back to tab 0; with five tabs, 5 or more selects the Files
	 * tab. Negative indices are passed on unchanged.
	 */
	public void moveToTab(int tabIndex) throws Exception {
		Log.d(getClass().getSimpleName(), getClass().getSimpleName() + "---- moveToTab:Index = " + tabIndex);
		if (tabIndex <= tabWidget.getTabCount() - 1) {
			tabWidget.moveTabToIndex(tabIndex);
		} else {
			tabWidget.moveTabToIndex(0);
		}
	}

	/**
	 * Hides every fragment except the target in one transaction, then shows the target, or creates
	 * it under the tab's tag if it is missing.
	 */
	private void addFragment(int index) throws Exception {
		Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ====>>>>>> addFragment:With Index = " + index) ;
		String tag = String.format(FRAGMENT_TAG_FORMAT, index + 1);
		FragmentManager fragMan = getSupportFragmentManager();
		FragmentTransaction ft = fragMan.beginTransaction();
		Fragment f = fragMan.findFragmentByTag(tag);
		List<Fragment> fragmentList = fragMan.getFragments();
		if(fragmentList != null)
		{
			for (Fragment listFragment : fragmentList) {
				if(listFragment != null)
				{
					if(f == null || f != listFragment)
					{
						ft.hide(listFragment);
						listFragment.isVisible();
					}
				}
				
			}
		}
		
		if (f == null) {
			f = createFragment(index);
			Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>  fargment is null ") ;
			Bundle args = null;
			// Every newly created tab fragment gets the session and phase IDs whenever the
			// activity intent has extras; getLong yields 0 for a missing key.
			if(getIntent().getExtras() != null)
			{
				 args = new Bundle();
				args.putLong(SplashActivity.INTENT_EXTRA_SESSION_ID, getIntent().getExtras().getLong(SplashActivity.INTENT_EXTRA_SESSION_ID));
				args.putLong(SplashActivity.INTENT_EXTRA_PHASE_ID,getIntent().getExtras().getLong(SplashActivity.INTENT_EXTRA_PHASE_ID));
				f.setArguments(args);
			}
			ft.add(R.id.fragment_container, f, tag);
		} else {
			Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>  fargment isn't null  ===>>> " +  f.getClass().getSimpleName()) ;
			ft.show(f);
		}
		// Allows state loss because this can run from callbacks after the state has been saved,
		// where a plain commit would throw.
		ft.commitAllowingStateLoss();
	}


	
	/**
	 * Forwards results to the Facebook helper and to the first child of the More tab that is
	 * exactly a SocialFragment. mSimpleFacebook is set in onResume by initializeFacebook; before
	 * that, the exception is caught and logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			super.onActivityResult(requestCode, resultCode, data);
			mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
			String tagMore = String.format(FRAGMENT_TAG_FORMAT, MORE_TAB + 1);
			Fragment frag = getSupportFragmentManager().findFragmentByTag(tagMore);
			if (frag != null) {
				List<Fragment> list = frag.getChildFragmentManager().getFragments();
				if (list != null && !list.isEmpty()) {
					for (Fragment fragment : list) {
						// Exact class-name match, so subclasses of SocialFragment are not matched.
						if(fragment.getClass().getName().equals(SocialFragment.class.getName()))
						{
							fragment.onActivityResult(requestCode, resultCode, data);
							break;
						}
					}
				}
			}
		}catch(Exception exception)
		{
			AppUtils.logHandledException(exception);
		}
	}

	/**
	 * Sets tabIndex on the new fragment so it knows its own tab; any index outside the five
	 * constants returns null.
	 */
	private Fragment createFragment(int position) throws Exception {
		Fragment fragment = null;
		switch (position) {
		case CATALOGUE_TAB:
			FilesFragment filesFragment = new FilesFragment();
			filesFragment.tabIndex = CATALOGUE_TAB;
			fragment = filesFragment;
			break;
		case INFO_TAB:
			InfoFragment infoFragment = new InfoFragment();
			infoFragment.tabIndex = INFO_TAB;
			fragment = infoFragment;
			break;
		case SESSIONS_TAB:
			SessionFragment sessionFragment = new SessionFragment();
			sessionFragment.tabIndex = SESSIONS_TAB;
			fragment = sessionFragment;
			break;
		case STATS_TAB:
			StatsFragment statsFragment = new StatsFragment();
			statsFragment.tabIndex = STATS_TAB;
			fragment = statsFragment;
			break;
		case MORE_TAB:
			PlusFragment plusFragment = new PlusFragment();
			plusFragment.tabIndex = MORE_TAB;
			fragment = plusFragment;
			break;
		}

		return fragment;
	}

	/**
	 * A stored alarm session wins. Both IDs are reset to -1 before the session opens, so a later
	 * resume does not replay it. Otherwise a first run with no selected tab opens the Info tab.
	 */
	@Override
	protected void onResume() {
		Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ---->>>> onResume") ;
		super.onResume();
		try {
			long sessionId = AppUtils.getAlarmID(this, "ALARM_SESSION_ID");
			long phaseId = AppUtils.getAlarmID(this, "ALARM_PHASE_ID");
			if(phaseId != -1 && sessionId != -1){
				Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ---->>>> onResume  >>>>> openSessionTabsAndPlaySession") ;
				 AppUtils.setAlarmID(this, "ALARM_SESSION_ID", -1);
				 AppUtils.setAlarmID(this, "ALARM_PHASE_ID", -1);
				openSessionTabsAndPlaySession(phaseId, sessionId);
			}else  if (tabWidget.getCurrentTab() == -1) {
				Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ---->>>> onResume  >>>>> first run activity") ;
				moveToTab(INFO_TAB);
			}else{
				Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ---->>>> onResume  >>>>> second run activity and nothing done ") ;
			}
			// Runs on every resume. The timers are guarded against duplicates, but the
			// force-update check runs each time.
			initializeFacebook();
			AppUtils.activateFacebookEventsLogger(this);
			scheduleAlarmUpdate();
			scheduleCheckActiveSubscriptionAlarm();
			
			checkAppForceUpdate(); 
			
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * In the background, reads the current version and the stored supported_version list and pads
	 * every version to three parts. It returns true as soon as the current version is lower than
	 * any listed one and a day has passed since the last update date. For example, current "2.1"
	 * with listed "2.0" and "2.2" becomes 2.1.0 against 2.2.0, which gives true once the interval
	 * has expired.
	 */
	private void checkAppForceUpdate(){
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... voids) {
				String currentAppVersionCode = ClientManager.getInstance().getApplicationVersion(AppTabs.this);
				String supportedVersions = AppUtils.getStringValueFromDefaultSharedPreferences(AppTabs.this, "supported_version");
				StringBuilder sb = null;
				Matcher m = Pattern.compile("\\(([^)]+)\\)").matcher(supportedVersions.toString());
				
				String fixedStr = adjustAppVersion(new StringBuilder(currentAppVersionCode)).toString();
				// Computed once before the loop; when false, no listed version can trigger the
				// dialog.
				boolean shouldForceUpdate = checkIntervalUpdateExpired();
							   
				// every supported version is written in parentheses
				while(m.find()) {
					sb = new StringBuilder(m.group(1));
					sb = adjustAppVersion(sb);	
					
					if(versionCompare(fixedStr, sb.toString()) < 0 && shouldForceUpdate){
						return true;
					}	
				}
				return false;
				
			}
			
			@Override
			protected void onPostExecute(Boolean shouldShowDialog){
				// onPostExecute runs on the main thread, so the dialog is built there.
				if(shouldShowDialog){
					GeneralDialog forceUpdateDialog = new GeneralDialog(AppTabs.this, getString(R.string.app_force_update_dialog_message), getString(R.string.app_force_update_dialog_update_button));
					forceUpdateDialog.setOnGeneralDialogListener(new OnGeneralDialogListener() {
						
						@Override
						public void onGeneralDialogDismiss() {
							final String appPackageName = getPackageName();
							try {
							    // Opens the store app page for this package; if no activity can
							    // handle that, the web store page is opened instead.
							    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
							} catch (ActivityNotFoundException anfe) {
							    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
							}
							// Finishes the activity after either store intent, so the app cannot
							// be used past this dialog.
							AppTabs.this.finish();
						}
					});
					forceUpdateDialog.show();
				}
			}
					      
		}.execute(null, null, null);
	}
	
	/**
	 * Gets the SimpleFacebook instance and sets a global configuration with the resource app ID, a
	 * namespace, and photo and email permissions.
	 */
	public void initializeFacebook()
	{
		try{
			mSimpleFacebook = SimpleFacebook.getInstance(this);
			 Permission[] permissions = new Permission[] {
			     Permission.USER_PHOTOS,
			     Permission.EMAIL
			 };
			SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
		     .setAppId(getString(R.string.app_id))
		     .setNamespace("zenfie-meditation")
		     .setPermissions(permissions)
		     .build();
			SimpleFacebook.setConfiguration(configuration);
		}catch(Exception exception)
		{
			AppUtils.logHandledException(exception);
		}
	}
	
	/**
	 * Re-reads the tab labels from resources, rebuilds all five tab views in the same order as
	 * initializeTabs, and reselects the tab that was current before.
	 */
	public void updateUI() throws Exception {
		int tab = tabWidget.getCurrentTab();
		filesStr = getResources().getString(R.string.files_str);
		sessionsStr = getResources().getString(R.string.sessions_str);
		plusStr = getResources().getString(R.string.plus_str);
		statsStr = getResources().getString(R.string.stats_str);
		infosStr = getResources().getString(R.string.infos_str);

		tabWidget.removeAllViews();
		tabWidget.setLayout(R.layout.single_tab_indicator);
		tabWidget.addTab(R.drawable.common_screen_tab_bar_files_icon, filesStr);
		tabWidget.addTab(R.drawable.common_screen_tab_bar_info_icon, infosStr);
		tabWidget.addTab(R.drawable.common_screen_tab_bar_sessions_icon, sessionsStr);
		tabWidget.addTab(R.drawable.common_screen_tab_bar_stats_icon, statsStr);
		tabWidget.addTab(R.drawable.common_screen_tab_bar_more_icon, plusStr);
		tabWidget.setCurrentTab(tab);
	}

	/**
	 * Returns -1 when reading the current tab throws.
	 */
	public int getCurrentTab() {
		try {
			return tabWidget.getCurrentTab();
		} catch (Exception exception) {
			AppUtils.logHandledException(exception);
		}
		return -1;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Pass the event to ActionBarDrawerToggle, if it returns
	    // true, then it has handled the app icon touch event
	    if (mDrawerToggle.onOptionsItemSelected(item)) {
	      return true;
	    }
	    return super.onOptionsItemSelected(item);
	  }

	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toggle is null only if initDrawer failed before creating it.
		if(mDrawerToggle != null){
			mDrawerToggle.syncState();
		}
	}
	
	 @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if(mDrawerToggle != null){
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	  }
	
	/**
	 * Finds the drawer and its list inside the layout that moveDrawerToTop placed in the decor
	 * view, then attaches the toggle as the drawer listener.
	 */
	private void initDrawer() {
		try {
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerList = (ListView) findViewById(R.id.slid_list);
			mDrawerLayout.setDrawerListener(createDrawerToggle());
		} catch (Exception exception) {
			AppUtils.logHandledException(exception);
		}
	}

	private float lastTranslate = 0.0f;

	/**
	 * Rotates the drawer button 90 degrees when the drawer opens and back to 0 when it closes.
	 * While the drawer slides, the content and toolbar move right by the list width times the
	 * slide offset; for a 300 px list at offset 0.5, that is 150 px.
	 */
	private DrawerLayout.DrawerListener createDrawerToggle() {
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.menu_lsit_icon, /* nav drawer icon to replace 'Up'caret*/
				R.string.drawer_open, /* "open drawer" description */
				R.string.drawer_close /* "close drawer" description */
		) {

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				drawerButton.setRotation(90);
			}

			/** Moves the content and the toolbar along with the drawer */
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				float moveFactor = (mDrawerList.getWidth() * slideOffset);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					linearLayout.setTranslationX(moveFactor);
					toolbarManager.getToolbarView().setTranslationX(moveFactor);
				}else{
					// Before Honeycomb, a zero-length animation with fillAfter jumps from the last
					// offset to the new one. lastTranslate keeps the start point for the next
					// slide event.
					TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
					anim.setDuration(0);
					anim.setFillAfter(true);
					linearLayout.startAnimation(anim);
					toolbarManager.getToolbarView().startAnimation(anim);
					lastTranslate = moveFactor;
				}
			}
			
			/** Called when a drawer has settled in a completely closed state */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				drawerButton.setRotation(0);
			}
		};

		return mDrawerToggle;
	}

	/**
	 * Moves the decor view's first child, which holds the whole window content, into the drawer
	 * layout's container at index 0, then adds the drawer to the decor. The drawer therefore spans
	 * the full window, and this must run after setContentView.
	 */
	private void moveDrawerToTop() {
		try {
			DrawerLayout drawer = (DrawerLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer, null);
			ViewGroup decor = (ViewGroup) getWindow().getDecorView();
			View child = decor.getChildAt(0);
			decor.removeView(child);
			LinearLayout container = (LinearLayout) drawer.findViewById(R.id.linearLayout);
			container.addView(child, 0);
			// Pads the top of the list by the status bar height so its first item starts below the
			// status bar.
			drawer.findViewById(R.id.slid_list).setPadding(0, getStatusBarHeight(), 0, 0);
			decor.addView(drawer);
		} catch (Exception exception) {
			AppUtils.logHandledException(exception);
		}
	}
	
	/**
	 * Casts every fragment to CustomFragment. Each fragment that reports holding the top of the
	 * stack is asked to pop, and a true result finishes the activity. super.onBackPressed is never
	 * called, so the default back handling does not run.
	 */
	@Override
	public void onBackPressed() {
		try {
			List<Fragment> allFragments = getSupportFragmentManager().getFragments();
			if (allFragments == null) {
				return;
			}

			for (int i = 0; i < allFragments.size(); i++) {
				CustomFragment fragment = (CustomFragment) allFragments.get(i);
				if (fragment == null) {
					continue;
				}
				if (fragment.isMeContiansTop()) {
					if (fragment.popFragment()) {
						finish();
					}
				}
			}
		} catch (Exception exception) {
			AppUtils.logHandledException(exception);
		}
	}


	/**
	 * Broadcasts "ServiceClose" and stops both timers before finishing, so no timer task outlives
	 * the activity on this path.
	 */
	@Override
	public void finish() {
		Intent serviceIntent = new Intent("ServiceClose");
		sendBroadcast(serviceIntent);
		cancelCheckNewUpdateAlarmAlarm();
		cancelCheckActiveSubscriptionAlarm();
		Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " NOTIFICATION_RESTART ====>>>> finish");
		super.finish();
	}

	/**
	 * Reads the platform's status_bar_height dimension, or 0 if that resource is not found.
	 */
	private int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
}
