/*
 * Builds a User from a login response. A non-empty "error" becomes the message and nothing else is
 * read. Otherwise id, names and email come from the "user" object and the newsletter flag is set
 * to true. A missing user object is logged and the User is returned as far as it was filled.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import com.solvanix.zenfie.model.User;
import com.solvanix.zenfie.utils.AppUtils;

import org.json.JSONObject;

public class UserLoggedParser implements Parser {

	private static final String FALLBACK_EMPTY = "";

	@Override
	public Object parse(Context context, JSONObject response) throws Exception {

		User user = new User();

		try	{
			String error = response.optString("error", FALLBACK_EMPTY);		
			if (!FALLBACK_EMPTY.equals(error)) {
				user.setMessage(response.optString("error", FALLBACK_EMPTY));
			}
			else{
			JSONObject userJson = response.optJSONObject("user");
			user.setUserId(userJson.optLong("id", 0));
			user.setFirstName(userJson.optString("firstname", FALLBACK_EMPTY));
			user.setLastName(userJson.optString("lastname", FALLBACK_EMPTY));
			user.setEmail(userJson.optString("email", FALLBACK_EMPTY));
			JSONObject capabilities = userJson.optJSONObject("capabilities");
			user.setSubscribedNewsLetter(true);
			}
		}catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return user;
	}
}
