package com.solvanix.zenfie.business;

/**
 * Notifies about the result of querying the in-app billing products
 */
public interface QueryInBillingProductsFinishedListener {
    void onQueryInBillingProductsFailed();

    /**
     * Gets false when starting the product query throws.
     */
    void onQueryInBillingProductsFinished(Boolean success);
}
