/*
 * Maps each phase id key of the "preferred_sessions" object to the list of its session values as
 * strings, in a LongSparseArray keyed by the parsed id. A missing object gives an empty array. A
 * key that is not a number stops the loop, logs the error, and returns what was put so far.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPreferredSessionsParser implements Parser {

	@Override
	public LongSparseArray<List<String>> parse(Context context, JSONObject response) throws Exception {

		LongSparseArray<List<String>> phases = new LongSparseArray<List<String>>();
		
		try {
			JSONObject preferredSessions = response.optJSONObject("preferred_sessions");			
			
			if(preferredSessions==null)
				return phases;
			
			// keys are phase ids
			Iterator<String> keys = preferredSessions.keys();

			while (keys.hasNext()) {
				String key = keys.next();
				
				// Debug log written once for each key.
				Log.d("===========", "====== ==Phase ====" + key + "==================");

				JSONArray sessions = preferredSessions.optJSONArray(key);
				List<String> sessionList = new ArrayList<String>();
				for (int i = 0; sessions != null && i < sessions.length(); i++) {
					// String.valueOf turns a numeric entry such as 12 into "12".
					sessionList.add(String.valueOf(sessions.get(i)));
				}
				phases.put(Long.valueOf(key), sessionList);
			}

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return phases;		
	}	
}
