/*
 * Builds an accordion FAQ on the headerlistview SectionAdapter. Each QuestionGroup is a section
 * with a title header, and each of its questions is a row. At most one row is open, tracked by the
 * openedSection and openedCell pair. A tap on a row's header parses the section and row from its
 * tag, toggles that pair and redraws. An open answer scrolls within five lines, and onTouch keeps
 * the enclosing list from taking vertical drags while the answer overflows.
 */
package com.solvanix.zenfie.adapter;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applidium.headerlistview.SectionAdapter;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.model.Question;
import com.solvanix.zenfie.model.QuestionGroup;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.List;

public class FaqsHeaderListViewAdapter extends SectionAdapter
{
	private LayoutInflater layoutInflater;
	private Context context;
	private List<QuestionGroup> questionGroupsList;

	/**
	 * -1 in both fields means no row is open; the click handler always sets the two together.
	 */
	int openedSection = -1;
	int openedCell = -1;

	public FaqsHeaderListViewAdapter(Context context, List<QuestionGroup> questionGroupsList)
	{
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.questionGroupsList = questionGroupsList;
	}

	@Override
	public int numberOfSections()
	{
		return questionGroupsList.size();
	}

	@Override
	public int numberOfRows(int section)
	{
		try
		{
			// An out-of-range section or a group whose questions cannot be read gives zero rows
			// instead of an error.
			return questionGroupsList.get(section).getQuestions().size();
		}
		catch (Exception e)
		{
			return 0;
		}

	}

	@Override
	public boolean hasSectionHeaderView(int section)
	{
		return true;
	}

	@Override
	public View getRowView(final int section, final int row, View convertView, ViewGroup parent)
	{
		try
		{
			// Section headers are TextViews, so a recycled header is never rebound as a question
			// row.
			if ((convertView == null) || (convertView instanceof TextView))
			{
				convertView = layoutInflater.inflate(context.getResources().getLayout(R.layout.faq_cell_layout), null);
			}

			QuestionGroup questionGroup = questionGroupsList.get(section);

			Question question = questionGroup.getQuestions().get(row);
			
			TextView questionTxtView =  (TextView)  convertView.findViewById(R.id.faq_title);
			questionTxtView.setText(question.getQuestion());
			
			TextView answerTxtView =  (TextView)  convertView.findViewById(R.id.faq_content_details);
			answerTxtView.setText(question.getAnswser());
			
			UIHelper.setListHeaderItemTextFont(context, questionTxtView);
			UIHelper.setLongtTextFont(context, answerTxtView);
			
			ImageView arrowImgView = (ImageView) convertView.findViewById(R.id.arrow_img_view);
			
			// Only the single open row shows its answer and the turned arrow; every other row is
			// collapsed and its arrow reset, undoing any state left on a recycled view.
			if (section == openedSection && row == openedCell)
			{
				answerTxtView.setVisibility(View.VISIBLE);
				UIHelper.rotateImageViewTo90Degs(context, arrowImgView);
			}
			else
			{
				answerTxtView.setVisibility(View.GONE);
				UIHelper.rotateImgViewToZeroDegs(context, arrowImgView);
			}
			
			// Caps the visible answer at five lines and lets the text scroll inside that height.
			answerTxtView.setMaxLines(5);
			answerTxtView.setVerticalScrollBarEnabled(true);         
			answerTxtView.setMovementMethod(new ScrollingMovementMethod());
			answerTxtView.setOnTouchListener(new View.OnTouchListener() {  
			    @Override  
			    public boolean onTouch(View v, MotionEvent event) {  
			        // Returning false leaves the event to the TextView, so its own scrolling still
			        // works.
			        FaqsHeaderListViewAdapter.this.onTouch(v, event);  
			        return false;  
			    }  
			});
			
			LinearLayout headerLayout = (LinearLayout) convertView.findViewById(R.id.faq_header_layout);
			// Encodes the position as text, for example section 2, row 3 becomes "section2row3".
			headerLayout.setTag("section"+section+"row"+row);
			headerLayout.setOnClickListener(new View.OnClickListener()
			{ 
			    @Override
				public void onClick(View v)
			    {
					try
					{
						FaqsHeaderListViewAdapter.this.onClick(v);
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

		return convertView;
	}
	
	public void onClick(View v)
	{  
		try
		{
			String tag = v.getTag().toString();
			// Tracing "section2row3": splitting on "section" gives "" and "2row3". Splitting
			// "2row3" on "row" gives "2" and "3", so the section is 2 and the row is 3.
			String sectionAndRowString = tag.split("section")[1]; 
			String sectionString = sectionAndRowString.split("row")[0]; 
			String rowString = sectionAndRowString.split("row")[1];
			int intSection = Integer.parseInt(sectionString);
			int intRow = Integer.parseInt(rowString);
			
			
			// Tapping the open row closes it; tapping any other row opens that one and so closes
			// the previous one.
			if (intSection == this.openedSection && intRow == this.openedCell)
			{
				openedSection = -1;
				openedCell = -1;
				notifyDataSetChanged();
			}
			else
			{
				openedSection = intSection;
				openedCell = intRow;
				notifyDataSetChanged();
			}  
		}
		catch (Exception e)
		{
			AppUtils.logHandledException(e);
		}
	}  

	public boolean onTouch(View v, MotionEvent event) {
		try
		{
			// Compares the full text height with the visible height, for example 8 lines of 40 px
			// is 320 px, which is more than a 200 px view.
			boolean isMultiline = ((TextView)v).getLineCount()*((TextView)v).getLineHeight() > v.getHeight();
			// Only a drag over overflowing text stops the parent from intercepting; any other
			// event gives interception back.
			if (event.getAction()==MotionEvent.ACTION_MOVE && isMultiline) {
				 
				v.getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				
				v.getParent().requestDisallowInterceptTouchEvent(false);
			}
		}
		catch (Exception e)
		{
			AppUtils.logHandledException(e);
		}
		return false;
	}
	
	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent)
	{
		try
		{
			// A LinearLayout is not reused here, because the header root is cast to TextView just
			// below.
			if ((convertView == null) || (convertView instanceof LinearLayout))
			{
				convertView = layoutInflater.inflate(context.getResources().getLayout(R.layout.faq_header_layout), null);
			}
			QuestionGroup group = questionGroupsList.get(section);
			
			TextView textView = (TextView)convertView; 
			
			textView.setText(group.getTitle());
			
			UIHelper.setListHeaderItemTextFont(context, textView);
		}
		catch (Exception e)
		{
			AppUtils.logHandledException(e);
		}
		return convertView;

	}

	/**
	 * Unlike numberOfRows, an invalid section or row is not caught here and the exception reaches
	 * the caller.
	 */
	@Override
	public Object getRowItem(int section, int row)
	{
		QuestionGroup questionGroup = questionGroupsList.get(section);
		return questionGroup.getQuestions().get(row);
	}
}
