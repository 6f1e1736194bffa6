/*
 * Binds each Content's title into a row view and adds no click handling. Row count and row data
 * both come from the list given at construction.
 */
package com.solvanix.zenfie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.model.Content;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.List;

public class ContentsListAdapter extends ArrayAdapter<String>
{
	
	/**
	 * Source of the rows; the ArrayAdapter itself holds no items, so getCount reports this list's
	 * size.
	 */
	private List<Content> contentList;

	public ContentsListAdapter(Context context, int resource, List<Content> contentList)
	{
		super(context, R.layout.plus_list_custom_cell);
		try
		{
			this.contentList = contentList;
		}
		catch (Exception e)
		{
			AppUtils.logHandledException(e);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		try
		{
			// Reuses convertView when offered and inflates a new cell only when it is null.
			if (view == null)
			{
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				view = inflater.inflate(R.layout.content_list_custom_cell, parent, false);
			}
			
			Content content = contentList.get(position);

			TextView titleTxtView = (TextView) view.findViewById(R.id.title_txt_view);			
			titleTxtView.setText(content.getTitle());
		}
		catch (Exception e)
		{
			// A failed bind is logged and the view is returned as it stands.
			AppUtils.logHandledException(e);
		}

		return view;
	}

	@Override
	public int getCount()
	{
		return contentList.size();
	}
}
