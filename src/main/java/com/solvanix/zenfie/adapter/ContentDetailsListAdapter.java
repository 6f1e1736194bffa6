/*
 * Shows each Content's title in a row and passes the tapped row's Content to the listener given at
 * construction. Rows are read from the adapter's own contentsList rather than ArrayAdapter's item
 * storage, so getCount and getView both index that list. The row position travels as a string tag
 * on the row view and is parsed back on click.
 */
package com.solvanix.zenfie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.listener.ContentDetailsResponseListener;
import com.solvanix.zenfie.model.Content;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.List;

public class ContentDetailsListAdapter extends ArrayAdapter<String>
{

	private Context context;
	/**
	 * Backing data for the rows; super is given no items, so getCount must return this list's size
	 * or the list would show no rows.
	 */
	private List<Content> contentsList;
	private ContentDetailsResponseListener responseListener;

	/**
	 * The fragment argument is not kept.
	 */
	public ContentDetailsListAdapter(FragmentActivity activity, Fragment fragment, List<Content> contentsList, ContentDetailsResponseListener listener)
	{
		super(activity, R.layout.content_details_list_custom_cell);
		try
		{
			this.context = activity;
			this.contentsList = contentsList;
			this.responseListener = listener;
		}
		catch (Exception e)
		{
			AppUtils.logHandledException(e);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		try
		{
			// A recycled convertView is rebound; a new row is inflated only when none is offered.
			if (view == null)
			{
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				view = inflater.inflate(R.layout.content_details_list_custom_cell, parent, false);
			}

			Content content = contentsList.get(position);

			TextView textView = (TextView) view.findViewById(R.id.content_detail_txt_view);
			textView.setText(content.getTitle());

			UIHelper.setShortTextFont(context, (TextView) view);

			// Stored as text, for example "4", and turned back into an int by the click handler,
			// so a recycled view always reports the row it was last bound to.
			view.setTag(position + "");
			// Each bind replaces any listener left on a recycled view.
			view.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					try
					{
						int position = Integer.parseInt(v.getTag().toString());
						Content content = contentsList.get(position);
						responseListener.onContentSelected(content);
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
			// Errors are logged and the view is returned as far as it was bound.
			AppUtils.logHandledException(e);
		}

		return view;
	}

	@Override
	public int getCount()
	{
		return contentsList.size();
	}

}
