/*
 * Builds the rows of a menu list from Content items, giving each a title, an icon and a dimmed
 * look, and reports taps to a SelectPlusCellListener. Titles equal to one of three fixed keys are
 * shown as localized strings, and other titles are shown as they are. The icon is chosen by
 * comparing the raw title with localized strings read in the constructor and with the fixed key
 * "Questions"; titles matching none of them get the plus icon. A tap passes the row position from
 * the view tag and the text shown in the row, not the raw Content title.
 */
package com.solvanix.zenfie.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.listener.SelectPlusCellListener;
import com.solvanix.zenfie.model.Content;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.List;

public class PlusListAdapter extends ArrayAdapter<String> {
	private List<Content> contentList;
	private RelativeLayout plusLayout;
	private ImageView plusImgView;
	private SelectPlusCellListener selectorListener;

	private TextView titleTxtView;
	/**
	 * Static, so each new adapter overwrites these values for every other instance and for any
	 * other code that reads them.
	 */
	public static String notificationStr;
	public static String parametersStr;
	public static String alarmStr;
	public static String abonnmentStr;
	private Context context;
	/**
	 * Fixed keys that are replaced by localized text when shown; content titles are matched
	 * against them exactly, case included.
	 */
	private String Equipe = "Equipe";
	private String Questions = "Questions";
	private String avenir = "A venir";
	private String offlineString;

	public PlusListAdapter(Context context, List<Content> contentList,
			SelectPlusCellListener selectorListener) {
		super(context, R.layout.plus_list_custom_cell);
		try {
			this.selectorListener = selectorListener;
			this.contentList = contentList;
			// If a resource lookup throws, the fields set after it, including this.context, stay
			// null.
			notificationStr = context.getResources().getString(
					R.string.notification_str);
			parametersStr = context.getResources().getString(
					R.string.parameters_str);
			alarmStr = context.getResources().getString(R.string.alaram_str);
			abonnmentStr = context.getResources().getString(
					R.string.subscription_str);
			offlineString = context.getResources().getString(
					R.string.offline_str);
			this.context = context;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		try {
			// inflate the row view if it is not recycled
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.plus_list_custom_cell, parent, false);

			titleTxtView = (TextView) convertView
					.findViewById(R.id.title_txt_view);
			UIHelper.setListHeaderItemTextFont(context, titleTxtView);
			// fetch the object that occupies this row at the specified position
			Content content = contentList.get(position);

			// Example: a Content titled "Questions" shows R.string.Questions as its text and, in
			// the icon step below, gets the help icon.
			if (content.getTitle().equals(avenir)) {
				titleTxtView.setText(context.getResources().getString(
						R.string.avenir));
			} else if (content.getTitle().equals(Questions)) {
				titleTxtView.setText(context.getResources().getString(
						R.string.Questions));
			} else if (content.getTitle().equals(Equipe)) {
				titleTxtView.setText(context.getResources().getString(
						R.string.Equipe));
			} else {
				titleTxtView.setText(content.getTitle());
			}

			plusImgView = (ImageView) convertView
					.findViewById(R.id.plus_img_view);

			// The icon test uses the raw Content title, not the text set above.
			if (content.getTitle().equals(notificationStr)) {
				plusImgView.setImageResource(R.drawable.more_screen_watch_icon);
			} else if (content.getTitle().equals(parametersStr)) {
				plusImgView
						.setImageResource(R.drawable.more_screen_settings_icon);
			} else if (content.getTitle().equals(alarmStr)) {
				plusImgView.setImageResource(R.drawable.more_screen_alarm_icon);
			} else if (content.getTitle().equals(abonnmentStr)) {
				plusImgView.setImageResource(R.drawable.more_screen_store_icon);
			} else if (content.getTitle().equals(Questions)) {
				plusImgView.setImageResource(R.drawable.more_screen_help_icon);
			} else if (content.getTitle().equals(offlineString)) {
				plusImgView.setImageResource(R.drawable.offline);
			}

			else {
				plusImgView
						.setImageResource(R.drawable.more_screen_plus_icon);
			}

			plusLayout = (RelativeLayout) convertView
					.findViewById(R.id.title_layout_color);
			// The title layout and the arrow layout are both dimmed to 0.39 opacity.
			setViewOpacity(plusLayout);

			// fetch the layout that occupies this row at the specified position
			RelativeLayout arLayout = (RelativeLayout) convertView
					.findViewById(R.id.arrow_layout);

			// The position is stored as text in the tag and parsed back on tap.
			convertView.setTag("" + position);

			setViewOpacity(arLayout);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						TextView txtView = (TextView) v
								.findViewById(R.id.title_txt_view);
						// The listener receives the displayed text, which for the three fixed keys
						// is the localized string rather than the Content title.
						String title = txtView.getText().toString();
						int position = Integer.parseInt(v.getTag().toString());
						selectorListener.plusOptionSelected(position, title);
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}
				}

			});
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		// After a caught error the row may come back partly bound, or null if inflation failed
		// with no recycled view.
		return convertView;
	}

	@SuppressWarnings("deprecation")
	private void setViewOpacity(View view) {
		try {

			// View.setAlpha is only available from Honeycomb on; before that, a zero-length
			// AlphaAnimation kept after it ends gives the same fixed 0.39 opacity.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				AlphaAnimation alpha = new AlphaAnimation(0.39F, 0.39F);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the
											// animation
				view.startAnimation(alpha);
			} else {
				view.setAlpha((float) 0.39);
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	@Override
	public int getCount() {
		// The count comes from contentList because no items are handed to the superclass.
		return contentList.size();
	}

}
