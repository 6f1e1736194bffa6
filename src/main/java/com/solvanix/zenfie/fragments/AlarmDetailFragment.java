/*
 * Lets the user set a reminder alarm for one session of a phase, picked by the "sessionTitle" and
 * "phaseTitle" arguments and looked up through SQLDataSourceHelper. Saved settings are read
 * through PlusNotification into the date and time pickers, the three mutually exclusive type check
 * boxes and the on/off switch. Any change to the pickers or the boxes while the switch is on
 * reschedules the alarm with AlarmManager. Each session has its own broadcast PendingIntent to
 * NotificationReciever, keyed by the session id, so a new schedule replaces the old one and
 * turning the switch off cancels it. The settings are written back when the screen pauses or is
 * hidden.
 */
package com.solvanix.zenfie.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.SplashActivity;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.broadcast.NotificationReciever;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmDetailFragment extends CustomFragment {
    private View view;
    private ToolbarManager tbm;
    private DatePicker datePicker;
    private CheckBox once,daily,weekDays;
    private TimePicker timePicker;
    private Switch sessionAlarmSwitch;
    /**
     * Snapshot of the clock taken when the view is created; updateUI uses it for any time or date
     * field that has no saved value.
     */
    private Calendar c;
    private Session selectedSession;
    private Phase selectedPhase;
    /**
     * Holds the last PendingIntent built by displayNotification; it is rebuilt on each call.
     */
    private PendingIntent resultPendingIntent;
    private AlarmManager alarmmanager;
    private String sessionTitle, phaseTitle;
    /**
     * Counts calls to the switch listener. While it is 0, switching on enables the boxes but
     * schedules nothing, so the first toggle after creation only changes the UI.
     */
    private int calssVisit = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If any step fails, the exception is logged and the view from super.onCreateView is
        // returned instead of this layout.
        try{
            tbm = ToolbarManager.getInstance();
            setToolbarAlarmDetailScreen();
            view = inflater.inflate(R.layout.alarm_detail_screen, container, false);
            findElemnts();
            c = Calendar.getInstance();
            UIHelper.adjustDateTimePickerBackgroundColor(getActivity(), timePicker);
            UIHelper.adjustDateTimePickerBackgroundColor(getActivity(), datePicker);
            alarmmanager = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);


            // Looks up the phase by title, then takes the first session of that phase whose title
            // matches exactly. Without arguments both selections stay null, and onResume pops the
            // screen.
            if(getArguments() != null){
                sessionTitle = getArguments().getString("sessionTitle");
                phaseTitle = getArguments().getString("phaseTitle");
                selectedPhase = SQLDataSourceHelper.getInstance(getActivity()).findPhaseByTitle(phaseTitle);
                List<Session> phaseCompletedSession = SQLDataSourceHelper.getInstance(
                        getActivity()).findSessionsByPhaseId(selectedPhase.getId());
                for (Session session: phaseCompletedSession) {
                    if(session.getTitle().equals(sessionTitle)){
                        selectedSession = session;
                        break;
                    }
                }
            }
            // Local copy of the session title, shadowing the field. It is used only to build the
            // "Session N" label.
            String sessionTitle  = selectedSession.getTitle();
            // Splits at each point where a non-digit is followed by a digit, so "Session12" gives
            // ["Session", "12"] and the label reads as the stats label followed by " 12".
            String[] splited = sessionTitle.split("(?<=\\D)(?=\\d)");
            TextView subTitle = (TextView)view.findViewById(R.id.session_name);
            subTitle.setText(getResources().getString(R.string.SESSION_CHART_STATS_LABEL)+" "+splited[1]);
            UIHelper.setShortTextFont(getActivity(), subTitle);
            TextView subTitleText = (TextView)view.findViewById(R.id.session_subtitle_text);
            subTitleText.setText(selectedSession.getSubTitle());
            UIHelper.setShortTextFont(getActivity(), subTitleText);


           UIHelper.setShortTextFont(getActivity(),once);
            once.setOnCheckedChangeListener(listener);
            UIHelper.setShortTextFont(getActivity(),daily);
            daily.setOnCheckedChangeListener(listener);
            weekDays.setOnCheckedChangeListener(listener);
            UIHelper.setShortTextFont(getActivity(),weekDays);
            // Runs before the switch listener is attached, so setting the switch here does not
            // bump calssVisit. The checkbox listeners are already attached, but they schedule
            // nothing, as the switch is set only after the boxes.
            updateUI();


            // While the switch is on, each change of hour or minute reschedules the alarm for the
            // currently checked type.
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    try {
                        if(sessionAlarmSwitch.isChecked()){
                            ckeckNotificationTypeToPerformed();
                        }
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });

            // init keeps the date that updateUI already set and only attaches the change listener.
            // Each date change reschedules, as the time listener does.
            datePicker.init(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    try {
                        if(sessionAlarmSwitch.isChecked()){
                            ckeckNotificationTypeToPerformed();
                        }
                    } catch (Exception e) {
                       AppUtils.logHandledException(e);
                    }
                }
            });

            /**
             * set notification Time based on session ID which will be used as intent clid code
             */
            sessionAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try{
                        // Turning on enables the type boxes. It reschedules only when a type is
                        // already checked and this is not the first listener call.
                        if(sessionAlarmSwitch.isChecked()){
                            once.setEnabled(true);
                            daily.setEnabled(true);
                            weekDays.setEnabled(true);
                            if(weekDays.isChecked() || daily.isChecked() || once.isChecked()){
                                if(calssVisit>0){
                                    ckeckNotificationTypeToPerformed();
                                }
                            }
                        }else {
                            // The cancel intent carries no extras and flags 0. It still matches
                            // the scheduled PendingIntent, because matching ignores extras and
                            // compares only the target component and the session-id request code.
                            Intent i = new Intent(getActivity(), NotificationReciever.class);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                                    getActivity(), (int)selectedSession.getId(), i, 0);        //Cancelling the alarm
                            alarmmanager.cancel(pendingIntent);
                            once.setEnabled(false);
                            daily.setEnabled(false);
                            weekDays.setEnabled(false);

                        }
                        // Incremented on both on and off, so after any first toggle, later
                        // switch-ons with a checked box reschedule.
                        calssVisit++;
                    }catch (Exception e){
                        AppUtils.logHandledException(e);

                    }
                }
            });
            return view;
        }catch (Exception e){
            AppUtils.logHandledException(e);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void findElemnts() throws Exception {
        timePicker =(TimePicker)view.findViewById(R.id.session_alarm_time);
        datePicker = (DatePicker)view.findViewById(R.id.session_alarm_date);
        sessionAlarmSwitch = (Switch)view.findViewById(R.id.session_alarm_switch);
        once = (CheckBox)view.findViewById(R.id.once_checkbox);
        daily = (CheckBox) view.findViewById(R.id.daily_checkbox);
        weekDays = (CheckBox)view.findViewById(R.id.week_days_checkbox);
    }
    /**
     * Builds the trigger time from the pickers and schedules a broadcast to NotificationReciever.
     * The type is 1 for a one-shot alarm, 2 for daily and 3 for daily with a "weekDays" extra; any
     * other value builds the intent but schedules nothing.
     */
    private void displayNotification(int chkBoxNumber) throws Exception{

        Calendar calendar = Calendar.getInstance();

        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int dayOfMonth = datePicker.getDayOfMonth();
        int hours, minutes;

        // getHour and getMinute exist only from API 23; older devices use the deprecated getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           hours = timePicker.getHour();
           minutes = timePicker.getMinute();
        } else {
            hours = timePicker.getCurrentHour();
            minutes = timePicker.getCurrentMinute();
        }



        // DatePicker months are zero-based like Calendar.MONTH, so they copy across unchanged. For
        // example, 15 March at 07:30 gives month 2, hour 7, minute 30, second 0.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);

        Intent intent = new Intent(getActivity(), NotificationReciever.class);
        // The session and phase ids travel as extras, so the receiver knows which session the
        // alarm belongs to.
        intent.putExtra(SplashActivity.INTENT_EXTRA_SESSION_ID, selectedSession.getId());
        intent.putExtra(SplashActivity.INTENT_EXTRA_PHASE_ID,  selectedPhase.getId());

        Log.d(getClass().getSimpleName(), getClass().getSimpleName()+":SessionId = "+selectedSession.getId()+
                                                                    ", PhaseId = "+selectedPhase.getId());
        // The request code is the session id cast to int, giving one PendingIntent per session.
        // FLAG_UPDATE_CURRENT swaps in the new extras, and AlarmManager replaces an alarm already
        // set for the same PendingIntent.
        resultPendingIntent = PendingIntent.
                getBroadcast(getActivity(), (int) selectedSession.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        switch (chkBoxNumber) {
            case 1:
                    // A one-shot alarm is set only when the chosen moment is still ahead of now; a
                    // past time is just logged, and any alarm already set for this session is left
                    // as it was.
                    long requestStartedTime = new Date().getTime();
                    if(requestStartedTime< calendar.getTimeInMillis()){
                        // setExact exists from API 19, where plain set may be deferred for
                        // batching; older versions use set, which is exact there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                            alarmmanager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), resultPendingIntent);
                        }else {
                            alarmmanager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), resultPendingIntent);
                        }
                        Log.v(this.getClass().getSimpleName(), this.getClass().getSimpleName()+
                                                "  >>>> c.getTimeInMillis() ="+calendar.getTimeInMillis() +
                                                "  >>> getTime ="+ new Date().getTime());

                    }else {
                        Log.v(this.getClass().getSimpleName(), this.getClass().getSimpleName()+" >>>>> time is less the current time");
                    }


               break;

            case 2:
                // Repeats every INTERVAL_DAY from the chosen moment, with no check that the moment
                // is still ahead of now.
                alarmmanager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, resultPendingIntent);
                break;
            case 3:
                // Same daily repeat, but the PendingIntent is rebuilt so the intent also carries
                // "weekDays"=true for the receiver to act on.
                intent.putExtra("weekDays", true);
                resultPendingIntent = PendingIntent.
                        getBroadcast(getActivity(), (int) selectedSession.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmmanager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, resultPendingIntent);
                break;

        }


    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // A null phase means no arguments were given, so the screen is removed as soon as it
            // resumes.
            if (selectedPhase == null) {
                popFragment();
            }
        }catch (Exception e){
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Saving on pause keeps the settings even when the fragment is left without being
            // hidden first.
            saveData();
        }catch (Exception e){
            AppUtils.logHandledException(e);
        }
    }

    private void saveData()throws Exception{
        // Nothing is saved unless a type box is checked, so older saved values stay in place. The
        // switch state is saved first, and the time, date and type are saved only while the switch
        // is on.
        if(once.isChecked() || daily.isChecked() || weekDays.isChecked()) {
            PlusNotification.setDefaults(phaseTitle + " " + sessionTitle, sessionAlarmSwitch.isChecked()  , getActivity());
            if (sessionAlarmSwitch.isChecked()) {
                // Every key is the phase title, a space, the session title and a suffix, so each
                // session's settings are stored apart.
                PlusNotification.setDefaultTime(phaseTitle + " " + sessionTitle + " hours", timePicker.getCurrentHour(), getActivity());
                PlusNotification.setDefaultTime(phaseTitle + " " + sessionTitle + " minutes", timePicker.getCurrentMinute(), getActivity());
                PlusNotification.setDefaultTime(phaseTitle + " " + sessionTitle + " dayOfMonth", datePicker.getDayOfMonth(), getActivity());
                PlusNotification.setDefaultTime(phaseTitle + " " + sessionTitle + " month", datePicker.getMonth(), getActivity());
                PlusNotification.setDefaultTime(phaseTitle + " " + sessionTitle + " year", datePicker.getYear(), getActivity());
                // The box order matches the type numbers that displayNotification and updateUI
                // use: 1 once, 2 daily, 3 week days.
                if (once.isChecked()) {
                    PlusNotification.setDefaultCheckBoxNumber(phaseTitle + " " + sessionTitle+" check box" , 1, getActivity());
                }else if(daily.isChecked()) {
                    PlusNotification.setDefaultCheckBoxNumber(phaseTitle + " " + sessionTitle+" check box" , 2, getActivity());
                }else if(weekDays.isChecked()){
                    PlusNotification.setDefaultCheckBoxNumber(phaseTitle + " " + sessionTitle+" check box" , 3, getActivity());
                }

            }
        }
    }



    private  void updateUI()throws Exception{

        // A saved "on" state is required before any saved time, date or type is used; otherwise
        // every field falls back to the current time.
        boolean eanble = PlusNotification.getDefaults(phaseTitle + " " + sessionTitle, getActivity());
        // A value never saved (-1) is replaced by the current time.
        boolean timeInDefaultNotification =PlusNotification.getDefaultTime(phaseTitle + " " + sessionTitle+" hours", getActivity())!=-1;
        if(timeInDefaultNotification && eanble){
            timePicker.setCurrentHour(PlusNotification.getDefaultTime(phaseTitle + " " + sessionTitle + " hours", getActivity()));
        }else{
            timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        }

        if(PlusNotification.getDefaultTime(phaseTitle + " " + sessionTitle+" minutes", getActivity())!=-1 && eanble){
            timePicker.setCurrentMinute(PlusNotification.getDefaultTime(phaseTitle + " " + sessionTitle+" minutes", getActivity()));
        }else {
            timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        }


        // The same rule applies to year, month and day: saved value if present and enabled, else
        // today's field from c.
        int year =  PlusNotification.getDefaultTime(phaseTitle + " " + sessionTitle+" year", getActivity())!=-1 && eanble?
                PlusNotification.getDefaultTime(phaseTitle + " " + sessionTitle+" year", getActivity()) : c.get(Calendar.YEAR);

        int month = PlusNotification.getDefaultTime(phaseTitle + " " + sessionTitle+" month", getActivity())!=-1 && eanble?
                PlusNotification.getDefaultTime(phaseTitle + " " + sessionTitle+" month", getActivity()): c.get(Calendar.MONTH);

         int dayOfMonth =  PlusNotification.getDefaultTime(phaseTitle + " " + sessionTitle+" dayOfMonth", getActivity())!=-1&& eanble?
                 PlusNotification.getDefaultTime(phaseTitle + " " + sessionTitle+" dayOfMonth", getActivity()):c.get(Calendar.DAY_OF_MONTH);

        // Setting the date here, before datePicker.init attaches its listener, keeps this restore
        // from scheduling anything.
        datePicker.updateDate(year, month, dayOfMonth);
        if (eanble){


            // A type number other than 1 to 3 leaves all boxes unchanged.
            switch ( PlusNotification.getDefaultCheckBoxNumber(phaseTitle + " " + sessionTitle+" check box", getActivity())) {
                case 1:
                    once.setChecked(true);
                    daily.setChecked(false);
                    weekDays.setChecked(false);
                    break;
                case 2:
                    once.setChecked(false);
                    daily.setChecked(true);
                    weekDays.setChecked(false);
                    break;
                case 3:
                    once.setChecked(false);
                    daily.setChecked(false);
                    weekDays.setChecked(true);
                    break;
            }
        }


        // The switch is set only after the boxes, so the box listeners run while it is still off.
        // When off, the boxes are cleared and disabled to match.
        sessionAlarmSwitch.setChecked(eanble);
        if (eanble){
            once.setEnabled(true);
            daily.setEnabled(true);
            weekDays.setEnabled(true);
        }else {
            once.setChecked(false);
            daily.setChecked(false);
            weekDays.setChecked(false);
            once.setEnabled(false);
            daily.setEnabled(false);
            weekDays.setEnabled(false);
        }
    }

    /**
     * Schedules with the first checked box in the order once, daily, week days; if none is
     * checked, nothing is scheduled.
     */
    private void ckeckNotificationTypeToPerformed()throws Exception{
        if(once.isChecked()) {
            displayNotification(1);
        }else if(daily.isChecked()) {
            displayNotification(2);
        }else if(weekDays.isChecked()){
            displayNotification(3);
        }
    }

    // ----------------------------------------
    // BASE METHODS
    // ----------------------------------------

    private void setToolbarAlarmDetailScreen() throws Exception {


        // The toolbar is set up only when this fragment is on top, with the alarm title and a back
        // button that pops the screen.
        if(isMeTheTop(this)){
            tbm.restAllItems();
            tbm.addScreenNameCapitalized(R.string.alaram_str);
            tbm.addBackButton(new BackButtonListener() {
                @Override
                public void onBackButtonPressed() throws Exception {
                    popFragment();
                }
            });


        }

    }
    /**
     * Makes the three boxes act like radio buttons. An uncheck does nothing, so the
     * setChecked(false) calls below only cause no-op callbacks. Re-checking a box that is already
     * checked fires no callback, so the handler does not loop.
     */
    private CheckBox.OnCheckedChangeListener listener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            try {
                if(isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.once_checkbox:
                            // Clearing the other two boxes before setting this one leaves exactly
                            // one box checked.
                            daily.setChecked(false);
                            weekDays.setChecked(false);
                            once.setChecked(true);

                            // Does not schedule while updateUI restores the boxes, as the
                            // switch is still off then; a saved alarm's new type reschedules.
                            if(sessionAlarmSwitch.isChecked()) {
                                displayNotification(1);
                            }
                            break;
                        case R.id.daily_checkbox:
                            once.setChecked(false);
                            weekDays.setChecked(false);
                            daily.setChecked(true);
                            if(sessionAlarmSwitch.isChecked()){
                                displayNotification(2);
                            }
                            break;
                        case R.id.week_days_checkbox:
                            once.setChecked(false);
                            daily.setChecked(false);
                            weekDays.setChecked(true);
                             if(sessionAlarmSwitch.isChecked()) {
                                 displayNotification(3);
                             }
                            break;

                    }
                }
            } catch (Exception e) {
                AppUtils.logHandledException(e);
            }
            }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        try {
            // Showing the screen again restores its toolbar; hiding it saves the settings, as
            // onPause does.
            if (!hidden) {
                setToolbarAlarmDetailScreen();
            } else {
                saveData();
            }
            super.onHiddenChanged(hidden);
        }catch (Exception e){
            AppUtils.logHandledException(e);
        }
    }

}
