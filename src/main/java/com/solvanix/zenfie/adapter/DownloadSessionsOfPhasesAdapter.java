/*
 * Each row is bound to its session's subtitle, a size string from PhaseDownloadManager, and a
 * delete icon tinted gray or red. Selection lives in selectedSessionPosition, which both a row tap
 * and a delete tap change. notifyDataSetChanged then rebinds all rows, so only the matching row
 * keeps the highlight. A delete goes through PhaseDownloadManager.clearSessionFromCache. On
 * completion the callback notifies ZenfieFragmentManager, tells the listener, and redraws. refresh
 * swaps in a new list but keeps the selected index.
 */
package com.solvanix.zenfie.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.ZenfieFragmentManager;
import com.solvanix.zenfie.business.PhaseDownloadManager;
import com.solvanix.zenfie.client.sql.CacheDataManager;
import com.solvanix.zenfie.listener.ClearCacheListener;
import com.solvanix.zenfie.listener.SelectSessionOfPhaseListener;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.List;

/**
 * Lists a phase's cached sessions with their size and a delete icon. The row at
 * selectedSessionPosition is highlighted. Deletion is allowed only while the session's phase is not
 * downloading.
 */
public class DownloadSessionsOfPhasesAdapter extends ArrayAdapter<String>
{
	/**
	 * Refer to the most recently bound row only, since every getView call overwrites them.
	 */
	private TextView sessionDetailTxtView;
	private TextView sessionSizeTxtView;
	private List<Session> sessionList;
	private SelectSessionOfPhaseListener selectSessionListener;
	private Context context;
	/**
	 * Compared against each row's position during binding, so -1 or any index past the end
	 * highlights no row.
	 */
	private int selectedSessionPosition;

	public DownloadSessionsOfPhasesAdapter(Context context, List<Session> list, SelectSessionOfPhaseListener listener, int position)
	{
		super(context, R.layout.cache_session_content);
		try
		{
			sessionList = list;
			selectSessionListener = listener;
			this.context = context;
			selectedSessionPosition = position;
		}
		catch (Exception e)
		{
			AppUtils.logHandledException(e);
		}
	}

	public int getSelectedSessionPosition()
	{
		return selectedSessionPosition;
	}

	public void setSelectedSessionPosition(int selectedSessionPosition)
	{
		this.selectedSessionPosition = selectedSessionPosition;
	}

	public List<Session> getSessionList()
	{
		return sessionList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		try
		{
			if (view == null)
			{
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				view = inflater.inflate(R.layout.cache_session_content, parent, false);
			}

			// Every bind sets the background either way, so a recycled view never keeps another
			// row's highlight.
			if (selectedSessionPosition == position)
			{
				view.setBackgroundColor(context.getResources().getColor(R.color.common_cell_bg_color));
			}
			else
			{
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			view.setTag(position + "");
			view.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					try
					{
						String positionTag = v.getTag().toString();
						// The tag gives the selected index, while the listener receives the
						// position captured when this row was bound.
						selectedSessionPosition = Integer.parseInt(positionTag);
						selectSessionListener.sessionSelected(position);
						// Redraws so the previously highlighted row loses its color.
						notifyDataSetChanged();
					}
					catch (Exception e)
					{
						AppUtils.logHandledException(e);
					}
				}
			});

			final Session selectedSession = sessionList.get(position);

			sessionDetailTxtView = (TextView) view.findViewById(R.id.sesseion_detail);
			sessionDetailTxtView.setText(selectedSession.getSubTitle());

			sessionSizeTxtView = (TextView) view.findViewById(R.id.sesseion_size);

			String sessionSize = PhaseDownloadManager.getInstance().getSessionSize(context, selectedSession);
			sessionSizeTxtView.setText(sessionSize);

			UIHelper.setShortTextFont(context, sessionDetailTxtView);
			UIHelper.setShortTextFont(context, sessionSizeTxtView);

			ImageView imageView = (ImageView) view.findViewById(R.id.sesseion_delete);
			imageView.setVisibility(View.VISIBLE);

			// Inner try: if the phase lookup throws, the icon keeps its current tint and the rest
			// of the row is still bound.
			try
			{
				if (isSessionDownloading(position))
				{
					// MULTIPLY blends the drawable with the color, graying the icon while the
					// session's phase is downloading.
					imageView.getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				}
				else
				{
					imageView.getDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
				}

			}
			catch (Exception e)
			{
				AppUtils.logHandledException(e);
			}

			imageView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{

					// Tapping delete also selects this row, even when the delete itself is
					// refused.
					selectedSessionPosition = position;

					try
					{
						// While the phase is downloading nothing is cleared and no redraw happens.
						if (isSessionDownloading(selectedSessionPosition) == false)
						{
							PhaseDownloadManager.getInstance().clearSessionFromCache(context, new ClearCacheListener()
							{
								// A failed clear changes neither the list nor the screen.
								@Override
								public void onClearCacheFailed()
								{

								}

								@Override
								public void onClearCacheComplete()
								{
									try
									{
										// The offline-mode notice goes out before the listener
										// hears of the deletion, and the redraw comes last.
										ZenfieFragmentManager.getInstance().notifyOfflineModeChanged();

										selectSessionListener.sessionSelectedIsDeleted();
										notifyDataSetChanged();
									}
									catch (Exception e)
									{
										AppUtils.logHandledException(e);
									}
								}
							}, selectedSession);
						}
					}
					catch (Exception e)
					{
						AppUtils.logHandledException(e);
					}

				}
			});
		}
		catch (Exception e)
		{
			AppUtils.logHandledException(e);
		}

		return view;
	}

	@Override
	public int getCount()
	{
		return sessionList.size();
	}

	/**
	 * Replaces the backing list and redraws; selectedSessionPosition is left as it was.
	 */
	public void refresh(List<Session> sessions)
	{
		sessionList = sessions;
		notifyDataSetChanged();
	}

	/**
	 * Looks up the session's phase by its ID in CacheDataManager and reads its downloading flag;
	 * any lookup failure is passed to the caller.
	 */
	private boolean isSessionDownloading(int sessionPosition) throws Exception
	{
		return CacheDataManager.getInstance().findPhaseById(sessionList.get(sessionPosition).getPhaseID()).isStartDownloading();
	}

}
