/*
 * Contract for turning one JSON response into a result; callers cast the returned Object.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import org.json.JSONObject;

public interface Parser {
	Object parse(Context context, JSONObject response) throws Exception;

}
