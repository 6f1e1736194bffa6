/*
 * A plain bean with no logic. Whether a subscription is still valid is decided by whoever reads
 * subscriptionValidUntil and compares it with the current time.
 */
package com.solvanix.zenfie.model;

/**
 * The subscription granted by a coupon or found on the server, saved as ACTIVE_SUBSCRIPTION.
 * subscriptionValidUntil is "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public class CouponSubscription {

    private boolean activeSubscription;
    private String couponId;
    /**
     * Kept as text, so a reader must parse it in UTC before comparing it with the current time.
     */
    private String subscriptionValidUntil;

    public boolean isActiveSubscription() {
        return activeSubscription;
    }

    public void setActiveSubscription(boolean activeSubscription) {
        this.activeSubscription = activeSubscription;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getSubscriptionValidUntil() {
        return subscriptionValidUntil;
    }

    public void setSubscriptionValidUntil(String subscriptionValidUntil) {
        this.subscriptionValidUntil = subscriptionValidUntil;
    }
}
