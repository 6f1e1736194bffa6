package com.solvanix.zenfie.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import com.nostra13.socialsharing.twitter.TwitterFacade;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.business.AppsflyerEvent;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.business.TrackingManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.listener.TwitterEventObserver;
import com.solvanix.zenfie.model.Level;
import com.solvanix.zenfie.model.ListenedSession;
import com.solvanix.zenfie.model.Rate;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;
import com.sromku.simple.fb.SimpleFacebook;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eazegraph.lib.charts.BarChart;
import org.eazegraph.lib.communication.GestureListener;
import org.eazegraph.lib.communication.IOnBarClickedListener;
import org.eazegraph.lib.communication.OnGraphLoadAnimationListener;
import org.eazegraph.lib.models.BarModel;
import org.eazegraph.lib.models.BaseModel;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All loaders write into the view fields bound by findElements, so those fields must be set before
 * any network callback, broadcast or background task reaches them.
 */
public class StatsFragment extends CustomFragment {

    /**
     * Action string for the broadcast that makes a live instance reload everything through
     * getServerStats; the receiver listens only while a view exists.
     */
    public final static String UPDATE_STATS_FRAGMENT_INTENT_FILTER = "UPDATE_STATS_FRAGMENT_INTENT_FILTER";
    private TextView charBarTitle, total, statusText, last30Days, sessionsNumber, moreInfoText;
    private TextView totalTimeMediating, lasy30DaysMediatingTime;
    private TextView nextLevelTitle, nextLevelSessions, nextLevelTime;
    private TextView curLevelTitle;
    private TextView curLevelDescription;
    private ImageView curLevelIcon;
    private TextView numberOfListenedSessionsIn30Days, totalNumberOfListenedSessions;
    private View returnView;
    private ScrollView scrollView;
    private ImageButton prevButton, nextButton;
    private BarChart mBarChart;
    /**
     * Latest rate list given to the chart. Every load replaces it, and onGraphLoaded reads its
     * size to decide whether the bars overflow the chart width.
     */
    private List<Rate> rates;
    /**
     * Last personal-stats map from the server; on success it is also saved under
     * "userPersonalStats" for offline use.
     */
    private Map<String, Object> responseData;
    /**
     * Once set, the no-connection alert is not shown again for the life of this fragment instance,
     * however many reloads follow.
     */
    private boolean noInternetPoped = false;
    private Button loginBtn, signUpBtn;
    private RelativeLayout moreInfoLayout, chartGraphLayout, rateLayout;
    private LinearLayout loginLinearLayout;
    private RelativeLayout offlineRelativeLayout;
    private TextView offlineTextView;
    private Button offlineButton;
    private RelativeLayout textBoxDisplayed;
    private TextView firstLineText, secondeLineText, thirdLineText, fourthLineText;
    private ProgressBar placeHolderProgress;
    private SimpleFacebook facebook;
    private ImageView nextLevelSessionIcon, nextLevelTimeIcon;
    private View nextLevelTimeSeprator;
    private RelativeLayout shareLayout;
    private View currentlyOnlinePeapleLayout;
    private TextView currentlyOnlinePeapleTextView;
    /**
     * Shared-preferences key holding the last known online count; written by the global-stats
     * success callback and read by getCurrentOnlinePeople.
     */
    private String ONLINE_PEAPLE = "currentlyOnlinePeaple";
    /**
     * Non-null only between registerBroadCastReceiver and onDestroyView, which uses that to decide
     * whether there is anything to unregister.
     */
    private StatsBroadCastReceiver statsBroadCastReceiver;
    private ToolbarManager tbm;
    private TwitterFacade twitter;
    private TwitterEventObserver twitterEventObserver;
    /**
     * Set by getServerStats from PhaseManager; getStatsInfo asks the server for rates only when it
     * is true and otherwise reads the local rates.
     */
    private boolean contentNeedToRefresh;
    /**
     * True when the view was rebuilt from saved state; while true, a personal-stats failure shows
     * no error dialog.
     */
    private boolean isSavedInstance = false;

