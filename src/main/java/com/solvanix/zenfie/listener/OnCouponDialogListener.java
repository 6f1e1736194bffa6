/*
 * Validation passes the code entered as couponId; dismissal carries no data.
 */
package com.solvanix.zenfie.listener;

/**
 * Receives the coupon code typed in the coupon dialog, or its cancellation.
 */
public interface OnCouponDialogListener {

    void onCouponDialogValidate(String couponId);

    void onCouponDialogDismiss();
}
