/*
 * A Command run by the billing queue. execute marks the queue busy, makes this object the helper's
 * purchaseFlowListener and launches the flow. The helper then calls onPurchasesUpdated, which
 * decides whether the item was paid. finish unregisters the listener, clears the busy flag,
 * reports to the PurchaseListener and starts the next queued command. Every path, including an
 * exception in execute, ends in finish, so the queue always moves on.
 */
package com.solvanix.zenfie.business;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.vending.billing.util.MyBillingImpl;
import com.android.vending.billing.util.Security;
import com.solvanix.zenfie.listener.Command;
import com.solvanix.zenfie.listener.PurchaseListener;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.List;

/**
 * This Command buys one item: a subscription, or a phase sold individually. It launches the
 * billing helper's purchase flow, hears how the flow ended and tells its PurchaseListener, then
 * lets the next queued billing command run.
 */
public class ItemPurchasing implements Command, PurchasesUpdatedListener {

    /**
     * Used only to launch the purchase flow, so it must be the foreground activity when execute
     * runs.
     */
    private Activity activity;
    /**
     * True for a subscription (monthly or yearly), false for a one-time purchase.
     */
    private boolean isMontlyPurchase;
    private String sku;
    private PurchaseListener purchaseListener;

    public ItemPurchasing(Activity activity, boolean isMontlyPurchase, String sku, PurchaseListener purchaseListener) {
        this.activity = activity;
        this.isMontlyPurchase = isMontlyPurchase;
        this.sku = sku;
        this.purchaseListener = purchaseListener;
    }

    @Override
    public void execute() {
        // The queue is marked busy before launching, so no other command runs until finish clears
        // the flag.
        AppBillingExecuter.runnig = true;
        try {
            MyBillingImpl helper = SubscriptionManager.getInstance().getHelper();
            // The helper reports the flow's result to this object. finish removes it again.
            helper.purchaseFlowListener = this;
            helper.launchPurchaseFlow(activity, sku,
                    isMontlyPurchase ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
        } catch (Exception e) {
            // No helper, no connected store or no product details: the purchase ends unpaid.
            AppUtils.logHandledException(e);
            finish(false);
        }
    }

    /**
     * Called by the billing helper once the purchase flow has ended. Only a purchased item of this
     * SKU whose signature verifies counts as paid.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        boolean paid = false;
        // A cancelled flow, an error code or a null list leaves paid false, and the listener then
        // gets only onPurshaseFinished.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // All three checks must pass. Example: an update that also lists another SKU
                // ignores that entry, and a PENDING purchase of this SKU does not count as paid.
                if (purchase.getSkus().contains(sku)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && Security.verifyPurchase(SubscriptionManager.BASE64_ENCODED_PUBLIC_KEY,
                        purchase.getOriginalJson(), purchase.getSignature())) {
                    paid = true;
                }
            }
        }
        finish(paid);
    }

    private void finish(boolean paid) {
        MyBillingImpl helper = SubscriptionManager.getInstance().getHelper();
        // Removes only itself, so it never clears a listener that a later command has already set.
        if (helper != null && helper.purchaseFlowListener == this) {
            helper.purchaseFlowListener = null;
        }
        // The flag is cleared before the listener callbacks, so a listener can queue or start
        // further billing work.
        AppBillingExecuter.runnig = false;
        try {
            if (purchaseListener != null) {
                // On success onPurshaseFinishedSuccessful comes first and onPurshaseFinished
                // follows. onPurshaseFinished always runs.
                if (paid) {
                    purchaseListener.onPurshaseFinishedSuccessful();
                }
                purchaseListener.onPurshaseFinished();
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
        // Runs after the listener, so the next command starts only once this result has been
        // reported, even if the listener threw.
        AppBillingExecuter.executeNextCommand();
    }
}
