/*
 * Reads the two counters "currently_using" and "total_users" into a map keyed by the same names. A
 * missing or non-numeric value becomes 0, so both entries are present on each normal return.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import com.solvanix.zenfie.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetGlobalStatisitcsParser implements Parser {

	public static final String CURRENTLY_USING = "currently_using";
	public static final String TOTAL_USERS = "total_users";	
	/**
	 * Value stored when optInt finds no usable number.
	 */
	private static final int FALLBACK = 0;

	@Override
	public Object parse(Context context, JSONObject response) {

		 Map<String, Object> data = new HashMap<String, Object>();
		 
		try {
			data.put(CURRENTLY_USING, response.optInt(CURRENTLY_USING, FALLBACK));
			data.put(TOTAL_USERS, response.optInt(TOTAL_USERS, FALLBACK));
		}catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return data;
	}
}
