/*
 * Returns the "error" text when "status" is "error" and the "msg" text otherwise. A missing status
 * takes the msg branch, and a missing text gives "".
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import org.json.JSONObject;

public class ResetPasswordParser implements Parser {

	@Override
	public Object parse(Context context, JSONObject response) throws Exception {
		String status = response.optString("status", null);

		if ("error".equals(status)) {
			return response.optString("error", "");
		} else {
			return response.optString("msg", "");
		}
	}
}
