/*
 * Builds a navigation stack of child CustomFragments inside one tab's fragment. A fragment whose
 * base fragment is set forwards push, pop, reload and top checks to that base, so stack operations
 * reach the root, which owns the stack and its child FragmentManager. pushFragment hides the
 * earlier children and adds the new one to R.id.container_framelayout with a back-stack entry.
 * popFragment undoes one entry and shows the previous child or the root. Hidden-state changes
 * cascade down the stack, and tabIndex is compared with the AppTabs selected tab to decide which
 * fragment is on top.
 */
package com.solvanix.zenfie.custom;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.fragments.InfoFragment;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.Stack;

public class CustomFragment extends Fragment {

    public static final String TABINDEX = "TabIndex";
    /**
     * When non-null, push, pop, reload and isMeTheTop calls forward here, recursively, until a
     * fragment with no base handles them.
     */
    private CustomFragment superFragment = null;
    /**
     * Pushed children in order, with the most recent last; isMeTheTop and popFragment treat that
     * last element as the visible one.
     */
    private Stack<CustomFragment> childFragments = new Stack<>();
    //tabIndex
    public int tabIndex = 0;

    /**
     * Reset by each push and set by the first pop that reaches the root, so that a later pop which
     * also lands in the root branch returns true.
     */
    private boolean isShowingBefore=false;

    public void setBaseFragment(CustomFragment baseFragment) {
        this.superFragment = baseFragment;
    }

    public CustomFragment getBaseFragment() {
        return this.superFragment;
    }

    /**
     * Each removal is a separately committed transaction. Commits are scheduled, so the fragments
     * can still be attached when this returns. The stack of pushed children is emptied.
     */
    public void clearChiledFragments() throws Exception {
        Log.v(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " ===>>> clearChiledFragments fragment =" + this.getClass().getSimpleName());
        if (this.getChildFragmentManager() != null && this.getChildFragmentManager().getFragments() != null) {
            for (Fragment fragmentToRemove : this.getChildFragmentManager().getFragments()) {
                FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
                ft.remove(fragmentToRemove);
                ft.commit();
            }
        }
        childFragments.clear();
    }


    /**
     * Trace with stack [A, B] and push C: one transaction hides A and B, adds C under the tag "C"
     * with a back-stack entry, and the stack becomes [A, B, C]. An exception from adding is only
     * logged, C stays on the stack, and hide() still runs on this root.
     */
    public void pushFragment(CustomFragment fragIn) throws Exception {
        if (this.superFragment != null) {
            superFragment.pushFragment(fragIn);
        } else {
            FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
            if (childFragments.size() > 0) {
                // Every earlier child is hidden, not only the top one.
                for (CustomFragment fragmentToHide : childFragments) {
                    ft.hide(fragmentToHide);
                    if (fragmentToHide.isVisible()) {

                    }

                }
            }
            childFragments.push(fragIn);
            isShowingBefore = false;
            try {
                ft.addToBackStack(fragIn.getClass().getSimpleName());
                ft.add(R.id.container_framelayout, fragIn, fragIn.getClass().getSimpleName());
                ft.commit();
                // Runs the commit at once, so C is attached before hide() runs and before this
                // returns.
                this.getChildFragmentManager().executePendingTransactions();
            } catch (Exception ex) {
                Log.d(this.getClass().getSimpleName(), ex.toString());
            }
            hide();
        }


    }

