/*
 * Fragment for the sessions screen. It first shows a list of groups read from the local SQL
 * helper, then, for the chosen group, a list of phases and a cover-flow carousel of the selected
 * phase's sessions, kept in step with a ViewPager of playback views. Playback runs in
 * PlayingService: this fragment sends it "ServicePlay", "ServiceStop" and "ServiceSeekTo"
 * broadcasts, and a PlayingServiceBroadcastReceiver registered in onCreate routes the service's
 * replies to the listener methods at the end of the class. Most methods read the shared fields
 * selectedPhase, currentSessionIndex, currentGroup and phaseslist. The flags haveNewContent,
 * reciveNewContent and isSavedInstance hold back a content reload until the fragment is on top and
 * idle. onCreateView must run findElements and inflatePhaseDetailViews first, because nearly every
 * other method uses the views those two bind.
 */
package com.solvanix.zenfie.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.kskkbys.rate.RateThisApp;
import com.nostra13.socialsharing.twitter.TwitterFacade;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.SplashActivity;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.VideoPlayerActivity;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.adapter.GroupsAdapter;
import com.solvanix.zenfie.adapter.PhasesListAdapter;
import com.solvanix.zenfie.adapter.SessionCarouselAdapter;
import com.solvanix.zenfie.adapter.ViewSessionPlayingPagerAdapter;
import com.solvanix.zenfie.application.ZenfieApplication;
import com.solvanix.zenfie.broadcast.PlayingServiceBroadcastReceiver;
import com.solvanix.zenfie.business.AppsflyerEvent;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.business.QueryInBillingProductsFinishedListener;
import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.business.TrackingManager;
import com.solvanix.zenfie.client.ClientManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.AccountChangedListener;
import com.solvanix.zenfie.listener.CheckNewContentListener;
import com.solvanix.zenfie.listener.OfflineModeChangedListener;
import com.solvanix.zenfie.listener.OnRateDialogListener;
import com.solvanix.zenfie.listener.PlayingServiceBroadcastListener;
import com.solvanix.zenfie.listener.PlayingSessionButtonListener;
import com.solvanix.zenfie.listener.PurchaseListener;
import com.solvanix.zenfie.listener.SelectPhaseListener;
import com.solvanix.zenfie.listener.SlideMenuListener;
import com.solvanix.zenfie.listener.TogglePreferredSessionListener;
import com.solvanix.zenfie.listener.ToolBarButtonListener;
import com.solvanix.zenfie.listener.TwitterEventObserver;
import com.solvanix.zenfie.model.Flash;
import com.solvanix.zenfie.model.Group;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.service.PlayingService;
import com.solvanix.zenfie.ui.RateDialog;
import com.solvanix.zenfie.ui.ShowLockPhaseDialog;
import com.solvanix.zenfie.ui.SubscriptionNewsLetterDialog;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;
import com.sromku.simple.fb.SimpleFacebook;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implements SlideMenuListener so that group choices from the drawer arrive in
 * onDrawerViewItemClicked, and PlayingServiceBroadcastListener so that the registered receiver can
 * forward playback events to the callbacks at the end of the class.
 */
public class SessionFragment extends CustomFragment implements SlideMenuListener, PlayingServiceBroadcastListener {

    private View parentView;
    /**
     * Group whose phases are listed. Null means every phase from findAllPhases is used, which is
     * the path taken when onSelectGroup or onDrawerViewItemClicked receives index -1.
     */
    public Group currentGroup;
    /**
     * Groups from findAllGroups, minus those that loadData finds have no phases. Indices into this
     * list are shared with the groups ListView rows, selectedGroupIndex and the slide menu.
     */
    private List<Group> listGroup = new ArrayList<>();
    private ListView phasesListView;
    /**
     * Open state of the contents panel. openCloseContentsView and onContentsTitleLayoutClicked
     * both write it, and the carousel listener sets it before toggling so that the toggle lands in
     * the state it wants.
     */
    private boolean contentsOpened = false;
    private boolean contentDetailsOpened = false;
    private View contentSepView;
    private ImageView contentDetailsTitleArrow;
    private ImageView detailsTitleArrow;
    /**
     * Phases shown in phasesListView, either for currentGroup or for all phases. Positions in this
     * list are the positions passed to selectPhase, and setPhaseAndSessionSelection searches it
     * for the saved phase.
     */
    private List<Phase> phaseslist;
    private TextView sessionContentTitleTxtView;
    private TextView sessionDetailsTextView;
    private LinearLayout sessionsParentLayout;
    private RelativeLayout sessionInfoView;
    private TextView selectedPhaseTitle;
    private TextView sessionNumTxtView;
    private ImageButton rightArrowImgBtn;
    private ImageButton leftArrowImgBtn;
    private FancyCoverFlow carouselView;
    /**
     * Index into selectedPhase.getSessions(). The play, intro, rating, tracking and completion
     * paths all read the session at this index, so it has to stay below the session count of the
     * current phase; selectSession and refreshWith are the places that set it.
     */
    private int currentSessionIndex = 0;
    private PhasesListAdapter phasesListAdapter;
    private SessionCarouselAdapter sessionAdapter;
    private ViewSessionPlayingPagerAdapter fragmentPagerAdapter;
    private ViewPager sessionVideosViewPager;
    private TextView phaseContentTitleTxtView;
    private TextView phaseDescriptionTxtView;
    private Button rateButton;
    private Button sessionIntroBtn;
    private Button buyBtn;
    private RelativeLayout subscribeLayout;
    private TextView subscribeTxtView;
    private Button restoreBtn;
    private ImageButton infoRestoreBtn;
    private ToolbarManager tbm;
    private Phase selectedPhase;
    /**
     * Set to true by closeIntroVideo and preparePlay whenever an intro or a session is launched;
     * other code reads it through isSessionsShouldNotBeRefreshed.
     */
    private boolean sessionsShouldNotBeRefreshed = false;
    private boolean playSessionNotification = false;
    private ImageView lockImg;
    /**
     * Position of the chosen group in listGroup, or -1 when no group is selected.
     * setToolbarPhasesScreen passes it to the slide menu, and onDrawerViewItemClicked passes it to
     * updateSlideMenuSelectedInted.
     */
    private int selectedGroupIndex = -1;
    private ListView groupsListView;
    private SimpleFacebook facebook;
    private TwitterFacade twitter;
    /**
     * Set by the account listener registered in onCreateView. onHiddenChanged reads it the next
     * time the fragment becomes visible, reloads phases and carousel, then clears it, so the
     * listener itself touches no views.
     */
    private boolean accoutnChanged = false;
    private AccountChangedListener accountChangedListener;
    private TwitterEventObserver twitterEventObserver;
    /**
     * Key of the single entry in the event-value map that onMediaPlayerPrepared sends with the
     * listening-session tracking event.
     */
    private String LISTEN_SESSION = "Listeing Session";
    private PlayingServiceBroadcastReceiver playingServiceBroadcastReceiver;
    /**
     * Intent keys and action names for the exchange with the playing service. EXTRA values are the
     * keys put into the outgoing play and seek intents; FILTER values are the actions that
     * registerBroadcast subscribes the receiver to. A renamed string has to match whatever sends
     * or reads that intent.
     */
    public static String INTENT_EXTRA_CURRENT_TIME = "Current_Time_Intent_Percent";
    public static String INTENT_EXTRA_TOTAL_TIME = "Totla_Time_Intent_Percent";
    public static String INTENT_EXTRA_PROGRESS_PERCENT = "ProgressPercent_Intent_Percent";
    public static String INTENT_EXTRA_BUFFERING_PERCENT = "BufferingPercent_Intent_Percent";
    public static String INTENT_EXTRA_SESSION_PATH = "Session_Path_Intent_Extra";
    public static String INTENT_EXTRA_SESSION_TITLE = "Session_Title_Intent_Extra";
    public static String INTENT_EXTRA_SESSION_SUBTITLE = "Session_Subtitle_Intent_Extra";
    public static String INTENT_EXTRA_SEEK_TO = "Seek_To_Intent_Extra";
    public static String INTENT_EXTRA_DURATION = "Duration_Intent_Duration";
    public static String INTENT_FILTER_BUFFERING_ENDED = "Buffering_Ended_Intent_Filter";
    public static String INTENT_FILTER_BUFFERING_STARTED = "Buffering_Started_Intent_Filter";
    public static String INTENT_FILTER_UPDATE_PLAY_PAUSE_BUTTON = "Update_Play_Pause_Button_Intent_Filter";
    public static String INTENT_FILTER_PROGRESS_UPDATE = "Progress_Update_Intent_Filter";
    public static String INTENT_FILTER_BUFFERING_UPDATE = "Buffering_Update_Intent_Filter";
    public static String INTENT_FILTER_RESET = "Reset_Intent_Filter";
    public static String INTENT_FILTER_COMPLETION = "Completion_Intent_Filter";
    public static String INTENT_FILTER_PREPARED = "Prepared_Intent_Filter";
    public static String INTENT_FILTER_ERROR = "Error_Intent_Filter";
    /**
     * Adapter of the groups ListView. It stays null until displayGroupsLayout or onSelectGroup
     * creates it, which matters because onDrawerViewItemClicked calls it whenever a group is
     * found.
     */
    private GroupsAdapter groupAdapter = null;
    private RelativeLayout offlineRelativeLayout;
    private Button offlineButton;
    private TextView offlineTextView;
    private View shareRelativeLayout;
    private TextView subscribePriceText;

    /**
     * Set when new content is announced while the application is inactive. onResume and
     * onHiddenChanged then call completeNewContent, and completeNewContent clears this flag only
     * after a reload has actually happened.
     */
    private boolean reciveNewContent = false;
    private boolean haveNewContent = false;
    /**
     * Makes completeNewContent reload even while a session is playing or another fragment is on
     * top. onCreateView sets it after a restore, and onHiddenChanged sets it when no groups are
     * loaded and clears it after one attempt.
     */
    private boolean isSavedInstance = false;
    /**
     * Set by refreshWith so that the end of the slide-in animation in onSelectGroup starts
     * playback. onHiddenChanged skips restoring the saved selection while it is set.
     */
    private boolean automaticPlaySession = false;
    /**
     * When true, onResume pops fragments until this one is on top and then resets the flag.
     */
    private boolean clearChilds = false;

    /**
     * Only records the request; the popping happens on the next onResume.
     */
    public void setRemoveChildOnResume(boolean remove) throws Exception {
        clearChilds = remove;
    }

    /**
     * Stops playback by broadcasting "ServiceStop" instead of calling the service, then resets the
     * pager's views with setupView so the play controls show their idle state. Callers run it
     * before changing session, phase or group and when the view goes away. getActivity() must be
     * attached, otherwise the NullPointerException goes to the caller.
     */
    public void stopMediaPlayer() throws Exception {
        Intent intent = new Intent("ServiceStop");
        getActivity().sendBroadcast(intent);

        if (fragmentPagerAdapter != null)
            fragmentPagerAdapter.setupView();
    }

    /**
     * Passes the seek bar's progress value unchanged as the seek target. The value is in whatever
     * scale the pager's seek bar uses.
     */
    public void seekBarTouch(SeekBar seekBar) {
        Intent intent = new Intent("ServiceSeekTo");
        intent.putExtra(INTENT_EXTRA_SEEK_TO, seekBar.getProgress());
        getActivity().sendBroadcast(intent);
    }

