/*
 * Builds an expandable list whose groups are phase titles and whose children are session labels,
 * each child row having a switch for that session's alarm. On every child bind the phase is looked
 * up by its title through SQLDataSourceHelper, then its sessions by phase id, and the child label
 * is matched to a session through getSessionTitle. The switch state is read from PlusNotification
 * under the key made of the phase title, a space and the normalised session title. Turning a
 * switch off reports the session id to the AlarmActivationListener and stores false under that
 * key; turning it on only hands the group and child positions to the listener. Group rows show a
 * lock icon when SubscriptionManager says the phase is locked.
 */
package com.solvanix.zenfie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.fragments.PlusNotification;
import com.solvanix.zenfie.listener.AlarmActivationListener;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PhaseExpandableListAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<String> listDataHeader; // header titles
	/**
	 * Reassigned on each getGroupView call, so it only refers to the lock view of the group row
	 * bound last.
	 */
	private ImageView lockImg;
	// child data in format of header title, child title
	private HashMap<String, List<String>> listDataChild;
	/**
	 * Shared by all rows and overwritten on every child bind and every switch-off, so these hold
	 * the phase and session of whichever row was handled last, not of a particular row.
	 */
	private Phase selectedPhase;
	private Session selectedSession;
	private AlarmActivationListener alarmActivationListener;

	public PhaseExpandableListAdapter(Context context,
			List<String> listDataHeader,
			HashMap<String, List<String>> listChildData,
			AlarmActivationListener alarmActivationListener) {
		this.context = context;
		this.listDataHeader = listDataHeader;
		this.listDataChild = listChildData;
		this.alarmActivationListener = alarmActivationListener;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Throws if the group title has no entry in listDataChild or either index is out of range,
		// so the headers and the child map must be kept in step.
		return this.listDataChild.get(this.listDataHeader.get(groupPosition))
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		try {

			final String childText = (String) getChild(groupPosition,
					childPosition);

			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(
						R.layout.alarm_sessions_list, null);
			}

			final TextView sessionListItem = (TextView) convertView
					.findViewById(R.id.session_name);

			sessionListItem.setText(childText);
			UIHelper.setShortTextFont(context, sessionListItem);

			final Switch sessionAlarmSwitch = (Switch) convertView
					.findViewById(R.id.check_alaram);
			// The group title is the key for the phase lookup, and the phase id from that lookup
			// is the key for the sessions; any failure here is caught below and the row comes back
			// as null.
			selectedPhase = SQLDataSourceHelper.getInstance(context).findPhaseByTitle((String) getGroup(groupPosition));
			 List<Session> sessionsList = SQLDataSourceHelper.getInstance(context).findSessionsByPhaseId(selectedPhase.getId());
			String title = getSessionTitle(childText);
			String subTitle = "";
			// Only the first session whose title equals the normalised label supplies the
			// subtitle; with no match the subtitle stays empty and selectedSession keeps its
			// previous value.
			for (Session session : sessionsList) {
				if (session.getTitle().equals(title)) {
					selectedSession = session;
					subTitle = session.getSubTitle();
					break;
				}
			}
			TextView sessionSubTitleTxtView = (TextView) convertView.findViewById(R.id.session_subtitle_text);
			sessionSubTitleTxtView.setText(subTitle);
			UIHelper.setShortTextFont(context, sessionSubTitleTxtView);

			// Under English, phase "Calm" with label "Session 2" gives the key "Calm Session2";
			// the switch-off path builds the key the same way, so both must stay in step.
			boolean IsSessionAlarmActivated = PlusNotification.getDefaults(
					selectedPhase.getTitle() + " " + title, context);

			// Clearing the listener first stops a recycled row's old listener from firing, and
			// acting for another session, when setChecked restores this row's saved state.
			sessionAlarmSwitch.setOnCheckedChangeListener(null);
			sessionAlarmSwitch.setChecked(IsSessionAlarmActivated);
			sessionAlarmSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							try {
								// Phase and session are fetched again instead of read from the
								// fields, because later binds may have replaced selectedPhase and
								// selectedSession with another row's values.
								if (!sessionAlarmSwitch.isChecked()) {
									selectedPhase = SQLDataSourceHelper
											.getInstance(context)
											.findPhaseByTitle(
													(String) getGroup(groupPosition));
									List<Session> sessionsList = SQLDataSourceHelper
											.getInstance(context)
											.findSessionsByPhaseId(
													selectedPhase.getId());
									String title = getSessionTitle(childText);
									selectedSession = null;
									for (Session session : sessionsList) {
										if (session.getTitle().equals(title)) {
											selectedSession = session;
											break;
										}
									}
									// With no matching session the listener is not told, but the
									// off state is still stored below.
									if (selectedSession != null) {
										alarmActivationListener
												.onAlramDeactivted((int) selectedSession
														.getId());
									}
									// isChecked is false on this branch, so this always stores
									// false.
									PlusNotification.setDefaults(
											selectedPhase.getTitle() + " "
													+ title,
											sessionAlarmSwitch.isChecked(),
											context);

								} else {
									// Switching on stores nothing here; the listener gets only the
									// positions and does any saving itself.
									alarmActivationListener.onAlarmActivated(
											groupPosition, childPosition);
								}
							} catch (Exception e) {
								AppUtils.logHandledException(e);
							}
						}

					});
		} catch (Exception e) {
			// Any failure while binding returns null instead of a row.
			AppUtils.logHandledException(e);
			return null;
		}
		return convertView;
	}

	/**
	 * Turns a visible session label into the stored session title. Under English every whitespace
	 * character is removed, so "Session 3" becomes "Session3". Under any other language the label
	 * is split on whitespace runs, its first word is replaced by "Session" and the words are
	 * joined without spaces, so a two-word label "X 3" also gives "Session3". An empty label gives
	 * "Session", and a null label is caught and gives an empty string.
	 */
	private String getSessionTitle(String sessionTitle) {
		String title = null;
		try {
			String currentLanguage = Locale.getDefault().getLanguage();
			if (currentLanguage.equals("en")) {
				title = sessionTitle.replaceAll("\\s", "");
			} else {
				String[] titles = sessionTitle.split("\\s+");
				if (titles.length > 0) {
					titles[0] = "Session";
					title = "";
					for (String name : titles) {
						title = title + name;
					}
				}
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
			return "";
		}
		return title;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Same lookup as getChild, so a header without a child list throws here.
		return this.listDataChild.get(this.listDataHeader.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		try {
			String headerTitle = (String) getGroup(groupPosition);
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.alarm_phase_cell,
						null);
			}

			TextView lblListHeader = (TextView) convertView
					.findViewById(R.id.phase_title_txt_view);
			lblListHeader.setText(headerTitle);
			UIHelper.setListHeaderItemTextFont(context, lblListHeader);

			// The phase is fetched on every group bind, so the lock icon follows the current
			// subscription state each time the row is drawn.
			Phase phase = SQLDataSourceHelper.getInstance(context).findPhaseByTitle(listDataHeader.get(groupPosition));

			lockImg = (ImageView) convertView
					.findViewById(R.id.lock_img_view);
			if (SubscriptionManager.getInstance().phaseShouldBeLocked(context,
					phase)) {
				lockImg.setVisibility(View.VISIBLE);
			} else {
				lockImg.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
			return null;
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are the raw positions, so they do not stay tied to an item when the data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
