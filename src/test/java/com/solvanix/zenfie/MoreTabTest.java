package com.solvanix.zenfie;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.fragments.PlusFragment;
import com.solvanix.zenfie.host.AppDriver;

import java.util.ArrayList;
import java.util.List;

/** Helpers for the tests that go through the More tab: open it, tap rows, find the screen on top. */
public abstract class MoreTabTest extends AppTest {

    protected AppTabs app;

    protected PlusFragment openMore() throws Exception {
        app = startApp();
        ViewGroup bar = app.findViewById(R.id.tabs);
        bar.getChildAt(4).performClick();
        assertTrue(AppDriver.runUntil(() -> plus() != null && list() != null && list().getChildCount() > 4, 20000));
        return plus();
    }

    protected PlusFragment plus() {
        return (PlusFragment) app.getSupportFragmentManager().findFragmentByTag("Fragment_5");
    }

    protected ListView list() {
        return plus().getView() == null ? null : plus().getView().findViewById(R.id.plus_list_view);
    }

    protected List<String> rowTitles() {
        return rowTitles(list());
    }

    protected static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.title_txt_view));
        }
        return titles;
    }

    protected void tapRow(String title) throws Exception {
        tapRow(list(), title);
    }

    /** Scrolls the list to the row shown with this title and clicks it, as a finger would. */
    protected static void tapRow(ListView list, String title) throws Exception {
        int index = rowTitles(list).indexOf(title);
        assertTrue(title + " not in " + rowTitles(list), index >= 0);
        list.setSelection(index);
        assertTrue(AppDriver.runUntil(() -> list.getFirstVisiblePosition() <= index
                && index <= list.getLastVisiblePosition(), 5000));
        list.getChildAt(index - list.getFirstVisiblePosition()).performClick();
        AppDriver.settle(300);
    }

    /** The screen on top of the More tab's stack. */
    protected Fragment top() {
        for (Fragment f : plus().getChildFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return plus();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T pushed(Class<T> type) throws Exception {
        assertTrue(AppDriver.runUntil(() -> plus().getChildFragmentManager().findFragmentByTag(type.getSimpleName()) != null, 10000));
        return (T) plus().getChildFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
