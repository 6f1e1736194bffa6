/*
 * Shows a two-pane view of downloaded content. A left panel, sized to 37% of the screen width,
 * lists the unlocked phases; a right list shows the downloaded sessions of the selected phase,
 * together with the total cache size and a button that clears the cache. loadData is the central
 * refresh: it runs on creation, each time the fragment is shown, after a cache clear, and when a
 * phase loses its last downloaded session. Each run either empties the views or rebuilds both
 * lists around selectedPhasePosition. Clearing runs in a thread-pool AsyncTask, whose callbacks
 * post back to the UI thread through updateUI before reloading.
 */
package com.solvanix.zenfie.fragments;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.adapter.DownloadSessionsOfPhasesAdapter;
import com.solvanix.zenfie.adapter.PhasesListAdapter;
import com.solvanix.zenfie.business.PhaseDownloadManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.listener.ClearCacheListener;
import com.solvanix.zenfie.listener.SelectPhaseListener;
import com.solvanix.zenfie.listener.SelectSessionOfPhaseListener;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads fragment listing the downloaded sessions of each phase.
 *
 */
public class DownloadsFragment extends CustomFragment {

    /**
     * Root of the inflated layout. Every helper finds its views from it, so it must be set before
     * loadData runs.
     */
    private View returnView;
    private Button clearCache;
    /**
     * Unlocked phases from the last loadData; positions reported by the phase adapter index into
     * this list.
     */
    private List<Phase> phaseslist;
    private DownloadSessionsOfPhasesAdapter sessionListAdapter;
    private PhasesListAdapter phasesListAdapter;
    private ToolbarManager tbm;
    /**
     * Downloaded sessions of the phase shown on the right. After a deletion it is checked to see
     * whether that phase is now empty.
     */
    private List<Session> sessionList;
    private RelativeLayout cacheRelativeLayout;
    /**
     * Index of the selected phase in phaseslist. It is kept across reloads so loadData reopens the
     * same phase, and it starts at the first phase.
     */
    private int selectedPhasePosition = 0;

