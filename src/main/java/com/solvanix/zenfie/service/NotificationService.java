/*
 * Handles one start request for a phase reminder and then stops itself. When the start intent
 * carries extras, the session and phase IDs are forwarded. If ZenfieApplication reports the app
 * closed or not active, they go to SplashActivity in a new task; otherwise they go out as a
 * NOTIFICATION_SHOW_DIALOG broadcast for AppTabs. Without extras, a generic reminder notification
 * that opens SplashActivity is posted, unless the app is active, in which case nothing is shown.
 * Errors are logged through AppUtils rather than thrown.
 */
package com.solvanix.zenfie.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.SplashActivity;
import com.solvanix.zenfie.application.ZenfieApplication;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.PlayServiceNotificationManager;

/**
 * Phase notification Service
 * @category services
 */
public class NotificationService extends Service{
	/**
	 * The {@link NotificationManager}
	 */
	private NotificationManager mManager;

	/**
	 * Called when the service is being created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called when the service is started; opens the app, notifies the open app
	 * or shows a reminder notification, depending on the app state.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// The whole handling sits in one try block, so a missing string resource or a failed
		// launch ends in the catch blocks below instead of crashing the service.
		try {
			Log.d(getClass().getSimpleName(),getClass().getSimpleName() + ":onStart" );
			super.onStart(intent, startId);
			// Loaded before branching, but only the branch without extras uses it.
			final String REMINDER = getResources().getString(R.string.REMINDER_BODY);
			// The presence of extras decides the mode: with any extras the IDs are forwarded, and
			// without them at most the generic reminder appears.
			if (intent.getExtras() != null )
			{

				getResources().getString(R.string.notification_first);
				intent.getExtras().getString("sessionName");

				getResources().getString(R.string.notification_sec);
				intent.getExtras().getString("phaseName");

				// The closed and not-active cases build the same launch intent. Bundle.getLong
				// returns 0 for a missing key, so an absent ID is forwarded as 0.
				if (ZenfieApplication.isApplicationClosed())
				{
					Log.v(getClass().getSimpleName(),getClass().getSimpleName() + " ===---->> isApplicationClosed");
					Intent intentWhenItIsClosed = new Intent(getApplicationContext(), SplashActivity.class);
					intentWhenItIsClosed.putExtra(SplashActivity.INTENT_EXTRA_SESSION_ID, intent.getExtras().getLong(SplashActivity.INTENT_EXTRA_SESSION_ID));
					intentWhenItIsClosed.putExtra(SplashActivity.INTENT_EXTRA_PHASE_ID, intent.getExtras().getLong(SplashActivity.INTENT_EXTRA_PHASE_ID));
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
					// application context rather than from an activity.
					intentWhenItIsClosed.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intentWhenItIsClosed);
				}
				else{
					Log.v(getClass().getSimpleName(),getClass().getSimpleName() + " ===---->> not isApplicationClosed");

					if (!ZenfieApplication.isApplicationActive())
					{
						Log.v(getClass().getSimpleName(),getClass().getSimpleName() + " ===---->> not isApplicationActive");

						Intent intentWhenItIsNotActive = new Intent(getApplicationContext(), SplashActivity.class);
						intentWhenItIsNotActive.putExtra(SplashActivity.INTENT_EXTRA_SESSION_ID, intent.getExtras().getLong(SplashActivity.INTENT_EXTRA_SESSION_ID));
						intentWhenItIsNotActive.putExtra(SplashActivity.INTENT_EXTRA_PHASE_ID, intent.getExtras().getLong(SplashActivity.INTENT_EXTRA_PHASE_ID));
						intentWhenItIsNotActive.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intentWhenItIsNotActive);
					}
					else{
						Log.v(getClass().getSimpleName(),getClass().getSimpleName() + " ===---->> isApplicationActive");
						// With the app in the foreground, the IDs are sent as a broadcast with the
						// AppTabs.NOTIFICATION_SHOW_DIALOG action instead of starting an activity.
						Intent intentWhenItIsOpen = new Intent(AppTabs.NOTIFICATION_SHOW_DIALOG);
						intentWhenItIsOpen.putExtra(SplashActivity.INTENT_EXTRA_SESSION_ID, intent.getExtras().getLong(SplashActivity.INTENT_EXTRA_SESSION_ID));
						intentWhenItIsOpen.putExtra(SplashActivity.INTENT_EXTRA_PHASE_ID, intent.getExtras().getLong(SplashActivity.INTENT_EXTRA_PHASE_ID));
						sendBroadcast(intentWhenItIsOpen);
						Log.v(getClass().getSimpleName(),getClass().getSimpleName() + "    >>>>>>  will call the Broadcast ...... ");
					}
				}
			}
			else {
				// This intent carries no IDs, so tapping the reminder only opens SplashActivity.
				Intent reminderIntent = new Intent(getApplicationContext(), SplashActivity.class);
				if (ZenfieApplication.isApplicationClosed())
				{
					showNotification(REMINDER, reminderIntent);
				}
				else {
					if (!ZenfieApplication.isApplicationActive()){
						showNotification(REMINDER, reminderIntent);
					}
					else {
						// While the app is active, no reminder is posted at all; only this log
						// line runs.
						Log.v(getClass().getSimpleName()
								, " getClass().getSimpleName() >>>>>>>> the app is running ");
					}
				}

			}
		}
		catch (Resources.NotFoundException e) {
			// Both handlers only log, so no exception leaves onStart and the stopSelf call after
			// them still runs.
			AppUtils.logHandledException(e);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		// Each start is handled fully inside onStart, so the service stops right after, also when
		// an exception was logged and swallowed, such as for the null intent of a sticky restart.
		stopSelf();
	}

	/**
	 * Shows the reminder notification that opens the given intent.
	 */
	private void showNotification(final String NOTIFICATION, Intent intent)
			throws Exception {
		// Looked up anew on each call and kept in the field only until the next one.
		mManager = (NotificationManager) getApplicationContext().getSystemService(
				Context.NOTIFICATION_SERVICE);
		// If SplashActivity is already at the top of its task, it receives this intent instead of
		// a second instance being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every reminder reuse one PendingIntent,
		// with its extras replaced by the latest intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// From Android O on, a notification is only posted on a channel; it shares the player's.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mManager.createNotificationChannel(new NotificationChannel(PlayServiceNotificationManager.NOTIFICATION_CHANNEL_ID,
					"Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
				PlayServiceNotificationManager.NOTIFICATION_CHANNEL_ID);
		// Auto-cancel removes the notification once tapped, and a non-ongoing notification can be
		// swiped away by the user.
		builder.setAutoCancel(true);
		builder.setTicker(NOTIFICATION);
		builder.setContentTitle(NOTIFICATION);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentIntent(pendingIntent);
		builder.setOngoing(false);
		// The fixed notification ID 0 means each new reminder replaces the previous one instead of
		// adding another.
		mManager.notify(0, builder.build());
	}

	/**
	 * Called when the service is being destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it is only started.
		return null;
	}
}
