/*
 * Shows an intro screen with sign-up, login and skip actions, and marks in shared preferences that
 * the intro has been shown, which InfoFragment checks before opening it. The toolbar is set up
 * both when the view is built and each time the fragment is shown again, hiding the tabs while it
 * is on top. Sign-up and login open their screens through the fragment manager, and skip pops this
 * fragment. If building the view fails, the error is logged and the superclass view is returned.
 */
package com.solvanix.zenfie.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.activities.ToolbarManager;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

public class IntroFragment extends CustomFragment {

    private ToolbarManager tbm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            tbm = ToolbarManager.getInstance();
            // Runs before inflation; setToolbar changes nothing unless this fragment is on top.
            setToolbar();

            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.fragment_intro, container, false);

            TextView firstLineTextView = (TextView) view.findViewById(R.id.first_line_text);
            TextView secondLineTextView = (TextView) view.findViewById(R.id.second_line_text);
            TextView thirdLineTextView = (TextView) view.findViewById(R.id.third_line_text);
            TextView fourthLineTextView = (TextView) view.findViewById(R.id.fourth_line_text);

            UIHelper.setNavigationBarTitleTextFont(getActivity(), firstLineTextView);
            UIHelper.setShortTextFont(getActivity(), secondLineTextView);
            UIHelper.setShortTextFont(getActivity(), thirdLineTextView);
            UIHelper.setShortTextFont(getActivity(), fourthLineTextView);

            TextView singUpTextView = (TextView) view.findViewById(R.id.sign_up_textView);
            TextView skipTextView = (TextView) view.findViewById(R.id.skip_textView);
            TextView loginTextView = (TextView) view.findViewById(R.id.login_account_text_view);

            // Written on every view build; InfoFragment opens the intro only while this key reads
            // as an empty string, so this non-empty value keeps it closed.
            AppUtils.saveStringToDefaultSharedPreferences(getContext(), "SHOW_INTRO_PAGE", "SHOW_INTRO_PAGE");
            skipTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Skip pops this fragment, returning to the screen that opened it.
                        try {
                            popFragment();
                        } catch (Exception ex) {
                            AppUtils.logHandledException(ex);
                        }
                }
            });

            UIHelper.setShortTextFont(getActivity(), skipTextView);
            UIHelper.setButtonTitleTextFont(getActivity(), singUpTextView);
            UIHelper.setShortTextFont(getActivity(), loginTextView);
            singUpTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opened from this fragment, so it is placed by the fragment manager
                        // relative to the intro.
                        ZenfieFragmentManager.getInstance().displayFragment(IntroFragment.this, SignUpFragment.class, null);
                    } catch (Exception ex) {
                        AppUtils.logHandledException(ex);
                    }
                }
            });

            loginTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ZenfieFragmentManager.getInstance().displayFragment(IntroFragment.this, LoginFragment.class, null);
                    } catch (Exception ex) {
                        AppUtils.logHandledException(ex);
                    }
                }
            });
            return view;
        } catch (Exception ex) {
            AppUtils.logHandledException(ex);
        }

        // Reached only after an exception above, with the error already logged.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Only when on top: clears the toolbar, hides the tabs and shows the secondary toolbar without
     * a back button, so leaving goes through skip, sign-up or login.
     */
    private void setToolbar() throws Exception {
        if (isMeTheTop(this)) {
            tbm.restAllItems();
            ((AppTabs) getActivity()).setTabVisibility(false);
            tbm.setSecondaryToolbarWithoutBackButton();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        try {
            // Reapplies the toolbar when shown again, since another screen may have changed it
            // while this was hidden.
            if (!hidden) {
                setToolbar();
            }
            super.onHiddenChanged(hidden);
        } catch (Exception ex) {
            AppUtils.logHandledException(ex);
        }
    }
}
