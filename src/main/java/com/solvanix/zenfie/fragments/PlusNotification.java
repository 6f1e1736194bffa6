/*
 * Lets the user switch a daily reminder on or off and pick its time. Switch and time-picker events
 * call displayNotification, which schedules a repeating alarm that broadcasts to
 * NotificationReciever; switching off cancels a matching PendingIntent. Switch state and time are
 * kept in default shared preferences under "stateToggle", "hours" and "minutes". saveDefaults
 * writes them on onPause and on hide; updateUI restores them on onResume and on show. firstLaunch
 * lets updateUI restore the switch without scheduling the alarm again.
 */
package com.solvanix.zenfie.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.broadcast.NotificationReciever;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.Calendar;

public class PlusNotification extends CustomFragment {

	private View view;
	private ToolbarManager tbm;
	private TimePicker timepicker;
	private AlarmManager alarmmanager;
	private PendingIntent resultPendingIntent;
	private Switch togglebutton;
	/**
	 * True means the next on-event of the switch comes from updateUI and must not schedule;
	 * updateUI sets it each time it runs.
	 */
	private boolean firstLaunch = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Main settings of the Time Picker
		try {
			tbm = ToolbarManager.getInstance();
			setToolbarNotificationScreen();

			view = inflater.inflate(R.layout.activity_plus_reminder, container,
					false);
			timepicker = (TimePicker) view.findViewById(R.id.timePicker1);
			UIHelper.adjustDateTimePickerBackgroundColor(getActivity(),
					timepicker);
			alarmmanager = (AlarmManager) getActivity().getSystemService(
					Context.ALARM_SERVICE);
			togglebutton = (Switch) view.findViewById(R.id.toggleButton1);
			TextView title = (TextView) view
					.findViewById(R.id.reminderTitleText);
			UIHelper.setShortTextFont(getActivity(), title);
			title = (TextView) view.findViewById(R.id.reminderDescriptionText);
			UIHelper.setShortTextFont(getActivity(), title);

			// Action for on/off button
			togglebutton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							try {
								// The on-event of updateUI restoring a saved on-state schedules
								// nothing (that alarm is set already); every other one
								// reschedules from the picker time.
								if (togglebutton.isChecked()) {
									if (firstLaunch == false) {
										displayNotification();
									}

									// Displays notification only from second
									// onwards

									else {
										// Clearing the flag here means every later on-event from
										// the user reschedules.
										firstLaunch = false;
									}
								} else {
									// The Intent, request code 0 and flag match
									// displayNotification, so cancel also removes an alarm
									// scheduled from an earlier instance of this screen.
									if (resultPendingIntent == null) {// For
										// first
										// launch
										// only
										Intent resultIntent = new Intent(
												getActivity(),
												NotificationReciever.class);

										resultPendingIntent = PendingIntent
												.getBroadcast(getActivity(), 0,
														resultIntent,
														PendingIntent.FLAG_UPDATE_CURRENT);
									}
									alarmmanager
											.cancel(resultPendingIntent);
								}
							}
							catch (Exception e){
								AppUtils.logHandledException(e);
							}
						}
					});

			// On Changed time action
			timepicker
					.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
						// Time changes reschedule only while the switch is on, and they replace
						// the previous alarm.
						@Override
						public void onTimeChanged(TimePicker view,
								int hourOfDay, int minuteOfHour) {

							try {
								if (togglebutton.isChecked()) {
									displayNotification();
								}
							}
							catch (Exception e){
								AppUtils.logHandledException(e);
							}

						}
					});

			// Action for Click on time picker
			timepicker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					try {
						if (togglebutton.isChecked()) {
							displayNotification();
						}
					}
					catch (Exception e){
						AppUtils.logHandledException(e);
					}
				}
			});

			return view;
		}
		catch (Exception e){
			AppUtils.logHandledException(e);
		}
		// Reached only when building the view threw.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	// updating values if any from sharedPreferences
	private void updateUI()throws Exception {

		// Restores saved time and switch state. An unsaved (-1) hour or minute falls back to the
		// current time. The switch is set last, after the time.
		boolean isOn = false;

		// Getting Values for toggle button
		isOn = getDefaults("stateToggle", getActivity());

		// Getting values for timepicker set to current time by default
		Calendar calender = Calendar.getInstance();
		// Both values are read independently; if either is -1 the current time is used for both.
		int hour = getDefaultTime("hours", getActivity());
		int min = getDefaultTime("minutes", getActivity());

		// setHour and setMinute exist from API 23; older devices use setCurrentHour and
		// setCurrentMinute.
		int sdkVersion = Build.VERSION.SDK_INT;

		// Updating Timepicker according to API level
		if (sdkVersion >= Build.VERSION_CODES.M) {
			if (hour != -1 && min != -1) {
				timepicker.setHour(hour);
				timepicker.setMinute(min);

			} else {
				timepicker.setHour(calender.get(Calendar.HOUR_OF_DAY));
				timepicker.setMinute(calender.get(Calendar.MINUTE));
			}

		} else {
			if (hour != -1 && min != -1) {
				timepicker.setCurrentHour(hour);
				timepicker.setCurrentMinute(min);

			} else {
				timepicker.setCurrentHour(calender.get(Calendar.HOUR_OF_DAY));
				timepicker.setCurrentMinute(calender.get(Calendar.MINUTE));
			}

		}
		// Setting on/off Toggle values
		firstLaunch = isOn && !togglebutton.isChecked();
		// Trace for a fresh view with saved on: the switch is still off, so changing the time
		// above scheduled nothing and firstLaunch becomes true. setChecked(true) then fires the
		// listener, which just clears the flag. With saved off and the switch checked,
		// setChecked(false) fires the off branch and cancels the alarm.
		togglebutton.setChecked(isOn);

	}

	// For saving the values to sharedPreferences
	private void saveDefaults()throws Exception {

		// The hour is stored in 24-hour form, matching Calendar.HOUR_OF_DAY in
		// displayNotification.
		int hour=0, min=0;

		boolean isOn = false;
		isOn = togglebutton.isChecked();
		setDefaults("stateToggle", isOn, getActivity());

		int sdkVersion = Build.VERSION.SDK_INT;

		if (sdkVersion >= Build.VERSION_CODES.M) {
			hour = timepicker.getHour(); // getHour exists from API 23
			min = timepicker.getMinute();

		} else {
			hour = timepicker.getCurrentHour();
			min = timepicker.getCurrentMinute();

		}
		// These keys are the ones updateUI reads back through getDefaultTime.
		setDefaultTime("hours", hour, getActivity());
		setDefaultTime("minutes", min, getActivity());

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.d(getClass().getSimpleName(), getClass().getSimpleName() + ":onHiddenChanged:" + (hidden ? "isHidden" : "isNotHidden"));
		try {
			// Showing restores the saved state and hiding writes it, which mirrors onResume and
			// onPause.
			if (!hidden) {
				// Setting toolbar for reminder screen
				setToolbarNotificationScreen();
				updateUI();

			} else {
				saveDefaults();

			}
			super.onHiddenChanged(hidden);
		}
		catch (Exception e){
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * commit writes synchronously, so the value is stored before this returns.
	 */
	public static void setDefaults(String key, Boolean value, Context context) {
		try {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
		catch (Exception e){
			AppUtils.logHandledException(e);
		}
	}

	public static void setDefaultTime(String key, int value, Context context) {
		try {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();
			editor.putInt(key, value);
			editor.commit();
		}
		catch (Exception e){
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Stores an int under any key; getDefaultCheckBoxNumber reads it back.
	 */
	public static void setDefaultCheckBoxNumber(String key, int num,
			Context context) {
		try {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();
			editor.putInt(key, num);
			editor.commit();
		}
		catch (Exception e){
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Returns false both when the key is absent and when reading fails.
	 */
	public static Boolean getDefaults(String key, Context context) {
		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			return pref.getBoolean(key, false);
		}
		catch (Exception e){
			AppUtils.logHandledException(e);
			return false;
		}
	}

	public static int getDefaultTime(String key, Context context) {
		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Returns -1 when the key was never saved and 0 if reading fails.
			return pref.getInt(key, -1);
		}
		catch (Exception e){
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * Returns 0 when the key is absent and -1 when reading fails.
	 */
	public static int getDefaultCheckBoxNumber(String key, Context context) {
		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			return pref.getInt(key, 0);
		}
		catch (Exception e){
			AppUtils.logHandledException(e);
		}
		return  -1;
	}

	protected void displayNotification()throws Exception {

		// Schedules a daily RTC_WAKEUP alarm at the picker's hour and minute with seconds zeroed,
		// e.g. 07:30 gives today 07:30:00 (tomorrow's once that is past), then every 24 h. Request
		// code 0 with FLAG_UPDATE_CURRENT replaces this screen's earlier alarm rather than adding
		// another.
		Calendar calender = Calendar.getInstance();
		int hour = 0, min = 0;

		int sdkVersion = Build.VERSION.SDK_INT;

		if (sdkVersion >= Build.VERSION_CODES.M) {
			hour = timepicker.getHour(); // getHour exists from API 23
			min = timepicker.getMinute();

		} else {
			hour = timepicker.getCurrentHour();
			min = timepicker.getCurrentMinute();

		}

		calender.set(Calendar.HOUR_OF_DAY, hour);
		calender.set(Calendar.MINUTE, min);
		calender.set(Calendar.SECOND, 0);
		if (calender.getTimeInMillis() < System.currentTimeMillis()) {
			calender.add(Calendar.DAY_OF_MONTH, 1);
		}

		Intent i = new Intent(getActivity(), NotificationReciever.class);

		// Kept in the field so the off branch of the switch can cancel this exact PendingIntent.
		resultPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// RTC_WAKEUP uses wall-clock time and can wake the device; INTERVAL_DAY repeats every 24
		// hours.
		alarmmanager.setRepeating(AlarmManager.RTC_WAKEUP,
				calender.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
				resultPendingIntent);
	}

	private void setToolbarNotificationScreen() throws Exception{
		// The back button pops this fragment, but it is set only while this screen is on top.
		if (isMeTheTop(this)) {

			tbm.restAllItems();
			tbm.addScreenNameCapitalized(R.string.notifications_str);
			tbm.addBackButton(new BackButtonListener() {
				@Override
				public void onBackButtonPressed() throws Exception {
					popFragment();
				}
			});

		}
	}

	@Override
	public void onResume() {
		Log.d(getClass().getSimpleName(), getClass().getSimpleName() + ":onResume");
		super.onResume();
		try {
			// Restoring on every resume keeps the screen in step with the preferences after the
			// app returns.
			updateUI();

		}
		catch (Exception e){
			AppUtils.logHandledException(e);
		}
	}

	@Override
	public void onPause() {
		Log.d(getClass().getSimpleName(), getClass().getSimpleName() + ":onPause");
		super.onPause();
		try {
			// Saving on every pause keeps the last choice even if the process is later killed.
			saveDefaults();
		}
		catch (Exception e){
			AppUtils.logHandledException(e);
		}
	}
}
