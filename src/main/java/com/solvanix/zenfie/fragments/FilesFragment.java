/*
 * Shows the user's downloadable content as a list of groups, then a list of phases with a details
 * panel for the chosen phase. Groups and phases are read from the SQL helper and the cache
 * manager. Each time a phase is chosen or a purchase, restore, download or cache clear reports
 * back, adjustPhaseDetailsView decides which panel to show: offline, locked with buy and
 * subscribe, download progress, resume, clear cache or plain download. A content-change listener
 * registered with the fragment manager sets haveNewContent and reciveNewContent;
 * completeNewContent reloads the lists at once when the fragment is on top, and otherwise onResume
 * or onHiddenChanged reloads them later. The toolbar and slide menu are rebuilt to match whichever
 * pane is visible.
 */
package com.solvanix.zenfie.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.adapter.GroupsAdapter;
import com.solvanix.zenfie.adapter.PhasesListAdapter;
import com.solvanix.zenfie.application.ZenfieApplication;
import com.solvanix.zenfie.business.AppsflyerEvent;
import com.solvanix.zenfie.business.PhaseDownloadManager;
import com.solvanix.zenfie.business.PhaseDownloadStatusListener;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.business.QueryInBillingProductsFinishedListener;
import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.business.TrackingManager;
import com.solvanix.zenfie.client.ClientManager;
import com.solvanix.zenfie.client.sql.CacheDataManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.CheckNewContentListener;
import com.solvanix.zenfie.listener.ClearCacheListener;
import com.solvanix.zenfie.listener.PurchaseListener;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.listener.SelectPhaseListener;
import com.solvanix.zenfie.listener.SlideMenuListener;
import com.solvanix.zenfie.listener.ToolBarButtonListener;
import com.solvanix.zenfie.model.Group;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements SlideMenuListener so a group picked in the side drawer switches the phase list
 * through onDrawerViewItemClicked.
 */
public class FilesFragment extends CustomFragment implements SlideMenuListener {
    /**
     * Group whose phases are listed; while null, getPhases and reloadFilesList read every phase
     * from the cache instead of one group's.
     */
    private Group currentGroup;
    /**
     * Phase shown in the details panel; adjustPhaseDetailsView returns early for any phase whose
     * id differs from this one.
     */
    private Phase selectedPhase;
    /**
     * List behind the phases adapter; the adapter's SelectPhaseListener indexes into it, so
     * reloadFilesList and refreshListView replace it together with the adapter's data.
     */
    private List<Phase> phases = new ArrayList<>();
    public GroupsAdapter groupAdapter;
    private PhasesListAdapter phasesListAdapter;
    private TextView selectedPhaseDetailsTextView;
    private ScrollView detailContentLayout;
    private ImageView arrowImgView;
    /**
     * Used only as the key of the dimensions map sent with the downloading-files tracking event.
     */
    private String DOWNLOADING_FILES = "DownLoading files";
    /**
     * Stays -1 until a group is chosen, and is passed to the slide menu as its selected row.
     */
    private int selectedGroupIndex = -1;
    /**
     * First visible row of the phases list, kept current by the scroll listener and used to turn
     * an adapter position into a visible child index.
     */
    private int firstVisiblePhase = 0;

    private RelativeLayout contentLayout;
    private RelativeLayout subscribeLayout;
    private TextView subscribePriceText;
    private RelativeLayout parentGroupListView;
    private ListView groupsListView;
    private LinearLayout filesParentLayout;

    private TextView subscribeTxtView;
    private ImageView lockImg;
    private Button buyBtn;
    private Button restoreBtn;
    private ImageButton infoRestoreBtn;
    private Button resumeBtn;
    private TextView resumeCountFilesTextView;
    private Button downloadBtn;
    private ListView phasesListView;
    private ProgressBar progressView;
    private TextView progressTextView;
    private Button clearCacheBtn;
    private TextView clearFilesTextView;
    private Button offlineButton;
    private TextView offlineTextView;
    private RelativeLayout offlineLayout;
    private TextView downloadingTitle;

    private RelativeLayout subscriptionLayout;
    private RelativeLayout resumeLayout;
    private RelativeLayout downloadLayout;
    private RelativeLayout clearCacheLayout;
    private LinearLayout progressLayout;
    /**
     * Root of the inflated layout; show, hide and adjustSubscriptionButtonText look up child views
     * on it, so it must be set before they run.
     */
    private View returnView;
    private ToolbarManager tbm;
    /**
     * True when a content change arrived while the fragment was not on top, so onResume or
     * onHiddenChanged must still apply it.
     */
    private boolean reciveNewContent = false;
    /**
     * Public and static, so one value is shared by every instance; onHiddenChanged reads it to
     * reset the download panel and then sets it back to false.
     */
    public static boolean accountChanged;
    /**
     * Starts true so the first completeNewContent call reloads the lists.
     */
    private boolean haveNewContent = true;
    /**
     * Set when the fragment is rebuilt from saved state; it lets completeNewContent reload even
     * when the fragment is not on top, and stops loadLayout from showing the error dialog.
     */
    private boolean isSavedInstance = false;
    /**
     * Starts true and is false only between onCreateView and onDestroyView; the download failure
     * callbacks check it before touching views.
     */
    private boolean viewDestroyed = true;
    /**
     * Receives content-change notices from the fragment manager; registered in onCreateView and
     * removed in onDestroyView.
     */
    CheckNewContentListener checkNewContentListener = new CheckNewContentListener() {
        @Override
        public void notifyDataChanged(boolean modifed) {
            try {
                // Skips a notice only when a change is already pending (both flags true) and this
                // notice reports no change, so a pending reload is not cancelled. Example:
                // haveNewContent=true, reciveNewContent=true, modifed=false is ignored;
                // haveNewContent=true, reciveNewContent=false, modifed=false goes on.
                if ((!haveNewContent || !reciveNewContent || modifed))
                {
                    // After this, haveNewContent records only whether the latest notice reported a
                    // change; with false, completeNewContent just hides the progress dialog and
                    // clears both flags.
                    haveNewContent = modifed;
                    // Reloads at once only when the app is in the foreground and this fragment is
                    // on top; otherwise the work is deferred to onResume or onHiddenChanged.
                    if (ZenfieApplication.isApplicationActive() && isMeTheTop(FilesFragment.this)) {
                        completeNewContent();
                    }
                    else
                    {    reciveNewContent = true;
                    }
                }
            }
            catch (Exception e)
            {
                AppUtils.logHandledException(e);
            }
        }
    };
    /**
     * Groups that have phases; loadLayout drops the others, so drawer indexes in
     * onDrawerViewItemClicked refer to this filtered list.
     */
    List<Group> listGroup = new ArrayList<>() ;
    
