/*
 * Wraps "user_id" (0 when absent) and "msg" ("" when absent) in a new User. Null comes back only
 * if that throws, and the error is logged.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import com.solvanix.zenfie.model.User;
import com.solvanix.zenfie.utils.AppUtils;

import org.json.JSONObject;

public class UserParser implements Parser {
	private static final String FALLBACK_EMPTY = "";

	private static String MESSAGE = "msg";
	private static String USER_ID = "user_id";

	@Override
	public Object parse(Context context, JSONObject response) throws Exception {
		try {
			User user = new User();
			user.setUserId(response.optLong(USER_ID, 0));
			user.setMessage(response.optString(MESSAGE, FALLBACK_EMPTY));
			return user;

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		return null;
	}
}