    /*
     * (non-Javadoc)
     * @see com.solvanix.zenfie.custom.CustomFragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            tbm = ToolbarManager.getInstance();
            // The toolbar is set up first; it is changed only when this fragment is on top of the
            // stack.
            setToolbarDownloadsScreen();
            returnView = inflater.inflate(R.layout.layout_downloads, container, false);
            cacheRelativeLayout = (RelativeLayout) returnView.findViewById(R.id.phases_layout_cache);

            // set the long text font.
            TextView downloadDescription = (TextView) returnView.findViewById(R.id.download_description_text);
            UIHelper.setLongtTextFont(getActivity(), downloadDescription);

            // Sizes the left panel from the display width before any data is shown.
            adjustWidthPhasesListView(returnView);

            clearCache = (Button) returnView.findViewById(R.id.clear_cache_btn);
            // Button title --- set the font
            UIHelper.setButtonTitleTextFont(getActivity(), clearCache);

            clearCache.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        ((AppTabs) getActivity()).showProgressDialog("");

                        // The progress dialog shown above stays up until updateUI hides it.
                        // executeOnExecutor with THREAD_POOL_EXECUTOR runs the clear in parallel
                        // with other tasks instead of queuing it on the serial executor.
                        AsyncTask<Void, Void, Void> clearCacheTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Both callbacks do the same work. They reload through updateUI,
                                // and when offline mode is on they tell the fragment manager that
                                // offline content changed.
                                PhaseDownloadManager.getInstance().clearCache(getActivity(), new ClearCacheListener() {

                                    @Override
                                    public void onClearCacheFailed() {
                                        try {
                                            updateUI();
                                            if (AppUtils.isOfflineModeEnabled(getContext())) {
                                                ZenfieFragmentManager.getInstance().notifyOfflineModeChanged();
                                            }
                                        } catch (Exception e) {
                                            AppUtils.logHandledException(e);
                                        }
                                    }

                                    @Override
                                    public void onClearCacheComplete() {
                                        try {
                                            updateUI();
                                            if (AppUtils.isOfflineModeEnabled(getContext())) {
                                                ZenfieFragmentManager.getInstance().notifyOfflineModeChanged();
                                            }
                                        } catch (Exception e) {
                                            AppUtils.logHandledException(e);
                                        }
                                    }
                                });
                                // The task returns nothing; all UI updates come through the
                                // listener.
                                return null;
                            }
                        };
                        // start the task ...
                        clearCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });

            // Initial load, which runs after the button and the panel exist because loadData
            // updates both.
            loadData();
            return returnView;
        } catch (Exception e) {
            AppUtils.logHandledException(e);
            // If any step throws, the base class's view is returned in place of the inflated
            // layout.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    /**
     * Phases initialization
     */
    private void loadData() {
        // Enables the clear button only when there is at least one unlocked phase and no download
        // is running. With no phases the views are cleared. Otherwise adjustCacheSize runs, and it
        // can override that enabled state based on the cache size; then the phase list is rebuilt
        // at selectedPhasePosition.
        try {
            // load the unlocked phases
            phaseslist = SQLDataSourceHelper.getInstance(getActivity()).findPhasesUnBelocked(getActivity());

            if (phaseslist.size() > 0 && !PhaseDownloadManager.getInstance().isDownloadIsRunning()) {
                clearCache.setEnabled(true);
            } else {
                clearCache.setEnabled(false);
            }

            if (phaseslist.size() == 0) { // we have no phases stored
                clearViews();
            } else {
                // create the phases list in the left side ...
                // with the selected phase ...
                adjustCacheSize();
                downloadedPhases(returnView, selectedPhasePosition);
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Clear the view
     * 
     * @throws Exception
     */
    private void clearViews() throws Exception {
        // Resets the screen to its empty state: the button is disabled and greyed, the size reads
        // "0 Mb", and the phase and session panel is hidden.
        clearCache.setEnabled(false);
        clearCache.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.common_gray_bg_rounded_corner));
        TextView sizeTextView = (TextView) returnView.findViewById(R.id.sizeTextView);
        sizeTextView.setText("0 Mb");
        cacheRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Cache callbacks may arrive on the background task's thread, so hiding the dialog and
     * reloading are posted to the UI thread. A detached fragment makes getActivity fail here; the
     * callbacks catch and log that.
     */
    private void updateUI() throws Exception {
        // UI changes..
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // after clear cache complete hide loading dialog ...
                    ((AppTabs) getActivity()).hideProgressDialog();
                    // Starting reload the data after clear data.
                    loadData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Phases views initialize ...
     * 
     * @param view
     */
    private void downloadedPhases(View view, int index) {
        // Makes the panel visible, builds the phase adapter with index as the initially selected
        // row, and loads that phase's sessions. Picking another phase reloads only the session
        // list.
        try {
            cacheRelativeLayout.setVisibility(View.VISIBLE);
            // custom adapter.
            phasesListAdapter = new PhasesListAdapter(getActivity(), phaseslist, new SelectPhaseListener() {

                @Override
                public void phaseSelected(int position, View v) {
                    try {
                        selectedPhasePosition = position;
                        // The position is stored first, so a later loadData keeps this phase
                        // selected.
                        getSessionsOfPhase(phaseslist.get(position));
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            }, index);

            ListView listView = (ListView) view.findViewById(R.id.phases_list_view_cache);
            listView.setAdapter(phasesListAdapter);

            // load the sessions in this specific phase
            getSessionsOfPhase(phaseslist.get(index));
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Adjust phases list view width ...
     * 
     * @param view
     */
    @SuppressWarnings("deprecation")
    private void adjustWidthPhasesListView(View view) {
        try {
            // get reference to the layout
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.phases_side_layout_cache);
            // set the width
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            // calculate left width - 37% of the screen area
            Point size = new Point();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // HONEYCOMB_MR2 is API 13, where Display.getSize was added; older releases read the
            // width and height directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                size.set(display.getWidth(), display.getHeight());
            } else {
                getActivity().getWindowManager().getDefaultDisplay().getSize(size);
            }
            int screenWidth = size.x;
            // For example, a 1080-pixel-wide screen gives 1080 × 0.37 = 399.6, which is truncated
            // to 399 pixels.
            int panelWidth = (int) (screenWidth * 0.37);
            params.width = panelWidth;
            layout.setLayoutParams(params);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Get the sessions of the new phase clicked ...
     * 
     * @param phase
     */
    private void getSessionsOfPhase(final Phase phase) {
        // Replaces the right-hand list with a new adapter over the phase's downloaded sessions.
        // Selecting a session refreshes the cache size. Deleting one rebuilds this list by calling
        // this method again for the same phase, then refreshes the size.
        try {
            // set the children sessions in the ListView
            final ListView view = (ListView) returnView.findViewById(R.id.phases_content_list_view);

            try {
                // Getting sessions of the selected Phase ...
                sessionList = findDownlodedSessionsOnPhase(phase);
                // custom adapter
                sessionListAdapter =
                        new DownloadSessionsOfPhasesAdapter(getActivity(), sessionList, new SelectSessionOfPhaseListener() {

                            @Override
                            public void sessionSelected(int position) {
                                try {
                                    adjustCacheSize();
                                } catch (Exception e) {
                                    AppUtils.logHandledException(e);
                                }
                            }

                            @Override
                            public void sessionSelectedIsDeleted() {
                                try {
                                    getSessionsOfPhase(phase);
                                    adjustCacheSize();
                                    // sessionList is the field that the recursive call just
                                    // replaced, so it reflects the phase after the deletion. When
                                    // it is empty, the whole screen is reloaded.
                                    if (sessionList.size() == 0) {
                                        loadData();
                                    }
                                } catch (Exception e) {
                                    AppUtils.logHandledException(e);
                                }
                            }
                        }, 0);
                view.setAdapter(sessionListAdapter);
            } catch (Exception e) {
                AppUtils.logHandledException(e);
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Returns the sessions that report being downloaded on this device, in the phase's order, and
     * logs each one's path. A null phase or a null session list yields an empty list.
     */
    private List<Session> findDownlodedSessionsOnPhase(Phase phase) throws Exception {
        List<Session> sessionList = new ArrayList<Session>();
        // check the the sessions list is not empty.
        if (phase != null && phase.getSessions() != null) {
            // size of the sessions list
            int sessionListSz = phase.getSessions().size();
            for (int i = 0; i < sessionListSz; i++) {
                Session session = phase.getSessions().get(i);
                boolean isSessionDownloaded = session.isSessionDownloaded(getContext());
                String sessionPath = session.getPath();
                if (isSessionDownloaded) {
                    sessionList.add(session);
                    Log.v(getClass().getSimpleName(), getClass().getSimpleName()
                            + " ====>>>>>> path=" + sessionPath);
                }
            }
        }
        return sessionList;
    }

    /**
     * Adjust the cache size value after ...
     */
    private void adjustCacheSize() {
        // Shows the cache size string from the download manager. The button is disabled and greyed
        // when that string starts with "0", as "0 Mb" does, or when a download is running;
        // otherwise it is enabled and given its capitalised title and white background.
        try {
            String cacheSize = PhaseDownloadManager.getInstance().getCacheSize(getActivity());
            TextView sizeTextView = (TextView) returnView.findViewById(R.id.sizeTextView);
            sizeTextView.setText(cacheSize);

            if (cacheSize.startsWith("0") || PhaseDownloadManager.getInstance().isDownloadIsRunning()) {
                clearCache.setEnabled(false);
                clearCache.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.common_gray_bg_rounded_corner));
            } else {
                clearCache.setEnabled(true);
                // title
                clearCache.setText(UIHelper.captilizeButtonText(getActivity().getResources().getString(R.string.FILES_SCREEN_CLEAR_CACHE_BUTTON_TITLE)));
                clearCache.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.common_white_bg_rounded_corner));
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
            // Each time the fragment is shown, the toolbar is restored and all data is reloaded
            // from the database and the cache.
            if (!hidden) {
                setToolbarDownloadsScreen();
                loadData();
            }
            super.onHiddenChanged(hidden);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Set the Top toolbar in the same window with downloads ...
     * 
     * @throws Exception
     */
    private void setToolbarDownloadsScreen() throws Exception {
        // check if we at the top of the stack.
        if (isMeTheTop(this)) {
            // Only when this fragment is on top of the stack are the toolbar items cleared and
            // replaced with this screen's title and a back button that pops the fragment.
            tbm.restAllItems();
            // add screen name / title
            tbm.addScreenNameCapitalized(R.string.telechargements_str);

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