    /**
     * If any setup step throws, the superclass view is returned instead of returnView, so later
     * lifecycle calls may run with unbound view fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            tbm = ToolbarManager.getInstance();
            // The layout is inflated with no parent, so its root layout params are not resolved
            // against the container.
            returnView = inflater.inflate(R.layout.activity_stats, null);
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("TabIndex")) {
                    // tabIndex is inherited from CustomFragment and is restored here before the
                    // toolbar and child fragments are set up.
                    tabIndex = savedInstanceState.getInt("TabIndex");
                }
                isSavedInstance = true;
            }
            // Needs only tbm, which is assigned just above, so it can run before the views are
            // bound.
            setToolbarStatsScreen();
            findElements();
            twitter = new TwitterFacade(getActivity(), "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
            twitterEventObserver = TwitterEventObserver.newInstance();
            facebook = SimpleFacebook.getInstance();
            TrackingManager.getInstance().logTrackEvent(AppsflyerEvent.EVENT_LOOKING_TO_STATS, getActivity(), null);
            // Must come after findElements, because mBarChart and the arrow buttons are set there.
            initializeBarChart();
            setListeners();
            if (savedInstanceState != null) {
                // Runs only when restoring from saved state, after the listeners are attached.
                clearChiledFragments();
            }
            checkForHideShowStats();
        } catch (Exception e) {
            AppUtils.logHandledException(e);
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return returnView;
    }

    /**
     * Binds every view field from returnView. The stats widgets start INVISIBLE (not GONE), so
     * they keep their space but show nothing until a loader fills them in and makes them visible.
     */
    private void findElements() throws Exception {
        textBoxDisplayed = (RelativeLayout) returnView.findViewById(R.id.text_status_display);
        firstLineText = (TextView) returnView.findViewById(R.id.first_line_text);
        secondeLineText = (TextView) returnView.findViewById(R.id.seconde_line_text);
        thirdLineText = (TextView) returnView.findViewById(R.id.third_line_text);
        fourthLineText = (TextView) returnView.findViewById(R.id.fourth_line_text);
        scrollView = (ScrollView) returnView.findViewById(R.id.scroll_view);
        charBarTitle = (TextView) returnView.findViewById(R.id.charbar_txt);
        total = (TextView) returnView.findViewById(R.id.total);
        statusText = (TextView) returnView.findViewById(R.id.status_txt);
        last30Days = (TextView) returnView.findViewById(R.id.last_30days);
        sessionsNumber = (TextView) returnView.findViewById(R.id.sessions_number);
        moreInfoText = (TextView) returnView.findViewById(R.id.more_info_txt);
        placeHolderProgress = (ProgressBar) returnView.findViewById(R.id.progress);
        moreInfoLayout = (RelativeLayout) returnView.findViewById(R.id.moreInfoLayout);
        chartGraphLayout = (RelativeLayout) returnView.findViewById(R.id.chart_graph_layout);
        rateLayout = (RelativeLayout) returnView.findViewById(R.id.rate_layout);
        rateLayout.setVisibility(View.INVISIBLE);
        totalTimeMediating = (TextView) returnView.findViewById(R.id.total_time_mediating);
        totalTimeMediating.setVisibility(View.INVISIBLE);
        lasy30DaysMediatingTime = (TextView) returnView.findViewById(R.id.last_30day_time_mediating);
        lasy30DaysMediatingTime.setVisibility(View.INVISIBLE);
        numberOfListenedSessionsIn30Days = (TextView) returnView.findViewById(R.id.last_30day_ssessions_number);
        numberOfListenedSessionsIn30Days.setVisibility(View.INVISIBLE);
        totalNumberOfListenedSessions = (TextView) returnView.findViewById(R.id.total_sessions_number);
        totalNumberOfListenedSessions.setVisibility(View.INVISIBLE);
        curLevelDescription = (TextView) returnView.findViewById(R.id.curLevelDescription);
        curLevelDescription.setVisibility(View.INVISIBLE);
        curLevelIcon = (ImageView) returnView.findViewById(R.id.curLevelImg);
        curLevelIcon.setVisibility(View.INVISIBLE);
        nextLevelSessionIcon = (ImageView) returnView.findViewById(R.id.next_level_img_sessions);
        nextLevelSessionIcon.setVisibility(View.INVISIBLE);
        nextLevelTimeIcon = (ImageView) returnView.findViewById(R.id.next_level_img_time);
        nextLevelTimeIcon.setVisibility(View.INVISIBLE);
        nextLevelTimeSeprator = returnView.findViewById(R.id.next_level_img_time_seperator);
        nextLevelTime = (TextView) returnView.findViewById(R.id.next_level_time);
        nextLevelTime.setVisibility(View.INVISIBLE);
        nextLevelSessions = (TextView) returnView.findViewById(R.id.next_level_sessions);
        nextLevelSessions.setVisibility(View.INVISIBLE);
        nextLevelTitle = (TextView) returnView.findViewById(R.id.nextLevelTitle);
        nextLevelTitle.setVisibility(View.INVISIBLE);
        curLevelTitle = (TextView) returnView.findViewById(R.id.curLevelTitle);
        curLevelTitle.setVisibility(View.INVISIBLE);
        nextButton = (ImageButton) returnView.findViewById(R.id.next_btn);
        prevButton = (ImageButton) returnView.findViewById(R.id.prev_btn);
        mBarChart = (BarChart) returnView.findViewById(R.id.barchart);
        loginLinearLayout = (LinearLayout) returnView.findViewById(R.id.login_bt_lin);
        offlineRelativeLayout = (RelativeLayout) returnView.findViewById(R.id.offline_Relative_layout);
        offlineTextView = (TextView) returnView.findViewById(R.id.offline_text);
        offlineButton = (Button) returnView.findViewById(R.id.offline_button_view);
        loginBtn = (Button) returnView.findViewById(R.id.stats_login_bt);
        signUpBtn = (Button) returnView.findViewById(R.id.stats_signup_bt);
        // The view is cast to RelativeLayout but stored as a plain View; only its visibility is
        // changed later.
        currentlyOnlinePeapleLayout = (RelativeLayout) returnView.findViewById(R.id.currentlyOnlinePeapleLayout);
        currentlyOnlinePeapleTextView = (TextView) returnView.findViewById(R.id.currentlyOnlinePeapleTextView);
        shareLayout = (RelativeLayout) returnView.findViewById(R.id.share_relativeLayout);
    }

