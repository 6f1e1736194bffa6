/*
 * Small working replacement for the FancyCoverFlow library: adapter whose items come from
 * getCoverFlowItem.
 */
package at.technikum.mti.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {

    @Override
    public final View getView(int position, View reusableView, ViewGroup parent) {
        return getCoverFlowItem(position, reusableView, parent);
    }

    public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);
}
