/*
 * Collects the language choices of a response into a map keyed by the same four JSON names: two
 * lists of strings for the available session and text languages, and two strings for the defaults.
 * A missing array gives an empty list and a missing default gives "". Any exception is logged and
 * null is returned instead of a map.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLanguageParser implements Parser {

	/**
	 * These constants serve both as JSON keys and as keys of the returned map.
	 */
	public static final String AVAILABLE_SESSION_LANGUAGES = "available_session_languages";
	public static final String AVAILABLE_TEXT_LANGUAGES = "available_text_languages";
	public static final String DEFAULT_SESSION_LANGUAGE = "default_session_language";
	public static final String DEFAULT_TEXT_LANGUAGE = "default_text_language";



	@Override
	public Map<String, Object> parse(Context context, JSONObject response) throws Exception {
		
		try {
			List<String> availableSessionLangues = new ArrayList<String>();
			List<String> availableTextLanguages = new ArrayList<String>();

			JSONArray jsnon_availableSessionLangues = response.optJSONArray(AVAILABLE_SESSION_LANGUAGES);
			JSONArray jsnon_availableTextLanguages = response.optJSONArray(AVAILABLE_TEXT_LANGUAGES);
			
		
			// session languages
			for (int i = 0; jsnon_availableSessionLangues != null && i < jsnon_availableSessionLangues.length(); i++) 
				availableSessionLangues.add(jsnon_availableSessionLangues.getString(i));			
						
			// text languages
			for (int i = 0; jsnon_availableTextLanguages != null && i < jsnon_availableTextLanguages.length(); i++) 
				availableTextLanguages.add(jsnon_availableTextLanguages.getString(i));			
			
			//==== Build Result Object ========
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(AVAILABLE_SESSION_LANGUAGES, availableSessionLangues);
			map.put(AVAILABLE_TEXT_LANGUAGES, availableTextLanguages);			
			// optString without a fallback gives "" when the key is absent.
			map.put(DEFAULT_SESSION_LANGUAGE, response.optString(DEFAULT_SESSION_LANGUAGE));
			map.put(DEFAULT_TEXT_LANGUAGE, response.optString(DEFAULT_TEXT_LANGUAGE));
			return map;

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return null;
	}
}