    /**
     * Bar width 75 and margin 80 set here also feed the overflow check in onGraphLoaded, so
     * changing them changes when the scroll arrows appear.
     */
    private void initializeBarChart() throws Exception {
        mBarChart.setHorizontalScrollBarEnabled(true);
        mBarChart.setBarMargin(80);
        mBarChart.setLegendTextSize(12);
        mBarChart.setBarRounded(true);
        mBarChart.setBarCornerRaduis(10);
        mBarChart.setTypeface(UIHelper.getShortTextFont(getActivity()));
        mBarChart.setLegendColor(ContextCompat.getColor(getActivity(), R.color.common_text_color));
        mBarChart.setBarWidth(75);
        mBarChart.setOnGraphLoadAnimationListener(new OnGraphLoadAnimationListener() {
            @Override
            public void onGraphLoaded() {
                try {
                    Log.d("", "onGraphLoaded");
                    // Compares the chart width with the width of all bars plus the gaps around
                    // them. For example, with 5 rates: 75*5 + 6*80 = 375 + 480 = 855, so a chart
                    // narrower than 855 px jumps to the end and shows the prev arrow. The count
                    // uses rates, not the padding bars added in displayRate.
                    if (mBarChart.getWidth() < (mBarChart.getBarWidth() * rates.size()) + ((rates.size() + 1) * mBarChart.getBarMargin())) {
                        prevButton.setVisibility(View.VISIBLE);
                        mBarChart.setScrollToEnd();
                    }
                    // Loading may have left a label flag set, so every bar label is cleared once
                    // the animation ends.
                    hideBarLegend();
                    scrollView.refreshDrawableState();
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });

        mBarChart.setOnBarClickedListener(new IOnBarClickedListener() {
            @Override
            public void onBarClicked(int index) {
                try {
                    // Clears all labels first, so at most one bar shows its date/session/phase
                    // label at a time.
                    hideBarLegend();
                    // index is the position in the chart data, which includes the leading padding
                    // bar added in displayRate.
                    mBarChart.getData().get(index).setShowLabel(true);
                    mBarChart.invalidate();
                    // Redraws both the bar layer and the whole chart so the newly shown label
                    // appears.
                    mBarChart.invalidateGlobal();
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
    }

    private void setListeners() throws Exception {
        // Each of the three navigation buttons asks ZenfieFragmentManager to show another
        // fragment, with this fragment as the source. Failures are only logged.
        offlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ZenfieFragmentManager.getInstance().displayFragment(StatsFragment.this, OfflineFragment.class, null);
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ZenfieFragmentManager.getInstance().displayFragment(StatsFragment.this, LoginFragment.class, null);
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ZenfieFragmentManager.getInstance().displayFragment(StatsFragment.this, SignUpFragment.class, null);
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
        // The arrows jump straight to one end and swap visibility, so after a jump only the arrow
        // pointing the other way is shown.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBarChart.setScrollToBegin();
                prevButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBarChart.setScrollToEnd();
                nextButton.setVisibility(View.INVISIBLE);
                prevButton.setVisibility(View.VISIBLE);
            }
        });
        // Keeps the arrows in step with manual scrolling: at the start only next shows, at the end
        // only prev shows, and in between both show.
        mBarChart.setOnGestureListener(new GestureListener() {
            @Override
            public void onScrollToEnd() {
                Log.d("", "onScrollToEnd");
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onScrollToBegin() {
                Log.d("", "onScrollToBegin");
                prevButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onScrollToMedium() {
                Log.d("", "onScrollToMedium");
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing is delegated to PhaseManager together with the two social facades
                // created in onCreateView.
                PhaseManager.getInstance().shareViewClicked(view, getActivity(), facebook, twitter);
            }
        });
    }

    /**
     * The top bar follows the fragment's own show and hide. INVISIBLE keeps its layout space when
     * the fragment is hidden.
     */
    @Override
    public void show() {
        super.show();
        try {
            returnView.findViewById(R.id.top_bar_layout).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public void hide() {
        super.hide();
        try {
            returnView.findViewById(R.id.top_bar_layout).setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * The cached online count is drawn first so the text is not blank while the server is asked.
     * All four calls share one try block, so if getServerStats throws, the fonts are not applied
     * and the receiver is not registered.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            getCurrentOnlinePeople();
            getServerStats();
            adjustTextStyle();
            registerBroadCastReceiver();
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This unregisters the receiver registered in onViewCreated, when it got that far. Each
        // new view registers a fresh receiver.
        if (statsBroadCastReceiver != null) {
            getActivity().unregisterReceiver(statsBroadCastReceiver);
            statsBroadCastReceiver = null;
        }
    }

    /**
     * Registers on the activity, not the fragment, which is why onDestroyView must unregister it.
     * The filter matches only UPDATE_STATS_FRAGMENT_INTENT_FILTER.
     */
    private void registerBroadCastReceiver() throws Exception {
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(UPDATE_STATS_FRAGMENT_INTENT_FILTER);
        statsBroadCastReceiver = new StatsBroadCastReceiver();
        getActivity().registerReceiver(statsBroadCastReceiver, localIntentFilter);
    }

    /**
     * Only Resources.NotFoundException is caught here; any other exception goes back to
     * onViewCreated.
     */
    private void adjustTextStyle() {
        try {
            UIHelper.setNavigationBarTitleTextFont(getActivity(), charBarTitle);
            UIHelper.setNavigationBarTitleTextFont(getActivity(), statusText);
            UIHelper.setNavigationBarTitleTextFont(getActivity(), moreInfoText);
            UIHelper.setNavigationBarTitleTextFont(getActivity(), nextLevelTitle);

            UIHelper.setShortTextFont(getActivity(), currentlyOnlinePeapleTextView);
            UIHelper.setShortTextFont(getActivity(), total);
            UIHelper.setShortTextFont(getActivity(), last30Days);
            UIHelper.setShortTextFont(getActivity(), nextLevelSessions);
            UIHelper.setShortTextFont(getActivity(), sessionsNumber);
            UIHelper.setShortTextFont(getActivity(), curLevelTitle);
            UIHelper.setShortTextFont(getActivity(), curLevelDescription);
            UIHelper.setShortTextFont(getActivity(), nextLevelTime);
            UIHelper.setShortTextFont(getActivity(), firstLineText);
            UIHelper.setShortTextFont(getActivity(), secondeLineText);
            UIHelper.setShortTextFont(getActivity(), thirdLineText);
            UIHelper.setShortTextFont(getActivity(), fourthLineText);

            UIHelper.setButtonTitleTextFont(getActivity(), offlineButton);
            UIHelper.setShortTextFont(getContext(), offlineTextView);
            UIHelper.setButtonTitleTextFont(getActivity(), loginBtn);
            UIHelper.setShortTextFont(getActivity(), signUpBtn);

            // Sets the tiled dot drawable to repeat vertically.
            BitmapDrawable back = (BitmapDrawable) getResources().getDrawable(R.drawable.common_dot_image);
            back.setTileModeY(Shader.TileMode.REPEAT);
        } catch (Resources.NotFoundException e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Shows the cached online count without touching the network. An empty stored value shows as
     * 0, and a non-numeric value is logged and leaves the text unchanged.
     */
    public void getCurrentOnlinePeople() {
        try {
            String currentlyOnline = AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), ONLINE_PEAPLE);
            int currentNumberIntegerValue = (currentlyOnline.isEmpty() ? 0 : Integer.parseInt(currentlyOnline));
            // The count is wrapped in big bold HTML before it goes into the string resource. For
            // example, a stored "42" becomes "<big><b>42</b></big>", which Html.fromHtml turns
            // into styled text.
            Spanned currentOnline = Html.fromHtml(String.format(getString(R.string.STATS_SCREEN_MEDIDATE_PEOPLE, "<big><b>" + String.valueOf(currentNumberIntegerValue) + "</b></big>")));
            currentlyOnlinePeapleTextView.setText(currentOnline);
        } catch (NumberFormatException e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Each time the fragment becomes visible, the toolbar, the cached count and all server data
     * are reloaded. getMoreInfo is also reached from inside getServerStats in some branches, so
     * personal stats can be requested more than once per unhide.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(getClass().getSimpleName(), getClass().getSimpleName() + "onHiddenChanged");
        try {
            if (!hidden) {
                setToolbarStatsScreen();
                getCurrentOnlinePeople();
                hideBarLegend();
                TrackingManager.getInstance().logTrackEvent(AppsflyerEvent.EVENT_LOOKING_TO_STATS, getActivity(), null);
                getServerStats();
                getMoreInfo();
                // Cleared after the requests above are started. Their failure callbacks read the
                // flag when they run, so they normally see false and show the error dialog.
                isSavedInstance = false;
            }
            // The superclass is told about the change only after the reload work above has been
            // started.
            super.onHiddenChanged(hidden);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Has three top-level branches. Connected with offline mode on shows only the offline panel.
     * Connected otherwise arranges the login or stats layout and continues to getStatsInfo. Not
     * connected loads local rates and personal stats from the cache.
     */
    private void getServerStats() throws Exception {
        Log.d(getClass().getSimpleName(), getClass().getSimpleName() + "getServerStats");
        if (AppUtils.isConnectingToNetwork(getActivity(), false)) {
            if (AppUtils.isOfflineModeEnabled(getContext())) {
                offlineRelativeLayout.setVisibility(View.VISIBLE);
                loginLinearLayout.setVisibility(View.GONE);
                textBoxDisplayed.setVisibility(View.GONE);
                chartGraphLayout.setVisibility(View.GONE);
                rateLayout.setVisibility(View.GONE);
                moreInfoLayout.setVisibility(View.GONE);
                currentlyOnlinePeapleLayout.setVisibility(View.GONE);
                shareLayout.setVisibility(View.GONE);
                // In offline mode nothing is loaded, and the online-count and share panels stay
                // hidden.
                return;
            }
            shareLayout.setVisibility(View.VISIBLE);
            offlineRelativeLayout.setVisibility(View.GONE);
            // Logged-in users get a progress dialog that a later step (getStatsInfo or
            // getMoreInfo) is expected to hide.
            if (AppUtils.isUserLogged(getActivity())) {
                loginLinearLayout.setVisibility(View.GONE);
                textBoxDisplayed.setVisibility(View.GONE);
                ((AppTabs) getActivity()).showProgressDialog("");
            } else {
                loginLinearLayout.setVisibility(View.VISIBLE);
                textBoxDisplayed.setVisibility(View.VISIBLE);
                chartGraphLayout.setVisibility(View.GONE);
                rateLayout.setVisibility(View.GONE);
                moreInfoLayout.setVisibility(View.GONE);
            }
            // PhaseManager decides from the "currentlyOnlinePeapleTime" key whether to call the
            // server again. The same key is stamped on success just below. The flag also decides
            // whether getStatsInfo asks the server for rates.
            contentNeedToRefresh = PhaseManager.getInstance().refreshContent(getActivity(), "currentlyOnlinePeapleTime");
            if (contentNeedToRefresh) {
                Log.d(getClass().getSimpleName(), getClass().getSimpleName() + "getServerStats:contentNeedToRefresh = " + true);
                PhaseManager.getInstance().getGlobalStats(getActivity(), new ResponseListener() {
                    @Override
                    public void onResponseSucceed(Object responseObject) {
                        try {
                            hideBarLegend();
                            // The reply is expected to be a HashMap holding an Integer under
                            // "currently_using". A different shape throws, and the catch hides the
                            // dialog and skips getStatsInfo.
                            int numberOfCurrentlyOnlineUsers = (Integer) ((HashMap) responseObject).get("currently_using");
                            currentlyOnlinePeapleLayout.setVisibility(View.VISIBLE);
                            Spanned currentOnline = Html.fromHtml(String.format(getString(R.string.STATS_SCREEN_MEDIDATE_PEOPLE, "<big><b>" + String.valueOf(numberOfCurrentlyOnlineUsers) + "</b></big>")));
                            // Caches the count under ONLINE_PEAPLE so getCurrentOnlinePeople can
                            // show it on the next visit without a request.
                            AppUtils.save(getActivity(), ONLINE_PEAPLE, numberOfCurrentlyOnlineUsers);
                            PhaseManager.getInstance().saveTimeOfLastCall(getActivity(), "currentlyOnlinePeapleTime");
                            // Binds the text view again if it is still null when the callback
                            // runs.
                            if (currentlyOnlinePeapleTextView == null) {
                                currentlyOnlinePeapleTextView = (TextView) returnView.findViewById(R.id.currentlyOnlinePeapleTextView);
                            }
                            currentlyOnlinePeapleTextView.setText(currentOnline);
                            // Rates are loaded only after the online count is handled, so the
                            // dialog shown above stays up through the next step.
                            getStatsInfo();
                        } catch (Exception e) {
                            try {
                                ((AppTabs) getActivity()).hideProgressDialog();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            AppUtils.logHandledException(e);
                        }
                    }

                    @Override
                    public void onResponseFailure(Exception exception) {
                        try {
                            // A failed global request still goes on to the rates, so the chart
                            // loads without the online count.
                            getStatsInfo();
                        } catch (Exception e) {
                            try {
                                ((AppTabs) getActivity()).hideProgressDialog();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            AppUtils.logHandledException(e);
                        }
                    }
                });
            } else {
                Log.d(getClass().getSimpleName(), getClass().getSimpleName() + "getServerStats:contentNeedToRefresh = " + false);
                getStatsInfo();
            }
        } else {// if no internet connection
            // The alert is shown once per instance and never in offline mode. Later reloads
            // without a network stay silent.
            if ((!noInternetPoped) && (!AppUtils.isOfflineModeEnabled(getContext()))) {
                String errorMsg = getActivity().getResources().getString(R.string.COMMON_SCREEN_CHECK_INTERNET_CONNECTION);
                AppUtils.showAlertDialog(getActivity(), errorMsg);

                noInternetPoped = true;
            }

            // Local rates are used when there is no connection. This branch shows no progress
            // dialog, and getMoreInfo reads the cached JSON instead.
            rates = SQLDataSourceHelper.getInstance(getActivity()).findAllRates();
            adjustChartVisiblity(rates);
            getMoreInfo();
        }
    }

    /**
     * Loads the user's session rates and shows them in the chart.
     */
    private void getStatsInfo() throws Exception {
        Log.d(getClass().getSimpleName(), getClass().getSimpleName() + "getStatsInfo");
        // Asks the server only for logged-in users when the refresh flag is set. Otherwise the
        // local rates are charted and the progress dialog is closed here.
        if (AppUtils.isUserLogged(getActivity()) && contentNeedToRefresh) {
            PhaseManager.getInstance().getUserRates(getActivity(), new ResponseListener() {
                @Override
                public void onResponseSucceed(Object responseObject) {
                    try {
                        // The listener result is cast unchecked to a list of Rate; any other type
                        // throws and ends in the catch, which hides the dialog.
                        rates = (List<Rate>) responseObject;
                        adjustChartVisiblity(rates);
                        hideBarLegend();
                        // Personal stats follow the chart in both server outcomes, and getMoreInfo
                        // is what closes the dialog on that path.
                        getMoreInfo();
                        scrollView.refreshDrawableState();

                    } catch (Exception e) {
                        try {
                            ((AppTabs) getActivity()).hideProgressDialog();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        AppUtils.logHandledException(e);
                    }
                }

                @Override
                public void onResponseFailure(Exception exception) {
                    try {
                        // On failure an empty list is charted, which hides the chart layout in
                        // adjustChartVisiblity.
                        rates = new ArrayList<>();
                        adjustChartVisiblity(rates);
                        getMoreInfo();
                        scrollView.refreshDrawableState();
                    } catch (Exception e) {
                        try {
                            ((AppTabs) getActivity()).hideProgressDialog();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        AppUtils.logHandledException(e);
                    }
                }
            });
        } else {
            rates = SQLDataSourceHelper.getInstance(getActivity()).findAllRates();
            adjustChartVisiblity(rates);
            ((AppTabs) getActivity()).hideProgressDialog();
            scrollView.refreshDrawableState();
        }
    }

    /**
     * Works in two passes. The first shows or hides the chart depending on whether the list is
     * empty. The second overrides it for offline mode and sets the login or stats panels from the
     * login state. Visibility is decided by the last pass.
     */
    private void adjustChartVisiblity(List<Rate> rates) throws Exception {
        if (rates.isEmpty()) {
            mBarChart.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            chartGraphLayout.setVisibility(View.GONE);
        } else {
            mBarChart.setVisibility(View.VISIBLE);
            chartGraphLayout.setVisibility(View.VISIBLE);
            // Bars are built only when at least one phase exists locally, because each bar label
            // needs the phase's sessions.
            if (SQLDataSourceHelper.getInstance(getActivity()).getCountPhases() > 0)
                displayRate(rates);

        }
        // Offline mode hides the chart even after displayRate was started; the background task can
        // still fill the chart afterwards.
        if (AppUtils.isOfflineModeEnabled(getContext())) {
            mBarChart.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            chartGraphLayout.setVisibility(View.GONE);
            offlineRelativeLayout.setVisibility(View.VISIBLE);
            loginLinearLayout.setVisibility(View.GONE);
            textBoxDisplayed.setVisibility(View.GONE);
            numberOfListenedSessionsIn30Days.setVisibility(View.INVISIBLE);
            totalNumberOfListenedSessions.setVisibility(View.INVISIBLE);
            curLevelIcon.setVisibility(View.INVISIBLE);
            curLevelDescription.setVisibility(View.INVISIBLE);
            nextLevelSessionIcon.setVisibility(View.INVISIBLE);
            nextLevelTimeIcon.setVisibility(View.INVISIBLE);
            nextLevelTimeSeprator.setVisibility(View.INVISIBLE);
            nextLevelTime.setVisibility(View.INVISIBLE);
            nextLevelSessions.setVisibility(View.INVISIBLE);
            nextLevelTitle.setVisibility(View.INVISIBLE);
            curLevelTitle.setVisibility(View.INVISIBLE);
            rateLayout.setVisibility(View.GONE);
            moreInfoLayout.setVisibility(View.GONE);
            totalTimeMediating.setVisibility(View.INVISIBLE);
            lasy30DaysMediatingTime.setVisibility(View.INVISIBLE);
            shareLayout.setVisibility(View.GONE);
        } else {
            offlineRelativeLayout.setVisibility(View.GONE);
            shareLayout.setVisibility(View.VISIBLE);
            // The next-level title, icons and separator are not shown here; getMoreInfo shows them
            // only when there is next-level data.
            if (AppUtils.isUserLogged(getActivity())) {
                loginLinearLayout.setVisibility(View.GONE);
                textBoxDisplayed.setVisibility(View.GONE);
                numberOfListenedSessionsIn30Days.setVisibility(View.VISIBLE);
                totalNumberOfListenedSessions.setVisibility(View.VISIBLE);
                curLevelIcon.setVisibility(View.VISIBLE);
                curLevelDescription.setVisibility(View.VISIBLE);
                nextLevelTime.setVisibility(View.VISIBLE);
                nextLevelSessions.setVisibility(View.VISIBLE);
                curLevelTitle.setVisibility(View.VISIBLE);
                rateLayout.setVisibility(View.VISIBLE);
                moreInfoLayout.setVisibility(View.VISIBLE);
                totalTimeMediating.setVisibility(View.VISIBLE);
                lasy30DaysMediatingTime.setVisibility(View.VISIBLE);
            } else {
                loginLinearLayout.setVisibility(View.VISIBLE);
                textBoxDisplayed.setVisibility(View.VISIBLE);
                numberOfListenedSessionsIn30Days.setVisibility(View.INVISIBLE);
                totalNumberOfListenedSessions.setVisibility(View.INVISIBLE);
                curLevelIcon.setVisibility(View.INVISIBLE);
                curLevelDescription.setVisibility(View.INVISIBLE);
                nextLevelSessionIcon.setVisibility(View.INVISIBLE);
                nextLevelTimeIcon.setVisibility(View.INVISIBLE);
                nextLevelTimeSeprator.setVisibility(View.INVISIBLE);
                nextLevelTime.setVisibility(View.INVISIBLE);
                nextLevelSessions.setVisibility(View.INVISIBLE);
                nextLevelTitle.setVisibility(View.INVISIBLE);
                curLevelTitle.setVisibility(View.INVISIBLE);
                rateLayout.setVisibility(View.GONE);
                moreInfoLayout.setVisibility(View.GONE);
                totalTimeMediating.setVisibility(View.INVISIBLE);
                lasy30DaysMediatingTime.setVisibility(View.INVISIBLE);
            }
        }
        // Clears label flags so no bar opens with its label showing after a reload.
        hideBarLegend();
        scrollView.refreshDrawableState();
    }

    /**
     * displays the bar chart.
     */
    private void displayRate(final List<Rate> rates) throws Exception {
        // The old bars are removed before the background task adds new ones, so two reloads do not
        // mix their bars.
        mBarChart.clearChart();
        mBarChart.clearAnimation();

        AsyncTask<Void, Void, List<BarModel>> task = new AsyncTask<Void, Void, List<BarModel>>() {
            // Set in the background and read in onPostExecute, which AsyncTask runs after
            // doInBackground returns.
            boolean isRatePresent = false;

            @Override
            protected List<BarModel> doInBackground(Void... params) {
                try {
                    List<BarModel> barModels = new ArrayList<>();
                    // A zero-height bar with a blank three-line label goes first, and
                    // onPostExecute adds another at the end, so the real bars sit between two
                    // empty slots.
                    if (!rates.isEmpty()) {
                        BarModel paddingBar = new BarModel("   \n    \n  ", 0, 0, null);
                        paddingBar.setShowLabel(false);
                        barModels.add(paddingBar);
                    }
                    // Caches each phase's sessions by phase id, so rates that share a phase query
                    // the database once. For example, three rates of one phase make one query.
                    LongSparseArray<List<Session>> phasesSessions = new LongSparseArray<>();
                    List<Session> pSessions;
                    for (Rate rate : rates) {
                        pSessions = null;
                        if (phasesSessions.indexOfKey(rate.getPhaseId()) >= 0)
                            pSessions = phasesSessions.get(rate.getPhaseId());
                        else {
                            pSessions = SQLDataSourceHelper.getInstance(getActivity()).findSessionsByPhaseId(rate.getPhaseId());
                            phasesSessions.put(rate.getPhaseId(), pSessions);
                        }
                        if (pSessions != null && !pSessions.isEmpty()) {
                            int color;
                            Bitmap icon;
                            // Rating codes 1, 2, 3, 4 and 5, and 7, 10, 15 and 18, map to five
                            // levels, each with its own color and icon; any other value skips the
                            // rate. setRating changes the Rate objects shared with the rates
                            // field, so 15 is stored back as 4 and later reloads of the same list
                            // see the normalized value.
                            switch (rate.getRating()) {
                                case 1:
                                    rate.setRating(1);
                                    color = ContextCompat.getColor(getActivity(), R.color.rate_very_poor_color);
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.stats_screen_smiles_very_bad_icon);
                                    break;
                                case 7:
                                case 2:
                                    rate.setRating(2);
                                    color = ContextCompat.getColor(getActivity(), R.color.rate_poor_color);
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.stats_screen_smiles_bad_icon);
                                    break;
                                case 10:
                                case 3:
                                    rate.setRating(3);
                                    color = ContextCompat.getColor(getActivity(), R.color.rate_fair_color);
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.stats_screen_smiles_normal_icon);
                                    break;
                                case 15:
                                case 4:
                                    rate.setRating(4);
                                    color = ContextCompat.getColor(getActivity(), R.color.rate_good_color);
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.stats_screen_smiles_happy_icon);
                                    break;
                                case 18:
                                case 5:
                                    rate.setRating(5);
                                    color = ContextCompat.getColor(getActivity(), R.color.rate_excellent_color);
                                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.stats_screen_smiles_very_happy_icon);
                                    break;
                                default:
                                    // continue applies to the for loop over rates, so an unknown
                                    // rating adds no bar.
                                    continue;
                            }

                            StringBuilder builder = new StringBuilder();
                            Session session = null;
                            // The session id is a 1-based position in the phase's session list.
                            // For example, id 3 needs at least 3 sessions and takes index 2. An id
                            // of 0 asks for index -1, which throws, and the outer catch then
                            // returns null for the whole list.
                            if (pSessions.size() > rate.getSessionId() - 1) {
                                session = pSessions.get((int) (rate.getSessionId() - 1));
                                if (session != null) {
                                    // The bar label has three lines: the formatted rating date,
                                    // the session subtitle, and the title of the session's phase.
                                    // The label is shown only when the bar is clicked.
                                    builder.append(SQLDataSourceHelper.getStatsDateTime(rate.getDate())).append("\n").append(session.getSubTitle()).append("\n").append(SQLDataSourceHelper.getInstance(getActivity()).findPhaseById(session.getPhaseID()).getTitle());
                                    // Bar height is the normalized rating 1–5, so the bar heights
                                    // line up with the five color bands.
                                    BarModel barModel = new BarModel(builder.toString(), rate.getRating(), color, icon);
                                    barModel.setShowLabel(false);
                                    barModels.add(barModel);
                                    isRatePresent = true;
                                }
                            }
                        }
                    }
                    return barModels;
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                    // Any failure drops every bar, and onPostExecute receives null.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<BarModel> barModels) {
                super.onPostExecute(barModels);
                try {
                    // The padding bar does not count, so the layout is hidden when no rate matched
                    // a stored session.
                    if (!isRatePresent)
                        chartGraphLayout.setVisibility(View.GONE);
                    mBarChart.addBarList(barModels);
                    BarModel defaultBar = new BarModel("   \n    \n  ", 0, 0, null);
                    defaultBar.setShowLabel(false);
                    // The trailing padding bar mirrors the leading one added in doInBackground.
                    mBarChart.addBar(defaultBar);
                    hideBarLegend();
                    if (mBarChart.getData().size() == 0) {
                        chartGraphLayout.setVisibility(View.GONE);
                    }
                    // Both arrows stay hidden until onGraphLoaded checks for overflow and shows
                    // prev if needed.
                    prevButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                    scrollView.refreshDrawableState();
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        };
        // Runs on the thread-pool executor rather than AsyncTask's default serial one, so it does
        // not wait behind other tasks started with execute().
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Offline mode returns at once. With a network it asks the server for personal stats; without
     * one it rebuilds the same view from the JSON cached under "userPersonalStats". Both data
     * paths hide the progress dialog when they finish.
     */
    private void getMoreInfo() throws Exception {
        Log.d(getClass().getSimpleName(), getClass().getSimpleName() + "getStatsInfo");
        if (AppUtils.isOfflineModeEnabled(getContext())) {
            offlineRelativeLayout.setVisibility(View.VISIBLE);
            shareLayout.setVisibility(View.GONE);
            currentlyOnlinePeapleLayout.setVisibility(View.GONE);
            return;
        }
        shareLayout.setVisibility(View.VISIBLE);
        if (AppUtils.isConnectingToNetwork(getActivity(), false)) {
            PhaseManager.getInstance().getPersonalStats(getActivity(), new ResponseListener() {
                @Override
                public void onResponseSucceed(Object responseObject) {
                    try {
                        responseData = (Map<String, Object>) responseObject;
                        // An empty map means there are no personal stats, so both info panels are
                        // hidden and the dialog is closed.
                        if (responseData.isEmpty()) {
                            rateLayout.setVisibility(View.GONE);
                            moreInfoLayout.setVisibility(View.GONE);
                            ((AppTabs) getActivity()).hideProgressDialog();
                        } else {
                            // The values are unboxed from the map. A missing or differently typed
                            // key throws, and the catch below hides both panels.
                            long last30DaysSeconds = (Long) responseData.get("last_30_days");
                            long totalSeconds = (Long) responseData.get("total");
                            int listenedSessionIn30Days = 0;
                            int listnedSessionCount = 0;
                            List<ListenedSession> sessionList = (List<ListenedSession>) responseData.get("sessions");
                            // Cutoff is 30 days before now. A session parsed from "yyyy-MM-dd
                            // HH:mm:ss" counts only when it is strictly later, so one from 29 days
                            // ago counts and one from 31 days ago does not.
                            DateTime minus30DaysDate = new DateTime().minusDays(30);
                            if (sessionList != null) {
                                listnedSessionCount = ((List<ListenedSession>) responseData.get("sessions")).size();
                                for (ListenedSession serverSession : sessionList) {
                                    DateTime dt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(serverSession.getDate());
                                    if (dt.getMillis() > minus30DaysDate.getMillis()) {
                                        listenedSessionIn30Days++;
                                    }
                                }
                            }
                            // Offline sessions stored locally are added on top of the server count
                            // for the same window.
                            numberOfListenedSessionsIn30Days.setText(String.valueOf(listenedSessionIn30Days + SQLDataSourceHelper.getInstance(getActivity()).findOfflineSessionsIn30Days().size()));
                            numberOfListenedSessionsIn30Days.setVisibility(View.VISIBLE);
                            // Server seconds plus local offline durations. For example, 5400 + 600
                            // = 6000 seconds, which tableTime shows as 1 hour and 40 minutes.
                            totalTimeMediating.setText(tableTime(totalSeconds + timeOfOfflineListenedSession()));
                            totalTimeMediating.setVisibility(View.VISIBLE);
                            lasy30DaysMediatingTime.setText(tableTime(last30DaysSeconds + timeOfOfflineListenedSessionInLast30Days()));
                            lasy30DaysMediatingTime.setVisibility(View.VISIBLE);
                            totalNumberOfListenedSessions.setText(String.valueOf(listnedSessionCount + SQLDataSourceHelper.getInstance(getActivity()).findOfflineSessions().size()));
                            totalNumberOfListenedSessions.setVisibility(View.VISIBLE);
                            Level currentLevel = new Level();
                            currentLevel = (Level) responseData.get("current_level");
                            curLevelDescription.setText(currentLevel.getDescription());
                            curLevelDescription.setVisibility(View.VISIBLE);
                            // The icon is downloaded only when the image view has no drawable yet.
                            // Otherwise the existing image is shown again and the spinner is left
                            // as is.
                            if (currentLevel.getIcon() != null) {
                                placeHolderProgress.setVisibility(View.VISIBLE);
                                curLevelIcon.setVisibility(View.INVISIBLE);
                                if (curLevelIcon.getDrawable() == null) {
                                    new DownloadImageTask(curLevelIcon).execute(currentLevel.getIcon());
                                } else {
                                    curLevelIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                placeHolderProgress.setVisibility(View.INVISIBLE);
                                curLevelIcon.setVisibility(View.INVISIBLE);
                            }
                            curLevelTitle.setText(getString(R.string.STATS_SCREEN_CURRENT_LEVEL_TITLE) + " " + currentLevel.getName());
                            long minimumTimeToNextLevel = (long) responseData.get("minimum_time_to_next_level");
                            int minimumDaysToNextLevel = (int) responseData.get("minimum_days_to_next_level");
                            // time returns an empty string below 60 seconds, so a remaining time
                            // under a minute hides the whole time row.
                            if (time(minimumTimeToNextLevel).equals("")) {
                                nextLevelTime.setVisibility(View.GONE);
                                nextLevelTimeIcon.setVisibility(View.GONE);
                                nextLevelTimeSeprator.setVisibility(View.GONE);
                            } else {
                                nextLevelTime.setText(getString(R.string.STATS_SCREEN_NEXT_LEV_STILL_TIME) + " " + time(minimumTimeToNextLevel) + " " + getString(R.string.STATS_SCREEN_NEXT_LEV_TIME));
                                nextLevelTime.setVisibility(View.VISIBLE);
                                nextLevelTimeIcon.setVisibility(View.VISIBLE);
                                nextLevelTimeSeprator.setVisibility(View.VISIBLE);
                            }
                            // Zero or negative days hide the days row.
                            if (minimumDaysToNextLevel > 0) {
                                nextLevelSessions.setText(getString(R.string.STATS_SCREEN_NEXT_LEV_STILL_DAY) + " " + minimumDaysToNextLevel + " " + getString(R.string.STATS_SCREEN_DAYS) + " " + getString(R.string.STATS_SCREEN_NEXT_LEV_TIME));
                                nextLevelSessions.setVisibility(View.VISIBLE);
                                nextLevelSessionIcon.setVisibility(View.VISIBLE);
                            } else {
                                nextLevelSessions.setVisibility(View.GONE);
                                nextLevelSessionIcon.setVisibility(View.GONE);
                            }
                            // The next-level title shows only when at least one of the two rows
                            // above is visible.
                            if (nextLevelSessions.getVisibility() == View.VISIBLE || nextLevelTime.getVisibility() == View.VISIBLE) {
                                nextLevelTitle.setVisibility(View.VISIBLE);
                            } else {
                                nextLevelTitle.setVisibility(View.GONE);
                            }
                            ((AppTabs) getActivity()).hideProgressDialog();
                            rateLayout.setVisibility(View.VISIBLE);
                            moreInfoLayout.setVisibility(View.VISIBLE);
                            scrollView.refreshDrawableState();
                            // The offline branch of this method reads this key back as a JSON
                            // string.
                            AppUtils.save(getActivity(), "userPersonalStats", responseData);
                        }
                    } catch (Exception e) {
                        try {
                            ((AppTabs) getActivity()).hideProgressDialog();
                            rateLayout.setVisibility(View.GONE);
                            moreInfoLayout.setVisibility(View.GONE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        AppUtils.logHandledException(e);
                    }
                }

                @Override
                public void onResponseFailure(Exception exception) {
                    try {
                        ((AppTabs) getActivity()).hideProgressDialog();
                        rateLayout.setVisibility(View.GONE);
                        moreInfoLayout.setVisibility(View.GONE);
                        // Restored instances get no error dialog until onHiddenChanged clears the
                        // flag.
                        if (!isSavedInstance) {
                            UIHelper.showErrorDialog(getActivity());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                // A missing or empty cache hides both panels. Each getLong, getString or
                // getJSONObject throws on a missing key, and the catch then hides the panels too.
                String userStats = AppUtils.getStringValueFromDefaultSharedPreferences(getActivity(), "userPersonalStats");
                if (userStats != null && !userStats.equals("")) {
                    JSONObject baseObject = new JSONObject(userStats);
                    long last30DaysSeconds = baseObject.getLong("last_30_days");
                    long totalSeconds = baseObject.getLong("total");
                    Level currentLevel = new Level();
                    JSONObject mLevel;
                    mLevel = baseObject.getJSONObject("current_level");
                    currentLevel.setName(mLevel.getString("name"));
                    currentLevel.setDescription(mLevel.getString("description"));
                    currentLevel.setIcon(mLevel.getString("icon"));
                    Level nextLevel = new Level();
                    mLevel = baseObject.getJSONObject("next_level");
                    nextLevel.setName(mLevel.getString("name"));
                    nextLevel.setDescription(mLevel.getString("description"));
                    nextLevel.setIcon(mLevel.getString("icon"));
                    long minimumTimeToNextLevel = baseObject.getLong("minimum_time_to_next_level");
                    int minimumDaysToNextLevel = baseObject.getInt("minimum_days_to_next_level");
                    int listenedSessionIn30Days = 0;
                    int listnedSessionCount = 0;
                    DateTime minus30DaysDate = new DateTime().minusDays(30);
                    // "sessions" is optional in the cache; without it, both session counts come
                    // only from local offline sessions.
                    if (baseObject.has("sessions")) {
                        JSONArray allSessions = baseObject.getJSONArray("sessions");
                        List<ListenedSession> serverSessions = new ArrayList<>();
                        for (int i = 0; i < allSessions.length(); i++) {
                            JSONObject session = allSessions.getJSONObject(i);
                            ListenedSession serverSession = new ListenedSession();
                            serverSession.setDate(session.getString("date"));
                            serverSession.setPhase(session.getString("phase"));
                            serverSession.setSession(session.getString("session"));
                            serverSession.setDuration(session.getString("duration"));
                            serverSessions.add(serverSession);
                        }
                        listnedSessionCount = serverSessions.size();
                        for (ListenedSession serverSession : serverSessions) {
                            DateTime dt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(serverSession.getDate());
                            if (dt.getMillis() > minus30DaysDate.getMillis()) {
                                listenedSessionIn30Days++;
                            }
                        }
                    }
                    numberOfListenedSessionsIn30Days.setText(String.valueOf(listenedSessionIn30Days + SQLDataSourceHelper.getInstance(getActivity()).findOfflineSessionsIn30Days().size()));
                    numberOfListenedSessionsIn30Days.setVisibility(View.VISIBLE);
                    totalTimeMediating.setText(tableTime(totalSeconds + timeOfOfflineListenedSession()));
                    totalTimeMediating.setVisibility(View.VISIBLE);
                    lasy30DaysMediatingTime.setText(tableTime(last30DaysSeconds + timeOfOfflineListenedSessionInLast30Days()));
                    lasy30DaysMediatingTime.setVisibility(View.VISIBLE);
                    totalNumberOfListenedSessions.setText(String.valueOf(listnedSessionCount + SQLDataSourceHelper.getInstance(getActivity()).findOfflineSessions().size()));
                    totalNumberOfListenedSessions.setVisibility(View.VISIBLE);
                    curLevelDescription.setText(currentLevel.getDescription());
                    curLevelDescription.setVisibility(View.VISIBLE);
                    // No icon download happens without a network, so the level icon stays hidden.
                    curLevelIcon.setVisibility(View.INVISIBLE);
                    curLevelTitle.setText(getString(R.string.STATS_SCREEN_CURRENT_LEVEL_TITLE) + " " + currentLevel.getName());
                    if (time(minimumTimeToNextLevel).equals("")) {
                        nextLevelTime.setVisibility(View.GONE);
                        nextLevelTimeIcon.setVisibility(View.GONE);
                        nextLevelTimeSeprator.setVisibility(View.GONE);
                    } else {
                        nextLevelTime.setText(getString(R.string.STATS_SCREEN_NEXT_LEV_STILL_TIME) + " " + time(minimumTimeToNextLevel) + " " + getString(R.string.STATS_SCREEN_NEXT_LEV_TIME));
                        nextLevelTime.setVisibility(View.VISIBLE);
                        nextLevelTimeIcon.setVisibility(View.VISIBLE);
                        nextLevelTimeSeprator.setVisibility(View.VISIBLE);
                    }
                    if (minimumDaysToNextLevel > 0) {
                        nextLevelSessions.setText(getString(R.string.STATS_SCREEN_NEXT_LEV_STILL_DAY) + " " + minimumDaysToNextLevel + " " + getString(R.string.STATS_SCREEN_DAYS) + " " + getString(R.string.STATS_SCREEN_NEXT_LEV_TIME));
                        nextLevelSessions.setVisibility(View.VISIBLE);
                        nextLevelSessionIcon.setVisibility(View.VISIBLE);
                    } else {
                        nextLevelSessions.setVisibility(View.GONE);
                        nextLevelSessionIcon.setVisibility(View.GONE);
                    }
                    if (nextLevelSessions.getVisibility() == View.VISIBLE || nextLevelTime.getVisibility() == View.VISIBLE) {
                        nextLevelTitle.setVisibility(View.VISIBLE);
                    } else {
                        nextLevelTitle.setVisibility(View.GONE);
                    }
                    scrollView.refreshDrawableState();
                } else {
                    rateLayout.setVisibility(View.GONE);
                    moreInfoLayout.setVisibility(View.GONE);
                }
                ((AppTabs) getActivity()).hideProgressDialog();
            } catch (Exception e) {
                ((AppTabs) getActivity()).hideProgressDialog();
                rateLayout.setVisibility(View.GONE);
                moreInfoLayout.setVisibility(View.GONE);
                AppUtils.logHandledException(e);
            }
        }
    }

    /**
     * Draws an opaque rounded rectangle with a 12 px radius on a transparent ARGB_8888 canvas,
     * then draws the bitmap with SRC_IN so only pixels inside the rectangle are kept. A null input
     * throws inside the try and yields null.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = 12;

            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return output;
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
        return null;
    }

    /**
     * Listener registration is paired with onStart: registered there and removed here, so events
     * arrive only while the fragment is started.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            hideBarLegend();
            twitterEventObserver.unregisterListeners();
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            twitterEventObserver.registerListeners(getActivity());
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Only resets each bar's label flag; callers that need an immediate redraw must invalidate the
     * chart themselves.
     */
    private void hideBarLegend() {
        try {
            for (BaseModel baseModel : mBarChart.getData()) {
                baseModel.setShowLabel(false);
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Converts the given time in seconds
     * to a text with hours and minutes.
     */
    private String time(long timeRemain) {
        String timeTxt = "";
        try {
            int hours = 0;
            if (timeRemain >= 3600)
                hours = (int) (timeRemain / 3600);
            int mins = 0;
            if (timeRemain >= 60)
                mins = (int) (timeRemain / 60 - hours * 60);

            if (hours != 0)
                timeTxt = Integer.toString(hours) + " " + getString(R.string.STATS_SCREEN_HOURS) + " ";

            if (mins != 0) {
                if (hours != 0)
                {
                    timeTxt += getString(R.string.STATS_SCREEN_AND);
                }
                // The hour part (if any) is wrapped in spaces and the minutes are appended; the
                // exact spacing comes from this concatenation.
                timeTxt = " " + timeTxt + " " + Integer.toString(mins) + " " + getString(R.string.STATS_SCREEN_MINIUTES) + " ";

            }
            if (timeTxt.isEmpty())
                return "";
        } catch (Exception e) {
            AppUtils.logHandledException(e);
            return "";
        }
        return timeTxt;
    }

    /**
     * Converts the given time in seconds
     * to a short hours/minutes text.
     */
    private String tableTime(long timeRemain) {
        String timeTxt = "";
        try {
            int hours = 0;
            if (timeRemain >= 3600)
                hours = (int) (timeRemain / 3600);
            int mins = 0;
            if (timeRemain >= 60)
                mins = (int) (timeRemain / 60 - hours * 60);
            timeTxt = hours + " " + getString(R.string.STATS_SCREEN_H) + " " + mins + " " + getString(R.string.STATS_SCREEN_M);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
            return "";
        }
        return timeTxt;
    }

    /**
     * Sums the duration strings of all offline sessions as whole numbers; callers add the result
     * to server seconds. One non-numeric or null duration makes the whole total 0, because the
     * catch is outside the loop.
     */
    private int timeOfOfflineListenedSession() throws Exception {
        try {
            List<Session> allSessions = SQLDataSourceHelper.getInstance(getActivity()).findOfflineSessions();
            int totalDuration = 0;
            for (Session s : allSessions) {
                totalDuration += Integer.parseInt(s.getDuration());
            }
            return totalDuration;
        }catch (NumberFormatException e)
        {
            AppUtils.logHandledException(e);
            return 0;
        }
    }

    /**
     * Same sum over the last-30-days offline sessions, but without a catch. A bad duration throws
     * to getMoreInfo, whose catch hides both info panels.
     */
    private int timeOfOfflineListenedSessionInLast30Days() throws Exception {
        List<Session> offlineSessions = SQLDataSourceHelper.getInstance(getActivity()).findOfflineSessionsIn30Days();
        int duration = 0;
        for (Session s : offlineSessions) {
            duration += Integer.parseInt(s.getDuration());
        }
        return duration;
    }

    /**
     * The toolbar is rebuilt only when this fragment is on top, so a hidden fragment does not
     * overwrite another screen's toolbar.
     */
    private void setToolbarStatsScreen() throws Exception {
        if (isMeTheTop(this)) {
            tbm.restAllItems();
            tbm.addScreenNameCapitalized(R.string.stats_str);
            tbm.addInfoButton(R.string.STATS_SCREEN_INFO_TEXT);
            tbm.addLanguageButton(this, getFragmentManager());
            tbm.addAccountButton(this, getFragmentManager());
        }
    }


    /**
     * A non-static inner class, so it reloads through this fragment's own fields. It only runs
     * while registered, between onViewCreated and onDestroyView.
     */
    public class StatsBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // An intent with no action throws here, and the exception is logged.
                if (intent.getAction().equals(UPDATE_STATS_FRAGMENT_INTENT_FILTER)) {
                    getServerStats();
                }
            } catch (Exception e) {
                AppUtils.logHandledException(e);
            }
        }
    }

    /**
     * Downloads one image URL in the background and puts a rounded copy into the given view,
     * hiding the shared placeholder spinner when done.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            try {
                String urldisplay = urls[0];
                Bitmap icon = null;
                // try-with-resources closes the stream whether decoding works or not. A connection
                // or decode failure leaves icon null.
                try (InputStream in = new URL(urldisplay).openStream()) {
                    icon = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    AppUtils.logHandledException(e);
                }
                return icon;
            } catch (Exception e) {
                AppUtils.logHandledException(e);
            }
            return null;
        }

        protected void onPostExecute(Bitmap result) {
            try {
                // A null download makes getRoundedCornerBitmap return null, so the view keeps its
                // current state and only the spinner is hidden.
                Bitmap curlLevel = StatsFragment.this.getRoundedCornerBitmap(result);
                if (curlLevel != null) {
                    bmImage.setImageBitmap(curlLevel);
                    bmImage.setVisibility(View.VISIBLE);
                }
                placeHolderProgress.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                AppUtils.logHandledException(e);
            }
        }
    }
}
