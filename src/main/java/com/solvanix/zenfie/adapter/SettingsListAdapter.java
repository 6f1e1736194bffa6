/*
 * Renders the settings list with one row per string resource id in parametersList, using that
 * string as the title and an icon picked by matching the id. Each row stores its id as a string
 * tag, and a click parses the tag back and passes it to SelectParameterListener. The title and
 * arrow areas are drawn at 39% opacity, through an animation on platforms older than Honeycomb.
 * The base ArrayAdapter is given no items, so getCount is overridden to report the list size.
 */
package com.solvanix.zenfie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.listener.SelectParameterListener;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.List;

public class SettingsListAdapter extends ArrayAdapter<String> {

    // ===========================================================
    // Members

    private List<Integer> parametersList;

    /**
     * Receives the string resource id of the tapped row.
     */
    private SelectParameterListener listener;

    /*
     * Constants representing each index in the list.
     */
    public static int languageIndex = 0;
    public static int notificationIndex = 2;
    public static int telechargementsIndex = 3;
    public static int faceBookIndex = 1;
    public static int userAccountIndex = 4;

    // =========================================================== Constructors
    public SettingsListAdapter(Context context, List<Integer> parametersList, SelectParameterListener listener)
    {
        // Only the layout is passed to the superclass; rows come from parametersList through the
        // overridden getCount and getView.
        super(context, R.layout.plus_list_custom_cell);

        try {

            this.parametersList = parametersList;

            this.listener = listener;
        }
        catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    // =========================================================== ArrayAdapter Methods
    @Override
    public View getView(int position, View reusableView, ViewGroup viewGroup)
    {
        // A recycled row keeps its previous icon and tag until they are overwritten below.
        View view = reusableView;

        try {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.plus_list_custom_cell, viewGroup, false);
            }

            /*
             * Adding touch listener.
             */
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try {
                        // The tag holds the row's title resource id as text, so this recovers the
                        // id, e.g. tag "2131689500" gives 2131689500. A missing or non-numeric tag
                        // throws and is only logged.
                        int id = Integer.parseInt(view.getTag().toString());
                        listener.selectParameter(id);
                    }
                    catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });

            /* Setting cell title. */
            TextView titleView = ((TextView) view.findViewById(R.id.title_txt_view));

            UIHelper.setListHeaderItemTextFont(getContext(), titleView);

            // The boxed id is compared with int constants below, which unboxes it; a null entry
            // throws and is caught by the outer handler.
            final Integer titleResId = parametersList.get(position);

            view.setTag(String.valueOf(titleResId));

            titleView.setText(getContext().getString(titleResId));

            ImageView iconView = ((ImageView) view.findViewById(R.id.plus_img_view));

            // Language.
            if (titleResId == R.string.LANGUAGE_SCREEN_TITLE) {
                // An id that matches none of the five branches sets no icon, so the row keeps the
                // layout default or the recycled row's old icon.
                iconView.setImageResource(R.drawable.plus_parmerter_screen_language_icon);
            }
            // Facebook.
            else if (titleResId == R.string.share_facebook) {
                iconView.setImageResource(R.drawable.plus_parmerter_screen_facebook_icon);
            }
            // Notification.
            else if (titleResId == R.string.notifications_str) {
                iconView.setImageResource(R.drawable.more_screen_watch_icon);
            }
            // Downloads.
            else if (titleResId == R.string.telechargements_str) {
                iconView.setImageResource(R.drawable.plus_parmerter_screen_downloads_icon);
            }
            else if (titleResId == R.string.settings_screen_user_account) {
                iconView.setImageResource(R.drawable.plus_parmerter_screen_profile_icon);
            }

            // Both parts of every row are dimmed by the same amount, regardless of which entry it
            // is.
            setViewOpacity(((RelativeLayout) view.findViewById(R.id.title_layout_color)));

            setViewOpacity(((RelativeLayout) view.findViewById(R.id.arrow_layout)));
        }
        catch (Exception e) {
            AppUtils.logHandledException(e);
        }

        // The row is returned even if binding failed partway, and is null only if inflation itself
        // failed.
        return view;
    }

    private void setViewOpacity(View view)
    {
        try {
            // View.setAlpha exists only from Honeycomb on, so older platforms use a zero-length
            // animation whose fillAfter keeps the 0.39 alpha.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.39f, 0.39f);

                alphaAnimation.setDuration(0);

                alphaAnimation.setFillAfter(true);

                view.startAnimation(alphaAnimation);
            }
            else {
                view.setAlpha(0.39f);
            }
        }
        catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    @Override
    public int getCount()
    {
        // Reads parametersList directly, so a null list makes this throw.
        return parametersList.size();
    }
}
