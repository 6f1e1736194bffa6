/*
 * Reads the "nonce" string from a response, giving "" when it is absent; null is returned only if
 * reading throws.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import com.solvanix.zenfie.utils.AppUtils;

import org.json.JSONObject;

public class GetNonceToken implements Parser {

	private static String NONCE = "nonce";
	private static final String FALLBACK_EMPTY = "";

	@Override
	public Object parse(Context context, JSONObject response) throws Exception {

		try {
			return response.optString(NONCE, FALLBACK_EMPTY);		
		} catch (Exception e)	{
			AppUtils.logHandledException(e);
		}
		return null;
	}
}