    /**
     * Gets playback going in four steps. It points the pager's view holder at the current session
     * and shows the progress view, starts PlayingService as a foreground service if it is not
     * running, builds the "ServicePlay" intent with path, title and subtitle, and posts the
     * broadcast 500 ms later. A service started just above therefore has that delay to come up
     * before the play action is sent. Any exception, including one from the title parsing, is
     * printed and nothing is sent.
     */
    public void play(final Context context, final String path, String title, String subTitle) {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> play index = " + selectedPhase.getSessions().size() + " currentSessionIndex " + currentSessionIndex);
        try {
            final Intent intent = new Intent("ServicePlay");
            fragmentPagerAdapter.updateViewHolder(currentSessionIndex, sessionVideosViewPager);
            fragmentPagerAdapter.setupProgressView();
            if (!PlayingService.isServiceRunning(getContext())) {
                Intent serviceIntent = new Intent(getContext().getApplicationContext(), PlayingService.class);
                ContextCompat.startForegroundService(getContext(), serviceIntent);
            }
            intent.putExtra(INTENT_EXTRA_SESSION_PATH, path);

            // Splits at each point where a non-digit is followed by a digit, so "Session12" gives
            // ["Session", "12"] and "Session 7" gives ["Session ", "7"]. A title with no such
            // point gives a single element, and parts[1] then throws into the catch below, so
            // nothing is played.
            String[] parts = title.split("(?<=\\D)(?=\\d)");

            // The displayed title is the localized session label followed by the numeric part of
            // the stored title, for example label + " 12".
            String displayTitle = getString(R.string.SESSION_CHART_STATS_LABEL) + " " + parts[1];

            intent.putExtra(INTENT_EXTRA_SESSION_TITLE, displayTitle);
            intent.putExtra(INTENT_EXTRA_SESSION_SUBTITLE, subTitle);

            // The context is captured as a final parameter, so the delayed send uses the activity
            // that was current when play was called, even if the fragment has detached by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (context != null)
                        context.sendBroadcast(intent);
                }
            }, 500);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaySessionNotification() {
        return playSessionNotification;
    }

    public void setPlaySessionNotification(boolean playSessionNotification) {
        this.playSessionNotification = playSessionNotification;
    }

    /**
     * Subscribes one receiver to all nine playback actions and makes this fragment its listener.
     * The receiver is registered on the activity, and onDestroy clears the listener and
     * unregisters it from the same activity.
     */
    private void registerBroadcast() throws Exception {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_FILTER_BUFFERING_UPDATE);
        intentFilter.addAction(INTENT_FILTER_PROGRESS_UPDATE);
        intentFilter.addAction(INTENT_FILTER_UPDATE_PLAY_PAUSE_BUTTON);
        intentFilter.addAction(INTENT_FILTER_RESET);
        intentFilter.addAction(INTENT_FILTER_COMPLETION);
        intentFilter.addAction(INTENT_FILTER_ERROR);
        intentFilter.addAction(INTENT_FILTER_PREPARED);
        intentFilter.addAction(INTENT_FILTER_BUFFERING_STARTED);
        intentFilter.addAction(INTENT_FILTER_BUFFERING_ENDED);

        playingServiceBroadcastReceiver = new PlayingServiceBroadcastReceiver();
        playingServiceBroadcastReceiver.setPlayingServiceBroadcastListener(this);
        getActivity().registerReceiver(playingServiceBroadcastReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass receives null rather than savedInstanceState; restored state is handled
        // in onCreateView through the Bundle passed there.
        super.onCreate(null);
        try {
            // Registered once per fragment instance, not per view. Playback events can therefore
            // arrive while no pager adapter exists yet, which is why the callbacks check
            // fragmentPagerAdapter for null.
            registerBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "---->>>> onCreateView");


        try {


            tbm = ToolbarManager.getInstance();

            parentView = layoutInflater.inflate(R.layout.activity_sessions, viewGroup, false);

            findElements();

            this.inflatePhaseDetailViews();

            facebook = SimpleFacebook.getInstance();

            twitter = new TwitterFacade(getActivity(), "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
            twitterEventObserver = TwitterEventObserver.newInstance();
            // The account listener only raises a flag; the reload it triggers runs later in
            // onHiddenChanged, when the views are visible again.
            accountChangedListener = new AccountChangedListener() {
                @Override
                public void accountHasBeenChanged() {
                    accoutnChanged = true;
                }
            };
            ZenfieFragmentManager.getInstance().addAccountChangedListener(accountChangedListener);

            // These listeners are removed in onDestroyView. These registrations run on every
            // onCreateView.
            ZenfieFragmentManager.getInstance().addOfflineModeChangedListener(offlineModeChangedListener);
            // The content listener decides on every notification whether to reload now or wait;
            // see checkNewContentListener near the end of the class.
            ZenfieFragmentManager.getInstance().addContentChangedListener(checkNewContentListener);

            shareRelativeLayout = (RelativeLayout) parentView.findViewById(R.id.share_relativeLayout);

            // Sharing is hidden in offline mode. onHiddenChanged repeats this check, so the share
            // area follows mode changes made while the fragment was hidden.
            if (AppUtils.isOfflineModeEnabled(getContext())) {
                shareRelativeLayout.setVisibility(View.GONE);
            } else {
                shareRelativeLayout.setVisibility(View.VISIBLE);
            }

            shareRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        PhaseManager.getInstance().shareViewClicked(v, getActivity(), facebook, twitter);
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });
            // The rate button starts hidden. onSessionReadyToPlay shows it for logged-in users,
            // and selectSession and the rate dialog's dismiss listener hide it again.
            rateButton.setVisibility(View.GONE);
            rateButton.setText(getString(R.string.SESSION_RATE_LABLE));
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog receives the 1-based order from getSessionOrder, or 0 if the
                    // current session cannot be found, together with the selected phase id.
                    RateDialog rateDialog = new RateDialog(getActivity(), getSessionOrder(), selectedPhase.getId(), onRateDialogListener);
                    rateDialog.show();
                }
            });

            sessionIntroBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Playback is stopped before the intro video is considered, so session
                        // audio does not continue under the video player.
                        stopMediaPlayer();

                        // The intro is shown when the device is online or the intro file is
                        // already downloaded. Otherwise an alert is shown, except in offline mode,
                        // where the tap does nothing visible.
                        if (AppUtils.isConnectingToNetwork(getActivity(), false)
                                || selectedPhase.getSessions().get(currentSessionIndex).isIntroDownloaded(getActivity())) {
                            showSessionIntroVideo(true);
                        } else {
                            if (!AppUtils.isOfflineModeEnabled(getContext()))
                                AppUtils.showAlertDialog(getActivity(), getActivity().getString(R.string.SESSIONS_SCREEN_DIALOG_INTENET_ACCESS_CONTENTS_MESSAGE));
                        }
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });

            // After a restore the saved tab index is read, child fragments are cleared, and all
            // three content flags are raised. The next completeNewContent call then reloads
            // regardless of playback state or stacking order.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("TabIndex")) {
                    tabIndex = savedInstanceState.getInt("TabIndex");
                }

                clearChiledFragments();
                haveNewContent = true;
                reciveNewContent = true;
                isSavedInstance = true;
            }

            // Called before any data is loaded; setToolbarGroupsScreen does nothing unless this
            // fragment is on top.
            setToolbarGroupsScreen();

            // loadData must run before inflateGroupsLayout, because displayGroupsLayout chooses
            // between the groups list, all phases and the error dialog from listGroup's size.
            loadData();
            inflateGroupsLayout();

            // Runs after the groups layout is built, so refreshWith can find the phase's group
            // position in listGroup and onSelectGroup can read the groups ListView.
            playNotificationSession();

            checkForHideShowStats();

        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }

        return this.parentView;
    }

    /**
     * Looks up the views of the groups list, phase list, session navigation and details panel. The
     * offline button and text are searched inside offlineRelativeLayout, so a layout without that
     * container stops here with a NullPointerException, which onCreateView catches.
     */
    private void findElements() throws Exception {
        sessionsParentLayout = (LinearLayout) parentView.findViewById(R.id.session_parent_layout);
        phasesListView = (ListView) parentView.findViewById(R.id.phases_list_view);

        rightArrowImgBtn = (ImageButton) parentView.findViewById(R.id.next_img_btn);
        leftArrowImgBtn = (ImageButton) parentView.findViewById(R.id.prev_img_btn);
        groupsListView = (ListView) parentView.findViewById(R.id.groups_list);
        sessionDetailsTextView = (TextView) parentView.findViewById(R.id.session_details_txt_view);
        contentSepView = parentView.findViewById(R.id.content_sep_view);
        contentDetailsTitleArrow = (ImageView) parentView.findViewById(R.id.content_details_title_arrow);
        detailsTitleArrow = (ImageView) parentView.findViewById(R.id.details_title_arrow);
        sessionInfoView = (RelativeLayout) parentView.findViewById(R.id.session_info_view);
        selectedPhaseTitle = (TextView) parentView.findViewById(R.id.phase_text);
        sessionNumTxtView = (TextView) parentView.findViewById(R.id.session_text);
        sessionIntroBtn = (Button) parentView.findViewById(R.id.session_intro_video);
        rateButton = (Button) parentView.findViewById(R.id.rate_button);

        offlineRelativeLayout = (RelativeLayout) parentView.findViewById(R.id.offline_Relative_layout);
        offlineButton = (Button) offlineRelativeLayout.findViewById(R.id.offline_button_view);
        offlineTextView = (TextView) offlineRelativeLayout.findViewById(R.id.offline_text);

    }


    /**
     * Reloads groups and rebuilds the screen when new content is pending. The reload happens only
     * if no session is playing and this fragment is on top, or if isSavedInstance forces it;
     * otherwise both flags stay set, so a later onResume or onHiddenChanged retries. If the
     * sessions layout is visible, the first group is reselected, or -1 (all phases) when no groups
     * remain; otherwise the groups list is shown again.
     */
    private void completeNewContent() {

        try {

            if (haveNewContent) {

                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ===>> haveNewData = true");
                if ((!PlayingService.isPlaying && isMeTheTop(SessionFragment.this))
                        || isSavedInstance) {

                    loadData();
                    if (sessionsParentLayout != null && sessionsParentLayout.getVisibility() == View.VISIBLE) {
                        if (listGroup != null && listGroup.size() > 0) {
                            // Reselecting position 0 drops the group the user had open; the
                            // session itself is then chosen again by setPhaseAndSessionSelection
                            // inside onDrawerViewItemClicked.
                            onSelectGroup(0, true);
                        } else {
                            onSelectGroup(-1, true);
                        }
                    } else {
                        displayGroupsLayout();
                    }
                    // Both flags are cleared only on this path, after a successful reload. An
                    // exception from loadData's callers leaves them set for the next attempt.
                    reciveNewContent = false;
                    haveNewContent = false;
                } else {
                    Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ===>> haveNewData = true  !PlayingService.isPlaying && isMeTheTop(SessionFragment.this)   false");
                }
            }

        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }

    }

    @Override
    public void onResume() {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ----====>>>> onResume ");

        super.onResume();

        try {

            if (reciveNewContent) {
                completeNewContent();
            }

            if (clearChilds) {
                // The loop has no exit other than isMeTheTop returning true, so it relies on each
                // popFragment call bringing this fragment nearer the top.
                while (true) {
                    if (isMeTheTop(this)) {
                        break;
                    } else {
                        popFragment();
                    }
                }
                clearChilds = false;
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public void show() {
        super.show();
        View topBar = parentView.findViewById(R.id.top_bar_layout);
        topBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        super.hide();
        View topBar = parentView.findViewById(R.id.top_bar_layout);
        topBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces listGroup with the database groups and removes each group for which
     * checkGroupPhases reports no phases. If findAllGroups throws, the previous list stays; if a
     * check throws midway, the list is left partly filtered.
     */
    private void loadData() {
        try {
            listGroup = SQLDataSourceHelper.getInstance(getActivity()).findAllGroups();

            //Remove groups that don't have any phases
            for (int i = 0; i < listGroup.size(); i++) {
                Group group = listGroup.get(i);

                if (!ClientManager.getInstance().checkGroupPhases(group.getSlug(), getActivity())) {
                    // After a removal, i is decremented so the element that shifted into slot i is
                    // checked next. Example: with [A, B, C] and A empty, A is removed at i = 0, i
                    // becomes -1, the loop increments it to 0, and B is examined.
                    listGroup.remove(i);
                    i--;
                }
            }

        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }


    }

    /**
     * Switches from the groups list to the phases screen for the group at position, or for all
     * phases when position is -1. Only a real position slides the layout in and records the group
     * and adapter highlight. The steps are: load phases into a new adapter (checkUI), show
     * optional dialogs, register click listeners, open the details panel, apply fonts, select
     * phases through onDrawerViewItemClicked, and set the phases toolbar. displayMessage controls
     * the flash, newsletter and login dialogs.
     */
    private void onSelectGroup(final int position, boolean displayMessage) throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ---->>>> onSelectGroup, Position = " + position);
        if (position != -1) {

            Animation animation = UIHelper.inFromRightAnimation();



            // When refreshWith asked for automatic playback, the play flow starts only after the
            // slide-in animation ends. The flag is cleared before playing, so the request is used
            // once.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    try {
                        if (automaticPlaySession) {
                            automaticPlaySession = false;
                            onPlaySessionButtonClicked();
                        }

                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });

            sessionsParentLayout.startAnimation(animation);
        }
        sessionsParentLayout.setVisibility(View.VISIBLE);
        groupsListView.setVisibility(View.INVISIBLE);

        if (position != -1) {
            // The group is read from the groups ListView row, which matches listGroup because both
            // adapters are built from listGroup.
            currentGroup = (Group) groupsListView.getItemAtPosition(position);
            selectedGroupIndex = position;
        } else
            currentGroup = null;

        inflatePhaseContents();

        checkUI();

        // Both dialog helpers return early when the fragment is not visible or offline mode is on,
        // so passing true does not guarantee a dialog.
        if (displayMessage)
            showFlashMessageDialog(getActivity(), parentView, null);
        registerArrowNavigationSessionsButtonsListener();
        registerDescriptionTitleListener();
        openCloseContentDetailsView(View.VISIBLE);
        if (displayMessage)
            showAskUserLoginDialog();
        adjustTextStyle();

        if (position != -1) {

            // Covers the path where no groups list was ever displayed, for example a selection
            // reached through refreshWith, so the highlight calls below have an adapter.
            if (groupAdapter == null) {
                groupAdapter = new GroupsAdapter(getActivity(), listGroup);
                groupsListView.setAdapter(groupAdapter);
            }

            groupAdapter.setSessionSelectedIndex(position);
            groupAdapter.setForSessionScreen(true);
        }

        // onDrawerViewItemClicked sets currentGroup and selectedGroupIndex again from listGroup
        // and then picks the phase and session. This call is what fills the phase list for the new
        // group.
        onDrawerViewItemClicked(position);

        setToolbarPhasesScreen();


    }

    /**
     * Shows the groups list when there are groups, each time with a new adapter. With no groups it
     * opens the phases screen for all phases if the database has any. If there are none at all, it
     * shows the error dialog, except on a restored instance.
     */
    private void displayGroupsLayout() throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ---->>>> displayGroupsLayout");
        if (listGroup.size() > 0) {

            Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ---->>>> displayGroupsLayout  >>> size =" + listGroup.size());

            groupsListView.setVisibility(View.VISIBLE);
            sessionsParentLayout.setVisibility(View.INVISIBLE);

            groupAdapter = new GroupsAdapter(getActivity(), listGroup);
            groupsListView.setAdapter(groupAdapter);

            setToolbarGroupsScreen();

        } else {

            Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  -->>>> displayGroupsLayout  >>>> size ==== 0");
            if (SQLDataSourceHelper.getInstance(getActivity()).findAllPhases().size() > 0) {
                onSelectGroup(-1, true);
            } else {

                if (!isSavedInstance)
                    UIHelper.showErrorDialog(getActivity());
            }
        }
    }

    /**
     * Hides both the groups list and the sessions layout before displayGroupsLayout makes one of
     * them visible, and routes each group row tap to onSelectGroup with messages enabled.
     */
    private void inflateGroupsLayout() throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> inflateGroupsLayout");
        sessionsParentLayout.setVisibility(View.INVISIBLE);
        groupsListView.setVisibility(View.INVISIBLE);

        groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    onSelectGroup(position, true);
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });

        displayGroupsLayout();

    }

    /**
     * A session is auto-played only when the fragment arguments carry both a session id and a
     * phase id under the SplashActivity keys; Bundle.getLong returns 0 for a missing key, so
     * absent ids skip this. After use both values are overwritten with 0 in the same Bundle, so a
     * later onCreateView with these arguments does not play the session again.
     */
    private void playNotificationSession() throws Exception {
        Log.d(getClass().getSimpleName(), "----->>>>> playNotificationSession");

        if (getArguments() != null && getArguments().getLong(SplashActivity.INTENT_EXTRA_SESSION_ID) != 0 && getArguments().getLong(SplashActivity.INTENT_EXTRA_PHASE_ID) != 0) {
            long sessionId = getArguments().getLong(SplashActivity.INTENT_EXTRA_SESSION_ID);
            refreshWith(getArguments().getLong(SplashActivity.INTENT_EXTRA_PHASE_ID), sessionId, true);
            getArguments().putLong(SplashActivity.INTENT_EXTRA_SESSION_ID, 0);
            getArguments().putLong(SplashActivity.INTENT_EXTRA_PHASE_ID, 0);
        }
    }

    /**
     * Opens the phases screen on a given phase and session, optionally starting playback. Playback
     * is stopped first. The method returns silently if the phase is not found, the session is not
     * found or not in that phase's session list, or the phase has no group slug. It then finds the
     * group position in listGroup by slug (-1 if absent), the phase position in that group's
     * phases and the session position by id, both defaulting to 0 when not found.
     */
    public void refreshWith(final long phaseId, long sessionId, boolean automatic) {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ----->>>>> refreshWith: automaticPlaySession = " + (automatic ? "True" : "False"));
        try {
            stopMediaPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Set before onSelectGroup is called, because only the slide-in animation started
            // there reads this flag and plays the session.
            automaticPlaySession = automatic;
            selectedPhase = SQLDataSourceHelper.getInstance(getActivity()).findPhaseById(phaseId);
            Session session = SQLDataSourceHelper.getInstance(getActivity()).findSessionByID(sessionId);
            if (selectedPhase == null) {
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " >>>>> selectedPhase === null");
                return;
            }

            if (session == null || selectedPhase.getSessions().indexOf(session) == -1) {
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " >>>>> selectedSession === null");
                return;
            }


            currentSessionIndex = selectedPhase.getSessions().indexOf(session);

            String groupSlug = selectedPhase.getGroup();

            if (groupSlug == null)
                return;

            int groupPosition = -1;


            if (listGroup != null && listGroup.size() > 0)
                for (int i = 0; i < listGroup.size(); i++) {

                    if (listGroup.get(i).getSlug().equals(groupSlug)) {
                        groupPosition = i;
                        break;
                    }

                }

            List<Phase> phases;

            // The null slug has already returned above, so only an empty slug reaches the
            // all-phases branch here.
            if (groupSlug == null || groupSlug.isEmpty())
                phases = SQLDataSourceHelper.getInstance(getActivity()).findAllPhases();
            else
                phases = SQLDataSourceHelper.getInstance(getActivity()).findGroupPhases(groupSlug);

            // Example: if the group's phases have ids [10, 14, 21] and phaseId is 14, phasePos is
            // 1; an id not in the list leaves phasePos at 0, the group's first phase.
            int phasePos = 0;
            for (int i = 0; i < phases.size(); i++) {
                if (phaseId == phases.get(i).getId()) {
                    phasePos = i;
                    break;
                }
            }


            int sessionPos = 0;
            for (int i = 0; i < selectedPhase.getSessions().size(); i++) {
                if (sessionId == selectedPhase.getSessions().get(i).getId()) {
                    sessionPos = i;
                    break;
                }
            }


            // onSelectGroup selects a default phase and session through
            // setPhaseAndSessionSelection. The two calls after it override that choice with the
            // requested phase and session, so this order must be kept. selectPhase reads
            // phaseslist, which showGroupPhases has filled from the same findGroupPhases query
            // when the group was found.
            onSelectGroup(groupPosition, true);
            phasesListView.setSelection(phasePos);
            phasesListAdapter.setSelectedPhasePosition(phasePos);
            selectPhase(phasePos, sessionPos);


        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Entry point for both intro paths. fromIntroButton decides, via the request code, whether the
     * session plays after the intro closes.
     */
    public void showSessionIntroVideo(boolean fromIntroButton) throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ---->>>> showSessionIntroVideo");
        loadIntroVideoData(fromIntroButton);
    }

    /**
     * Picks the intro source for the current session: the downloaded file path when
     * isIntroDownloaded is true and the path is not null, otherwise the remote URL. A remote intro
     * is opened only with network; without network the intro is skipped and playVideoAfterIntro
     * continues as if it had closed, which plays the session when the intro was not requested by
     * the intro button.
     */
    private void loadIntroVideoData(final boolean fromIntroButton) {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> loadIntroVideoData");
        try {


            if (selectedPhase.getSessions().get(currentSessionIndex) != null) {

                String videoPath = null;

                if (selectedPhase.getSessions().get(currentSessionIndex).isIntroDownloaded(getActivity())) {
                    videoPath = selectedPhase.getSessions().get(currentSessionIndex).getIntroContentoPath();
                }

                if (videoPath == null) {
                    videoPath = selectedPhase.getSessions().get(currentSessionIndex).getIntroContentUrl();

                    if (AppUtils.isConnectingToNetwork(getActivity(), true)) {
                        openVideoIntent(videoPath, fromIntroButton);
                    } else {
                        closeIntroVideo();
                        playVideoAfterIntro(fromIntroButton);
                    }

                } else {
                    openVideoIntent(videoPath, fromIntroButton);
                }
            }
        } catch (
                Exception e) {
            AppUtils.logHandledException(e);
        }

    }

    /**
     * Launches VideoPlayerActivity with the path under "EXTRA_VIDEO_URL". Request code 25 is used
     * for the intro button and 30 for the play flow, and onActivityResult uses that difference to
     * decide whether the session plays afterwards. The launch is posted to a Handler, and the
     * intro is recorded as listened as soon as the player starts, not when it finishes.
     */
    private void openVideoIntent(final String path, final boolean fromIntentButton) throws Exception {
        Log.d(getClass().getSimpleName(), getClass().getSimpleName() + ":openVideoIntent");

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(path), "video/mp4");
                    Intent videoPlayerIntent = new Intent(getContext(), VideoPlayerActivity.class);
                    videoPlayerIntent.putExtra("EXTRA_VIDEO_URL", path);
                    if (fromIntentButton)
                        startActivityForResult(videoPlayerIntent, 25);
                    else
                        startActivityForResult(videoPlayerIntent, 30);

                    recordSessionIntroListened();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Records the intro on a pool thread. The phase and currentSessionIndex are read when the task
     * runs, not when it is scheduled, so a session change in between records the newer session.
     */
    private void recordSessionIntroListened() throws Exception {

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                long phaseId = selectedPhase.getId();
                int sessionOrder = PhaseManager.getInstance().getSessionIndexId(getActivity(), selectedPhase.getSessions().get(currentSessionIndex), selectedPhase);
                PhaseManager.getInstance().recordSessionIntroListened(getActivity(), phaseId, sessionOrder);
                return null;
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(getClass().getSimpleName(), getClass().getSimpleName() + ":onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 25) {
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " ----====>>> requestCode  25 = " + requestCode);
                closeIntroVideo();
                playVideoAfterIntro(true);
            } else if (requestCode == 30) {
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " ----====>>> requestCode 30 = " + requestCode);
                closeIntroVideo();
                playVideoAfterIntro(false);
            } else if (resultCode == 0) {
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " -----====>>> requestCode = " + requestCode);
                closeIntroVideo();
                playVideoAfterIntro(true);
            }

        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Closing the intro only marks that sessions should not be refreshed; there is no player state
     * to release here.
     */
    private void closeIntroVideo() throws Exception {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> closeIntoVideo");
        setSessionsShouldNotBeRefreshed(true);
    }

    /**
     * Only the play-flow path continues into playSession. The intro-button path leaves the screen
     * idle.
     */
    private void playVideoAfterIntro(boolean fromIntroButton) throws Exception {
        if (!fromIntroButton) {
            Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> playVideoAfterIntro  fromIntroButton false");
            playSession();
        } else {
            Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> playVideoAfterIntro  fromIntroButton true");
        }
    }

    @Override
    public void onDestroy() {
        try {

            playingServiceBroadcastReceiver.setPlayingServiceBroadcastListener(null);
            getActivity().unregisterReceiver(playingServiceBroadcastReceiver);

        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }

        super.onDestroy();
    }

    /**
     * Shows the newsletter dialog at most when online mode is on, the fragment is visible and no
     * receiveNewsletter answer is stored. SubscriptionTime then decides. 0 (never set) shows it;
     * -1 and other values at or below 0 block it; a future time blocks it unless visitCount is
     * exactly 2; a time already passed shows it. Returns true only when the dialog was shown.
     */
    private boolean showSubscriptionNewsLetterDialog() {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> showSubscriptionNewsLetterDialog");

        if (AppUtils.isOfflineModeEnabled(getActivity())) {
            return false;
        }

        if (!isVisible()) {
            return false;
        }

        try {
            if (!AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "receiveNewsletter").equals("")) {
                return false;
            }
            //check time of subscription
            SharedPreferences prefs = getActivity().getSharedPreferences("ZenfieApplicationPrefs", Context.MODE_PRIVATE);

            long SubscriptionTime = prefs.getLong("SubscriptionTime", 0);

            if (SubscriptionTime == -1) {
                return false;
            }

            Calendar c = Calendar.getInstance();
            long dateNow = c.getTimeInMillis();

            int visitCount = prefs.getInt("visitCount", 0);
            // Trace: T = 0 gives (... ) && false, so the dialog is shown; T in the future with
            // visitCount 3 gives true && true, so no dialog; the same T with visitCount 2 gives
            // (false || false) && true, so the dialog is shown; T in the past gives false, so the
            // dialog is shown.
            if ((((dateNow < SubscriptionTime) && (visitCount != 2)) || (SubscriptionTime <= 0)) && (SubscriptionTime != 0)) {
                return false;
            } else {
                SubscriptionNewsLetterDialog dialog = new SubscriptionNewsLetterDialog(getActivity());
                dialog.show();
                return true;
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }

        return false;
    }

    /**
     * Prompts for login only for a user who is not logged in, on a visitCount of exactly 1, and
     * only when online mode is on and the fragment is visible.
     */
    private void showAskUserLoginDialog() throws Exception {

        if (AppUtils.isOfflineModeEnabled(getActivity())) {
            return;
        }

        if (!isVisible()) {
            return;
        }

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> showAskUserLoginDialog");
        SharedPreferences prefs = getActivity().getSharedPreferences("ZenfieApplicationPrefs", Context.MODE_PRIVATE);
        int visits = prefs.getInt("visitCount", 0);
        if (!(AppUtils.isUserLogged(getActivity())) && (visits == 1)) {
            AppUtils.showAskUserLoginDialog(getActivity(), AppTabs.SESSIONS_TAB, this);
        }
    }

    /**
     * Makes the sessions layout visible and binds the buy, subscribe, restore, info and offline
     * buttons for the phase details area.
     */
    private void inflatePhaseContents() throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> inflatePhaseContents");
        sessionsParentLayout.setVisibility(View.VISIBLE);
        registerPhaseDetailsViewListener();
    }

    /**
     * setOnClickListener replaces earlier listeners, so calling this on every group selection does
     * not stack duplicate handlers.
     */
    private void registerDescriptionTitleListener() {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> registerDescriptionTitleListener");
        try {
            RelativeLayout titleLayout = (RelativeLayout) parentView.findViewById(R.id.title_layout);
            titleLayout.setClickable(true);
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onContentsTitleLayoutClicked();
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });

            RelativeLayout detailstitleLayout = (RelativeLayout) parentView.findViewById(R.id.content_details_title_layout);
            detailstitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onDetailsTitleLayoutClicked();
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Binds the arrow buttons to the next and previous handlers, which both move the carousel and
     * the pager together.
     */
    private void registerArrowNavigationSessionsButtonsListener() {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> registerArrowNavigationSessionsButtonsListener");
        try {
            rightArrowImgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onNextButtonClicked();
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });

            leftArrowImgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onPrevButtonClicked();
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Creates a new pager adapter sized to the current phase's session count and links carousel
     * and pager both ways. Selecting a carousel item moves the pager, and a new pager page moves
     * the carousel. Each side stops playback and calls selectSession, so whichever one the user
     * touches, the current session index and the description follow.
     */
    private void initVideosPager() throws Exception {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "---->>>> initVideosPager");


        List<Session> sessionsList = selectedPhase.getSessions();
        fragmentPagerAdapter = new ViewSessionPlayingPagerAdapter(getActivity(), sessionsList.size(), new PlayingSessionButtonListener() {
            @Override
            public void playSessionButtonClicked() throws Exception {
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "===>>> getItemPosition = ..... selectedItemPosition =   ----- " + currentSessionIndex);

                onPlaySessionButtonClicked();
            }

            @Override
            public void onTrackingTouch(SeekBar seekBar) {
                seekBarTouch(seekBar);
            }
        });

        sessionVideosViewPager.setAdapter(fragmentPagerAdapter);



        carouselView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Log.d("**********onItemSelected**********", "onItemSelected : " + position);
                    stopMediaPlayer();
                    sessionVideosViewPager.setCurrentItem(position);
                    selectSession(position);
                    sessionAdapter.setCurrentlySelectedSessionIndex(position);
                    sessionAdapter.notifyDataSetChanged();
                    // The toggle below flips this value, so the first session (position 0) ends
                    // with the contents panel open and every later session ends with it closed.
                    // Example: position 2 sets true, and the toggle closes the panel.
                    contentsOpened = position != 0;
                    onContentsTitleLayoutClicked();
                    // The last index is count - 1; with three sessions, position 2 hides the right
                    // arrow.
                    adjustArrowsVisibility(position, sessionAdapter.getCount() - 1);
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d("onItemSelected", "onItemSelected");
            }
        });

        sessionVideosViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d("**********onPageSelected**********", "onPageSelected : " + position);
                try {
                    stopMediaPlayer();
                    carouselView.setSelection(position);
                    selectSession(position);

                    if (fragmentPagerAdapter != null) {
                        fragmentPagerAdapter.setupView();
                        fragmentPagerAdapter.updateViewHolder(position, sessionVideosViewPager);
                    }
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("onPageScrolled", "onPageScrolled");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("onPageScrollStateChanged", "onPageScrollStateChanged");
            }
        });
    }

    /**
     * Play-button flow. A locked phase shows an alert when offline or the lock dialog when online,
     * resets the pager and stops. Otherwise the start is recorded, and a session whose intro was
     * already listened to, or that has no intro, plays at once. An unheard intro is shown first
     * (request code 30) when online or when the session file is downloaded; if not, an alert is
     * shown.
     */
    private void onPlaySessionButtonClicked() throws Exception {
        Log.d(getClass().getSimpleName(), getClass().getSimpleName() + "---- onPlaySessionButtonClicked");
        if (SubscriptionManager.getInstance().phaseShouldBeLocked(getActivity(), selectedPhase)) {

            if (!AppUtils.isConnectingToNetwork(getActivity(), false)) {
                AppUtils.showAlertDialog(getActivity(), getActivity().getString(R.string.SESSIONS_SCREEN_DIALOG_INTENET_ACCESS_LOCAKED_CONTENTS_MESSAGE));
            } else {
                new ShowLockPhaseDialog(getActivity(), selectedPhase, this).show();
            }

            fragmentPagerAdapter.setupView();
            return;
        }


        // The follow is recorded before the intro decision, so a start is counted even when the
        // intro or an alert is shown instead of the session.
        onSessionStarted();
        if (selectedPhase.getSessions().get(currentSessionIndex).isHasIntroContent()) {

            int sessionIndex = PhaseManager.getInstance().getSessionIndexId(getActivity(), selectedPhase.getSessions().get(currentSessionIndex), selectedPhase);

            if (PhaseManager.getInstance().isSessionIntroListened(getActivity(), selectedPhase.getId(), sessionIndex)) {
                playSession();
            } else {
                fragmentPagerAdapter.setupView();
                if (AppUtils.isConnectingToNetwork(getActivity(), false)
                        || selectedPhase.getSessions().get(currentSessionIndex).isSessionDownloaded(getActivity()))
                    showSessionIntroVideo(false);
                else {
                    AppUtils.showAlertDialog(getActivity(), getActivity().getString(R.string.SESSIONS_SCREEN_DIALOG_INTENET_ACCESS_CONTENTS_MESSAGE));
                }
            }

        } else {

            playSession();

        }
    }

    /**
     * Final checks before playing. In a phase that shouldBeLocaked says to lock, the first session
     * asks a logged-out user to log in and stops if the dialog was shown. Offline, playback needs
     * a downloaded file with a non-null path. Then the downloaded path or, with network, the
     * remote URL is passed to preparePlay; otherwise the pager is reset.
     */
    private void playSession() throws Exception {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ----=====>>>> onPlayMainSessionImageButtonClicked");

        if (selectedPhase.shouldBeLocaked() && getSessionOrder() == 1 && !AppUtils.isUserLogged(getActivity())) {

            if (AppUtils.showAskUserLoginDialog(getActivity(), AppTabs.SESSIONS_TAB, this)) {
                fragmentPagerAdapter.setupView();
                return;
            } else {
                fragmentPagerAdapter.setupView();
            }

        }

        if (!AppUtils.isConnectingToNetwork(getActivity(), false)) {
            if (!selectedPhase.getSessions().get(currentSessionIndex).isSessionDownloaded(getActivity()) ||
                    selectedPhase.getSessions().get(currentSessionIndex).getPath() == null) {
                AppUtils.showAlertDialog(getActivity(), getActivity().getString(R.string.SESSIONS_SCREEN_DIALOG_INTENET_ACCESS_CONTENTS_MESSAGE));
                fragmentPagerAdapter.setupView();
                return;
            }
        }

        Log.d("selectedSession.getUrl();", getClass().getSimpleName() + " >>>>> video path ----" + selectedPhase.getSessions().get(currentSessionIndex).getUrl());

        if (selectedPhase.getSessions().get(currentSessionIndex).isSessionDownloaded(getActivity())) {
            preparePlay(selectedPhase.getSessions().get(currentSessionIndex).getPath());
        } else {
            if (AppUtils.isConnectingToNetwork(getActivity(), true)) {
                preparePlay(selectedPhase.getSessions().get(currentSessionIndex).getUrl());
            } else {
                fragmentPagerAdapter.setupView();
            }
        }
    }

    /**
     * Starts playback, marks sessions as not to be refreshed, and increments followCount. A
     * missing followCount counts as 1 here, so the first play stores 2. commit() writes
     * synchronously, so showRateDialog sees the new value.
     */
    private void preparePlay(String path) throws Exception {
        play(getActivity(), path, selectedPhase.getSessions().get(currentSessionIndex).getTitle(), selectedPhase.getSessions().get(currentSessionIndex).getSubTitle());
        setSessionsShouldNotBeRefreshed(true);
        SharedPreferences prefs = getActivity().getSharedPreferences("ZenfieApplicationPrefs", Context.MODE_PRIVATE);
        int count = prefs.getInt("followCount", 1);
        prefs.edit().putInt("followCount", (count + 1)).commit();
    }

    /**
     * Index 0 is tested first, so a phase with one session (max 0) shows only the right arrow.
     */
    private void adjustArrowsVisibility(int index, int max) throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> adjustArrowsVisibility");
        if (index == 0) {
            leftArrowImgBtn.setVisibility(View.INVISIBLE);
            rightArrowImgBtn.setVisibility(View.VISIBLE);
        } else if (index == max) {
            leftArrowImgBtn.setVisibility(View.VISIBLE);
            rightArrowImgBtn.setVisibility(View.INVISIBLE);
        } else {
            leftArrowImgBtn.setVisibility(View.VISIBLE);
            rightArrowImgBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets contentsOpened and rotates the contents arrow, but changes the visibility of
     * phase_content_parent_layout. onContentsTitleLayoutClicked toggles phase_content_layout
     * instead, with the same flag and arrow.
     */
    private void openCloseContentsView(int visible) throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> openCloseContentsView");
        if (visible == View.VISIBLE) {
            contentsOpened = true;
            UIHelper.rotateImageViewTo90Degs(getActivity(), contentDetailsTitleArrow);
        } else {
            contentsOpened = false;
            UIHelper.rotateImgViewToZeroDegs(getActivity(), contentDetailsTitleArrow);
        }
        RelativeLayout contentLayout = (RelativeLayout) parentView.findViewById(R.id.phase_content_parent_layout);
        contentLayout.setVisibility(visible);
    }

    /**
     * Changes the same flag and arrow as onDetailsTitleLayoutClicked; checkUI and onSelectGroup
     * use it to open the session details panel in a known state.
     */
    private void openCloseContentDetailsView(int visible) throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> openCloseContentDetailsView");
        if (visible == View.VISIBLE) {
            contentDetailsOpened = true;
            UIHelper.rotateImageViewTo90Degs(getActivity(), detailsTitleArrow);
        } else {
            contentDetailsOpened = false;
            UIHelper.rotateImgViewToZeroDegs(getActivity(), detailsTitleArrow);
        }
        sessionDetailsTextView.setVisibility(visible);
    }

    /**
     * The carousel's selected position is the reference; the pager and the session index are moved
     * to one less. At position 0 nothing moves, but the pager is still reset to its idle view.
     */
    public void onPrevButtonClicked() throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> onPrevButtonClicked");
        int selected = carouselView.getSelectedItemPosition();
        if (selected > 0) {
            selected = selected - 1;
            carouselView.setSelection(selected);
            sessionVideosViewPager.setCurrentItem(selected);

            selectSession(selected);
        }
        if (fragmentPagerAdapter != null)
            fragmentPagerAdapter.setupView();
    }

    /**
     * The bound is the current phase's session count, so on the last session the press only resets
     * the pager.
     */
    public void onNextButtonClicked() throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> onNextButtonClicked");
        int selected = carouselView.getSelectedItemPosition();
        selected = selected + 1;
        if (selected < selectedPhase.getSessions().size()) {
            carouselView.setSelection(selected);
            sessionVideosViewPager.setCurrentItem(selected);
            selectSession(selected);
        }
        if (fragmentPagerAdapter != null)
            fragmentPagerAdapter.setupView();
    }

    /**
     * Flips contentsOpened and shows or hides phase_content_layout; the carousel listener relies
     * on this flip to open or close the panel.
     */
    private void onContentsTitleLayoutClicked() throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> onContentsTitleLayoutClicked");
        LinearLayout contentLayout = (LinearLayout) parentView.findViewById(R.id.phase_content_layout);
        if (!contentsOpened) {
            UIHelper.rotateImageViewTo90Degs(getActivity(), contentDetailsTitleArrow);
            contentsOpened = true;
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            contentsOpened = false;
            UIHelper.rotateImgViewToZeroDegs(getActivity(), contentDetailsTitleArrow);
            contentLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Buys the selected phase's in-app product. With no network or no selected phase nothing
     * happens. When the purchase flow finishes, the phase list, carousel and lock controls are
     * refreshed; a successful purchase also sends the buy-complete tracking event.
     */
    public void onBuyButtonClicked() throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> onBuyButtonClicked");
        if (AppUtils.isConnectingToNetwork(getActivity(), true)) {
            if (selectedPhase != null) {
                SubscriptionManager.getInstance().purshaseItem(getActivity(), false, selectedPhase.getIapId(), new PurchaseListener() {
                    @Override
                    public void onPurshaseFinished() {
                        try {
                            refreshList();
                            sessionAdapter.refresh(selectedPhase.getSessions());
                            adjustActionsVisibility(selectedPhase);
                        } catch (Exception e) {
                            AppUtils.logHandledException(e);
                        }
                    }

                    @Override
                    public void onPurshaseFinishedSuccessful() {
                        try {
                            TrackingManager.getInstance().logTrackEvent(AppsflyerEvent.EVENT_CLICK_BUY_AND_COMPLETE, getActivity(), null);
                        } catch (Exception e) {
                            AppUtils.logHandledException(e);
                        }
                    }
                });
            } else {
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "   >>>>  selected phase ==== null");
            }
        }
    }

    @Override
    public void onDestroyView() {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ===>>>>>> onDestroyView");
        try {
            // Mirrors the listener registrations in onCreateView. Playback is stopped so no pager
            // view stays bound to a destroyed view.
            ZenfieFragmentManager.getInstance().removeAccountChangedListener(accountChangedListener);
            ZenfieFragmentManager.getInstance().removeOfflineModeChangedListener(offlineModeChangedListener);
            ZenfieFragmentManager.getInstance().removeContentChangedListener(checkNewContentListener);
            stopMediaPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Opens the subscription screen only when a phase is selected.
     */
    public void onSubscribeButtonClicked() {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> onSubscribeButtonClicked");
        try {
            if (selectedPhase != null) {
                ZenfieFragmentManager.getInstance().displayFragment(this, SubscriptionFragment.class, null);
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Shows phase position from phaseslist with session selectedOrder. phaseslist is loaded first
     * if it is null, and an empty list returns without changes. Each call builds a new carousel
     * adapter and pager adapter for the phase's sessions. selectSession runs before the pager and
     * carousel are moved, and their listeners may then call selectSession again with the same
     * index. position must be inside phaseslist and selectedOrder inside the session list, or the
     * exception reaches the caller.
     */
    private void selectPhase(int position, int selectedOrder) throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> selectPhase");
        if (phaseslist == null) {
            if (currentGroup != null)
                phaseslist = SQLDataSourceHelper.getInstance(getActivity()).findGroupPhases(currentGroup.getSlug());
            else
                phaseslist = SQLDataSourceHelper.getInstance(getActivity()).findAllPhases();
        }

        if (phaseslist.size() == 0) {
            return;
        }

        Phase phase = phaseslist.get(position);
        selectedPhase = phase;
        if (selectedPhase != null) {
            selectedPhaseTitle.setText(phase.getTitle());
            adjustActionsVisibility(selectedPhase);
            phaseContentTitleTxtView.setText(Html.fromHtml(selectedPhase.getDescriptionContentTitle()));
            phaseDescriptionTxtView.setText(Html.fromHtml(selectedPhase.getDescriptionContentBody()));
            sessionAdapter = new SessionCarouselAdapter(selectedPhase.getSessions(), selectedPhase,
                    new TogglePreferredSessionListener() {
                        @Override
                        public void onTogglePreferredSession() {
                            // Toggling a preferred session refreshes the phase list and asks the
                            // activity to reload its files tab.
                            refreshListAfterTooglePreferredSession();

                            try {
                                ((AppTabs) getActivity()).reloadFilesFragment();

                            } catch (Exception e) {
                                AppUtils.logHandledException(e);
                            }

                        }
                    });
            carouselView.setAdapter(sessionAdapter);
            sessionAdapter.refresh(selectedPhase.getSessions(), selectedPhase);
            initVideosPager();
            selectSession(selectedOrder);
            Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>  selectedPhasePosition =" + position + "  sessionPosition =" + selectedOrder);
            sessionVideosViewPager.setCurrentItem(selectedOrder, true);
            carouselView.setSelection(selectedOrder, true);
        }
    }

    /**
     * Binds the lock, buy, subscribe, restore and price views and the carousel and pager. The
     * subscribe button is hidden unless the "show_subscription_page" preference is exactly
     * Boolean.TRUE, so a missing value also hides it. The download button is hidden when it
     * exists, and the carousel's rotation, alpha, scale and spacing are fixed here.
     */
    private void inflatePhaseDetailViews() {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "---->>>> inflatePhaseDetailViews");

        lockImg = (ImageView) parentView.findViewById(R.id.lock_img);
        buyBtn = (Button) parentView.findViewById(R.id.buy_btn);
        subscribeLayout = (RelativeLayout) parentView.findViewById(R.id.subscribe_btn_layout);

        if (!Boolean.TRUE.equals(AppUtils.getValueFromDefaultSharedPreferences(getContext(), "show_subscription_page", Boolean.class))) {
            subscribeLayout.setVisibility(View.GONE);
        }


        subscribeTxtView = (TextView) parentView.findViewById(R.id.subscription_txt_view);
        View downloadBtn = parentView.findViewById(R.id.download_btn);
        if (downloadBtn != null)
            downloadBtn.setVisibility(View.GONE);
        restoreBtn = (Button) parentView.findViewById(R.id.restore_btn);
        infoRestoreBtn = (ImageButton) parentView.findViewById(R.id.info_img_phase);
        subscribePriceText = (TextView) parentView.findViewById(R.id.files_screen_subscription_price);

        carouselView = (FancyCoverFlow) parentView.findViewById(R.id.carousel_view_pager);
        carouselView.setMaxRotation(-1);
        carouselView.setAlpha(1);
        carouselView.setUnselectedScale(1);
        carouselView.setSpacing(0);
        sessionVideosViewPager = (ViewPager) parentView.findViewById(R.id.session_videos_pager);

        phaseContentTitleTxtView = (TextView) parentView.findViewById(R.id.contents_title_txt_view);
        phaseDescriptionTxtView = (TextView) parentView.findViewById(R.id.content_txt_view);
        sessionContentTitleTxtView = (TextView) parentView.findViewById(R.id.session_title_txt_view);
    }

    /**
     * Binds the buttons of the phase details area. Buy sends a tracking event and then purchases;
     * subscribe and offline open their fragments through ZenfieFragmentManager; info shows restore
     * help.
     */
    private void registerPhaseDetailsViewListener() {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> registerPhaseDetailsViewListener");

        offlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ZenfieFragmentManager.getInstance().displayFragment(SessionFragment.this, OfflineFragment.class, null);

                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });

        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    TrackingManager.getInstance().logTrackEvent(AppsflyerEvent.EVENT_CLICK_BUY, getActivity(), null);
                    onBuyButtonClicked();

                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
        subscribeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ZenfieFragmentManager.getInstance().displayFragment(SessionFragment.this, SubscriptionFragment.class, null);

                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Restore needs network and a selected phase. It shows a progress dialog and
                    // queries in-app products for all phases. On completion it hides the dialog,
                    // refreshes the list, reselects the same phase and session, and shows a toast
                    // that depends on the Boolean result. On failure it hides the dialog, shows
                    // the failure toast and reapplies the lock controls.
                    if (AppUtils.isConnectingToNetwork(getActivity(), true))
                        if (selectedPhase != null) {
                            ((AppTabs) getActivity()).showProgressDialog(getString(R.string.restore_str));
                            SubscriptionManager.getInstance().retrieveInAppBillingProducts(getActivity(), new QueryInBillingProductsFinishedListener() {
                                @Override
                                public void onQueryInBillingProductsFinished(Boolean arg) {

                                    try {
                                        ((AppTabs) getActivity()).hideProgressDialog();

                                        if (selectedPhase != null) {
                                            refreshList();

                                            int selectedPhasePosition = phaseslist.indexOf(selectedPhase);
                                            selectPhase(selectedPhasePosition, currentSessionIndex);
                                        }
                                        String message = arg ? getString(R.string.RESTORE_SUCCESS_MESSAGE) : getString(R.string.RESTORE_FAILIER_MESSAGE);
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        AppUtils.logHandledException(e);
                                    }
                                }

                                @Override
                                public void onQueryInBillingProductsFailed() {
                                    try {
                                        ((AppTabs) getActivity()).hideProgressDialog();

                                        Toast.makeText(getActivity(), getString(R.string.RESTORE_FAILIER_MESSAGE), Toast.LENGTH_LONG).show();
                                        if (selectedPhase != null) {
                                            adjustActionsVisibility(selectedPhase);
                                        }
                                    } catch (Exception e) {
                                        AppUtils.logHandledException(e);
                                    }
                                }
                            }, SQLDataSourceHelper.getInstance(getActivity()).findAllPhases());
                        }

                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
        infoRestoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    UIHelper.showRestoreInfoDialog(getActivity(), v,
                            getActivity().getResources().getString(R.string.RESTORE_INFO_TEXT));
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
    }

    /**
     * Sets the purchase controls for phase. The session info view is made visible either way. A
     * locked phase shows the lock, restore and info controls. The buy button is VISIBLE only when
     * the phase is sold individually and ready for sale, otherwise INVISIBLE, which keeps its
     * space. The subscribe button follows the same preference as in inflatePhaseDetailViews, and
     * the text wording depends on individual sale. An unlocked phase sets all of these to GONE.
     */
    public void adjustActionsVisibility(Phase phase) {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> adjustActionsVisibility");
        try {

            sessionInfoView.setVisibility(View.VISIBLE);
            boolean shouldBeLocked = SubscriptionManager.getInstance().phaseShouldBeLocked(getActivity(), phase);
            if (shouldBeLocked) {
                lockImg.setVisibility(View.VISIBLE);
                buyBtn.setVisibility(View.VISIBLE);
                if (!Boolean.TRUE.equals(AppUtils.getValueFromDefaultSharedPreferences(getContext(), "show_subscription_page", Boolean.class))) {
                    subscribeLayout.setVisibility(View.GONE);
                } else {
                    subscribeLayout.setVisibility(View.VISIBLE);
                }
                subscribeTxtView.setVisibility(View.VISIBLE);
                restoreBtn.setVisibility(View.VISIBLE);
                infoRestoreBtn.setVisibility(View.VISIBLE);
                lockImg.setVisibility(View.VISIBLE);
                buyBtn.setVisibility(phase.isSoldIndividual() && phase.isReadyForSale() ? View.VISIBLE : View.INVISIBLE);
                // getString inserts the price into the resource's format; String.format then
                // receives the finished text as its format string.
                String title = String.format(getString(R.string.BUY_BUTTON_TITLE, SubscriptionManager.getInstance().getSukPrice(getActivity(), phase)));
                buyBtn.setText(title);
                adjustSubscriptionButtons();
                if (phase.isSoldIndividual())
                    subscribeTxtView.setText(getString(R.string.COMMON_SUBSCRIPTION_TEXT_IF_CONNECTED_BOTH_SUBSCRIPTION_PURSHASE_AVAILABLE));
                else
                    subscribeTxtView.setText(getString(R.string.COMMON_SUBSCRIPTION_TEXT_IF_CONNECTED_ONLY_SUBSCRIPTION_AVAILABLE));
            } else {
                lockImg.setVisibility(View.GONE);
                buyBtn.setVisibility(View.GONE);
                subscribeLayout.setVisibility(View.GONE);
                subscribeTxtView.setVisibility(View.GONE);
                restoreBtn.setVisibility(View.GONE);
                infoRestoreBtn.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Loads the phases of group, or all phases for null, into phaseslist and the phase adapter,
     * then selects phase 0 and session 0 and refreshes the lock controls. With an empty list in
     * offline mode the offline layout replaces the sessions layout. With an empty list,
     * phaseslist.get(0) throws and the catch logs it, so the selection and refresh steps are
     * skipped.
     */
    public void showGroupPhases(Group group) {


        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> showGroupPhases");
        try {
            if (phaseslist != null && phaseslist.size() > 0)
                phaseslist.clear();


            if (group != null) {
                phaseslist = SQLDataSourceHelper.getInstance(getActivity()).findGroupPhases(group.getSlug());
            } else {
                phaseslist = SQLDataSourceHelper.getInstance(getActivity()).findAllPhases();

            }

            if ((phaseslist == null
                    || phaseslist.size() == 0) && AppUtils.isOfflineModeEnabled(getContext())) {
                sessionsParentLayout.setVisibility(View.GONE);
                offlineRelativeLayout.setVisibility(View.VISIBLE);

            } else {
                offlineRelativeLayout.setVisibility(View.GONE);
                sessionsParentLayout.setVisibility(View.VISIBLE);
            }


            phasesListAdapter.setGroup(group);
            phasesListAdapter.refresh(phaseslist);
            phasesListView.setSelection(0);
            phasesListAdapter.setSelectedPhasePosition(0);
            phasesListView.setAdapter(phasesListAdapter);

            selectedPhase = phaseslist.get(0);
            selectPhase(0, 0);

            refreshList();
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Fills the subscription button's two text lines and a price made of the yearly subscription
     * price plus the per-month suffix. Only Resources.NotFoundException is caught here; other
     * exceptions go to adjustActionsVisibility's catch.
     */
    private void adjustSubscriptionButtons() {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> adjustSubscriptionButtons");
        try {

            TextView textFirstLine = (TextView) parentView.findViewById(R.id.sessions_screen_subscription_text_button);
            textFirstLine.setText(getResources().getString(R.string.FILES_SCREEN_SUBSCRIPTION_LAYOUT_FIRST_LINE));
            TextView textSecondLine = (TextView) parentView.findViewById(R.id.sessions_screen_subscription_second_line);
            textSecondLine.setText(getResources().getString(R.string.FILES_SCREEN_SUBSCRIPTION_LAYOUT_SECOND_LINE));

            String subscriptionPrice = SubscriptionManager.getInstance().getYearlySubscriptionPrice(getActivity()) + getString(R.string.SUBSCRIPTION_SCREEN_SUBSCRIPTION_TEXT_PER_MONTH);
            subscribePriceText.setText(subscriptionPrice);

        } catch (Resources.NotFoundException e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Applies the app fonts to buttons and texts, then upper-cases the current session and phase
     * content titles. The upper-casing only affects the text present now; selectPhase and
     * fillSessionDescriptionLayout later set the titles again through Html.fromHtml without it.
     */
    private void adjustTextStyle() {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> adjustTextStyle");
        try {
            UIHelper.setButtonTitleTextFont(getActivity(), buyBtn);
            UIHelper.setButtonTitleTextFont(getActivity(), subscribePriceText);
            UIHelper.setButtonTitleTextFont(getActivity(), subscribeTxtView);

            UIHelper.setButtonTitleTextFont(getActivity(),
                    (TextView) parentView.findViewById(R.id.sessions_screen_subscription_text_button));
            UIHelper.setButtonTitleTextFont(getActivity(),
                    (TextView) parentView.findViewById(R.id.sessions_screen_subscription_second_line));
            UIHelper.setButtonTitleTextFont(getActivity(), restoreBtn);
            UIHelper.setButtonTitleTextFont(getActivity(), sessionIntroBtn);
            UIHelper.setButtonTitleTextFont(getActivity(), offlineButton);


            UIHelper.setLongtTextFont(getActivity(), sessionDetailsTextView);
            UIHelper.setShortTextFont(getActivity(), offlineTextView);

            UIHelper.setLongtTextFont(getActivity(), phaseDescriptionTxtView);
            UIHelper.setNavigationBarTitleTextFont(getActivity(), sessionContentTitleTxtView);
            UIHelper.setNavigationBarTitleTextFont(getActivity(), phaseContentTitleTxtView);
            UIHelper.setNavigationBarTitleTextFont(getActivity(), sessionNumTxtView);
            UIHelper.setNavigationBarTitleTextFont(getActivity(), selectedPhaseTitle);

            String description = sessionContentTitleTxtView.getText().toString().toUpperCase();

            sessionContentTitleTxtView.setText(description);

            String title = phaseContentTitleTxtView.getText().toString().toUpperCase();

            phaseContentTitleTxtView.setText(title);

        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Renders the session's title and body as HTML. A null body is shown as empty text; the title
     * has no such fallback.
     */
    private void fillSessionDescriptionLayout(Session session) {
        try {
            sessionContentTitleTxtView.setText(Html.fromHtml(session.getDescriptionContentTitle()));
            sessionDetailsTextView.setText(Html.fromHtml(session.getDescriptionContentBody() != null ? session.getDescriptionContentBody() : ""));
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Makes index the current session and hides the rate button until the next prepared event. The
     * intro button shows only for an unlocked phase whose session has intro content. The
     * description and the "S/nn" number are then refreshed. index must be inside the session list.
     */
    private void selectSession(int index) throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " === >>>>>> selectSession = " + index);
        rateButton.setVisibility(View.INVISIBLE);
        currentSessionIndex = index;
        boolean shouldBeLocked = SubscriptionManager.getInstance().phaseShouldBeLocked(getActivity(), selectedPhase);

        if (!shouldBeLocked && selectedPhase.getSessions().get(currentSessionIndex).isHasIntroContent()) {
            sessionIntroBtn.setVisibility(View.VISIBLE);
        } else {
            sessionIntroBtn.setVisibility(View.INVISIBLE);
        }


        fillSessionDescriptionLayout(selectedPhase.getSessions().get(this.currentSessionIndex));
        setSessionTitle();
    }

    /**
     * Uses the same non-digit/digit split as play: "Session7" yields 7 and shows "S/07",
     * "Session12" shows "S/12". A title without that boundary or with a non-numeric second part
     * throws to the caller.
     */
    private void setSessionTitle() throws Exception {

        String title = selectedPhase.getSessions().get(currentSessionIndex).getTitle();
        String[] parts = title.split("(?<=\\D)(?=\\d)");
        int sessionNum = Integer.valueOf(parts[1]);
        if (sessionNum < 10)
            sessionNumTxtView.setText("S/0" + sessionNum);
        else
            sessionNumTxtView.setText("S/" + sessionNum);

    }

    /**
     * Flips contentDetailsOpened and shows or hides the session details text with the matching
     * arrow rotation.
     */
    private void onDetailsTitleLayoutClicked() throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> onDetailsTitleLayoutClicked");
        if (!contentDetailsOpened) {
            UIHelper.rotateImageViewTo90Degs(getActivity(), detailsTitleArrow);
            contentDetailsOpened = true;
            sessionDetailsTextView.setVisibility(View.VISIBLE);
        } else {
            contentDetailsOpened = false;
            UIHelper.rotateImgViewToZeroDegs(getActivity(), detailsTitleArrow);
            sessionDetailsTextView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (twitterEventObserver != null)
            twitterEventObserver.unregisterListeners();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ---->>>> onHiddenChanged:" + (hidden ? "Hidden" : "Not Hidden"));

        try {

            if (hidden) {
                stopMediaPlayer();
            } else {

                if (listGroup == null || listGroup.size() == 0) {
                    reciveNewContent = true;
                    haveNewContent = true;
                    isSavedInstance = true;
                }

                if (reciveNewContent ||
                        isSavedInstance) {
                    completeNewContent();
                    isSavedInstance = false;
                }

                if (sessionsParentLayout != null && (sessionsParentLayout.getVisibility() == View.VISIBLE || offlineRelativeLayout.getVisibility() == View.VISIBLE)) {
                    setToolbarPhasesScreen();
                    if (!automaticPlaySession) {
                        setPhaseAndSessionSelection();
                        if (selectedPhase != null) {
                            if (accoutnChanged) {
                                loadPhaseListFromDb();
                                refreshList();
                                sessionAdapter.refresh(selectedPhase.getSessions());
                                sessionAdapter.notifyDataSetChanged();
                                accoutnChanged = false;
                            }

                        }
                    }


                } else {
                    setToolbarGroupsScreen();
                }
            }

            if (AppUtils.isOfflineModeEnabled(getContext())) {
                shareRelativeLayout.setVisibility(View.GONE);
            } else {
                shareRelativeLayout.setVisibility(View.VISIBLE);
            }

            super.onHiddenChanged(hidden);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Only redraws the phase rows; no data is reloaded.
     */
    public void refreshListAfterTooglePreferredSession() {
        phasesListAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads the phase list for currentGroup, falling back to all phases when the group has none,
     * and finds the selected phase by id (position 0 if it is missing). It then replaces
     * selectedPhase with that fresh object so purchase and lock state come from the database.
     * phaseslist itself is not updated here. A null selectedPhase throws into the catch before
     * anything changes.
     */
    private void refreshList() {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> refreshList");
        try {
            List<Phase> phases = new ArrayList<>();
            if (currentGroup != null) {
                phases = SQLDataSourceHelper.getInstance(getActivity()).findGroupPhases(currentGroup.getSlug());
                if (phases.size() <= 0)
                    phases = SQLDataSourceHelper.getInstance(getActivity()).findAllPhases();
            } else {
                phases = SQLDataSourceHelper.getInstance(getActivity()).findAllPhases();
            }
            int currentSelectedPhasePosition = 0;

            int i = 0;
            for (; i < phases.size(); i++) {
                if (phases.get(i).getId() == selectedPhase.getId()) {
                    currentSelectedPhasePosition = i;
                    break;
                }
            }

            phasesListAdapter.refresh(phases);
            phasesListView.setSelection(currentSelectedPhasePosition);
            selectedPhase = phases.get(currentSelectedPhasePosition);
            sessionAdapter.notifyDataSetChanged();
            adjustActionsVisibility(selectedPhase);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    public Phase getSelectedPhase() {
        return selectedPhase;
    }

    /**
     * Completion handling for a session. It marks the session listened with the current time and
     * saves it, restyles the carousel, and stores the phase id and session order as strings for
     * setPhaseAndSessionSelection. A logged-in user offline gets the result queued; online it is
     * recorded at once, and the rate dialog follows. A logged-out user always gets it queued plus
     * a login prompt. duration is in milliseconds and is sent as whole seconds, 95400 giving "95".
     */
    private void onMediaPlayerFinished(final Session selectedSession, Phase phase, int duration) throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  complete Playing >>>>>> onMediaPlayerFinished");

        final long phaseId = phase.getId();
        final int sessionOrder = PhaseManager.getInstance().getSessionIndexId(getActivity(), selectedSession, phase);

        selectedSession.setListened(true);
        selectedSession.setListenedAt(new Date());
        SQLDataSourceHelper.getInstance(getActivity()).updateSession(selectedSession, true);

        changeCarouselBackground();

        AppUtils.saveStringToDefaultSharedPreferences(getActivity(), "lastPhaseId", String.valueOf(phaseId));
        AppUtils.saveStringToDefaultSharedPreferences(getActivity(), "lastListenedSessionId", String.valueOf(sessionOrder));

        if (AppUtils.isUserLogged(getActivity())) {
            if (!AppUtils.isConnectingToNetwork(getActivity(), false)) {
                saveSessionToBeSent(selectedSession, duration);
            } else {
                PhaseManager.getInstance().recordSessionCompletelyFollowed(getActivity(), phaseId, sessionOrder, String.valueOf(TimeUnit.MILLISECONDS.toSeconds(duration)));
            }
            showRateDialog(phaseId, sessionOrder);

        } else {
            saveSessionToBeSent(selectedSession, duration);
            AppUtils.showAskUserLoginDialog(getActivity(), AppTabs.SESSIONS_TAB, this);
        }
    }

    /**
     * Stores the duration in seconds and marks the session not sent, so it stays queued in the
     * database.
     */
    private void saveSessionToBeSent(Session selectedSession, int duration) throws Exception {
        selectedSession.setDuration(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(duration)));
        selectedSession.setSent(false);
        SQLDataSourceHelper.getInstance(getActivity()).updateSession(selectedSession, true);
    }

    /**
     * followCount is raised by preparePlay on each play starting from a stored 2. After a fresh
     * install the third completed play therefore reads 4 and hands over to RateThisApp; every
     * other count shows the in-app RateDialog.
     */
    private void showRateDialog(long phaseId, int sessionOrder) throws Exception {

        SharedPreferences prefs = getActivity().getSharedPreferences("ZenfieApplicationPrefs", Context.MODE_PRIVATE);
        int count = prefs.getInt("followCount", 0);
        if (count == 4)
            RateThisApp.showRateDialogIfNeeded(getActivity());
        else {
            new RateDialog(getActivity(), sessionOrder, phaseId, onRateDialogListener).show();
        }
    }

    /**
     * Marks the carousel as listened with the selected-tab color and the tick mark, then rebuilds
     * the carousel from the phase's sessions. The selected position is read before the adapter is
     * set again, because setAdapter resets the selection, and the carousel, pager and session
     * index are then restored to it.
     */
    private void changeCarouselBackground() throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> changeCarouselBackground");
        RelativeLayout relative = (RelativeLayout) parentView.findViewById(R.id.carousel_layout);
        int color = ContextCompat.getColor(getActivity(), R.color.common_screen_tab_selected_color);
        relative.setBackgroundColor(color);

        ImageView listenedTickmark = (ImageView) parentView.findViewById(R.id.session_listened_tickmark);
        listenedTickmark.setVisibility(View.VISIBLE);
        int currentSlideIndex = carouselView.getSelectedItemPosition();
        sessionAdapter.refresh(selectedPhase.getSessions(), selectedPhase);
        carouselView.setAdapter(sessionAdapter);
        sessionAdapter.setCurrentlySelectedSessionIndex(currentSlideIndex);
        carouselView.setSelection(currentSlideIndex);
        sessionVideosViewPager.setCurrentItem(currentSlideIndex);
        selectSession(currentSlideIndex);
    }

    /**
     * The session and phase arguments are not used; only login state decides whether the rate
     * button appears.
     */
    private void onSessionReadyToPlay(Session session, Phase phase) {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> onSessionReadyToPlay");
        try {
            if (AppUtils.isUserLogged(getActivity())) {
                rateButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Finds the current session in the list by id and returns indexOf + 1, so index 2 gives 3. An
     * out-of-range currentSessionIndex or a null phase throws into the catch and the result is 0,
     * which is also returned when no id matches.
     */
    public int getSessionOrder() {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> getSessionOrder");
        try {
            // the current session's 1-based position in the selected phase, otherwise 0
            for (Session s : selectedPhase.getSessions()) {
                if (selectedPhase.getSessions().size() > 0) {
                    if (selectedPhase.getSessions().get(currentSessionIndex).getId() == s.getId()) {
                        return selectedPhase.getSessions().indexOf(s) + 1;
                    }
                } else {
                    break;
                }

            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }

        return 0;

    }

    /**
     * Records that the current session was started. Offline, the session is flagged as a follow
     * not yet sent and saved; online, the follow is recorded at once with the 1-based order from
     * getSessionOrder.
     */
    public void onSessionStarted() throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> onSessionStarted");
        if (!AppUtils.isConnectingToNetwork(getActivity(), false)) {
            selectedPhase.getSessions().get(currentSessionIndex).setFollowSessionNotSent(true);
            SQLDataSourceHelper.getInstance(getActivity()).updateSession(selectedPhase.getSessions().get(currentSessionIndex), true);
        } else {
            long phaseId = selectedPhase.getId();
            int sessionOrder = getSessionOrder();
            PhaseManager.getInstance().recordSessionFollowed(getActivity(), phaseId, sessionOrder);
        }
    }

    /**
     * RateThisApp.onStart is called on every start of this fragment, and the observer's listeners
     * here are removed again in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            RateThisApp.onStart(getActivity());
            if (twitterEventObserver != null) {
                twitterEventObserver.registerListeners(getActivity());
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Builds the phase adapter and sets the panel arrows from the result. When phases could be
     * loaded, the separator and arrows show and the contents panel opens. Otherwise everything is
     * hidden and, outside offline mode, a no-internet alert is shown.
     */
    public void checkUI() {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> checkUI");
        try {
            if (loadPhaseListFromDb()) {
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> checkUI:loadPhaseListFromDb:Is True");
                contentSepView.setVisibility(View.VISIBLE);
                contentDetailsTitleArrow.setVisibility(View.VISIBLE);
                detailsTitleArrow.setVisibility(View.VISIBLE);
                openCloseContentsView(View.VISIBLE);
            } else {
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> checkUI:loadPhaseListFromDb:Is False");
                if (!AppUtils.isOfflineModeEnabled(getContext()))
                    AppUtils.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.phases_no_internet));
                contentSepView.setVisibility(View.GONE);
                contentDetailsTitleArrow.setVisibility(View.GONE);
                detailsTitleArrow.setVisibility(View.GONE);
                openCloseContentsView(View.INVISIBLE);
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Puts the phases of currentGroup, or all phases, into phaseslist and a new adapter whose row
     * taps call selectPhase with session 0. Returns false only for an empty list in offline mode,
     * where the offline layout replaces the sessions layout, or after an exception. An empty list
     * in online mode still returns true.
     */
    public boolean loadPhaseListFromDb() {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> loadPhaseListFromDb");
        try {
            List<Phase> phases = new ArrayList<>();
            if (currentGroup != null) {
                phases = SQLDataSourceHelper.getInstance(getActivity()).findGroupPhases(currentGroup.getSlug());
            } else {
                phases = SQLDataSourceHelper.getInstance(getActivity()).findAllPhases();
            }
            phaseslist = phases;
            SelectPhaseListener listener = new SelectPhaseListener() {
                @Override
                public void phaseSelected(int position, View view) {
                    try {
                        selectPhase(position, 0);
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            };
            phasesListAdapter = new PhasesListAdapter(getActivity(), phases, listener, 0);
            if (currentGroup != null)
                phasesListAdapter.setGroup(currentGroup);
            else
                phasesListAdapter.setGroup(null);
            if (phases.size() == 0 && AppUtils.isOfflineModeEnabled(getContext())) {
                sessionsParentLayout.setVisibility(View.GONE);
                offlineRelativeLayout.setVisibility(View.VISIBLE);

                return false;
            } else {
                offlineRelativeLayout.setVisibility(View.GONE);
            }
            sessionsParentLayout.setVisibility(View.VISIBLE);
            phasesListView.setAdapter(phasesListAdapter);
            return true;
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
        return false;
    }

    /**
     * Restores the phase and session that last finished playing. lastPhaseId must be in
     * phaseslist; lastListenedSessionId is read as a 1-based order and used only if that session
     * is marked listened, otherwise session 0 of that phase. A phase not in the list or no saved
     * phase falls back to phase 0, session 0. A non-numeric saved value makes parseLong throw to
     * the caller.
     */
    private void setPhaseAndSessionSelection() throws Exception {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> setPhaseAndSessionSelection");

        String phaseId = AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "lastPhaseId");
        if (!phaseId.equals("")) {
            // Example: lastPhaseId "42" with phase 42 at position 3 of phaseslist gives pos 3;
            // with lastListenedSessionId "2" and session index 1 listened, the result is
            // selectPhase(3, 1).
            int pos = isPhaseExist(phaseslist, Long.parseLong(phaseId));
            if (pos != -1) {
                String order = AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "lastListenedSessionId");
                List<Session> sessions = SQLDataSourceHelper.getInstance(getActivity()).findPhaseById(Long.parseLong(phaseId)).getSessions();
                int ses = isSessionExist(sessions, Long.parseLong(order));
                if (ses != -1) {
                    selectPhase(pos, ses);
                    phasesListView.setSelection(pos);
                    phasesListAdapter.setSelectedPhasePosition(pos);
                } else {
                    selectPhase(pos, 0);
                    phasesListView.setSelection(pos);
                    phasesListAdapter.setSelectedPhasePosition(pos);
                }
            } else {
                selectPhase(0, 0);
                phasesListView.setSelection(0);
                phasesListAdapter.setSelectedPhasePosition(0);
            }
        } else {
            selectPhase(0, 0);
            phasesListView.setSelection(0);
            phasesListAdapter.setSelectedPhasePosition(0);
        }

    }

    /**
     * Linear search by id; -1 when the phase is not in the list, including an empty list.
     */
    private int isPhaseExist(List<Phase> phases, long phaseId) throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> isPhaseExist");
        for (int i = 0; i < phases.size(); i++) {
            if (phases.get(i).getId() == phaseId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * order is 1-based. The index order - 1 is returned only when it is in range and that session
     * is listened, so with five sessions, order 3 and session 2 listened give 2; order 0 or 6
     * gives -1.
     */
    private int isSessionExist(List<Session> sessions, long order) throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> isSessionExist");
        if (order >= 1 && order <= sessions.size() && sessions.get((int) order - 1).isListened()) {
            return (int) order - 1;
        } else {
            return -1;
        }
    }


    /**
     * Shows the saved flash message in a centered popup. Offline mode, an invisible fragment or a
     * visitCount of 1 or less skip it. A missing flash, an empty message or HTML that renders to
     * no text shows the newsletter dialog instead. The popup is 80% of the screen width. Its
     * height is the flash height when that is not 0, otherwise half the screen, while the inner
     * layout is always given half the screen. On a 1080 x 1920 screen that is 864 by 960 pixels.
     */
    private void showFlashMessageDialog(FragmentActivity activity, View parentView, String message) {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>>> showFlashMessageDialog");



        if (AppUtils.isOfflineModeEnabled(getActivity())) {
            return;
        }

        if (!isVisible()) {
            return;
        }


        SharedPreferences prefs = getActivity().getSharedPreferences("ZenfieApplicationPrefs", Context.MODE_PRIVATE);
        int visits = prefs.getInt("visitCount", 0);
        if (visits <= 1) {
            return;
        }
        try {
            final Flash flash = PhaseManager.getInstance().getSavedFlashMessage(getActivity());
            if (flash == null || flash.getMessage() == null || flash.getMessage().length() <= 0 || Html.fromHtml(flash.getMessage()).length() <= 0) {
                showSubscriptionNewsLetterDialog();
                return;
            }

            // inflate the layout of the popup window
            final PopupWindow popup = new PopupWindow(activity);
            View layout = activity.getLayoutInflater().inflate(R.layout.flash_message_dialog, null);

            WebView webMessage = (WebView) layout.findViewById(R.id.flash_meesage);
            String WebText = flash.getMessage();
            LinearLayout heightOfMessage = ((LinearLayout) layout.findViewById(R.id.flash_message_layout));
            ViewGroup.LayoutParams params = heightOfMessage.getLayoutParams();
            webMessage.loadDataWithBaseURL("", WebText, "text/html", "UTF-8", "");

            // set the content view
            popup.setContentView(layout);

            // set the height and width of the popup window
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();

            int dialogWidth = (int) (dm.widthPixels * 0.8);
            int dialogHeight = (int) (dm.heightPixels * 0.5);

            params.height = dialogHeight;

            if (flash.getHeight() != 0)
                popup.setHeight(flash.getHeight());
            else
                popup.setHeight(dialogHeight);

            popup.setWidth(dialogWidth);
            popup.setOutsideTouchable(false);
            popup.setBackgroundDrawable(new BitmapDrawable());
            // show the popup window
            popup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
            // The close image is the only dismiss path the popup sets up; outside touches are
            // turned off above.
            ImageView close = (ImageView) layout.findViewById(R.id.flash_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }

    }

    public boolean isSessionsShouldNotBeRefreshed() {
        return sessionsShouldNotBeRefreshed;
    }

    public void setSessionsShouldNotBeRefreshed(boolean sessionsShouldNotBeRefreshed) {
        this.sessionsShouldNotBeRefreshed = sessionsShouldNotBeRefreshed;
    }

    /**
     * Reloads the selected phase by id so its sessions reflect database changes, and passes them
     * to the carousel adapter. A null selectedPhase or sessionAdapter throws into the catch.
     */
    public void refreshSessionsOfSelectedPhase() {
        try {
            selectedPhase = SQLDataSourceHelper.getInstance(getActivity()).findPhaseById(selectedPhase.getId());
            sessionAdapter.refresh(selectedPhase.getSessions());
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }


    @Override
    public void onDrawerViewItemClicked(int index) {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " >> onDrawerViewItemClicked >> index =" + index);
        try {
            if (listGroup == null || listGroup.size() == 0) {
                loadData();
            }

            Group group = null;
            if (index != -1 && index < listGroup.size())
                group = listGroup.get(index);

            if (group != null) {
                groupAdapter.setSessionSelectedIndex(index);
                groupAdapter.setForSessionScreen(true);
            }


            currentGroup = group;

            selectedGroupIndex = index;

            showGroupPhases(group);
            if (group != null)
                groupAdapter.notifyDataSetChanged();
            setPhaseAndSessionSelection();
            ((AppTabs) getActivity()).updateSlideMenuSelectedInted(selectedGroupIndex);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }

    }

    /**
     * Acts only when this fragment is on top. It resets the toolbar to the sessions title and info
     * button and detaches the slide menu by passing no listener and index -1.
     */
    private void setToolbarGroupsScreen() {
        try {
            if (isMeTheTop(this)) {
                tbm.restAllItems();
                tbm.addScreenNameCapitalized(R.string.sessions_str);
                tbm.addInfoButton(R.string.SESSION_SCREEN_INFO_TEXT);
                ((AppTabs) getActivity()).updateSlideMenu(null, false, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when this fragment is on top. It builds the phases toolbar with a language button
     * whose click stops playback, attaches the slide menu to this fragment when groups exist, and
     * adds the account button last. With no groups it reloads once; if groups appear, it switches
     * back to the groups screen, otherwise the slide menu is detached.
     */
    private void setToolbarPhasesScreen() {

        try {
            if (isMeTheTop(this)) {
                tbm.restAllItems();
                tbm.addScreenNameCapitalized(R.string.sessions_str);
                tbm.addInfoButton(R.string.SESSION_SCREEN_INFO_TEXT);
                tbm.addLanguageButton(this, getFragmentManager());
                tbm.registerLanguageButtonListener(new ToolBarButtonListener() {
                    @Override
                    public void onButtonClicked() {
                        try {
                            stopMediaPlayer();
                        } catch (Exception e) {
                            AppUtils.logHandledException(e);
                        }
                    }
                });
                if (listGroup.size() > 0) {
                    ((AppTabs) getActivity()).updateSlideMenu(this, true, selectedGroupIndex);
                } else {

                    if (listGroup.size() == 0)
                        loadData();

                    if (listGroup.size() == 0) {
                        ((AppTabs) getActivity()).updateSlideMenu(null, false, -1);
                    } else {
                        setToolbarGroupsScreen();
                        displayGroupsLayout();
                    }

                }
                tbm.addAccountButton(this, getFragmentManager());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Decides for each content notification whether to reload now or later. A "no new content"
     * notice arriving while a reload is already pending is ignored, so it cannot cancel the
     * pending reload. Example: with both flags true, notify(false) returns early; notify(true)
     * while the app is inactive sets haveNewContent and reciveNewContent, and onResume completes
     * it.
     */
    CheckNewContentListener checkNewContentListener = new CheckNewContentListener() {
        @Override
        public void notifyDataChanged(boolean newContentAvailable) {
            try {

                if (haveNewContent && reciveNewContent && !newContentAvailable) {
                    return;
                }

                haveNewContent = newContentAvailable;

                if (ZenfieApplication.isApplicationActive()) {
                    completeNewContent();
                } else {
                    reciveNewContent = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Rebuilds the screen after an offline-mode change. The first group becomes current when
     * groups exist, and its phases, or all phases, are reloaded. While the groups list is visible
     * nothing else changes. Otherwise an empty list in offline mode shows the offline layout, and
     * any other case reselects group 0 without dialogs.
     */
    OfflineModeChangedListener offlineModeChangedListener = new OfflineModeChangedListener() {
        @Override
        public void OfflineModeChanged() {
            try {
                if (listGroup != null && listGroup.size() > 0) {
                    currentGroup = listGroup.get(0);
                }
                if (currentGroup != null) {
                    phaseslist = SQLDataSourceHelper.getInstance(getActivity()).findGroupPhases(currentGroup.getSlug());
                } else {
                    phaseslist = SQLDataSourceHelper.getInstance(getActivity()).findAllPhases();
                }

                if (groupsListView.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (phaseslist.size() == 0 && AppUtils.isOfflineModeEnabled(getContext())) {
                    sessionsParentLayout.setVisibility(View.GONE);
                    offlineRelativeLayout.setVisibility(View.VISIBLE);
                } else {
                    offlineRelativeLayout.setVisibility(View.GONE);
                    sessionsParentLayout.setVisibility(View.VISIBLE);
                    onSelectGroup(0, false);
                }
            } catch (Exception e) {
                AppUtils.logHandledException(e);
            }
        }
    };

    /**
     * Hides the rate button once its dialog is dismissed, so it does not stay visible after a
     * rating.
     */
    private OnRateDialogListener onRateDialogListener = new OnRateDialogListener() {
        @Override
        public void onRateDialogDismiss() {
            rateButton.setVisibility(View.INVISIBLE);
        }
    };

    /////////////////////////
    // Playing Broadcast
    ////////////////////////

    @Override
    public void onMediaPlayerPrepared() {
        // Shows the rate button for logged-in users, switches the pager to its listening view, and
        // sends the listening-session tracking event from a background task. The event value is
        // the event label, then the session number taken from the title by the same split as play,
        // the phase phrase, the phase title, ": " and the phase id. execute() runs the task on
        // AsyncTask's default serial executor.
        try {
            onSessionReadyToPlay(selectedPhase.getSessions().get(currentSessionIndex), selectedPhase);
            if (fragmentPagerAdapter != null)
                fragmentPagerAdapter.setupListeningView();
            else
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>> fragment is null");

            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {


                        String phasePhrase = AppsflyerEvent.PHASE;

                        String[] parts = selectedPhase.getSessions().get(currentSessionIndex).getTitle().split("(?<=\\D)(?=\\d)");
                        Map eventValue = new HashMap();

                        String order = parts[1];

                        eventValue.put(LISTEN_SESSION, AppsflyerEvent.EVENT_LISTENING_SESSION.getValue() + order + phasePhrase + selectedPhase.getTitle() + ": " + selectedPhase.getId());
                        TrackingManager.getInstance().logTrackEvent(AppsflyerEvent.EVENT_LISTENING_SESSION, getActivity(), eventValue);
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                    return null;
                }
            };

            asyncTask.execute(null, null, null);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public void onMediaPlayerCompletion(int duration) {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  complete Playing >>>>>> onMediaPlayerCompletion");

        try {
            if (selectedPhase != null && selectedPhase.getSessions().get(currentSessionIndex) != null) {
                onMediaPlayerFinished(selectedPhase.getSessions().get(currentSessionIndex), selectedPhase, duration);
            }
            if (fragmentPagerAdapter != null)
                fragmentPagerAdapter.setupView();
            else
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>> fragment is null");
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public void onMediaPlayerError(int what, int extra) {
        try {
            AppUtils.showAlertDialog(getActivity(), getString(R.string.COMMON_SCREEN_ERROR_MESSAGE));
            AppUtils.logHandledException(new Exception("onMediaPlayerError => " + getString(R.string.COMMON_SCREEN_ERROR_MESSAGE) + " >>> int what = " + what + " , int extra = " + extra));
            if (fragmentPagerAdapter != null)
                fragmentPagerAdapter.setupView();
            else
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>> fragment is null");
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public void onBufferingUpdateListener(int bufferingProgressPercent) {
        try {
            if (fragmentPagerAdapter != null)
                fragmentPagerAdapter.updateBufferingProgress(bufferingProgressPercent);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public void onProgressUpdateListener(int progressPercent, String currentTime, String totalTime, int bufferingProgressPercent) {
        try {
            if (fragmentPagerAdapter != null) {
                fragmentPagerAdapter.updateMediaPlayer(progressPercent, currentTime, totalTime);
                fragmentPagerAdapter.updateBufferingProgress(bufferingProgressPercent);
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public void updatePlayPauseButton() {
        try {
            if (fragmentPagerAdapter != null) {
                fragmentPagerAdapter.updatePlayButtonState();
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public void reset() {
        try {
            if (fragmentPagerAdapter != null) {
                fragmentPagerAdapter.setupView();
            }
            carouselView.setSelection(currentSessionIndex);
            selectSession(currentSessionIndex);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public void setBufferingStarted(boolean started) {
        try {
            if (fragmentPagerAdapter != null) {
                if (started) {
                    fragmentPagerAdapter.setupProgressView();
                } else {
                    fragmentPagerAdapter.setupListeningView();
                }
            }

        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }
}
