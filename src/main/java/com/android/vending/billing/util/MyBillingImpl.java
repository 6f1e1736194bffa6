/*
 * Wraps the Play Billing client so the app can load product details, read the user's owned
 * purchases, launch a purchase and record a subscription. initialize connects the client, loads
 * the details of subscriptions and individually sold phases into the SubscriptionManager cache and
 * preferences, and then reads owned purchases. Purchases pass through processPurchases, which
 * filters them by state and signature and splits them by SKU, into handleConsumablePurchasesAsync.
 * That method caches and persists each purchase, updates the stored subscribed key, reports to the
 * listener and clears AppBillingExecuter.runnig. launchPurchaseFlow relies on the cached
 * "_DETAILS" entries, and its results come back through onPurchasesUpdated, which acknowledges
 * each purchase and records the subscription in a background task. initialize must run first,
 * because it creates billingClient.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solvanix.zenfie.business.AppBillingExecuter;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.business.QueryInBillingProductsFinishedListener;
import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Registered as the client's PurchasesUpdatedListener in initialize. It is the connection listener
 * only when connectToPlayBillingService reconnects; the first connection uses an anonymous
 * listener that handles failures differently.
 */
public class MyBillingImpl implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Off by default, so logDebug prints nothing until this is set to true.
     */
    boolean mDebugLog = false;
    String mDebugTag = "MyBillingImpl";
    Context mContext;
    QueryInBillingProductsFinishedListener billingProductsFinishedListener;
    String mSignatureBase64;
    private BillingClient billingClient;
    private List<Phase> phases;
    private Activity act;
    /**
     * Written by the acknowledgement callback when it succeeds, and read by MyTask on its worker
     * thread.
     */
    private int billingResultCode;
    /**
     * sku and act are set by launchPurchaseFlow and reused by the acknowledgement callback in
     * onPurchasesUpdated, so the SKU recorded comes from the last launched flow rather than from
     * the acknowledged purchase.
     */
    private String sku;
    /**
     * Optional outside listener; onPurchasesUpdated forwards every update to it, with the original
     * result and list, after its own handling.
     */
    public PurchasesUpdatedListener purchaseFlowListener;

    public MyBillingImpl(Context context, String mSignatureBase64) {
        // Keeps the application context so the helper does not hold on to a passed Activity.
        this.mContext = context.getApplicationContext();
        this.mSignatureBase64 = mSignatureBase64;
        logDebug("IAB helper created.");
    }

    /**
     * Builds billingClient, so it must run before any other call here. phaseManager is also stored
     * for processPurchases; when it is null, no in-app SKUs are queried.
     */
    public void initialize(QueryInBillingProductsFinishedListener listener, List<Phase> phaseManager) {
        phases       = phaseManager;
        Log.d("BillingResultOuf", "Inintialize");
        billingProductsFinishedListener = listener;
        // Pending purchases are enabled at build time, and this instance receives purchase updates
        // through onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(mContext).setListener(this).
                enablePendingPurchases().build();

        // Results of this first connection go to the anonymous listener below, not to this class's
        // own onBillingSetupFinished.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    logDebug("onBillingSetupFinished successfully");
                    List<String> allSkus = new ArrayList<String>();

                    List<Phase> mPhases = phaseManager!=null? phaseManager: new ArrayList<>();
                    // Monthly and then yearly subscription keys are gathered into one list for a
                    // single "subs" details query; a null key list is skipped.
                    List<String> subSkusMonthly = new ArrayList<String>();
                    List<String> monthlySubs = SubscriptionManager.getMonthlySubscriptionsKeys(mContext);
                    if (monthlySubs != null) {
                        for (String monthlyKey : monthlySubs) {
                            subSkusMonthly.add(monthlyKey);
                        }
                    }

                    List<String> yearlySubs = SubscriptionManager.getYearlySubscriptionsKeys(mContext);
                    if (yearlySubs != null) {
                        for (String yearlyKey : yearlySubs) {
                            subSkusMonthly.add(yearlyKey);
                        }
                    }
                    // Both SubscriptionManager caches are emptied before new details and purchases
                    // are loaded, so entries from an earlier connection do not linger.
                    SubscriptionManager.getInstance().clearSubscriptionsPurchases();
                    SubscriptionManager.getInstance().clearCacheSubscriptionsSkuDetails();

                    // Only phases that are both locked and sold individually add their IAP id to
                    // the "inapp" query; for example, three phases of which one qualifies give a
                    // one-element list.
                    for (Phase phase : mPhases) {
                        if (phase.shouldBeLocaked() && phase.isSoldIndividual()) {
                            allSkus.add(phase.getIapId());
                        }
                    }

                    // The two details queries finish later on their own callbacks, while
                    // queryPurchasesAsync runs at once, so purchases can be processed before their
                    // details reach the cache.
                    querySkuDetailsAsync("subs", subSkusMonthly);
                    querySkuDetailsAsync("inapp", allSkus);
                    queryPurchasesAsync();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    logDebug(billingResult.getDebugMessage());
                    // Every non-OK setup result, BILLING_UNAVAILABLE included, ends through the
                    // same failure path.
                    endFailedSetup();
                } else {
                    logDebug(billingResult.getDebugMessage());
                    endFailedSetup();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect of this first connection is only logged; no reconnect starts from
                // here.
                Log.d("BillingResultOuf", "Billing service disconnected.");
            }
        });
    }

    /**
     * A setup that did not succeed ends the command as a failed query does, and lets the next
     * queued command run.
     */
    private void endFailedSetup() {
        if (billingProductsFinishedListener != null) {
            billingProductsFinishedListener.onQueryInBillingProductsFailed();
        }
        AppBillingExecuter.executeNextCommand();
    }

    /**
     * Deletes the ACTIVE_SUBSCRIPTION preference and the "<sku>_Purshase" entry for every phase,
     * yearly key and monthly key. The phase list and both key lists are iterated directly, so none
     * of them may be null.
     */
    private void removeAllPurchasesFromSharedPreference(List<Phase> phaseManager) {
        AppUtils.removeSharedPreferences(mContext,
                "ACTIVE_SUBSCRIPTION");
        for (Phase phase : phaseManager) {
            AppUtils.removeSharedPreferences(mContext, phase.getIapId() + "_Purshase");
        }
        List<String> allSkusYearly = SubscriptionManager.getYearlySubscriptionsKeys(mContext);
        for (String yearlySku : allSkusYearly) {
            AppUtils.removeSharedPreferences(mContext, yearlySku + "_Purshase");
        }
        List<String> allSkusMonthly = SubscriptionManager.getMonthlySubscriptionsKeys(mContext);
        for (String monthlySku : allSkusMonthly) {
            AppUtils.removeSharedPreferences(mContext, monthlySku + "_Purshase");
        }
    }

    /**
     * Requires billingClient from initialize and a "_DETAILS" entry already cached for sku,
     * because the flow launches at once with the cached details instead of waiting for the fresh
     * query below.
     */
    public void launchPurchaseFlow(Activity a, String sku, String billingType) {
        this.sku = sku;
        this.act = a;

        List<String>                      skuList       = new ArrayList<> ();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(billingType);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List<SkuDetails> skuDetailsList) {


                    Log.d("Tag", "Tag");
                }
        });

        // The purchase flow uses the details cached by querySkuDetailsAsync
        SkuDetails skuDetails =
                SubscriptionManager.getInstance().getSkuDetails(a, sku + "_DETAILS");
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // The outcome arrives later in onPurchasesUpdated, not as a return value here.
        billingClient.launchBillingFlow(a, billingFlowParams);

    }

    /**
     * Handles setup results only for connections started by connectToPlayBillingService. On OK it
     * queries subscription details for the monthly and yearly keys, runs an "inapp" query with the
     * list built here, and then reads purchases, without clearing the SubscriptionManager caches
     * first. Any other result is only logged, so the listener is not told and AppBillingExecuter
     * is not advanced.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.OK) {
            logDebug("onBillingSetupFinished successfully");
            List<String>                      allSkus       =
                    new ArrayList<String>();
            List<String>                      skuList       =
                    new ArrayList<String>();
            List<String> monthlySubs = SubscriptionManager.getMonthlySubscriptionsKeys(mContext);
            if (monthlySubs != null) {
                for (String monthlyKey : monthlySubs) {
                    skuList.add(monthlyKey);
                }
            }

            List<String> yearlySubs = SubscriptionManager.getYearlySubscriptionsKeys(mContext);
            if (yearlySubs != null) {
                for (String yearlyKey : yearlySubs) {
                    skuList.add(yearlyKey);
                }
            }

            querySkuDetailsAsync("subs", skuList);
            querySkuDetailsAsync("inapp", allSkus);
            queryPurchasesAsync();
        } else if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            logDebug(billingResult.getDebugMessage());
        } else {
            logDebug(billingResult.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        logDebug("onBillingServiceDisconnected");
        connectToPlayBillingService();
    }

    /**
     * Each returned SKU is stored under "<sku>_DETAILS" both in the SubscriptionManager cache and
     * in preferences, the same key launchPurchaseFlow reads. An OK result with an empty list
     * stores nothing and reports nothing. A non-OK result reports failure but does not advance
     * AppBillingExecuter, and since initialize sends two queries, the failure callback can fire
     * once for each.
     */
    private void querySkuDetailsAsync(String skuType, List<String> skusList) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().
                setSkusList(skusList).setType(skuType).build();
        logDebug("querySkuDetailsAsync for $skuType");



        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (!skuDetailsList.isEmpty()) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            SubscriptionManager.getInstance().addCacheSubscriptionsSkuDetails(
                                    skuDetails.getSku() + "_DETAILS",
                                    skuDetails);
                            AppUtils.save(mContext, skuDetails.getSku() + "_DETAILS",
                                    skuDetails);
                        }
                    }
                } else {
                    logDebug(billingResult.getDebugMessage());
                    if (billingProductsFinishedListener != null) {
                        billingProductsFinishedListener.onQueryInBillingProductsFailed();
                    }
                }
            }
        });
    }

    /**
     * Runs on the calling thread, because queryPurchases returns its result directly. In-app
     * purchases are gathered first and subscriptions second, into one set; a set means the same
     * Purchase object is not added twice.
     */
    private void queryPurchasesAsync() {
        logDebug("queryPurchasesAsync called");
        HashSet<Purchase> purchases = new HashSet<Purchase>();
        Purchase.PurchasesResult subResult = billingClient.queryPurchases("inapp");


        if (subResult.getPurchasesList() != null) {
            if (subResult.getPurchasesList() != null) {
                logDebug("queryPurchasesAsync INAPP results: " + subResult.getPurchasesList().size());
            }

            if (subResult.getPurchasesList() != null && subResult.getPurchasesList().size() != 0) {
                purchases.addAll(subResult.getPurchasesList());
            }
        }

        // On SERVICE_DISCONNECTED, isSubscriptionSupported starts a reconnect and returns false,
        // so subscriptions are skipped this time; the reconnect's setup handler then reads
        // purchases again.
        if (isSubscriptionSupported().booleanValue()) {
            subResult = billingClient.queryPurchases("subs");
            if (subResult.getPurchasesList() != null &&
                    subResult.getPurchasesList().size() != 0) {
                purchases.addAll(subResult.getPurchasesList());
            }

            logDebug("queryPurchasesAsync SUBS results: ${result?.purchasesList?.size}");
        }
        processPurchases(purchases);
    }

    /**
     * Keeps only PURCHASED purchases whose signature verifies. Pending purchases are logged and
     * dropped, and purchases in any other state are dropped silently.
     */
    private void processPurchases(Set purchasesResult) {
        logDebug("processPurchases called");

        HashSet newBatch = new HashSet<Purchase>(purchasesResult.size());
        logDebug("processPurchases newBatch content $purchasesResult");

        for (Object o2 : purchasesResult) {
            Purchase purchase = (Purchase) o2;
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                if (this.isSignatureValid(purchase).booleanValue()) {
                    newBatch.add(purchase);
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Log.d("AppsFlyer_1.16", "Received a pending purchase of SKU: ${purchase.sku}");
            }
        }
        // purchases2 collects the purchases whose first SKU belongs to the app's SKU list, and it
        // is the only collection handed on at the end.
        Collection purchases2 = (Collection) (new ArrayList());
        Collection nonConsumables = (Collection) (new ArrayList());
        Iterator iterator = newBatch.iterator();

        while(iterator.hasNext()) {
            Purchase it = (Purchase) iterator.next();
            // All SKUs handled by this app: individually sold phases plus monthly and yearly subscriptions
            List yearlySubs = new ArrayList();
            if(phases != null && !phases.isEmpty()){
                for (Phase plan : phases) {
                    if (plan.shouldBeLocaked() && plan.isSoldIndividual()) {
                        yearlySubs.add(plan.getIapId());
                    }
                }
            }
            List monthlySubs = SubscriptionManager.getMonthlySubscriptionsKeys(mContext);
            if(monthlySubs!=null) {
                for (Object o : monthlySubs) {
                    String yearlyKey = (String) o;
                    yearlySubs.add(yearlyKey);
                }
            }
            List yearlySubs1 = SubscriptionManager.getYearlySubscriptionsKeys(mContext);
            if(yearlySubs1!=null) {
                for (Object o : yearlySubs1) {
                    String yearlyKey = (String) o;
                    yearlySubs.add(yearlyKey);
                }
            }
            // Only a purchase's first SKU is matched. A purchase whose SKU is outside the list,
            // such as one belonging to a phase not sold individually, lands in nonConsumables.
            if (yearlySubs.contains(it.getSkus().get(0))) {
                purchases2.add(it);
            } else {
                nonConsumables.add(it);
            }
        }
        logDebug("processPurchases consumables content $consumables");
        logDebug("processPurchases non-consumables content $nonConsumables");

        handleConsumablePurchasesAsync((List) purchases2);
    }

 
    /**
     * Delegates to Security.verifyPurchase with the key given to the constructor, the purchase's
     * original JSON and its signature.
     */
    private Boolean isSignatureValid(Purchase purchase) {
        return Security.verifyPurchase(mSignatureBase64, purchase.getOriginalJson(),
                purchase.getSignature());
    }
    /**
     * For each purchase, caches it in SubscriptionManager and persists it under "<first
     * sku>_Purshase". A PURCHASED purchase sets hasPrime and, when its SKU is a monthly or yearly
     * key, becomes the stored USER_SUBSCRIBED_KEY. The listener then receives hasPrime, which is
     * false for an empty list, and AppBillingExecuter.runnig is cleared so the next command can
     * start.
     */
    private void handleConsumablePurchasesAsync(List purchases) {
        logDebug("handleConsumablePurchasesAsync called");
        Boolean hasPrime = false;
        String userSkykey = AppUtils.getStringValueFromDefaultSharedPreferences(mContext, "USER_SUBSCRIBED_KEY");
        for (Object it : purchases) {
            Purchase purchase = (Purchase) it;
            logDebug("handleConsumablePurchasesAsync foreach it is $it");

            // A purchase that matches the stored subscribed key but is not PURCHASED marks the
            // user unsubscribed. The plan mode is "monthly" when that key is among the monthly
            // keys and "yearly" otherwise.
            if ( purchase.getSkus().get(0).equals(userSkykey) && !(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                           )  {

                String plan_mode = "yearly";
                List monthyPlans = SubscriptionManager.getMonthlySubscriptionsKeys(mContext);
                if(monthyPlans.contains(userSkykey) )
                    plan_mode = "monthly";
                PhaseManager.getInstance().recordUserUnsubscribed(mContext, plan_mode);
            }
            // Caching and saving happen for every purchase here, whatever its state, before the
            // state check below.
            SubscriptionManager.getInstance().addPurchasesToSubscriptionCache(purchase.getSkus().get(0) + "_Purshase",
                    purchase);
            AppUtils.save(mContext, purchase.getSkus().get(0) + "_Purshase", purchase);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                if (!hasPrime) {
                    hasPrime = true;
                }
                // Monthly keys are checked before yearly keys; when a SKU is in neither list, the
                // stored subscribed key stays as it was.
                List monthyPlans = SubscriptionManager.getMonthlySubscriptionsKeys(mContext);
                if (monthyPlans.contains(purchase.getSkus().get(0))) {
                    AppUtils
                            .saveStringToDefaultSharedPreferences(mContext, "USER_SUBSCRIBED_KEY",
                                    purchase.getSkus().get(0));
                } else {
                    List yearlyPlans = SubscriptionManager.getYearlySubscriptionsKeys(mContext);
                    if (yearlyPlans.contains(purchase.getSkus().get(0))) {
                        AppUtils
                                .saveStringToDefaultSharedPreferences(mContext, "USER_SUBSCRIBED_KEY",
                                        purchase.getSkus().get(0));
                    }
                }
            }
        }
        if (billingProductsFinishedListener != null) {
            billingProductsFinishedListener.onQueryInBillingProductsFinished(hasPrime);
        }

        AppBillingExecuter.runnig = false;
    }

    /**
     * Acknowledges each purchase separately; each success calls disburseNonConsumableEntitlement
     * with that purchase, and each failure is only logged.
     */
    private void acknowledgeNonConsumablePurchasesAsync(List<Purchase> nonConsumables) {
        for (final Purchase it : nonConsumables) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().
                    setPurchaseToken(it.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {


                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        disburseNonConsumableEntitlement(it);
                    } else {
                        logDebug("acknowledgeNonConsumablePurchasesAsync response is ${billingResult.debugMessage}");
                    }
                }
            });
        }
    }

    /**
     * Returns false on SERVICE_DISCONNECTED, after starting a reconnect, and on any other non-OK
     * code; only OK yields true.
     */
    private Boolean isSubscriptionSupported() {
        BillingResult billingResult =
                billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        Boolean succeeded;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            connectToPlayBillingService();
            succeeded = false;
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            logDebug("\"isSubscriptionSupported() error: ${billingResult.debugMessage}\"");
            succeeded = false;
        } else {
            succeeded = true;

        }
        return succeeded;

    }

    /**
     * Returns true when a new connection was started and false when the client was already ready.
     * Setup results for the new connection go to this class's onBillingSetupFinished.
     */
    private Boolean connectToPlayBillingService() {
        logDebug("connectToPlayBillingService");
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Receives the results of launched flows. The running flag is cleared first, whatever the
     * outcome. OK with a list goes through processPurchases, ITEM_ALREADY_OWNED re-reads owned
     * purchases, SERVICE_DISCONNECTED reconnects, and anything else is logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        AppBillingExecuter.runnig=false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            if (purchases != null) processPurchases((Set) (new HashSet(purchases)));
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            logDebug(billingResult.getDebugMessage());
            queryPurchasesAsync();
        } else if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            connectToPlayBillingService();

        } else {
            logDebug(billingResult.getDebugMessage());
        }


        // Acknowledgement runs for any result code whenever a list is present: each PURCHASED,
        // unacknowledged purchase with a valid signature is acknowledged.
        if (purchases != null && !purchases.isEmpty()) {

            for (final Purchase it : purchases) {
                if (it.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged()
                        && isSignatureValid(it).booleanValue()) {
                    // acknowledge

                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder().
                                    setPurchaseToken(it.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(final BillingResult billingResult1) {
                            // On success the code is kept in billingResultCode, and MyTask records
                            // the subscription off the main thread using the act and sku saved by
                            // launchPurchaseFlow.
                            if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                billingResultCode = billingResult1.getResponseCode();
                                RecordUserSubscribedu64cTaskParams myparam = new RecordUserSubscribedu64cTaskParams(act, sku);
                                MyTask myTask = new MyTask();
                                myTask.execute(myparam);


                            } else {
                                logDebug("acknowledgeNonConsumablePurchasesAsync response is ${billingResult.debugMessage}");

                            }
                        }
                    });
                }
            }
        }
        // Forwarding happens last: after processing, and after acknowledgements have been
        // requested but not necessarily completed.
        if (purchaseFlowListener != null) purchaseFlowListener.onPurchasesUpdated(billingResult, purchases);
    }

    private void disburseNonConsumableEntitlement(Purchase purchase) {
    }

    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }

    /**
     * Maps a code to "code:text". Codes of -1000 and below index the helper table by -1000 - code.
     * For example, -1003 gives index 3, "-1003:Purchase signature verification failed", while
     * -1011 gives index 11, past the table's 11 entries, so the result is "-1011:Unknown IAB
     * Helper Error".
     */
    public static String getResponseDesc(int code) {
        String[] iab_msgs = ("0:OK" + "/1:User Canceled" + "/2:Unknown" +
                "/3:Billing Unavailable" + "/4:Item unavailable" +
                "/5:Developer Error" + "/6:Error" + "/7:Item Already Owned" +
                "/8:Item not owned").split("/");
        String[] iabhelper_msgs = ("0:OK" + "/-1001:Remote exception during initialization" +
                "/-1002:Bad response received" +
                "/-1003:Purchase signature verification failed" +
                "/-1004:Send intent failed" +
                "/-1005:User cancelled" +
                "/-1006:Unknown purchase response" +
                "/-1007:Missing token" +
                "/-1008:Unknown error" +
                "/-1009:Subscriptions not available" +
                "/-1010:Invalid consumption attempt").split("/");

        if (code <= -1000) {
            int index = -1000 - code;
            if (index >= 0 && index < iabhelper_msgs.length) return iabhelper_msgs[index];
            else return String.valueOf(code) + ":Unknown IAB Helper Error";
        } else {
            // Other codes index the billing table directly: 7 gives "7:Item Already Owned". Codes
            // of 9 and above, and negatives above -1000 such as -5, give "<code>:Unknown".
            if (code < 0 || code >= iab_msgs.length)
                return String.valueOf(code) + ":Unknown";
            else
                return iab_msgs[code];
        }
    }

    /**
     * Runs recordUserSubscribed on a background thread; onPostExecute does nothing beyond the
     * default.
     */
    private class MyTask extends AsyncTask<RecordUserSubscribedu64cTaskParams, Void, Void> {

        @Override
        protected Void doInBackground(RecordUserSubscribedu64cTaskParams... params) {
            Activity recordUserSubscribedParam = params[0].act;
            String skuParam = params[0].sku;

            // 0 is the value of BillingResponseCode.OK, which the acknowledgement callback stored
            // before starting this task.
            if(billingResultCode == 0) {
                PhaseManager.getInstance().recordUserSubscribed(recordUserSubscribedParam, skuParam);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }
    /**
     * Carries the activity and SKU from the acknowledgement callback into MyTask.execute.
     */
    private static class RecordUserSubscribedu64cTaskParams {
        Activity act;
        String sku;
        RecordUserSubscribedu64cTaskParams(Activity a, String ssku){
            act = a;
            sku = ssku;
        }

    }
}
