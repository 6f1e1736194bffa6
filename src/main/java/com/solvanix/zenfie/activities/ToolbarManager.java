/*
 * Builds one custom action-bar view from the toolbar layout and lets each screen choose which of
 * its items are shown and what they do. createInstance must run with the hosting activity before
 * getInstance returns anything but null. That activity must be a FragmentActivity, and also an
 * AppTabs for restAllItems and the sync button. The constructor inflates the view, installs it as
 * the action bar's custom view, then looks up the child views, so every later method works on that
 * one view tree. A screen usually calls restAllItems to hide everything and restore the primary
 * background, then the add, show or set methods for the items it needs. The language and account
 * buttons open fragments through ZenfieFragmentManager; the language, account and sync buttons
 * also notify the single listener registered for that button.
 */
package com.solvanix.zenfie.activities;

import android.app.ActionBar;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.fragments.LanguageFragment;
import com.solvanix.zenfie.fragments.LoginFragment;
import com.solvanix.zenfie.fragments.UserAccountFragment;
import com.solvanix.zenfie.listener.BackButtonListener;
import com.solvanix.zenfie.listener.ToolBarButtonListener;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

public class ToolbarManager {
    /**
     * Shared instance, replaced on every createInstance call and null until the first one.
     */
    private static ToolbarManager toolbarManagerInstance;

    private ImageButton  language_btn, info_ibn, sync_ibn, userImageButton;
    private TextView backBtn_tv, screenName_tv;

    private RelativeLayout parentToolbarLayout;
    private ImageView backBtn_iv, nav_drawer_iv;

