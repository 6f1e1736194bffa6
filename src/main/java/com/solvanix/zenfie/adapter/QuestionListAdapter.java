/*
 * Supplies rows for a list with one row per QuestionGroup, using the plus_list_custom_cell layout.
 * getView inflates that layout when no recycled view is given and returns the view without setting
 * any of its contents.
 */
package com.solvanix.zenfie.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.model.QuestionGroup;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.List;

public class QuestionListAdapter extends ArrayAdapter<String> {

	private List<QuestionGroup> questionGroupsList;

	public QuestionListAdapter(Context context, int resource, List<QuestionGroup> questionGroupsList) {
		// The row layout is plus_list_custom_cell whatever resource argument is passed.
		super(context, R.layout.plus_list_custom_cell);
		try {
			this.questionGroupsList = questionGroupsList;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			// inflate the row view if it is not recycled
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.plus_list_custom_cell, parent, false);

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		// Returns null if inflation throws and no recycled view was given.
		return convertView;
	}

	@SuppressWarnings("deprecation")
	private void setViewOpacity(View view) {
		try {

			// Gives 0.39 opacity through View.setAlpha from Honeycomb on, otherwise through a
			// zero-length AlphaAnimation that persists after it ends.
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
		// The row count follows questionGroupsList, so a null list throws here.
		return questionGroupsList.size();
	}

}
