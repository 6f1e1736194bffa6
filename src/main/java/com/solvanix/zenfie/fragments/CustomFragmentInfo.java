package com.solvanix.zenfie.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

/**
 * Custom fragment content is containing different info inside
 * according to the frgamnet postion.
 *
 */
public class CustomFragmentInfo extends CustomFragment {

    // user controlled attributes ...
    private int imgDrawable;
    private String imgDesc, fragmentTitle;
    /**
     * -1 means no arguments were supplied. In that case the texts and image keep their layout
     * defaults.
     */
    private int fragmentNum = -1;

    // fragment components
    private TextView titleTxtView;
    private ImageButton actionImgBtn;
    private TextView descriptionTxtView;

    // state-full attributes
    private InfoFragment infoFragment;

    /**
     * Create new info fragment ...
     * 
     * @param num
     * @param fragmentTitle
     * @param imgDesc
     * @param imgDrawable
     * @return the new fragment
     */
    public static CustomFragmentInfo newInstance(int num, String fragmentTitle, String imgDesc, int imgDrawable) {
        CustomFragmentInfo f = new CustomFragmentInfo();

        // Supply num input as an argument.
        Bundle args = new Bundle(5);
        args.putInt("index", num);
        args.putString("fragmentTitle", fragmentTitle);
        args.putString("imgDesc", imgDesc);
        args.putInt("imgDrawableID", imgDrawable);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes null, so any saved instance state is ignored and the content always comes from
        // the arguments.
        super.onCreate(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout attributes of the XML root element are not
        // applied.
        View view = inflater.inflate(R.layout.info_custom_fragment, null);

        try {
            if (getArguments() != null) {
                // getInt returns 0 for a missing key, which would make this fragment act like
                // fragment 0.
                fragmentNum = getArguments().getInt("index");
                fragmentTitle = getArguments().getString("fragmentTitle");
                imgDesc = getArguments().getString("imgDesc");
                imgDrawable = getArguments().getInt("imgDrawableID");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            titleTxtView = (TextView) view.findViewById(R.id.info_screen_title);
            actionImgBtn = (ImageButton) view.findViewById(R.id.info_center_img);
            descriptionTxtView = (TextView) view.findViewById(R.id.info_screen_description);

            if (fragmentNum != -1) {
                // set view content
                titleTxtView.setText(fragmentTitle);
                descriptionTxtView.setText(imgDesc);
                actionImgBtn.setImageResource(imgDrawable);
            }

            // set the font
            UIHelper.setShortTextFont(getActivity(), titleTxtView);
            UIHelper.setShortTextFont(getActivity(), descriptionTxtView);

            actionImgBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Maps the fragment index to an action: 0 opens the Sessions tab, 1 the Files
                        // tab and 3 the More tab. Cases 2 and 4 call the parent and need
                        // setInfoFragment to have been called first; without it the exception is
                        // caught and logged.
                        // Any other index does nothing.
                        switch (fragmentNum) {
                            case 0: {
                                ((AppTabs) getActivity()).moveToTab(AppTabs.SESSIONS_TAB);
                                break;
                            }
                            case 1: {
                                ((AppTabs) getActivity()).moveToTab(AppTabs.CATALOGUE_TAB);
                                break;
                            }
                            case 2: {
                                infoFragment.showNotificationScreen();
                                break;
                            }
                            case 3: {
                                ((AppTabs) getActivity()).moveToTab(AppTabs.MORE_TAB);
                                break;
                            }
                            case 4: {
                                infoFragment.showQuestionsScreen();
                                break;
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }

        return view;
    }

    /**
     * Set the info fragment parent ...
     * 
     * @param infoFragment
     */
    public void setInfoFragment(InfoFragment infoFragment) {
        // Needed only by the click actions of fragments 2 and 4.
        this.infoFragment = infoFragment;
    }
}
