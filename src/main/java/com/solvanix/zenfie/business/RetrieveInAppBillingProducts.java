/*
 * Command that starts the in-app billing setup for a list of phases: execute marks
 * AppBillingExecuter as running, then takes the helper from SubscriptionManager and initializes it
 * with the listener and phases. If setup throws, the listener, if any, gets false, and
 * AppBillingExecuter is told to run its next command.
 */
package com.solvanix.zenfie.business;

import android.content.Context;
import android.util.Log;

import com.android.vending.billing.util.MyBillingImpl;
import com.solvanix.zenfie.listener.Command;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.List;

/**
 * This Command for managing the retrieve process of the app billing products
 *
 */
public class RetrieveInAppBillingProducts implements Command {

    private final static String TAG = RetrieveInAppBillingProducts.class.getName();
    private Context context;
    private QueryInBillingProductsFinishedListener billingProductsFinishedListener;
    /**
     * Package-private and passed on to the helper unchanged.
     */
    List<Phase> phases;

    private MyBillingImpl mHelper;

    public RetrieveInAppBillingProducts(Context context,
                                        QueryInBillingProductsFinishedListener queryInBillingProductsFinishedListener,
                                        List<Phase> phases) {
        this.context = context;
        this.billingProductsFinishedListener = queryInBillingProductsFinishedListener;
        this.phases = phases;
    }

    /**
     * Retrieve inapp billing Subs.
     */
    private void getInAppBillingProducts(Context context,
                                         final QueryInBillingProductsFinishedListener queryInBillingProductsFinishedListener,
                                         List<Phase> phases) {

        try {
            // The running flag is set before the helper is fetched, so it is already set if setup
            // throws.
            AppBillingExecuter.runnig = true;

            Log.d(TAG, "Creating IAB helper.");
            mHelper = SubscriptionManager.getInstance().getHelper();
            Log.d(TAG, "Starting setup.");
            // Only the failure path below calls executeNextCommand; when initialize returns
            // normally, this method ends without moving the queue on.
            mHelper.initialize(queryInBillingProductsFinishedListener, phases);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
            if (queryInBillingProductsFinishedListener != null) {

                Log.e(TAG, "exception and listener not null retrieveInAppBillingProducts");
                queryInBillingProductsFinishedListener.onQueryInBillingProductsFinished(false);
            } else {

                Log.e(TAG, "exception and listener null retrieveInAppBillingProducts");
            }
            // The queue moves on after a failure, so it does not stall on this command.
            AppBillingExecuter.executeNextCommand();
        }

    }

    @Override
    public void execute() {
        // Uses the context, listener and phases given to the constructor.
        try {

            getInAppBillingProducts(context,
                    billingProductsFinishedListener, phases);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }
}
