package com.solvanix.zenfie.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.Content;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Fragment that shows the View that contains the {@link Content}
 */

public class SubcontentDetailFragment extends CustomFragment {

    /**
     * The toolbar manager
     */
    private ToolbarManager tbm;

    /**
     * The selected subcontent object
     */
    private Content selectedContentObj;

    /**
     * The webview that shows the details of the {@link Content}
     */
    private WebView contentDetailsTxtView;

    /**
     * Flag that indicates if SavedInstance is not null
     */
    private boolean isSavedInstance = false;

    /**
     * Flag that will recieve if we want the details of the {@link Content} will get it from other source
     * or not
     */
    private boolean typeDetails;

    /**
     * The title of the tool bar
     */
    String screenName = "";

    /**
     * Called when this fragment is visible
     * it called only the first time that fragment load
     *
     * @param inflater  is a layout inflater since a fragment don't have any layout inflater
     * @param container is the container for this fragment, in case we use it
     * @param savedInstanceState contain the restore data from {@link #onSaveInstanceState(Bundle)}
     * @return the view after setup it
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            tbm = ToolbarManager.getInstance();
            View rootView = inflater.inflate(
                    R.layout.subcontent_detail_layout, container, false);

            // To be sure that the savedInstanceState status
            if (savedInstanceState != null) {
                // Records that this view is being rebuilt from saved state. While this flag is
                // set, a failed fetch shows no error dialog. onHiddenChanged clears it once the
                // fragment is shown again.
                isSavedInstance = true;
            }
            // to receive the selected subcontent value and the flag of details
            if(getArguments()!= null){
                try {
                    // Any failure reading the arguments is caught here, so the view is still
                    // returned. A missing "TypeDetails" key reads as false, so the details are
                    // then fetched through bindData.
                    this.selectedContentObj = (Content) getArguments().getSerializable("SelectedContentObj");
                    this.typeDetails= getArguments().getBoolean("TypeDetails");
                    screenName = getArguments().getString("Title");
                    // The "Title" argument is kept in screenName even when this fragment is not on
                    // top. The toolbar itself changes only when it is on top.
                    setToolbarSubcontentDetailScreen(screenName);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            contentDetailsTxtView = (WebView) rootView
                    .findViewById(R.id.content_details_txt_view);

            contentDetailsTxtView.setVerticalScrollBarEnabled(true);

            /**
             * set Horizontal Scroll Bar Enabled to true to give you the ability
             * to horizontal scroll in your web view
             **/
            contentDetailsTxtView.setHorizontalScrollBarEnabled(true);

            /**
             * setJavaScriptEnabled to true to give the web view the ability to
             * understand the site that your rendering
             **/
            contentDetailsTxtView.getSettings().setJavaScriptEnabled(true);

            // Passing true also drops the disk cache, so no page from an earlier content item is
            // reused.
            contentDetailsTxtView.clearCache(true);

            contentDetailsTxtView.setBackgroundColor(Color.TRANSPARENT);
            // When false, the description is fetched by content key from PhaseManager. When true,
            // the description of the passed object is shown as it is.
            if (!typeDetails) {
                bindData();
            } else {
                // fromHtml turns markup and entities in the title into plain text for the toolbar.
                // For example, "A &amp; B" becomes "A & B".
                setToolbarSubcontentDetailScreen(Html.fromHtml(selectedContentObj.getTitle()).toString());
                String webViewData = selectedContentObj.getDescription().toString();

                // The HTML is sent as UTF-8 bytes in Base64 with the "base64" encoding. This way
                // loadData does not read '%' or '#' in the text as URL escapes, and non-ASCII
                // characters survive.
                String encodedHtml = Base64.encodeToString(webViewData.getBytes(
                        StandardCharsets.UTF_8), Base64.DEFAULT);
                contentDetailsTxtView.loadData(encodedHtml, "text/html", "base64");
            }
            return rootView;
        } catch (Exception e) {
            AppUtils.logHandledException(e);
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    /**
     * To retrieve additional contents to get the details
     */
    private void bindData() {
        try {
            if (AppUtils.isConnectingToNetwork(getActivity(), true)) {
                ((AppTabs) getActivity()).showProgressDialog("");
                PhaseManager.getInstance().getAdditionalContentByName(
                        getActivity().getBaseContext(), selectedContentObj.getKey(),
                        new ResponseListener() {

                            @Override
                            public void onResponseSucceed(Object result) {
                                try {
                                    ((AppTabs) getActivity()).hideProgressDialog();
                                    // Only the first result is used. An empty list leaves the page
                                    // blank and the toolbar title unchanged.
                                    List<Content> resultList = (List<Content>) result;
                                    if (resultList.isEmpty()) {
                                        return;
                                    } else {
                                        Content additionalContentResult = resultList.get(0);
                                        setToolbarSubcontentDetailScreen(Html.fromHtml(additionalContentResult.getTitle()).toString());
                                        String webViewData = additionalContentResult
                                                .getDescription().toString();

                                        String encodedHtml = Base64.encodeToString(webViewData.getBytes(
                                                StandardCharsets.UTF_8), Base64.DEFAULT);
                                        contentDetailsTxtView.loadData(encodedHtml, "text/html", "base64");
                                    }
                                } catch (Exception e) {
                                    AppUtils.logHandledException(e);
                                }
                            }

                            @Override
                            public void onResponseFailure(Exception exception) {
                                try {
                                    ((AppTabs) getActivity()).hideProgressDialog();
                                    if (!isSavedInstance)
                                        UIHelper.showErrorDialog(getActivity());
                                    // Puts back the last title, so the toolbar is not left as
                                    // another screen set it.
                                    setToolbarSubcontentDetailScreen(screenName);
                                } catch (Exception e) {
                                    AppUtils.logHandledException(e);
                                }
                            }
                        });
            }

        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }

    }

    /**
     * To update the Toolbar
     *
     * @throws Exception
     */
    private void setToolbarSubcontentDetailScreen(String strScreenName) throws Exception {
        // When this fragment is not the top one, the toolbar is untouched and screenName is not
        // overwritten.
        if (isMeTheTop(this)) {
            // Clears items left by the previous screen before adding the title and back button.
            tbm.restAllItems();
            tbm.addScreenNameCapitalized(strScreenName);
            tbm.addBackButton(new BackButtonListener() {

                @Override
                public void onBackButtonPressed() throws Exception {
                    try {
                        popFragment();
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }

                }
            });
            screenName = strScreenName;
        }
    }

    /**
     * This function is called when we hidden this fragment or show it
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        try {
            if (!hidden) {
                setToolbarSubcontentDetailScreen(screenName);
                // From now on, a failed fetch shows the error dialog.
                isSavedInstance = false;
            }
            super.onHiddenChanged(hidden);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

}
