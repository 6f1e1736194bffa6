/*
 * Shows a flat list with one row per Phase, highlights one selected position and reports taps on
 * other rows to a SelectPhaseListener. The selection is kept in selectedPhasePosition. Taps,
 * setSelectedPhasePosition and refreshListWithSelectedRow change it, and each then calls
 * notifyDataSetChanged so every visible row redraws its highlight. A row's icon is a lock when
 * SubscriptionManager locks the phase, otherwise a filled or empty star depending on whether any
 * of its sessions is preferred. When a Group is set, its icon URL is loaded into every row's image
 * through Universal Image Loader.
 */
package com.solvanix.zenfie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.listener.SelectPhaseListener;
import com.solvanix.zenfie.model.Group;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.ui.AutoResizeText;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.List;

public class PhasesListAdapter extends ArrayAdapter<String> {
	private List<Phase> phasesList;
	/**
	 * These view fields are reassigned on every getView call and only point at the row bound last.
	 */
	private TextView phaseTitleTxtView;
	private ImageView lockImg;
	private SelectPhaseListener selectPhaseListener;
	private Context context;
	private Group group;
	private AutoResizeText phaseDetailsTxtView;
	private int selectedPhasePosition;

	public void setGroup(Group group) {
		this.group = group;
	}

	public PhasesListAdapter(Context context, List<Phase> phasesList,
			SelectPhaseListener selectPhaseListener, int selectedPhasePosition) {
		// No items are passed to the superclass, so the row count comes from phasesList through
		// the getCount override.
		super(context, R.layout.phase_cell);
		try {
			this.phasesList = phasesList;
			this.selectPhaseListener = selectPhaseListener;
			this.context = context;
			this.selectedPhasePosition = selectedPhasePosition;

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	public int getSelectedPhasePosition() {
		return selectedPhasePosition;
	}

	public void setSelectedPhasePosition(int selectedPhasePosition) {
		this.selectedPhasePosition = selectedPhasePosition;
		notifyDataSetChanged();
	}

	public List<Phase> getPhasesList() {
		return phasesList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		try {
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.phase_cell, parent, false);

			lockImg = (ImageView) convertView.findViewById(R.id.lock_img_view);
			// The tag carries the row position as text so the click handler can read it back from
			// the tapped view.
			convertView.setTag("" + position);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Taps on the row already selected do nothing; otherwise the new position
						// is stored before the listener runs, and the redraw moves the highlight.
						if (getSelectedPhasePosition() != position) {
							selectedPhasePosition = Integer.parseInt(v.getTag()
									.toString());
							selectPhaseListener.phaseSelected(position, v);
							notifyDataSetChanged();
						}
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}
				}
			});

			// An exception while binding, such as a position past the end of phasesList, is logged
			// and the row is returned partly filled.
			Phase phase = phasesList.get(position);

			phaseTitleTxtView = (TextView) convertView
					.findViewById(R.id.phase_title_txt_view);
			phaseTitleTxtView.setText(phase.getTitle().toUpperCase());

			phaseDetailsTxtView = (AutoResizeText) convertView
					.findViewById(R.id.phase_details_txt_view);
			phaseDetailsTxtView.setText(phase.getSubTitle());

			// Capped at the title's size, so the detail text may shrink to fit but never grows
			// larger than the title.
			phaseDetailsTxtView.setMaxTextSize(phaseTitleTxtView.getTextSize());
			UIHelper.setListHeaderItemTextFont(context, phaseTitleTxtView);
			UIHelper.setListHeaderItemTextFont(context, phaseDetailsTxtView);
			if (!SubscriptionManager.getInstance().phaseShouldBeLocked(
					getContext(), phase)) {
				if (checkPhaseIsPreferred(phase)) {
					lockImg.setImageResource(R.drawable.rate_fill_icon);
				} else {
					lockImg.setImageResource(R.drawable.rate_empty_icon);
				}
			} else
				lockImg.setImageResource(R.drawable.common_screen_locker_image);

			ImageView phaseImageView = (ImageView) convertView
					.findViewById(R.id.phase_img_view);
			if (selectedPhasePosition == position) {
				convertView.setBackgroundColor(context.getResources().getColor(
						R.color.common_screen_bg_selected_cell));
				phaseTitleTxtView.setTextColor(getContext().getResources()
						.getColor(R.color.white));
				phaseDetailsTxtView.setTextColor(getContext().getResources()
						.getColor(R.color.white));
			} else {
				convertView.setBackgroundColor(context.getResources().getColor(
						R.color.white));
				phaseTitleTxtView.setTextColor(getContext().getResources()
						.getColor(R.color.common_text_color));
				phaseDetailsTxtView.setTextColor(getContext().getResources()
						.getColor(R.color.common_text_color));
			}
			// Without a group, every row gets the same fallback circle as its background instead
			// of a loaded image.
			if (group != null) {
				ImageLoader.getInstance().displayImage(group.getIconURL(),
						phaseImageView);
			} else {
				phaseImageView.setBackgroundDrawable(getContext().getResources().getDrawable(
						R.drawable.common_screen_shine_circle_image) );
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return convertView;
	}

	/**
	 * True as soon as one session is preferred; an empty session list gives false.
	 */
	private boolean checkPhaseIsPreferred(Phase phase) {
		List<Session> sessions = phase.getSessions();
		for (Session session : sessions) {
			if (session.isPreferred())
				return true;
		}
		return false;
	}

	@Override
	public int getCount() {
		return phasesList.size();
	}

	/**
	 * Replaces the data but keeps selectedPhasePosition as it was.
	 */
	public void refresh(List<Phase> phasesList) {
		this.phasesList = phasesList;
		notifyDataSetChanged();
	}

	public void refreshListWithSelectedRow(List<Phase> phasesList,
			int selectedRowIndex) throws Exception {
		this.phasesList = phasesList;
		this.selectedPhasePosition = selectedRowIndex;
		notifyDataSetChanged();
	}
}
