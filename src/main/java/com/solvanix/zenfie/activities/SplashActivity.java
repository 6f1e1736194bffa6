/*
 * onCreate first stores any alarm ids. Online and not in offline mode, it asks for a flash message
 * and then the application info, and loads the cache only after that reply. Otherwise it loads the
 * cache straight away. Every path, success or failure, ends in openTabs, which starts AppTabs and
 * finishes the splash, so startup never stops on a network or cache error.
 */
package com.solvanix.zenfie.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.client.sql.CacheDataManager;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.Date;

/**
 * The launcher. Fetches the application info when online, then loads the local cache and opens
 * AppTabs, which reads the cache at once. An alarm's session and phase ids are handed on to
 * AppTabs through AppUtils.setAlarmID.
 */
public class SplashActivity extends Activity {

	public static final String INTENT_EXTRA_SESSION_ID = "INTENT_EXTRA_SESSION_ID";
	public static final String INTENT_EXTRA_PHASE_ID = "INTENT_EXTRA_PHASE_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra reads as 0, so a normal launch that did not come from an alarm leaves
		// both ids at 0.
		long sessionId = getIntent().getLongExtra(INTENT_EXTRA_SESSION_ID, 0);
		long phaseId = getIntent().getLongExtra(INTENT_EXTRA_PHASE_ID, 0);
		// Both ids must be non-zero. An intent that carries only one of them stores nothing.
		if (sessionId != 0 && phaseId != 0) {
			AppUtils.setAlarmID(this, "ALARM_SESSION_ID", sessionId);
			AppUtils.setAlarmID(this, "ALARM_PHASE_ID", phaseId);
		}
		if (AppUtils.isConnectingToNetwork(this, false) && !AppUtils.isOfflineModeEnabled(this)) {
			try {
				// A failure here is only logged, so the application info request below still runs.
				PhaseManager.getInstance().requestFlashMessage(this);
			} catch (Exception exception) {
				AppUtils.logHandledException(exception);
			}
			// Both callbacks lead to loadCacheAndOpenTabs, so a failed request only skips saving
			// the connection time.
			PhaseManager.getInstance().getApplicationInfo(this, new ResponseListener() {
				@Override
				public void onResponseSucceed(Object object) {
					// InfoFragment warns when the app has been offline for too long since then.
					AppUtils.save(SplashActivity.this, "LAST_TIME_USER_CONNECTED", new Date());
					loadCacheAndOpenTabs();
				}

				@Override
				public void onResponseFailure(Exception exception) {
					loadCacheAndOpenTabs();
				}
			});
		} else {
			loadCacheAndOpenTabs();
		}
	}

	private void loadCacheAndOpenTabs() {
		// The cache result is ignored: success and failure both open the tabs.
		ResponseListener openTabs = new ResponseListener() {
			@Override
			public void onResponseSucceed(Object object) {
				openTabs();
			}

			@Override
			public void onResponseFailure(Exception exception) {
				openTabs();
			}
		};
		try {
			CacheDataManager.getInstance().loadCache(this, openTabs);
		} catch (Exception exception) {
			AppUtils.logHandledException(exception);
			// If loadCache throws before it calls back, the tabs still open from here.
			openTabs();
		}
	}

	private void openTabs() {
		// isFinishing is true after finish(), so a second call, such as a late cache callback
		// after the catch branch already ran, does not start AppTabs twice.
		if (isFinishing()) {
			return;
		}
		startActivity(new Intent(this, AppTabs.class));
		finish();
	}
}
