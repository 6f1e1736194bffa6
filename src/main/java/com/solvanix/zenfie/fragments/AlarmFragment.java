/*
 * Shows every stored phase as an expandable group whose children are its sessions. Tapping a
 * session opens its alarm details, and the adapter's callbacks either open those details or cancel
 * a session's scheduled alarm. prepareList reads the phases from the SQL helper and builds the
 * header list, the title-keyed child map and the adapter; onCreateView runs it once and
 * onHiddenChanged runs it again each time the fragment is shown. When no phases are stored, the
 * fragment shows a progress dialog and asks the activity to check for new content. The answer
 * arrives through checkNewContentListener, and two boolean flags hold it until completeNewContent
 * can finish it while the app is active and this fragment is on top.
 */
package com.solvanix.zenfie.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.adapter.PhaseExpandableListAdapter;
import com.solvanix.zenfie.application.ZenfieApplication;
import com.solvanix.zenfie.broadcast.NotificationReciever;
import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.AlarmActivationListener;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.listener.CheckNewContentListener;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Alarm fragment listing the phases and their sessions for setting alarms.
 */
public class AlarmFragment extends CustomFragment {

    // user fragment components and content
    private ExpandableListView expListView;
    /**
     * Phase titles in display order. A group position indexes this list, and the title it yields
     * is both the key into listDataChild and the value passed to findPhaseByTitle.
     */
    private List<String> listDataHeader;
    /**
     * Child labels per phase, keyed by phase title, so phases that share a title share one entry
     * and the later one wins. Its size bounds the group index that onHiddenChanged expands again.
     */
    private HashMap<String, List<String>> listDataChild;
    /**
     * Phases read by the last prepareList call; they are used only there, to build the two lists
     * above.
     */
    private List<Phase> listDataHeaderPhases;
    private PhaseExpandableListAdapter listAdapter;
    /**
     * Group index of the last alarm activated from the adapter. It defaults to 0, so the first
     * group is expanded when the fragment is shown before any activation.
     */
    private int grPosition;
    private ToolbarManager tbm;
    /**
     * Inflated root, kept so prepareList can read the session label from its resources.
     */
    private View view;

    // state-full controllers
    private boolean reciveNewContent = false;
    /**
     * reciveNewContent marks a content-check answer that arrived while the app was inactive and is
     * still waiting to be completed. haveNewContent holds that answer; when it is true,
     * completeNewContent reloads the fragments instead of only hiding the progress dialog.
     */
    private boolean haveNewContent = true;