    private View toolbarView;
    private Context context;
    /**
     * Each of these three holds at most one listener; registering again replaces the previous one,
     * and null means clicks notify nobody.
     */
    private ToolBarButtonListener syncButtonListener;
    private ToolBarButtonListener languageButtonListener;
    private ToolBarButtonListener userAccountButtonListener;
    /*
     *
     * This initiate here the toolbar view and add it to top of every tab.
     *
     */
    private ToolbarManager(Context _context) {
        // If any step throws, the exception is logged, createInstance still stores the instance,
        // and the fields not yet assigned stay null.
        try {
            // Inflated with no parent, so the view gets its size only from the layout params
            // passed in initActionBar; it must exist before initActionBar and initUIElements run.
            toolbarView = ((LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toolbar, null);
            // Assigned before initActionBar because that method casts this context to reach the
            // action bar.
            this.context = _context;
            initActionBar();
            initUIElements();
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /***
     * The action bar is set to be able to customise, contains an custom view (the one defined here inflater.inflate(R.layout.toolbar, null) set the display options and add it to the top
     */
    private void initActionBar() throws Exception {
        ActionBar actionBar = ((FragmentActivity)context).getActionBar();
        // setDisplayOptions with a single flag replaces every display option, so the title and
        // home icon are hidden and only the custom view is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // MATCH_PARENT in both directions makes the custom toolbar fill the whole action bar.
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(toolbarView, layout);
    }

    public View getToolbarView() {
        return toolbarView;
    }

    /**
     * Each call builds a new manager tied to the given context and drops the one that was held
     * before.
     */
    public static void createInstance(Context context) {
        toolbarManagerInstance = new ToolbarManager(context);
    }

    public static ToolbarManager getInstance() {
        return toolbarManagerInstance;
    }

    /**
     * Looks up every toolbar child by id inside the inflated view; it depends on toolbarView
     * already being set.
     */
    private void initUIElements() throws Exception {
        parentToolbarLayout = toolbarView.findViewById(R.id.top_bar_layout);
        nav_drawer_iv = toolbarView.findViewById(R.id.nav_drawer_btn);
        backBtn_tv = toolbarView.findViewById(R.id.back_btn);
        screenName_tv = toolbarView.findViewById(R.id.screen_name_tv);
        sync_ibn = toolbarView.findViewById(R.id.sync_img_btn);
        language_btn = toolbarView.findViewById(R.id.language_img_btn);
        info_ibn = toolbarView.findViewById(R.id.info_img_btn);
        backBtn_iv = toolbarView.findViewById(R.id.iv_back_btn);
        userImageButton = toolbarView.findViewById(R.id.user_img_btn);
    }

    /*
     * Hides all items from toolbar for custom options
     */
    public void restAllItems() throws Exception {
    	try {
    		restorePrimaryToolbar();
    		backBtn_tv.setVisibility(View.GONE);
	    	/*
	    	 * reset tv and ibn data
	    	 */
	    	backBtn_tv.setText(context.getString(R.string.back_str));

	    	screenName_tv.setVisibility(View.INVISIBLE);

	    	sync_ibn.setVisibility(View.GONE);
	    	language_btn.setVisibility(View.INVISIBLE);
	    	userImageButton.setVisibility(View.GONE);
	    	info_ibn.setVisibility(View.INVISIBLE);
            backBtn_iv.setVisibility(View.GONE);
            nav_drawer_iv.setVisibility(View.GONE);

	    	((AppTabs)context).updateSlideMenu(null, false, -1);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Sets the text first, so the font and capitalization helpers act on the title that is already
     * in the view.
     */
    public void addScreenNameCapitalized(String screenName) throws Exception {
        addScreenName(screenName);
        UIHelper.setNavigationBarTitleTextFont(context, screenName_tv);
        UIHelper.captilizeNavigationBarTitle(context, screenName_tv);
    }

    public void addScreenNameCapitalized(int screenNameResourceId) throws Exception {
        addScreenName(screenNameResourceId);
        UIHelper.setNavigationBarTitleTextFont(context, screenName_tv);
        UIHelper.captilizeNavigationBarTitle(context, screenName_tv);
    }

    /**
     *
     * @param screenName this method used to apply a title on main navigation bar
     */
    public void addScreenName(String screenName) throws Exception {
        screenName_tv.setVisibility(View.VISIBLE);
        screenName_tv.setText(screenName);
    }

    public void addScreenName(int screenNameResourceId) throws Exception {
        screenName_tv.setVisibility(View.VISIBLE);
        screenName_tv.setText(screenNameResourceId);
    }

    /**
     * In offline mode the method returns before touching the button, so it keeps whatever state it
     * had, which after restAllItems is INVISIBLE.
     */
    public void addLanguageButton(final CustomFragment baseFragment, final FragmentManager fragmentManager) throws Exception {
        if (AppUtils.isOfflineModeEnabled(context))
            return;

        language_btn.setVisibility(View.VISIBLE);
        language_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Pushes a new LanguageFragment on top of baseFragment; the listener is told
                    // only after that call returns without throwing.
                    ZenfieFragmentManager.getInstance().displayFragment(baseFragment, LanguageFragment.class, null);

                    if (languageButtonListener != null) { /* notify on language button clicked */
                        languageButtonListener.onButtonClicked();
                    }
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
    }

    public void registerUserAccountButtonListener(ToolBarButtonListener listener) {
        userAccountButtonListener = listener;
    }

    public void registerLanguageButtonListener(ToolBarButtonListener listener) {
        languageButtonListener = listener;
    }

    public void registerSyncButtonListener(ToolBarButtonListener listener) {
        syncButtonListener = listener;
    }

    /**
     * The message is looked up from its resource id when the button is clicked, not when it is
     * added.
     */
    public void addInfoButton(final int infoMsgResource) throws Exception {
        info_ibn.setVisibility(View.VISIBLE);

        info_ibn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    UIHelper.showInfoDialog((FragmentActivity)context, v, context.getResources().getString(infoMsgResource));
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
    }

    public void addSyncButton() throws Exception {
        sync_ibn.setVisibility(View.VISIBLE);
        sync_ibn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                	// Nothing happens unless the network check passes; then the listener is
                	// notified first and the AppTabs activity is asked to check for new content.
                	if(AppUtils.isConnectingToNetwork(context, true)) {
                        if (syncButtonListener != null) { /* notify on sync button clicked */
                            syncButtonListener.onButtonClicked();
                        }
                		((AppTabs)context).requestCheckNewContent();
                	}
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
    }

    public void addAccountButton(final CustomFragment baseFragment, final FragmentManager fragmentManager) throws Exception {
        if (AppUtils.isOfflineModeEnabled(context))
            return;

        userImageButton.setVisibility(View.VISIBLE);

        // The icon shows the login state at the moment the button is added.
        if (AppUtils.isUserLogged(context)) {
            userImageButton.setImageResource(R.drawable.common_screen_user_account);
        }
        else {
            userImageButton.setImageResource(R.drawable.common_screen_user_account_disconnected);
        }

        userImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Login state is checked again at click time, so a logged-in user gets the
                    // account screen and anyone else gets the login screen, whichever icon is
                    // showing.
                    ZenfieFragmentManager.getInstance()
                            .displayFragment(baseFragment, (Class) (AppUtils.isUserLogged(context) ? UserAccountFragment.class
                                    : LoginFragment.class), null);

                    if (userAccountButtonListener != null) { /* if there is a listener for that button then notify */
                        userAccountButtonListener.onButtonClicked();
                    }
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
    }

    /**
     * Only the text back button is shown and wired here; the image back button belongs to the
     * secondary toolbar.
     */
    public void addBackButton(final BackButtonListener listener) throws Exception {

        backBtn_tv.setVisibility(View.VISIBLE);

        backBtn_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listener.onBackButtonPressed();
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
    }

    public void showDrawerButton() {
        nav_drawer_iv.setVisibility(View.VISIBLE);
    }

    public void hideDrawerButton() {
        nav_drawer_iv.setVisibility(View.GONE);
    }

    /**
     * Clicking toggles the drawer. The view is returned so the caller can work with it further,
     * and showDrawerButton is still needed to make it visible.
     */
    public ImageView setDrawerButtonListener(final DrawerLayout mDrawerLayout) throws Exception {

        nav_drawer_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDrawerLayout.isDrawerOpen(Gravity.LEFT))
                    mDrawerLayout.closeDrawer(Gravity.START);
                else
                    mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        return nav_drawer_iv;
    }

    /**
     * Switches to the secondary background and shows the image back button; restAllItems, through
     * restorePrimaryToolbar, puts the primary background back.
     */
    public void setSecondaryToolbar(final BackButtonListener backButtonListener) throws Exception {
        parentToolbarLayout.setBackgroundColor(getColor(context, R.color.common_background_color));
        backBtn_iv.setVisibility(View.VISIBLE);
        backBtn_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    backButtonListener.onBackButtonPressed();
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
    }

    /**
     * Same background as the secondary toolbar but with the image back button hidden, so no back
     * action is reachable from it.
     */
    public void setSecondaryToolbarWithoutBackButton() throws Exception {
        parentToolbarLayout.setBackgroundColor(getColor(context, R.color.common_background_color));
        backBtn_iv.setVisibility(View.GONE);
    }

    private void restorePrimaryToolbar() {
        parentToolbarLayout.setBackgroundColor(getColor(context, R.color.common_nav_background_color));
    }

    /**
     * Resolves the color id against the given context.
     */
    private int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