    /**
     * Registers the content listener, restores the tab index from saved state, sets the groups
     * toolbar and inflates the UI. If anything throws, it logs the error and returns the
     * superclass view instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle instance) {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> onCreateView");
        try
        {
            tbm=ToolbarManager.getInstance();
            viewDestroyed = false;
            // Must stay paired with the removal in onDestroyView, or the manager would keep
            // notifying a fragment whose views are gone.
            ZenfieFragmentManager.getInstance().addContentChangedListener(checkNewContentListener);
             // After a restore, the child fragments are cleared and both content flags are forced
             // to true, so the next completeNewContent or onHiddenChanged reloads the lists from
             // storage.
             if(instance!=null)
            {
                if(instance.containsKey("TabIndex"))
                    tabIndex = instance.getInt("TabIndex");
                clearChiledFragments();
                haveNewContent = true;
                reciveNewContent = true;
                isSavedInstance = true;
            }
            setToolbarGroupsScreen();
            return inflateUI(inflater, container, instance);
        }catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
        return super.onCreateView(inflater, container, instance);
        
    }

    /**
     * Unregisters the content listener and marks the view as destroyed before the superclass tears
     * the views down, so late download callbacks skip their UI updates.
     */
    @Override
    public void onDestroyView() {
        try {
            ZenfieFragmentManager.getInstance().removeContentChangedListener(checkNewContentListener);
            viewDestroyed = true;
            super.onDestroyView();
        } catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }

    }

    /**
     * Applies a pending content change. With new content it reloads whichever pane is visible, but
     * only when on top or restored from saved state; with no new content and on top it only hides
     * the progress dialog. Both flags are cleared only on the paths that act, so a skipped call
     * leaves the change pending.
     */
    private void completeNewContent()
    {
        try {
            if(haveNewContent)
            {
            if (isMeTheTop(this) || isSavedInstance)
            {
                ((AppTabs)getActivity()).hideProgressDialog();
                // When the phases pane is showing, only the phase list is reloaded; otherwise
                // loadLayout re-reads groups from the database and picks a pane again.
                if(filesParentLayout.getVisibility()==View.VISIBLE)
                    displayPhasesList();
                else
                    loadLayout();
                
                    reciveNewContent = false;
                    haveNewContent = false;
            }
        }
        else if (isMeTheTop(this))
        {
            ((AppTabs)getActivity()).hideProgressDialog();
            reciveNewContent = false;
            haveNewContent = false;
        }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }

    /**
     * Content that arrived while the fragment was in the background is applied here, after the
     * superclass has resumed.
     */
    public void onResume() {

        try {
            Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  ======>>>>>> onResume ");
            super.onResume();
            if (reciveNewContent)
            {
                completeNewContent();
            }
        } catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
       
    }
  
    /**
     * Besides the superclass behaviour, it shows the top bar that hide makes invisible; both
     * depend on returnView being inflated.
     */
    public void show() {
        try {
            super.show();
            returnView.findViewById(R.id.top_bar_layout).setVisibility(View.VISIBLE);
        } catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
       
    }
   
    public void hide() {
        try {
            super.hide();
            returnView.findViewById(R.id.top_bar_layout).setVisibility(View.INVISIBLE);
        } catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
        
    }
   
    /**
     * Binds every view and click listener, then fills the screen. inflateGroupsLayout must run
     * before loadLayout, because loadLayout switches visibility on the two pane layouts that it
     * looks up. checkForHideShowStats runs after the try block, so it runs even if binding failed
     * part way.
     */
    private View inflateUI(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) throws Exception 
    {
        try {
            returnView =  inflater.inflate(R.layout.activity_files, container, false);
            contentLayout = (RelativeLayout) returnView.findViewById(R.id.content_layout);
            phasesListView =  (ListView) returnView.findViewById(R.id.phases_list_view);
            // Only onScroll matters: it keeps firstVisiblePhase current for the arrow positioning
            // in the phase selection listener.
            phasesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    firstVisiblePhase = firstVisibleItem;
                }
            });
            selectedPhaseDetailsTextView = (TextView) returnView.findViewById(R.id.selected_phase_details_txt_view);
            // Lets long phase descriptions scroll inside the text view.
            selectedPhaseDetailsTextView.setMovementMethod(new ScrollingMovementMethod());
            selectedPhaseDetailsTextView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            offlineLayout = (RelativeLayout) returnView.findViewById(R.id.offline_Layout);
            offlineButton= (Button) returnView.findViewById(R.id.switch_offline_button);
            offlineTextView = (TextView) returnView.findViewById(R.id.offline_text_view);
            // Opens the offline fragment on top of this one.
            offlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ZenfieFragmentManager.getInstance().displayFragment(FilesFragment.this, OfflineFragment.class, null);
                    } catch (Exception e)
                    {
                        AppUtils.logHandledException(e);
                    }
                }
            });
            subscriptionLayout = (RelativeLayout) returnView.findViewById(R.id.subscription_layout);
            subscribeTxtView = (TextView) returnView.findViewById(R.id.subscription_txt_view);
            downloadingTitle = (TextView) returnView.findViewById(R.id.downloading_text_view);
            lockImg = (ImageView) returnView.findViewById(R.id.phase_content_img_lock);
            buyBtn = (Button) returnView.findViewById(R.id.buy_btn);
            // Buys the selected phase by its in-app id, only when a network is available and a
            // phase is selected.
            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                            if (AppUtils.isConnectingToNetwork(getActivity(),true) && selectedPhase!=null) {
                                TrackingManager.getInstance().logTrackEvent(AppsflyerEvent.EVENT_CLICK_BUY, getActivity(), null);
                                SubscriptionManager.getInstance().purshaseItem(getActivity(), false,
                                        selectedPhase.getIapId(), new PurchaseListener() {
                                            // Runs when a purchase flow ends, whatever its result,
                                            // so the list and details pick up the new lock state.
                                            @Override
                                            public void onPurshaseFinished() {
                                                refreshListView();
                                                adjustPhaseDetailsView(selectedPhase);
                                            }

                                            // Only a successful purchase sends the
                                            // buy-and-complete tracking event; the refresh is left
                                            // to onPurshaseFinished.
                                            @Override
                                            public void onPurshaseFinishedSuccessful() {
                                                TrackingManager.getInstance().logTrackEvent(AppsflyerEvent.EVENT_CLICK_BUY_AND_COMPLETE, getActivity(), null);
                                                
                                            }
                                        });
                            }
                    } catch (Exception e)
                    {
                        AppUtils.logHandledException(e);
                    }
                }
            });
            
            subscribeLayout = (RelativeLayout) returnView.findViewById(R.id.subscribe_btn_layout);
            subscribePriceText = (TextView) returnView.findViewById(R.id.files_screen_subscription_price);
            // The subscribe entry is hidden unless the "show_subscription_page" preference is true.
            // Its click listener is still registered.
            boolean showSubscription =  Boolean.TRUE.equals(AppUtils.getValueFromDefaultSharedPreferences(getContext(), "show_subscription_page", Boolean.class));
            if(!showSubscription)
            subscribeLayout.setVisibility(View.GONE);

            // The listener is set even while the layout is hidden, and it opens the subscription
            // fragment.
            subscribeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ZenfieFragmentManager.getInstance().displayFragment(FilesFragment.this, SubscriptionFragment.class, null);
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });
           
            restoreBtn = (Button)  returnView.findViewById(R.id.restore_btn);
            // Restores purchases by querying billing products for every phase in the database,
            // behind a progress dialog. Both the finished and failed callbacks hide the dialog,
            // refresh the details and list when a phase is selected, and show a toast.
            restoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (AppUtils.isConnectingToNetwork(getActivity(),true) && selectedPhase!=null) {
                            ((AppTabs) getActivity()).showProgressDialog(getActivity().getString(R.string.restore_str));
                            SubscriptionManager.getInstance().retrieveInAppBillingProducts(getActivity(), new QueryInBillingProductsFinishedListener() {
                                @Override
                                public void onQueryInBillingProductsFinished(Boolean success) {
                                    try {
                                        ((AppTabs) getActivity()).hideProgressDialog();
                                        if (selectedPhase != null) {
                                            adjustPhaseDetailsView(selectedPhase);
                                            phasesListAdapter.notifyDataSetChanged();
                                        }
                                        // The message depends on the success flag; a finished
                                        // query with false shows the same failure text as the
                                        // failed callback.
                                        Toast.makeText(getActivity(), (success) ? getActivity().getString(R.string.RESTORE_SUCCESS_MESSAGE) : getActivity().getString(R.string.RESTORE_FAILIER_MESSAGE), Toast.LENGTH_LONG).show();
                                    } catch (Exception e)
                                    {
                                        AppUtils.logHandledException(e);
                                    }
                                }

                                @Override
                                public void onQueryInBillingProductsFailed() {
                                    try {
                                        ((AppTabs) getActivity()).hideProgressDialog();
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.RESTORE_FAILIER_MESSAGE), Toast.LENGTH_LONG).show();
                                        if (selectedPhase != null) {
                                            adjustPhaseDetailsView(selectedPhase);
                                            phasesListAdapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e)
                                    {
                                        AppUtils.logHandledException(e);
                                    }
                                }
                            },SQLDataSourceHelper.getInstance(getActivity()).findAllPhases());
                        }
                    } catch (Exception e)
                    {
                        AppUtils.logHandledException(e);
                    }
                }
            });
            
            // Shows the restore explanation anchored to the tapped icon.
            infoRestoreBtn = (ImageButton) returnView.findViewById(R.id.restor_info_img);
            infoRestoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        UIHelper.showRestoreInfoDialog(getActivity(), v, getActivity().getResources().getString(R.string.RESTORE_INFO_TEXT));
                    }   catch (Exception e)
                    {
                        AppUtils.logHandledException(e);
                    }
                }
            });
            resumeLayout = (RelativeLayout) returnView.findViewById(R.id.resume_layout);
            resumeCountFilesTextView = (TextView) returnView.findViewById(R.id.files_count_text_view);
            resumeBtn = (Button) returnView.findViewById(R.id.resume_btn);
            downloadLayout = (RelativeLayout) returnView.findViewById(R.id.download_Layout);
            downloadBtn = (Button) returnView.findViewById(R.id.download_btn);
            downloadBtn.setVisibility(View.VISIBLE);
            progressLayout = (LinearLayout) returnView.findViewById(R.id.progress_layout);
            progressView = (ProgressBar) returnView.findViewById(R.id.progress_view);
            progressTextView = (TextView) returnView.findViewById(R.id.progress_count_files_text_view);
            clearCacheLayout = (RelativeLayout) returnView.findViewById(R.id.clear_cache_layout);
            clearFilesTextView = (TextView) returnView.findViewById(R.id.clear_files_text_view);
            clearCacheBtn = (Button)  returnView.findViewById(R.id.clear_cache_btn);
            detailContentLayout = (ScrollView) returnView.findViewById(R.id.details_scroll_view);
            arrowImgView = (ImageView) returnView.findViewById(R.id.arrow_img_view);
            // Shared with the posted runnable below, which sets the arrow's first position.
            final  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Posting waits until layout has run, so arrowImgView.getHeight() is measured. The
            // margin centres the arrow on the first row. Example: a row height of 80px and an
            // arrow of 21px give 40 - 10 = 30, since the arrow half uses integer division.
            arrowImgView.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        params.topMargin = (int) (((getActivity().getResources().getDimension(R.dimen.files_list_view_cell_height) / 2.0f) - (arrowImgView.getHeight() / 2)));
                        arrowImgView.setLayoutParams(params);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // Pane lookup must come first; the action listeners follow; loadLayout then picks the
            // pane and adjustTextStyle applies fonts last.
            inflateGroupsLayout();
            registerDownloadClearResumeActionsListeners();
            loadLayout();
            adjustTextStyle();
        }catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
        // Outside the try, so it runs even when binding above failed.
        checkForHideShowStats();
        
        return returnView;
    }

    /**
     * Shows the groups pane and hides the phases pane, building a new adapter over listGroup each
     * time with row 0 marked as the files selection.
     */
    private void displayGroupLayout() throws Exception {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> displayGroupLayout");
        parentGroupListView.setVisibility(View.VISIBLE);
        filesParentLayout.setVisibility(View.INVISIBLE);
        groupAdapter = new GroupsAdapter(getActivity(), listGroup);
        groupAdapter.setFilesSelectedIndex(0);
        groupAdapter.setForSessionScreen(false);
        groupsListView.setAdapter(groupAdapter);
        setToolbarGroupsScreen();
    }

    /**
     * Reloads groups from the database and drops each group whose phases fail the client check.
     * Then it shows the group list if any groups remain, otherwise the phase list if the database
     * has phases, otherwise an error dialog unless the fragment is restoring.
     */
    private void loadLayout() throws Exception {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> loadLayout");
        listGroup = SQLDataSourceHelper.getInstance(getActivity()).findAllGroups();
        for (int i = 0; i < listGroup.size(); i++) {
            Group group = listGroup.get(i);
            if(!ClientManager.getInstance().checkGroupPhases(group.getSlug(), getActivity()))
            {

                // Stepping i back after a removal keeps the next group from being skipped.
                // Example: with [A, B, C] and B removed at i=1, i becomes 0, and the loop's
                // increment brings it to 1, which now holds C.
                listGroup.remove(i);
                i--;
            }
        }
        if (listGroup.size()>0 )
        {
            displayGroupLayout();
        }
        else if (SQLDataSourceHelper.getInstance(getActivity()).getCountPhases() > 0)
        {
        
            // Reached with no usable groups; if currentGroup is still null, every cached phase is
            // listed.
            displayPhasesList();
        }
        else if(!isSavedInstance) {
            UIHelper.showErrorDialog(getActivity());
        }
    }

    /**
     * Slides the phases pane in from the right and hides the groups pane. With animation true it
     * first dims contentLayout to 0.78 alpha.
     */
    public void updateUIPhases(boolean animation) throws Exception {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> updateUIPhases");
        if (animation)
        {
            // View.setAlpha exists only from API level 11; older devices get the same alpha from a
            // zero-length AlphaAnimation that keeps its end state through setFillAfter.
            if (Build.VERSION.SDK_INT < 11)
            {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.78f, 0.78f);
                alphaAnimation.setDuration(0);
                alphaAnimation.setFillAfter(true);
                contentLayout.startAnimation(alphaAnimation);
            }
            else
            {
                contentLayout.setAlpha(0.78f);
            }
        }
        
        filesParentLayout.startAnimation(UIHelper.inFromRightAnimation());
        filesParentLayout.setVisibility(View.VISIBLE);
        parentGroupListView.setVisibility(View.INVISIBLE);
        setToolbarPhasesScreen();
    }

    /**
     * Looks up the two panes and hides both until loadLayout decides which one to show, then wires
     * the group list's item clicks.
     */
    private void inflateGroupsLayout() {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> inflateGroupsLayout");
        try {
            parentGroupListView = (RelativeLayout) returnView.findViewById(R.id.group_list_parent_layout);
            groupsListView = (ListView) returnView.findViewById(R.id.groups_list);
            filesParentLayout = (LinearLayout) returnView.findViewById(R.id.phases_layout);
            filesParentLayout.setVisibility(View.INVISIBLE);
            parentGroupListView.setVisibility(View.INVISIBLE);
            groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Picking a group sets it as current, rebuilds the phase list for it and
                        // slides the phases pane in. The position is also stored as
                        // AppTabs.filesLastItem.
                        Group selectedGroup = (Group) groupsListView.getItemAtPosition(position);
                        currentGroup = selectedGroup;
                        selectedGroupIndex = position;
                        reloadFilesList();
                        AppTabs.filesLastItem = position;
                        updateUIPhases(true);
                    }catch (Exception e)
                    {
                        AppUtils.logHandledException(e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Applies the shared button, short-text and long-text fonts to the screen's labels and
     * buttons.
     */
    private void adjustTextStyle() {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> adjustTextStyle");
        try {
            UIHelper.setButtonTitleTextFont(getActivity(),buyBtn);
            UIHelper.setButtonTitleTextFont(getActivity(),downloadBtn);
            UIHelper.setButtonTitleTextFont(getActivity(),subscribePriceText);
            UIHelper.setButtonTitleTextFont(getActivity(),clearCacheBtn);
            UIHelper.setButtonTitleTextFont(getActivity(),restoreBtn);
            UIHelper.setButtonTitleTextFont(getActivity(),resumeBtn);
            UIHelper.setButtonTitleTextFont(getActivity(), subscribeTxtView);
            UIHelper.setButtonTitleTextFont(getActivity(),offlineButton);

            UIHelper.setButtonTitleTextFont(getActivity(), (TextView) returnView.findViewById(R.id.files_screen_subscription_text_button));
            UIHelper.setButtonTitleTextFont(getActivity(), (TextView) returnView.findViewById(R.id.files_screen_subscription_second_line));

            UIHelper.setShortTextFont(getActivity(), offlineTextView);
            UIHelper.setLongtTextFont(getActivity(), selectedPhaseDetailsTextView);

            UIHelper.setShortTextFont(getActivity(), resumeCountFilesTextView);
            UIHelper.setShortTextFont(getActivity(), downloadingTitle);
            UIHelper.setShortTextFont(getActivity(), progressTextView);
        }
        catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
        
    }
  
    /**
     * Wires the download, clear-cache and resume buttons; the two download callbacks refresh the
     * list and details when each run ends.
     */
    private void registerDownloadClearResumeActionsListeners() {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> registerDownloadClearResumeActionsListeners");
        try {
            downloadBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Nothing happens without a network connection, without a selected phase,
                        // or when the subscription manager says the phase is locked.
                        if (AppUtils.isConnectingToNetwork(getActivity(), true)) {
                            if (selectedPhase == null || SubscriptionManager.getInstance().phaseShouldBeLocked(getActivity(), selectedPhase)) {
                                return;
                            }
                            Map<String, String> dimensions = new HashMap<String, String>();
                            // The tracking dimension is the event value, the phase marker and the
                            // phase id joined together.
                            dimensions.put(DOWNLOADING_FILES, AppsflyerEvent.EVENT_DOWNLOADING_FILES.getValue() + AppsflyerEvent.PHASE + selectedPhase.getId());
                            TrackingManager.getInstance().logTrackEvent(AppsflyerEvent.EVENT_DOWNLOADING_FILES, getActivity(), dimensions);
                            // The progress bar is shown before the first callback. Its maximum is
                            // the phase's file count and it starts at 1, matching the 1-of-N text.
                            // Example: 12 files give 1/12.
                            downloadBtn.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.VISIBLE);
                            int countAll = SQLDataSourceHelper.getInstance(getActivity()).getAllFilesCount(selectedPhase);
                            progressView.setMax(countAll);
                            progressView.setProgress(1);
                            String progressText = String.format(getActivity().getString(R.string.FILES_SCREEN_PROGRESS_FILES_COUNT_TITLE, "1", countAll));
                            progressTextView.setText(progressText);
                            PhaseDownloadManager.getInstance().start(getActivity(), selectedPhase, new PhaseDownloadStatusListener() {
                                @Override
                                public void onDownloadFailed(int statusCode, int ErrorCode, String errorDescription) {
                                    Log.d(PhaseDownloadManager.class.getName(), errorDescription);
                                    // Failure can arrive after the view is destroyed, so the list
                                    // and details are touched only while the view exists.
                                    if (!viewDestroyed) {
                                        refreshListView();
                                        adjustPhaseDetailsView(selectedPhase);
                                    }
                                }

                                // The phase passed back may no longer be the selected one;
                                // adjustPhaseDetailsView ignores it in that case, while
                                // refreshListView still updates the list.
                                @Override
                                public void onDownloadComplete(Session session, Phase phase) {
                                    try {
                                        refreshListView();
                                        adjustPhaseDetailsView(phase);
                                    } catch (Exception e)
                                    {
                                        AppUtils.logHandledException(e);
                                    }
                                }
                            });

                        }
                    } catch (Exception e)
                    {
                        AppUtils.logHandledException(e);
                    }

                }
            });
            // Clears the downloaded files of the selected phase. On completion the phase is
            // re-read from the database, so the details reflect its state after clearing; a
            // failure leaves the UI as it was.
            clearCacheBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        PhaseDownloadManager.getInstance().clearPhaseCache(getActivity(), selectedPhase.getId(), new ClearCacheListener() {
                            @Override
                            public void onClearCacheComplete() {
                                try {
                                    Phase onClearCachePhase = SQLDataSourceHelper.getInstance(getActivity()).findPhaseById(selectedPhase.getId());

                                    refreshListView();
                                    adjustPhaseDetailsView(onClearCachePhase);
                                }catch (Exception e)
                                {
                                    AppUtils.logHandledException(e);
                                }
                            }

                            @Override
                            public void onClearCacheFailed() {

                            }
                        });
                    } catch (Exception e)
                    {
                        AppUtils.logHandledException(e);
                    }
                }
            });
            // Uses the same guards as download, then shows progress from the counts already on
            // disk and resumes the selected phase's download.
            resumeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (AppUtils.isConnectingToNetwork(getActivity(),true)) {
                            if (selectedPhase == null || SubscriptionManager.getInstance().phaseShouldBeLocked(getActivity(), selectedPhase)) {
                                return;
                            }
                            showProgressView();
                            PhaseDownloadManager.getInstance().resume(getActivity(), selectedPhase, new PhaseDownloadStatusListener() {

                                @Override
                                public void onDownloadFailed(int statusCode, int ErrorCode, String errorDescription) {
                                    Log.d(PhaseDownloadManager.class.getName(), errorDescription);
                                    if (!viewDestroyed) {
                                        refreshListView();
                                        adjustPhaseDetailsView(selectedPhase);
                                    }
                                }

                                @Override
                                public void onDownloadComplete(Session session, Phase phase) {
                                    try {
                                        refreshListView();
                                        adjustPhaseDetailsView(phase);
                                    } catch (Exception e)
                                    {
                                        AppUtils.logHandledException(e);
                                    }
                                }

                            });

                        }
                    } catch (Exception e)
                    {
                        AppUtils.logHandledException(e);
                    }
                }
            });
        } catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Used when every file of the phase is downloaded. The clear-cache row sits inside the
     * download layout with the download button hidden, and its label shows downloaded over total
     * files.
     */
    private void showClearCacheView() {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> showClearCacheView");
        try {
            subscriptionLayout.setVisibility(View.GONE);
            resumeLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            clearCacheLayout.setVisibility(View.VISIBLE);
            downloadLayout.setVisibility(View.VISIBLE);
            downloadBtn.setVisibility(View.GONE);
            int countAll = SQLDataSourceHelper.getInstance(getActivity()).getAllFilesCount(selectedPhase);
            int downloadedCount = SQLDataSourceHelper.getInstance(getActivity()).getCountDownloadedSessionForPhase(selectedPhase, getActivity());
            String text = String.format(getActivity().getString(R.string.FILES_SCREEN_RESUMING_FILES_COUNT_TITLE, String.valueOf(downloadedCount), countAll));
            clearFilesTextView.setText(text);
        }
        catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }

    }
    
    /**
     * Re-reads the phases, finds the selected phase by id (position 0 if not found), replaces the
     * list, scrolls to it and rebinds selectedPhase to the fresh object. Example: a selected id at
     * position 2 of the new list selects position 2. selectedPhase must be set before this is
     * called.
     */
    public void refreshListView() {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> refreshListView");
        try {
            int index = 0;
            List<Phase> phases = getPhases();
            for (int i = 0; i < phases.size(); i++) {
                Phase p = phases.get(i);
                if (p.getId() == selectedPhase.getId())
                {
                    index = i;
                    break;
                }
            }
            // Replaces the field only after the search, so the loop reads the fresh list while the
            // adapter still holds the old one.
            this.phases = phases;
            phasesListAdapter.refresh(this.phases);
            phasesListView.setSelection(index);
            // Rebinding matters because later id checks and state reads such as isStartDownloading
            // would otherwise use the stale object.
            selectedPhase = this.phases.get(index);
        } catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Same source choice as reloadFilesList, but it also hands currentGroup to the existing
     * adapter, so phasesListAdapter must already exist.
     */
    private List<Phase> getPhases() throws Exception
    {
        List<Phase> phases;
        if (currentGroup != null) {
            phases = CacheDataManager.getInstance().findGroupPhases(currentGroup.getSlug());
            phasesListAdapter.setGroup(currentGroup);
        } else {
            phases = CacheDataManager.getInstance().findAllPhases();
        }
        return  phases;
    }
    
    /**
     * Builds the phase list and shows its pane without the dimming used for a tapped group.
     */
    private void displayPhasesList()
    {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> displayPhasesList");
        try
        {
            reloadFilesList();
            updateUIPhases(false);
        }catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
    }
    /**
     * Builds a new adapter over the current source and selects the first phase, filling the
     * details and placing the arrow for it.
     */
    public void reloadFilesList()
    {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> reloadFilesList");
        try {
            List<Phase> loadedPhases;
            if (currentGroup != null) {
                loadedPhases = CacheDataManager.getInstance().findGroupPhases(currentGroup.getSlug());
            } else {
                loadedPhases = CacheDataManager.getInstance().findAllPhases();
            }

            // With no phases, the previous list, adapter, selection and details stay as they were.
            if(loadedPhases.size()>0) {
                // The adapter, the field and selectedPhase all point at this new list, so a
                // position from the adapter maps into it directly.
                phases = loadedPhases;
                int selectedPhaseIndex = 0;
                phasesListAdapter = new PhasesListAdapter(getActivity(), phases,
                        new SelectPhaseListener() {
                            @Override
                            public void phaseSelected(int index, View v) {
                                try {
                                    // The adapter reports a position in the whole list, while
                                    // adjustArrowImgHeight counts visible children. Example:
                                    // tapping position 5 while row 3 is first visible gives child
                                    // 2.
                                    adjustArrowImgHeight(index - firstVisiblePhase);
                                    selectedPhase = phases.get(index);
                                    // Descriptions are rendered as HTML, and the details scroll
                                    // back to the top for each new phase.
                                    selectedPhaseDetailsTextView.setText(Html.fromHtml(selectedPhase.getDescription()));
                                    detailContentLayout.scrollTo(0,0);
                                    adjustPhaseDetailsView(selectedPhase);
                                } catch (Exception e) {
                                    AppUtils.logHandledException(e);
                                }
                            }
                        }, selectedPhaseIndex);
                if (currentGroup != null) {
                    phasesListAdapter.setGroup(currentGroup);
                }
                // Selection is reset to the first phase on every reload, whatever was selected
                // before.
                selectedPhase = phases.get(selectedPhaseIndex);
                adjustArrowImgHeight(selectedPhaseIndex);
                selectedPhaseDetailsTextView.setText(Html.fromHtml(selectedPhase.getDescription()));
                adjustPhaseDetailsView(selectedPhase);
                // The adapter is attached last, after the selection and details are set.
                phasesListView.setAdapter(phasesListAdapter);
            }
        } catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
    }
    /**
     * Picks the details panel for a phase. Offline mode wins and shows only the offline row. A
     * locked phase shows the lock and subscription layout, with the buy button only when the phase
     * is sold on its own and ready for sale. An unlocked phase shows progress, resume, clear cache
     * or download, in that order of priority.
     */
    private void adjustPhaseDetailsView(Phase phase) {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> adjustPhaseDetailsView");
        try
        {
            // Callbacks for a phase that is no longer selected must not redraw the panel.
            if (phase.getId() != selectedPhase.getId())
                return;
            boolean offlineMode = AppUtils.isOfflineModeEnabled(getContext());
            if (offlineMode)
            {
                
                offlineLayout.setVisibility(View.VISIBLE);
                subscriptionLayout.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.GONE);
                return;
            }
            else {
                offlineLayout.setVisibility(View.GONE);
            }
           if (SubscriptionManager.getInstance().phaseShouldBeLocked(getActivity(), phase)) {
               lockImg.setVisibility(View.VISIBLE);
               subscriptionLayout.setVisibility(View.VISIBLE);
               if (phase.isSoldIndividual() && phase.isReadyForSale()) {
                   buyBtn.setVisibility(View.VISIBLE);
               } else {
                   buyBtn.setVisibility(View.INVISIBLE);
                   
               }
               String buyText;
               // The buy title is filled with the price that the subscription manager returns for
               // this phase.
               buyText = String.format(getActivity().getString(R.string.BUY_BUTTON_TITLE, SubscriptionManager.getInstance().getSukPrice(getActivity(), phase)));

               buyBtn.setText(buyText);
                   // Exceptions other than missing resources from this call reach the catch at the
                   // end of this method and stop the rest of the panel setup.
                   adjustSubscriptionButtonText();
               downloadLayout.setVisibility(View.GONE);

               // Uses selectedPhase, which has the same id as phase after the early return, to
               // choose between the text for purchase-or-subscription and the text for
               // subscription only.
               if (selectedPhase.isSoldIndividual()) {
                   subscribeTxtView.setText(getActivity().getString(R.string.COMMON_SUBSCRIPTION_TEXT_IF_CONNECTED_BOTH_SUBSCRIPTION_PURSHASE_AVAILABLE));
               } else {
                   subscribeTxtView.setText(getActivity().getString(R.string.COMMON_SUBSCRIPTION_TEXT_IF_CONNECTED_ONLY_SUBSCRIPTION_AVAILABLE));
               }

           } else {
               lockImg.setVisibility(View.GONE);
               subscriptionLayout.setVisibility(View.GONE);

               int countAll = SQLDataSourceHelper.getInstance(getActivity()).getAllFilesCount(phase);
               int downloadedCount = SQLDataSourceHelper.getInstance(getActivity()).getCountDownloadedSessionForPhase(phase, getActivity());
               // Equal counts count as complete, including a phase with no files. Example: 0 of 0
               // shows the clear-cache view.
               boolean allFilesDownloaded = (countAll == downloadedCount);
               boolean phaseDowwnloading = phase.isStartDownloading();
               // Shows progress only when the phase is marked started, files remain, and the
               // download manager reports a run in progress. Example: 4 of 10 started with no run
               // in progress shows resume instead; 0 of 10 not started shows download.
               boolean isDownloading = !allFilesDownloaded && phaseDowwnloading && PhaseDownloadManager.getInstance().isDownloadIsRunning();
               boolean isResumable = !allFilesDownloaded && downloadedCount > 0;
               Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " ===>>>> countAll=" + countAll + "  downloadedCount=" + downloadedCount + "  is downloading =" + (PhaseDownloadManager.getInstance().isDownloadIsRunning() ? "true" : "false"));
               if (isDownloading) {
                   showProgressView();

               } else if (isResumable) {
                   showResumeView();
               } else if (allFilesDownloaded) {
                   showClearCacheView();
               } else {
                   showDownloadCacheView();
               }
           }
        }catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Fills the two subscription lines and the price label. The label is the subscription
     * manager's yearly price followed by the per-month suffix string. Only missing resources are
     * caught here; other exceptions go to the caller.
     */
    private void adjustSubscriptionButtonText(){
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> adjustSubscriptionButtonText");
        try {
            String textTop = "";
            textTop = getActivity().getResources().getString(R.string.FILES_SCREEN_SUBSCRIPTION_LAYOUT_FIRST_LINE);

            TextView bindButtonTextTopTextView = (TextView) returnView.findViewById(R.id.files_screen_subscription_text_button);
            bindButtonTextTopTextView.setText(textTop);

            String textBottom = "";
            textBottom = this.getActivity().getResources().getString(R.string.FILES_SCREEN_SUBSCRIPTION_LAYOUT_SECOND_LINE);

            TextView bindButtonTextBottomTextView = (TextView) returnView.findViewById(R.id.files_screen_subscription_second_line);
            bindButtonTextBottomTextView.setText(textBottom);

            String localizedMonthlySubscriptionPriceString = SubscriptionManager.getInstance().getYearlySubscriptionPrice(getActivity());
            String subscribePriceTextString = localizedMonthlySubscriptionPriceString + getActivity().getString(R.string.SUBSCRIPTION_SCREEN_SUBSCRIPTION_TEXT_PER_MONTH);
            subscribePriceText.setText(subscribePriceTextString);
        } catch (Resources.NotFoundException e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * The state for a phase with no downloads: only the download layout and its button are
     * visible.
     */
    private void showDownloadCacheView() {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> showDownloadCacheView");
        try {
            
            subscriptionLayout.setVisibility(View.GONE);
            resumeLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            clearCacheLayout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.VISIBLE);
            downloadBtn.setVisibility(View.VISIBLE);
        } catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
       
    }

    /**
     * Partially downloaded and idle: the resume row shows downloaded over total files, and the
     * download button is hidden.
     */
    private void showResumeView() {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> showResumeView");
        try {
            subscriptionLayout.setVisibility(View.GONE);
            resumeLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            clearCacheLayout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.VISIBLE);
            downloadBtn.setVisibility(View.GONE);
            int countAll = SQLDataSourceHelper.getInstance(getActivity()).getAllFilesCount(selectedPhase);
            int downloadedCount = SQLDataSourceHelper.getInstance(getActivity()).getCountDownloadedSessionForPhase(selectedPhase, getActivity());
            String text = String.format(getActivity().getString(R.string.FILES_SCREEN_ALREADY_DOWNLOADED_LABEL_TITLE, String.valueOf(downloadedCount), countAll));
            resumeCountFilesTextView.setText(text);
        } catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Hides every row, then shows the progress row inside the download layout, with the maximum
     * set to the phase's file count and the progress to the files already downloaded.
     */
    private void showProgressView() {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> showProgressView");
        try {

            subscriptionLayout.setVisibility(View.GONE);
            resumeLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            clearCacheLayout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.VISIBLE);
            downloadBtn.setVisibility(View.GONE);
            int countAll = SQLDataSourceHelper.getInstance(getActivity()).getAllFilesCount(selectedPhase);
            progressLayout.setVisibility(View.VISIBLE);
            progressView.setMax(countAll);
            int downloadedCount = SQLDataSourceHelper.getInstance(getActivity()).getCountDownloadedSessionForPhase(selectedPhase, getActivity());
            // Zero is shown as 1, so a fresh run looks the same as the 1-of-N state set by the
            // download button. Example: 0 of 8 shows 1/8.
            if (downloadedCount == 0)
                downloadedCount = 1;
            progressView.setProgress(downloadedCount);
            String progressText = String.format(getActivity().getString(R.string.FILES_SCREEN_PROGRESS_FILES_COUNT_TITLE, downloadedCount, countAll));
            progressTextView.setText(progressText);
        } catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
    }
    /**
     * Places the arrow beside the given visible row. It adds the height and divider of each
     * earlier visible child, then centres the arrow on the target row, and stops it at the list's
     * bottom edge. Example: 100px rows, 2px dividers, index 2 and a 20px arrow give 204 + 40 =
     * 244. If no child exists at the index, the margin stays 0.
     */
    private void adjustArrowImgHeight(int index) {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> adjustArrowImgHeight");
        try {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (phasesListView != null) {
                float top = 0;
                for (int i = 0; i < index; i++) {
                    View v = phasesListView.getChildAt(i);
                    if (v != null) {
                        top += v.getHeight() + phasesListView.getDividerHeight();
                    }
                }
                View v = phasesListView.getChildAt(index);
                if (v != null) {
                    float cellHeight = v.getHeight();
                    top += (cellHeight - arrowImgView.getHeight()) / 2;
                    // A top beyond the list height is pulled back so the arrow ends at the list's
                    // bottom edge.
                    if (top > phasesListView.getHeight()) {
                        top = phasesListView.getHeight() - arrowImgView.getHeight();
                    }
                    params.topMargin = (int) top;

                }
            }

            arrowImgView.setLayoutParams(params);
        } catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }

    }
    
    /**
     * On becoming visible, it applies pending content, rebuilds the toolbar for the visible pane,
     * refreshes the details, and applies an account change. It always ends with the superclass
     * call.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> onHiddenChanged = " + (hidden?" true":"false"));
        try
        {

            if (!hidden)
            {
                // With no groups loaded, all three flags are forced so completeNewContent reloads
                // even when nothing was notified.
                if (listGroup == null || listGroup.size()==0)
                {
                    reciveNewContent = true;
                    haveNewContent = true;
                    isSavedInstance = true;
                }
                if  ((reciveNewContent || isSavedInstance))
                {
                    completeNewContent();
                    // The restore flag lasts only until this first completed reload.
                    isSavedInstance = false;
                }

                if (filesParentLayout.getVisibility() == View.VISIBLE)
                {
                    setToolbarPhasesScreen();
                    if (selectedPhase != null) {
                        adjustPhaseDetailsView(selectedPhase);
                    }
                }
                else
                {
                    setToolbarGroupsScreen();
                }
                
                // After an account change, the details fall back to the plain download state
                // whenever the groups pane is not showing, and the flag is cleared.
                if (accountChanged) {
                    if (parentGroupListView.getVisibility() != View.VISIBLE) {
                        showDownloadCacheView();

                    }
                accountChanged = false;
            }

            }
            super.onHiddenChanged(hidden);
        } catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }
       
    }

    /**
     * Asks the phase manager for the active subscription. On success it refreshes the list and
     * details, and the given dialog is dismissed on both success and failure.
     */
    public void requestActiveSubscription(final ProgressDialog progressDialog, final Context context)
    {
        Log.v(getClass().getSimpleName(),getClass().getSimpleName()+"  >>>>>> requestActiveSubscription");
        try {
            PhaseManager.getInstance().requestActiveSubscription(getActivity(), new ResponseListener() {
                @Override
                public void onResponseFailure(Exception e) {
                    AppUtils.logHandledException(e);
                    progressDialog.dismiss();
                }

                @Override
                public void onResponseSucceed(Object response) {
                    try {
                        refreshListView();
                        adjustPhaseDetailsView(selectedPhase);
                        progressDialog.dismiss();
                    } catch (Exception e)
                    {
                        AppUtils.logHandledException(e);
                    }
                }
            });
        }catch (Exception e)
        {
            AppUtils.logHandledException(e);
        }

    }


    //Slide Menu

    @Override
    public void onDrawerViewItemClicked(int index) {
        // Handles a drawer pick: the group at that index in the filtered listGroup becomes
        // current, the adapter's selection moves there, and the phases reload without the slide
        // animation. AppTabs is then told the new index. An index outside the list throws, and the
        // error is printed.
        try {
            Log.v(FilesFragment.this.getClass().getSimpleName(), FilesFragment.this.getClass().getSimpleName() + " >> onDrawerViewItemClicked >>" + " index =" + index);
            Group selectedGroup = listGroup.get(index);
            if (selectedGroup != null) {
                currentGroup = selectedGroup;
                selectedGroupIndex = index;
                groupAdapter.setFilesSelectedIndex(index);
                groupAdapter.setForSessionScreen(false);
                reloadFilesList();
                groupAdapter.notifyDataSetChanged();
                ((AppTabs) getActivity()).updateSlideMenuSelectedInted(selectedGroupIndex);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Applies only when this fragment is on top. It resets the toolbar to title and info button
     * and turns the slide menu off, because group selection happens in the list itself.
     */
    private void setToolbarGroupsScreen() {
        try {
            Log.v(FilesFragment.this.getClass().getSimpleName(), FilesFragment.this.getClass().getSimpleName() + " ====>>>>>> setToolbarGroupsScreen ");

            if (isMeTheTop(this)) {
                tbm.restAllItems();
                tbm.addScreenNameCapitalized(R.string.files_str);
                tbm.addInfoButton(R.string.FILES_SCREEN_INFO_TEXT);
                ((AppTabs) getActivity()).updateSlideMenu(null, false, -1);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Applies only when on top. It adds language, account and sync buttons to the title and info
     * button, and the sync button opens a progress dialog that completeNewContent later hides. The
     * slide menu, with this fragment as its listener, is turned on only when groups exist to pick
     * from.
     */
    private void setToolbarPhasesScreen() {
        try {
            Log.v(FilesFragment.this.getClass().getSimpleName(), FilesFragment.this.getClass().getSimpleName() + " ====>>>>>> setToolbarPhasesScreen ");

            if (isMeTheTop(this)) {
                tbm.restAllItems();
                tbm.addScreenNameCapitalized(R.string.files_str);
                tbm.addInfoButton(R.string.FILES_SCREEN_INFO_TEXT);
                tbm.addLanguageButton(this, getFragmentManager());
                tbm.addAccountButton(this, getFragmentManager());
                tbm.addSyncButton();
                tbm.registerSyncButtonListener(new ToolBarButtonListener() {
                    @Override
                    public void onButtonClicked() {
                        try {
                            ((AppTabs)getActivity()).showProgressDialog("");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                if (listGroup.size() > 0) {
                    ((AppTabs) getActivity()).updateSlideMenu(FilesFragment.this, true, selectedGroupIndex);
                } else {
                    ((AppTabs) getActivity()).updateSlideMenu(null, false, -1);
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }
}
