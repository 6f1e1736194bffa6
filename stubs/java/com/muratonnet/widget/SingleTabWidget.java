/*
 * Small working replacement for the SingleTabWidget library: a horizontal bar of equal tabs, each
 * inflated from an indicator layout holding an icon and a label; one tab is selected at a time.
 */
package com.muratonnet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SingleTabWidget extends LinearLayout {

    public interface OnTabChangedListener {
        void onTabChanged(int tabIndex);
    }

    private int layoutRes;
    private int currentTab = -1;
    private OnTabChangedListener listener;

    public SingleTabWidget(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SingleTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Sets the layout inflated for every tab added afterwards. */
    public void setLayout(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void addTab(int drawableRes, String label) {
        final View cell = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        ImageView icon = find(cell, ImageView.class);
        if (icon != null) {
            icon.setImageResource(drawableRes);
        }
        TextView text = find(cell, TextView.class);
        if (text != null) {
            text.setText(label);
        }
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveTabToIndex(indexOfChild(cell));
            }
        });
        addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        cell.setSelected(getChildCount() - 1 == currentTab);
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        this.listener = listener;
    }

    /** @return the selected tab, or -1 before any tab was chosen. */
    public int getCurrentTab() {
        return currentTab;
    }

    public int getTabCount() {
        return getChildCount();
    }

    /** Selects the tab and tells the listener. */
    public void moveTabToIndex(int index) {
        setCurrentTab(index);
        if (listener != null) {
            listener.onTabChanged(index);
        }
    }

    /** Selects the tab without telling the listener. */
    public void setCurrentTab(int index) {
        currentTab = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
