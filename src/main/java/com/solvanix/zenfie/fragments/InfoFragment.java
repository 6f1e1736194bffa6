/*
 * Shows a five-page pager of CustomFragmentInfo pages with previous/next buttons and a row of dot
 * indicators, and may open IntroFragment, check offline access and set the toolbar when the view
 * is built. onCreateView finds the buttons, then initViewPagetAdapter fills fragmentsList,
 * attaches an adapter that reads that list live, builds one dot per page and registers a page
 * listener. The listener keeps button visibility and dot selection in step with the current page.
 * fragmentsList is shared by the adapter, listener, dot builder, button handlers and clearAdapter,
 * so it must be filled before the adapter and dots are created. When the device is offline, the
 * stored subscription expiry or the last-connect time can raise a dialog that leads to
 * OfflineFragment or to the system Wi-Fi picker.
 */
package com.solvanix.zenfie.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.OnGeneralDialogListener;
import com.solvanix.zenfie.model.CouponSubscription;
import com.solvanix.zenfie.ui.GeneralDialog;
import com.solvanix.zenfie.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class InfoFragment extends CustomFragment {

    private ViewPager viewPager;
    public static final int FRAGMENT_INTRO = 0;
    /**
     * Pages in pager order; the adapter's getCount and getItem read it directly, so clearing it
     * and notifying the adapter empties the pager.
     */
    private List<Fragment> fragmentsList;
    private ImageButton prevImgBtn, nextImgBtn;
    private FragmentPagerAdapter fragmentPagerAdapter;
    private ToolbarManager tbm;
    /**
     * Holds one dot button per page, each tagged with its page index as an Integer; onPageSelected
     * finds dots through findViewWithTag with those tags.
     */
    private LinearLayout ViewPagerIndicator;
    /**
     * Root view from onCreateView; show and hide look up the top bar in it, so they need
     * onCreateView to have run.
     */
    View returnView = null;

    /**
     * Every step is wrapped in one try, so a failure is logged and the possibly null or partly
     * built returnView is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(getClass().getSimpleName(), getClass().getSimpleName() + " ====>>>>>> InfoFragment onCreateView");
        try {
            tbm = ToolbarManager.getInstance();
            returnView = inflater.inflate(R.layout.info_main, container, false);
            fragmentsList = new ArrayList<>();
            prevImgBtn = returnView.findViewById(R.id.prev_fragment_btn);
            nextImgBtn = returnView.findViewById(R.id.next_fragment_btn);

            ViewPagerIndicator = (LinearLayout) returnView.findViewById(R.id.view_pager_indicator);
            // Click handlers catch and log, so a pager error never escapes the click.
            prevImgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onPrevBtnClicked();
                    } catch (Exception ex) {
                        AppUtils.logHandledException(ex);
                    }
                }
            });

            nextImgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onNextBtnClicked();
                    } catch (Exception ex) {
                        AppUtils.logHandledException(ex);
                    }
                }
            });

            // Must follow the button lookups, because it hides prevImgBtn and its page listener
            // toggles both buttons.
            initViewPagetAdapter(returnView);

            // clear child fragments when the view is recreated from saved state
            if (savedInstanceState != null) {
                // The tab index saved under "TabIndex" is restored only when the key is present.
                if (savedInstanceState.containsKey("TabIndex")) {
                    tabIndex = savedInstanceState.getInt("TabIndex");
                }

                clearChiledFragments();
            }

            setToolbarInfoScreen();
            // A separate try, so a failure in the intro logic is logged and the offline and stats
            // checks below still run.
            try {
                Boolean shouldShowIntro = AppUtils.getValueFromDefaultSharedPreferences(getContext(), "show_intro_pages", Boolean.class);
                // A missing preference counts as true, and then the intro is never opened here.
                if (shouldShowIntro == null) {
                    shouldShowIntro = true;
                }
                if (!shouldShowIntro) {
                    if (!AppUtils.isUserLogged(getContext())) {
                        // IntroFragment writes a non-empty value under this key each time its view
                        // is built, so once it has been shown this test fails.
                        String showIntroPage = AppUtils.getStringValueFromDefaultSharedPreferences(getContext(), "SHOW_INTRO_PAGE");
                        if ("".equals(showIntroPage)) {
                            ZenfieFragmentManager.getInstance().displayFragment(this, IntroFragment.class, null);
                        }
                    }
                }
            } catch (Exception ex) {
                AppUtils.logHandledException(ex);
            }
            checkOfflineAccessInterval();
            checkForHideShowStats();
        } catch (Exception e) {
            Log.d("EXCEPTION", "info  " + e.toString());
            AppUtils.logHandledException(e);
        }
        return returnView;
    }

    /**
     * Runs only while offline. When a subscription with a non-empty valid-until string is stored,
     * that takes precedence and the dialog shows once that moment has passed. Otherwise the
     * last-connect time is used and the dialog shows after more than 30 whole days: toDays
     * truncates, so 30 days 23 hours gives 30 and does not warn, while 31 days does. Any parse
     * failure ends in the catch, and no dialog is shown.
     */
    private void checkOfflineAccessInterval() {
        try {
            if (AppUtils.isConnectingToNetwork(getActivity(), false)) {
                return;
            }

            Date lastConnectTimeGMTDate = AppUtils.getValueFromDefaultSharedPreferences(getActivity(), "LAST_TIME_USER_CONNECTED", Date.class);
            CouponSubscription subscription = AppUtils.getValueFromDefaultSharedPreferences(getActivity(), "ACTIVE_SUBSCRIPTION", CouponSubscription.class);

            // The formatter uses the default time zone, so formatting and parsing back only drops
            // the milliseconds from the current time.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateInUTC = simpleDateFormat.format(new Date());
            Date localTime = simpleDateFormat.parse(dateInUTC);
            DateTime now = new DateTime(localTime);

            if (subscription != null && subscription.getSubscriptionValidUntil() != null && !"".equals(subscription.getSubscriptionValidUntil())) {
                // The expiry string is read as UTC, unlike the round trip above.
                SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date subscriptionValidUntil = dateFormatGmt.parse(subscription.getSubscriptionValidUntil());
                DateTime date1 = new DateTime(subscriptionValidUntil);
                // Measured from the current instant, not from now above; an expiry one hour ago
                // gives -3600 seconds and the dialog shows.
                Seconds seconds = Seconds.secondsBetween(DateTime.now(), date1);
                if (seconds.getSeconds() < 0) {
                    showOfflineAccessDialog();
                }
            } else if (lastConnectTimeGMTDate != null) {
                // A last-connect time in the future gives a negative difference, so diffDays is
                // negative and no dialog shows.
                long dateDiff = now.getMillis() - lastConnectTimeGMTDate.getTime();
                long diffDays = TimeUnit.MILLISECONDS.toDays(dateDiff);

                if (diffDays > 30) {
                    showOfflineAccessDialog();
                }
            }
        } catch (Exception ex) {
            AppUtils.logHandledException(ex);
        }
    }

    /**
     * Connectivity is checked again, so no dialog appears if the device came online.
     */
    private void showOfflineAccessDialog() {
        if (AppUtils.isConnectingToNetwork(getActivity(), false)) {
            return;
        }

        GeneralDialog mGeneralDialog = new GeneralDialog(getActivity(), getString(R.string.CHECK_OFFLINE_ACCESS_DIALOG_MESSAGE), getString(R.string.ok_str));
        mGeneralDialog.setOnGeneralDialogListener(new OnGeneralDialogListener() {
            @Override
            public void onGeneralDialogDismiss() {
                // On dismiss, offline mode leads to OfflineFragment; otherwise the system Wi-Fi
                // picker is started, and any failure to start it is caught and logged.
                try {
                    if (AppUtils.isOfflineModeEnabled(getActivity())) {
                        ZenfieFragmentManager.getInstance().displayFragment(InfoFragment.this, OfflineFragment.class, null);
                    } else {
                        startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                    }
                } catch (Exception ex) {
                    AppUtils.logHandledException(ex);
                }
            }
        });
        mGeneralDialog.show();
    }

    /**
     * Clear fragments from viewPager
     */
    public void clearAdapter() {
        // Does nothing when the list is empty. Each page is removed in its own committed
        // transaction, and only if the child manager still holds it; the list is then emptied and
        // the adapter notified so the pager sees zero pages. Failures are printed, not sent to
        // AppUtils.
        Log.i(getClass().getSimpleName(), getClass().getSimpleName() + " ====>>>>>> clearAdapter");
        try {
            if (fragmentsList != null && fragmentsList.size() > 0) {
                viewPager.removeAllViews();
                for (Fragment fragment : fragmentsList) {
                    if (getChildFragmentManager().getFragments().contains(fragment)) {
                        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                        fragmentTransaction.remove(fragment);
                        fragmentTransaction.commit();
                    }
                }
                fragmentsList.clear();
                fragmentPagerAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void show() {
        super.show();
        // Restores the top bar; hide uses INVISIBLE, so the bar keeps its layout space while
        // hidden.
        View view = returnView.findViewById(R.id.top_bar_layout);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        super.hide();
        View view = returnView.findViewById(R.id.top_bar_layout);
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(getClass().getSimpleName(), "onResume is called");
    }

    /**
     * Exceptions from the fragment manager reach the caller, unlike the click handlers in this
     * class.
     */
    public void showQuestionsScreen() throws Exception {
        ZenfieFragmentManager.getInstance().displayFragment(this, QuestionsFragment.class, null);
    }

    public void showNotificationScreen() throws Exception {
        ZenfieFragmentManager.getInstance().displayFragment(this, PlusNotification.class, null);
    }

    /**
     * Titles, links and images are parallel lists read by index 0 to 4, so each must hold at least
     * five entries.
     */
    private void initViewPagetAdapter(View view) {

        try {
            // set titles for custom pager
            List<String> titleList = new ArrayList<>(Arrays.asList(
                    getActivity().getResources().getString(R.string.INFO_SCREEN_SESSION_VIEW_TITLE),
                    getActivity().getResources().getString(R.string.INFO_SCREEN_FILES_VIEW_TITLE),
                    getActivity().getResources().getString(R.string.INFO_SCREEN_NOTIFICATION_VIEW_TITLE),
                    getActivity().getResources().getString(R.string.INFO_SCREEN_FOURTH_VIEW_TITLE),
                    getActivity().getResources().getString(R.string.INFO_SCREEN_FIFTH_VIEW_TITLE)
            ));

            List<String> linksList = new ArrayList<>(Arrays.asList(
                    getActivity().getResources().getString(R.string.INFO_SCREEN_FIRST_VIEW_LINK),
                    getActivity().getResources().getString(R.string.INFO_SCREEN_SECOND_VIEW_LINK),
                    getActivity().getResources().getString(R.string.INFO_SCREEN_THIRD_VIEW_LINK),
                    getActivity().getResources().getString(R.string.INFO_SCREEN_FOURTH_VIEW_LINK),
                    getActivity().getResources().getString(R.string.INFO_SCREEN_FIFTH_VIEW_LINK)
            ));

            // Each page takes the drawable at its own index in this array, so the order here, not
            // the numbers in the resource names, decides which image a page shows.
            int[] imageResIDs = {
                    R.drawable.info_screen_image_1,
                    R.drawable.info_screen_image_2,
                    R.drawable.info_screen_image_5,
                    R.drawable.info_screen_image_3,
                    R.drawable.info_screen_image_4};


            for (int i = 0; i < 5; i++) {
                CustomFragmentInfo customFragment = CustomFragmentInfo.newInstance(i, titleList.get(i), linksList.get(i), imageResIDs[i]);
                // Each page is handed this fragment as its host.
                customFragment.setInfoFragment(this);
                fragmentsList.add(i, customFragment);
            }

            // The pager starts on page 0, where there is no previous page.
            prevImgBtn.setVisibility(View.GONE);

            FragmentManager fm = this.getChildFragmentManager();

            // Built on the child fragment manager, so the pages are child fragments of this one.
            fragmentPagerAdapter = new FragmentPagerAdapter(fm) {
                @Override
                public int getCount() {
                    return fragmentsList.size();
                }

                @Override
                public Fragment getItem(int position) {
                    return fragmentsList.get(position);
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    // Null titles, so the pager draws none; each page gets its title through
                    // newInstance instead.
                    return null;
                }

            };
            viewPager = (ViewPager) view.findViewById(R.id.pager);
            viewPager.setAdapter(fragmentPagerAdapter);

            // Runs after fragmentsList is filled, since it makes one dot per page.
            initViewPageIndicator();

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        // With five pages, position 0 hides previous and shows next, position 4
                        // shows previous and hides next, and positions 1 to 3 show both.
                        if (position == 0) {
                            prevImgBtn.setVisibility(View.GONE);
                        } else {
                            prevImgBtn.setVisibility(View.VISIBLE);
                        }

                        if (position == fragmentsList.size() - 1) {
                            nextImgBtn.setVisibility(View.GONE);
                        } else {
                            nextImgBtn.setVisibility(View.VISIBLE);
                        }

                        // asigning every item to position unselected except for currently selected item
                        for (int i = 0; i < fragmentPagerAdapter.getCount(); i++) {
                            if (i != position) {
                                ImageView unselectedImageView = (ImageView) ViewPagerIndicator.findViewWithTag(i);
                                unselectedImageView.setSelected(false);
                            }
                        }

                        // set current selected item position to selected
                        ImageView selectedImageView = (ImageView) ViewPagerIndicator.findViewWithTag(position);
                        selectedImageView.setSelected(true);
                    } catch (Exception ex) {
                        AppUtils.logHandledException(ex);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            fragmentPagerAdapter.notifyDataSetChanged();
            viewPager.invalidate();


        } catch (Exception ex) {
            AppUtils.logHandledException(ex);
        }
    }

    public void onNextBtnClicked() {
        try {
            // With five pages, position 3 moves to 4, and position 4 stays put because 4 is not
            // below 4.
            int currentItemPosition = viewPager.getCurrentItem();
            if (currentItemPosition < fragmentsList.size() - 1) {
                viewPager.setCurrentItem(currentItemPosition + 1);
            }
        } catch (Exception ex) {
            AppUtils.logHandledException(ex);
        }
    }

    public void onPrevBtnClicked() {
        try {
            // Moves back one page; at position 0 it does nothing.
            int currentItemPosition = viewPager.getCurrentItem();
            if (currentItemPosition > 0) {
                viewPager.setCurrentItem(currentItemPosition - 1);
            }
        } catch (Exception ex) {
            AppUtils.logHandledException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved bundle is not handed to the superclass; onCreateView reads the tab index from
        // its own bundle instead.
        super.onCreate(null);

        try {
            // On first creation the adapter does not exist yet, so this only refreshes an adapter
            // that is already built.
            if (fragmentPagerAdapter != null) {
                fragmentPagerAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            AppUtils.logHandledException(ex);
        }

    }

    /**
     * Takes the name of the top child back-stack entry and looks it up as a fragment tag, so it
     * only finds a fragment whose entry is named with its tag; an empty stack or no match gives
     * null.
     */
    private Fragment getCurrentFragment() {
        FragmentManager fm = getChildFragmentManager();
        FragmentManager.BackStackEntry backEntry;
        if (fm.getBackStackEntryCount() > 0) {
            backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            String tag = backEntry.getName();
            return fm.findFragmentByTag(tag);
        }
        return null;
    }

    /**
     * When shown again, the toolbar is rebuilt and an IntroFragment on top of the child stack,
     * matched by simple class name, is popped; tabs are made visible whether hiding or showing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        try {
            if (!hidden) {
                setToolbarInfoScreen();
                Fragment currentFragment = getCurrentFragment();
                if (currentFragment != null) {
                    if ("IntroFragment".equals(currentFragment.getClass().getSimpleName())) {
                        popFragment();
                    }
                }
            }
            ((AppTabs) getActivity()).setTabVisibility(true);
            super.onHiddenChanged(hidden);
        } catch (Exception ex) {
            AppUtils.logHandledException(ex);
        }
    }

    /**
     * Each call appends a new set of dots, one per page in fragmentsList.
     */
    public void initViewPageIndicator() {
        try {
            for (int i = 0; i < fragmentsList.size(); i++) {
                ImageButton viewPagerIndicator = new ImageButton(getActivity());
                viewPagerIndicator.setTag(i);
                viewPagerIndicator.setImageResource(R.drawable.info_screen_pager_indicator_selector);
                // Resource 0 removes the default button background, leaving only the selector
                // image, whose look follows setSelected.
                viewPagerIndicator.setBackgroundResource(0);
                viewPagerIndicator.setPadding(5, 5, 5, 5);
                // Sizes are in pixels, so each dot is 20 by 20 pixels on every screen density.
                viewPagerIndicator.setLayoutParams(new ActionBar.LayoutParams(20, 20));
                // Dot 0 starts selected to match the pager's first page.
                if (i == 0) {
                    viewPagerIndicator.setSelected(true);
                }

                ViewPagerIndicator.addView(viewPagerIndicator);
            }
        } catch (Exception ex) {
            AppUtils.logHandledException(ex);
        }
    }

    /**
     * Acts only when this fragment is on top; the toolbar is reset before items are added, and
     * exceptions go to the caller.
     */
    private void setToolbarInfoScreen() throws Exception{
        if (isMeTheTop(this)) {
            tbm.restAllItems();
            tbm.addScreenNameCapitalized(R.string.infos_str);
            tbm.addInfoButton(R.string.INFO_SCREEN_INFO_TEXT);
            tbm.addLanguageButton(this, getFragmentManager());
            tbm.addAccountButton(this, getFragmentManager());
            ((AppTabs) getActivity()).setTabVisibility(true);
        }
    }
}
