/*
 * Process-wide singleton with two jobs: navigating between fragments and broadcasting app events.
 * It keeps three listener lists, for account changes, offline-mode changes and new-content checks.
 * Each add method refuses a listener already in its list, found by equals, and returns false. Each
 * remove method returns whether the listener was present, and each notify method calls every
 * listener in the order it was registered. displayFragment creates a fragment from its class and
 * pushes it on top of the current fragment.
 */
package com.solvanix.zenfie.activities;

import android.os.Bundle;
import android.util.Log;

import com.solvanix.zenfie.custom.CustomFragment;
import com.solvanix.zenfie.listener.AccountChangedListener;
import com.solvanix.zenfie.listener.CheckNewContentListener;
import com.solvanix.zenfie.listener.OfflineModeChangedListener;

import java.util.ArrayList;
import java.util.List;

public class ZenfieFragmentManager {

    /**
     * Created eagerly when the class loads; the null check in getInstance only creates one if this
     * field is ever null.
     */
    private static ZenfieFragmentManager instance = new ZenfieFragmentManager();
    private List<AccountChangedListener> accountChangedListenerList;
    private List<OfflineModeChangedListener> offlineChangedListenerList;
    private List<CheckNewContentListener> checkNewContentListenerList;

    /**
     * This class it is used to handle the navigation between fragment
     * and to notify the registered listeners about account, offline mode and content changes.
     *
     * Whenever a new fragment is displayed it is pushed on top of the current fragment (pushFragment).
     */
    private ZenfieFragmentManager() {
        accountChangedListenerList = new ArrayList<AccountChangedListener>();
        offlineChangedListenerList = new ArrayList<OfflineModeChangedListener>();
        checkNewContentListenerList = new ArrayList<CheckNewContentListener>();
    }

    public static ZenfieFragmentManager getInstance() {
        if (instance == null) {
            instance = new ZenfieFragmentManager();
        }

        return instance;
    }

    public boolean addOfflineModeChangedListener(OfflineModeChangedListener _listener) throws Exception {
        if (offlineChangedListenerList.contains(_listener)) {
            return false;
        }

        offlineChangedListenerList.add(_listener);
        return true;
    }

    public boolean removeOfflineModeChangedListener(OfflineModeChangedListener _listener) throws Exception {
        if (offlineChangedListenerList.contains(_listener)) {
            offlineChangedListenerList.remove(_listener);
            return true;
        }

        return false;
    }

    public boolean addAccountChangedListener(AccountChangedListener _listener) throws Exception {
        if (accountChangedListenerList.contains(_listener)) {
            return false;
        }

        accountChangedListenerList.add(_listener);
        return true;
    }

    public boolean removeAccountChangedListener(AccountChangedListener _listener) throws Exception {
        if (accountChangedListenerList.contains(_listener)) {
            accountChangedListenerList.remove(_listener);
            return true;
        }

        return false;
    }

    public void resetOfflineModeChangedListener() throws Exception {
        offlineChangedListenerList.clear();
    }

    public void resetAccountChangedListener() throws Exception {
        accountChangedListenerList.clear();
    }

    public void notifyAccountHasBeenChanged() throws Exception {
        // The list is walked with a for-each loop, so a listener must not add or remove listeners
        // of the same kind from inside its callback, or the ArrayList iterator throws
        // ConcurrentModificationException.
        for (AccountChangedListener l : accountChangedListenerList) {
            l.accountHasBeenChanged();
        }
    }

    public void notifyOfflineModeChanged() throws Exception {
        for (OfflineModeChangedListener l : offlineChangedListenerList) {
            l.OfflineModeChanged();
        }
    }

    public boolean addContentChangedListener(CheckNewContentListener _listener) throws Exception {
        if (checkNewContentListenerList.contains(_listener)) {
            return false;
        }

        checkNewContentListenerList.add(_listener);
        return true;
    }

    public boolean removeContentChangedListener(CheckNewContentListener _listener) throws Exception {
        if (checkNewContentListenerList.contains(_listener)) {
            checkNewContentListenerList.remove(_listener);
            return true;
        }

        return false;
    }

    public void resetCheckNewContentListener() throws Exception {
        checkNewContentListenerList.clear();
    }

    /**
     * Passes the same flag to every registered content listener; with an empty list nothing
     * happens.
     */
    public void notifyContentHasBeenChanged(boolean isChanged) throws Exception {
        for (CheckNewContentListener l : checkNewContentListenerList) {
            l.notifyDataChanged(isChanged);
        }
    }

    /**
     * toFragment must name a CustomFragment subclass with a public no-argument constructor.
     * Otherwise newInstance or the cast throws, the stack trace is printed and no fragment is
     * pushed.
     */
    public <T> void displayFragment(CustomFragment currentFragment, Class<T> toFragment, Bundle args) throws Exception {
        // Runs before the try block, so a null currentFragment throws out of this method instead
        // of being caught.
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " ===>>> displayFragment" + toFragment + " on fragment " + currentFragment.getClass().getSimpleName());
        try {

            CustomFragment newFragment = ((CustomFragment) toFragment.newInstance());
            // Links the new fragment to the one it is displayed from before it is pushed, and
            // arguments are set only when a bundle is given.
            newFragment.setBaseFragment(currentFragment);

            if (args != null) {
                newFragment.setArguments(args);
            }
            currentFragment.pushFragment(newFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
