/*
 * Builds a Rate for each element of "ratings", taking session, phase and rating with 0 defaults,
 * converting "date" through SQLDataSourceHelper.getStatsDateTime and marking the rate as sent. A
 * missing array gives an empty list. A failure stops the loop and returns the rates built so far.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.model.Rate;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class getUserRatesParser implements Parser {

	
	@Override
	public List<Rate> parse(Context context, JSONObject response) throws Exception {

		List<Rate> rates  = new ArrayList<Rate>();

		try {
			JSONArray jsonArray_rates = response.optJSONArray("ratings");

			for (int i = 0; jsonArray_rates != null && i < jsonArray_rates.length(); i++) {
				JSONObject rateJson = jsonArray_rates.getJSONObject(i);
				Rate rate = new Rate();
				//session id
				rate.setSessionId(rateJson.optLong("session", 0));
				//phase id
				rate.setPhaseId(rateJson.optLong("phase", 0));
				// rating 
				rate.setRating(rateJson.optInt("rating", 0));
				// Unlike the opt reads above, getString throws when "date" is absent, so a rating
				// without a date ends the loop.
				rate.setDate(SQLDataSourceHelper.getStatsDateTime(rateJson.getString("date")));
				// rates coming from the server are already sent
				rate.setSent(true);
				rates.add(rate);
			}
			return rates;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return rates;
		
	}}
