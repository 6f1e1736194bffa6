/*
 * Builds a CouponSubscription from a response. It marks the subscription active only when
 * "message" equals the exact success text, and only then copies "valid_until". Exceptions are
 * logged, so a non-null object is returned in every case.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import com.solvanix.zenfie.model.CouponSubscription;
import com.solvanix.zenfie.utils.AppUtils;

import org.json.JSONObject;

public class CouponSubscriptionParser implements Parser {

    private String SUCCESS_MESSAGE = "Success, active subscription";
    private String MESSAGE = "message";
    private static final String FALLBACK_EMPTY = "";
    private String VALID_UNTIL = "valid_until";

    @Override
    public Object parse(Context context, JSONObject response) throws Exception {
        CouponSubscription couponSubscription = new CouponSubscription();

        try {
            String message = response.optString(MESSAGE, FALLBACK_EMPTY);

            // The match is exact and case-sensitive. Any other message, or a missing one (read as
            // ""), leaves the object as constructed.
            if (message != null && message.equals(SUCCESS_MESSAGE)) {
                couponSubscription.setActiveSubscription(true);
                // This is "" when an active response has no valid_until.
                String validUntil = response.optString(VALID_UNTIL, FALLBACK_EMPTY);
                couponSubscription.setSubscriptionValidUntil(validUntil);
            }
        } catch (Exception exception) {
            AppUtils.logHandledException(exception);
        }

        return couponSubscription;
    }
}
