/*
 * Lists Group entries, each with its name and an icon loaded by Universal Image Loader.
 * selectedIndex marks one row, drawn with the selected text color and a red dotted line; every
 * other row gets the unselected color and a plain dotted line. setSelectedView changes the mark
 * and redraws. The constructor initializes the shared ImageLoader with defaults only when nothing
 * has initialized it yet.
 */
package com.solvanix.zenfie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.model.Group;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.List;

public class GroupsAdapter extends BaseAdapter
{
	private Context context;

	private List<Group> groupList;
	private LayoutInflater mLayoutInflater;
	private boolean isForSessionScreen;

	// Image Loader
	ImageLoader imageLoader;
	/**
	 * Icons are cached in memory and on disk, and EXIF orientation is applied when decoding.
	 */
	DisplayImageOptions mImgTrackOptions;

	private int sessionSelectedIndex = -1;

	public int getSessionSelectedIndex()
	{
		return sessionSelectedIndex;
	}

	public void setSessionSelectedIndex(int sessionSelectedIndex)
	{
		this.sessionSelectedIndex = sessionSelectedIndex;
	}

	private int filesSelectedIndex = -1;

	public int getFilesSelectedIndex()
	{
		return filesSelectedIndex;
	}

	public void setFilesSelectedIndex(int filesSelectedIndex)
	{
		this.filesSelectedIndex = filesSelectedIndex;
	}

	/**
	 * Index of the highlighted row; -1 highlights none.
	 */
	int selectedIndex = -1;

	public boolean isForSessionScreen()
	{
		return isForSessionScreen;
	}

	public void setForSessionScreen(boolean isForSessionScreen)
	{
		this.isForSessionScreen = isForSessionScreen;
	}

	public GroupsAdapter(Context context, List<Group> groupList)
	{
		try
		{
			this.groupList = groupList;
			this.context = context;
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			imageLoader = ImageLoader.getInstance();
			// ImageLoader is a shared singleton, so a configuration set elsewhere is kept and
			// defaults are used only when none exists.
			if (imageLoader.isInited() == false)
				imageLoader.init(ImageLoaderConfiguration.createDefault(this.context));

			mImgTrackOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int getCount()
	{
		return groupList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			if (convertView == null)
			{
				// Inflates without a parent, so the cell gets no layout params from the list.
				convertView = mLayoutInflater.inflate(R.layout.group_cell, null, false);
			}

			Group group = groupList.get(position);

			ImageView groupIcon = (ImageView) convertView.findViewById(R.id.group_icon);
			TextView groupName = (TextView) convertView.findViewById(R.id.group_name);
			View lineDotted = convertView.findViewById(R.id.group_line_dotted);

			UIHelper.setLongtTextFont(context, groupName);

			groupName.setText(group.getName());

			// Clears the old bitmap first, so a recycled row does not show the previous group's
			// icon while the new one loads.
			groupIcon.setImageBitmap(null);
			imageLoader.displayImage(group.getIconURL(), groupIcon, mImgTrackOptions);

			// Both branches set color and line, so recycled rows never carry over another row's
			// selected style.
			if (position == selectedIndex)
			{
				groupName.setTextColor(ContextCompat.getColor(context, R.color.common_screen_tab_selected_color));
				lineDotted.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dot_red_line));
			}
			else
			{
				groupName.setTextColor(ContextCompat.getColor(context, R.color.common_screen_tab_non_selected_color));
				lineDotted.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dotted));
			}

			return convertView;
		}
		catch (Exception e)
		{
			// On any binding error the exception is logged and null is returned.
			AppUtils.logHandledException(e);
			return null;
		}

	}

	/**
	 * Moves the highlight and redraws every visible row; the index is not range-checked, so a
	 * value outside the list highlights nothing.
	 */
	public void setSelectedView(int index) throws Exception
	{
		selectedIndex = index;
		notifyDataSetChanged();
	}

}