    /**
     * Returns true when there was nothing to pop. Returns false when another child stays visible,
     * or when an exception was caught. After the last child is popped, the root is shown: the
     * first time this returns false, and every later time true, until the next push resets
     * isShowingBefore.
     */
    public boolean popFragment() throws Exception {
        if (this.superFragment != null) {
            return superFragment.popFragment();
        } else {
            try {
                if (this.getChildFragmentManager() != null && this.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    // The stack pop and the back-stack pop go together so both keep the same
                    // depth. An emptied stack (see clearChiledFragments) leaves the back stack to
                    // pop.
                    if (!childFragments.isEmpty()) {
                        childFragments.pop();
                    }
                    // The pop is synchronous, so the count read just below already reflects it.
                    this.getChildFragmentManager().popBackStackImmediate();
                    if (this.getChildFragmentManager().getBackStackEntryCount() > 0 &&
                            childFragments.size() > 0) {
                        //->> show the previuse visible fragment
                        CustomFragment visibleFragment = childFragments.elementAt(childFragments.size() - 1);
                        // Called directly so the shown child also passes visibility on to its own
                        // stacked children.
                        visibleFragment.onHiddenChanged(false);
                        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
                        ft.show(visibleFragment);
                        ft.commit();

                        return false;
                    } else {
                        this.onHiddenChanged(false);
                        show();
                        // Trace with stack [A] and one entry: the pop lands here, and the root is
                        // shown and returns false. With an emptied stack but two entries, the
                        // first pop returns false here and the second returns true.
                        if(isShowingBefore) {
                            return true;
                        }
                        isShowingBefore= true;
                        return false;
                    }
                } else {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached only when an exception was caught above.
        return false;
    }

    /**
     * add the hidden/shown thing for all sub childs  (children chain)
     */

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragment's hidden state changes
        try {
            // Every stacked child gets the same hidden value, including covered ones.
            for (int i = 0; i < childFragments.size(); i++) {
                childFragments.get(i).onHiddenChanged(hidden);
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }

    }

    //to recrate the new instace of the fragment
    public void reloadChild(Fragment fragmentNeedToNotReload) throws Exception {
        // Recreates the root's children by detaching and re-attaching each one in its own
        // transaction, except the given fragment. The given fragment must be a CustomFragment with
        // a base set, or the cast or the getBaseFragment read fails. Nothing is reloaded when that
        // base has this root's tabIndex.
        if (this.superFragment != null) {
            superFragment.reloadChild(fragmentNeedToNotReload);
        } else {
            // Only an InfoFragment root clears its adapter, and only when the stored preference
            // equals "SHOW_INTRO_PAGE" and a user is logged in.
            if (this instanceof InfoFragment && AppUtils.getStringValueFromDefaultSharedPreferences(getContext(), "SHOW_INTRO_PAGE").equals("SHOW_INTRO_PAGE") && AppUtils.isUserLogged(getContext())) {
                ((InfoFragment) this).clearAdapter();
            }

            if (this.tabIndex != ((CustomFragment) fragmentNeedToNotReload).getBaseFragment().tabIndex) {
                for (Fragment fragmentToProcess : childFragments) {
                    if (fragmentToProcess != fragmentNeedToNotReload) {
                        FragmentTransaction trans = this.getChildFragmentManager().beginTransaction();
                        trans.detach(fragmentToProcess);
                        trans.attach(fragmentToProcess);
                        trans.commit();
                    }
                }
            }
        }
    }

    /**
     * to save the tab fragment index on saved strance
     * in case of process kill
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Stored under TABINDEX before the superclass saves its own state.
            outState.putInt(TABINDEX, this.tabIndex);
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when this fragment or any of its stacked children passes isMeTheTop; each child's check
     * forwards to the root of its chain.
     */
    public boolean isMeContiansTop() {
        try {
            if (isMeTheTop(this)) {
                return true;
            } else if (childFragments.size() > 0) {
                for (int i = 0; i < childFragments.size(); i++) {
                    if (childFragments.get(i).isMeTheTop(childFragments.get(i))) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }

        } catch (Exception e) {
            AppUtils.logHandledException(e);
            return false;
        }
    }

    /**
     * Example: the selected tab is 2, the root tabIndex is 2 and the stack is [A, B], so B is top
     * and A is not. With an empty stack any fragment counts as top, and another selected tab gives
     * false. The host activity must be AppTabs or the cast throws.
     */
    public boolean isMeTheTop(Fragment me) throws Exception {
        if (this.superFragment != null) {
            return superFragment.isMeTheTop(me);
        } else {
            if (((AppTabs) getActivity()).getCurrentSelectedTabIndex() == this.tabIndex) {
                if (this.childFragments.size() > 0) {
                    if (this.childFragments.elementAt(this.childFragments.size() - 1) == me) {
                        Log.v(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " ====>>> isMeTheTop  true " + me.getClass().getSimpleName());
                        return true;
                    } else {
                        Log.v(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " ====>>> isMeTheTop  false " + me.getClass().getSimpleName());
                        return false;
                    }
                } else {
                    Log.v(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " ====>>> isMeTheTop  true " + me.getClass().getSimpleName());
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Reads only this fragment's own stack and is not forwarded to the base: any pushed child
     * calls hide(), an empty stack calls show().
     */
    public void checkForHideShowStats() throws Exception {
        if (this.childFragments.size() > 0) {
            Log.v(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "  ====>>>>> checkForHideShowStats >>> hide");
            hide();

        } else {
            Log.v(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "  ====>>>>> checkForHideShowStats >>> show");
            show();
        }
    }

    /**
     * Empty hook for subclasses, called when children cover this root: after each push and from
     * checkForHideShowStats.
     */
    public void hide() {

    }

    /**
     * Empty hook for subclasses, called when the root is uncovered by popFragment or from
     * checkForHideShowStats.
     */
    public void show() {

    }

}
