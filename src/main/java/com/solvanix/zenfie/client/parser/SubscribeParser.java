/*
 * Returns the "code" value of a response as a string, or "" when it is absent.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import org.json.JSONObject;

public class SubscribeParser implements Parser {

	public static final String CODE = "code";

	@Override
	public Object parse(Context context, JSONObject response) throws Exception {
		return response.optString(CODE);
	}
}
