/*
 * Small working replacement for the HeaderListView library: an adapter of sections, each an
 * optional header followed by its rows, flattened into one list.
 */
package com.applidium.headerlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public abstract Object getRowItem(int section, int row);

    public abstract boolean hasSectionHeaderView(int section);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        for (int s = 0; s < numberOfSections(); s++) {
            count += numberOfRows(s) + (hasSectionHeaderView(s) ? 1 : 0);
        }
        return count;
    }

    /** @return {section, row}, row -1 for a section header. */
    private int[] locate(int position) {
        for (int s = 0; s < numberOfSections(); s++) {
            if (hasSectionHeaderView(s)) {
                if (position == 0) {
                    return new int[]{s, -1};
                }
                position--;
            }
            int rows = numberOfRows(s);
            if (position < rows) {
                return new int[]{s, position};
            }
            position -= rows;
        }
        throw new IndexOutOfBoundsException("No item at position " + position);
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at[1] == -1 ? null : getRowItem(at[0], at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] == -1 ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        if (at[1] == -1) {
            return getSectionHeaderView(at[0], convertView, parent);
        }
        return getRowView(at[0], at[1], convertView, parent);
    }
}
