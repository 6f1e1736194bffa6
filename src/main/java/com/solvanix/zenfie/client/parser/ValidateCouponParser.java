/*
 * Copies five coupon fields into a map keyed by the same JSON names. Each is read with optString,
 * so a missing field is "" and the map holds all five keys. Nothing is caught here.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ValidateCouponParser  implements Parser {

	
	/**
	 * These constants serve both as JSON keys and as keys of the returned map.
	 */
	public static final String COUPON_STATUS = "status";
	public static final String COUPON_MESSAGE = "message";
	public static final String COUPON_ID= "coupon_id";
	public static final String COUPON_VALID_UNTIL= "valid_until";
	
	public static final String COUPON_CODE = "code";


	@Override
	public Object parse(Context context, JSONObject response) throws Exception {
		String status =  response.optString(COUPON_STATUS);
		String code =  response.optString(COUPON_CODE);
		String message =  response.optString(COUPON_MESSAGE);
		String couponId = response.optString(COUPON_ID);
		String validUntil = response.optString(COUPON_VALID_UNTIL);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(COUPON_STATUS, status);
		data.put(COUPON_MESSAGE, message);
		data.put(COUPON_ID, couponId);
		data.put(COUPON_VALID_UNTIL, validUntil);
		data.put(COUPON_CODE, code);

		return data;
	}

}
