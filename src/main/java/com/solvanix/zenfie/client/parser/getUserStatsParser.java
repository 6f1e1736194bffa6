/*
 * Ignores the response and returns null on every call.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import org.json.JSONObject;

public class getUserStatsParser implements Parser {

	@Override
	public Object parse(Context context, JSONObject response) throws Exception {
		return null;
	}
}