    @Override
    public void onResume() {
        try {
            Log.v(getClass().getSimpleName(), getClass().getSimpleName()
                    + "  ======>>>>>> onResume ");
            super.onResume();
            // Completes a content-check answer that was deferred while the app was not active.
            if (reciveNewContent) {
                completeNewContent();
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // initialize top toolbar
            tbm = ToolbarManager.getInstance();
            // The toolbar is set up before inflation, and it only changes when this fragment is on
            // top of the stack.
            setToolbarAlarmScreen();

            view = inflater.inflate(R.layout.activity_alarm, container, false);
            // get the listview
            expListView = (ExpandableListView) view.findViewById(R.id.lvExp);
            // preparing list data
            prepareList();
            // group click listener handler
            expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning true consumes the click, so the group does not expand and a locked
                    // phase stays collapsed. Any failure falls through to false, which lets the
                    // group expand normally.
                    try {
                        // find the clicked phase
                        Phase phase =
                                SQLDataSourceHelper.getInstance(getActivity()).findPhaseByTitle(
                                        listDataHeader.get(groupPosition));
                        // check if phase is locked
                        return SubscriptionManager.getInstance().phaseShouldBeLocked(getActivity(),
                                phase);
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                    return false;
                }
            });

            // sub-item listener handler
            expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                        int childPosition, long id) {
                    try {
                        // Opens the details for the tapped session; the listener then returns
                        // false, so the click is not marked as consumed.
                        goToAlarmDetailsScreen(groupPosition, childPosition);
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                    return false;
                }
            });

            return view;
        } catch (Exception e) {
            AppUtils.logHandledException(e);
            // If any step throws, the base class's view is returned in place of the inflated
            // layout.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    /**
     * Completes a pending answer only when this fragment is on top of the stack and attached to an
     * activity. Otherwise both flags stay as they are, so onResume or onHiddenChanged can try
     * again later. With new content it hides the dialog and asks the activity to reload its
     * fragments; without new content it only hides the dialog.
     */
    private void completeNewContent() {
        try {
            if (this.haveNewContent) {
                // check if we at the top of the stack.
                if (isMeTheTop(this)) {
                    if (getActivity() != null) {
                        ((AppTabs) getActivity()).hideProgressDialog();
                        ((AppTabs) getActivity()).reloadFragments(this);
                        // reset values
                        reciveNewContent = false;
                        haveNewContent = false;
                    }
                }
            } else {
                if (isMeTheTop(this)) {
                    if (getActivity() != null) {
                        ((AppTabs) getActivity()).hideProgressDialog();
                        reciveNewContent = false;
                        haveNewContent = false;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered by prepareList when no phases are stored. It stores the answer first, then either
     * defers it by setting reciveNewContent while the app is not active, or completes it at once.
     */
    CheckNewContentListener checkNewContentListener = new CheckNewContentListener() {

        @Override
        public void notifyDataChanged(boolean haveNewContent) {
            try {
                AlarmFragment.this.haveNewContent = haveNewContent;
                // check if current application is Active
                if (!ZenfieApplication.isApplicationActive()) {
                    reciveNewContent = true;
                } else { // application is active.
                    completeNewContent();
                }
            } catch (Exception e) {
                AppUtils.logHandledException(e);
            }
        }
    };

    /**
     * Move to alarm details screen ...
     * 
     * @param groupPosition
     * @param childPosition
     */
    private void goToAlarmDetailsScreen(int groupPosition, int childPosition) {
        // Passes the phase title and a session title rebuilt from the child label to
        // AlarmDetailFragment. In English all whitespace is stripped, so a label such as "Session
        // 3" becomes "Session3". In other languages the first word, which is the translated label,
        // is replaced by "Session" and the words are joined, so "Séance 3" also becomes
        // "Session3".
        try {
            Bundle bundle = new Bundle();
            bundle.putString("phaseTitle", listDataHeader.get(groupPosition));
            String sessionTitle = "";
            if (Locale.getDefault().getLanguage().equals("en")) {
                sessionTitle = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition).replaceAll("\\s", "");
                bundle.putString("sessionTitle", sessionTitle);
            } else { // other languages
                String[] words = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition).split("\\s+");
                if (words.length > 0) {
                    words[0] = "Session"; // replace the translated label
                    for (String str : words) {
                        sessionTitle = sessionTitle + str;
                    }
                    bundle.putString("sessionTitle", sessionTitle);
                }
            }
            ZenfieFragmentManager.getInstance().displayFragment(this, AlarmDetailFragment.class, bundle);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /*
     * Preparing the list data
     */
    private void prepareList() {
        // Rebuilds the headers, the child map and the adapter from the database on every call,
        // starting from fresh collections so earlier entries do not remain.
        try {
            // initialize values
            listDataHeader = new ArrayList<String>();
            listDataChild = new HashMap<String, List<String>>();

            // get all phases
            listDataHeaderPhases = SQLDataSourceHelper.getInstance(getActivity()).findAllPhases();
            if (!listDataHeaderPhases.isEmpty()) {
                for (Phase phase : listDataHeaderPhases) {
                    // add the phase title
                    listDataHeader.add(phase.getTitle());
                    List<String> sessions = new ArrayList<String>();

                    for (Session session : phase.getSessions()) {
                        // session_title and number
                        String[] sessionTitle = session.getTitle().split("(?<=\\D)(?=\\d)");
                        // Each title is split where a non-digit is followed by a digit, so
                        // "Session12" gives "Session" and "12", and the label becomes the
                        // localized session label, a space, and "12". This reads resources through
                        // view, so it must run after onCreateView has assigned it.
                        sessions.add(view.getResources().getString(R.string.SESSION_CHART_STATS_LABEL) + " " + sessionTitle[1]);
                    }

                    // add the sessions as children to each phase
                    listDataChild.put(phase.getTitle(), sessions);
                    // setting list adapter
                    listAdapter = new PhaseExpandableListAdapter(getActivity(), listDataHeader, listDataChild, new AlarmActivationListener() {

                        @Override
                        public void onAlramDeactivted(int notificationId) {
                            // Cancels the alarm by rebuilding a broadcast PendingIntent to
                            // NotificationReciever with the notification id as its request code.
                            // AlarmManager matches it to the scheduled alarm only if the intent
                            // and request code equal those used when the alarm was set.
                            try {
                                Intent intent = new Intent(getActivity(), NotificationReciever.class);
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(),
                                        notificationId, intent, 0);
                                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);
                                alarmManager.cancel(pendingIntent);
                            } catch (Exception e) {
                                AppUtils.logHandledException(e);
                            }
                        }

                        @Override
                        public void onAlarmActivated(int gIndex, int cIndex) {
                            try {
                                // Opens the details screen and remembers the group, so
                                // onHiddenChanged expands it again when this fragment is shown.
                                goToAlarmDetailsScreen(gIndex, cIndex);
                                grPosition = gIndex;
                            } catch (Exception e) {
                                AppUtils.logHandledException(e);
                            }
                        }
                    });
                    // The adapter is recreated and set on each pass of the loop. Because it shares
                    // the header list and the child map, the one set last covers every phase.
                    expListView.setAdapter(listAdapter);
                }
            } else { // request new content
                // With no stored phases, a progress dialog is shown and the activity is asked to
                // check for new content. The logged timing spans only the dialog call.
                long startTime = System.currentTimeMillis();
                ((AppTabs) getActivity()).showProgressDialog("");

                long endTime = System.currentTimeMillis();

                Log.d(AlarmFragment.class.getName(), ">>>>>>>>>>>That took " + (endTime - startTime)
                        + " milliseconds");

                // triggering the check
                ZenfieFragmentManager.getInstance().addContentChangedListener(checkNewContentListener);
                ((AppTabs) getActivity()).requestCheckNewContent();
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.solvanix.zenfie.custom.CustomFragment#onHiddenChanged(boolean)
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        try {
            // Pending new content is completed when the fragment is hidden or shown, and again
            // only if it is on top.
            if (hidden) {
                if (reciveNewContent) {
                    completeNewContent();
                }
            } else {
                // When the fragment is shown again, this screen's toolbar is restored before any
                // pending answer is completed.
                setToolbarAlarmScreen();
                if (reciveNewContent) {
                    completeNewContent();
                }
            }

            if (!hidden) {
                // Each time the fragment is shown, the list is rebuilt from the database, and the
                // group in grPosition is expanded again while it is below the number of phases.
                prepareList();
                listAdapter.notifyDataSetChanged();
                expListView.setAdapter(listAdapter);
                if (Integer.valueOf(grPosition) != null) {
                    if (grPosition < listDataChild.size()) {
                        expListView.expandGroup(grPosition);
                    }
                }
            }

        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
        // Called outside the try, so the base class is notified even when the refresh fails.
        super.onHiddenChanged(hidden);
    }

    /**
     * Set the Top toolbar in the same window with alarm ...
     * 
     * @throws Exception
     */
    private void setToolbarAlarmScreen() throws Exception {
        // check if we at the top of the stack.
        if (isMeTheTop(this)) {
            // Only when this fragment is on top of the stack are the toolbar items cleared and
            // replaced with this screen's title and a back button that pops the fragment.
            tbm.restAllItems();
            // add screen name / title
            tbm.addScreenNameCapitalized(R.string.alaram_str);

            // add back button
            tbm.addBackButton(new BackButtonListener() {

                /*
                 * (non-Javadoc)
                 * @see com.solvanix.zenfie.listener.BackButtonListener#onBackButtonPressed()
                 */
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
