/*
 * Reads the "sessions" object of a personal statistics response into a map: a list of
 * ListenedSession, the last-30-days and total times as longs, current and next Level objects, and
 * the time and days needed for the next level. Everything is read from that one object, so without
 * it the map comes back empty. Reading stops at the first missing part, the error is logged, and
 * the entries put until then stay in the map.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;

import com.solvanix.zenfie.model.Level;
import com.solvanix.zenfie.model.ListenedSession;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPersonalStatsParser implements Parser {

	/**
	 * This name is used for the outer object, for the array inside it, and for the list's key in
	 * the result.
	 */
	public static final String sessions = "sessions";

	public static final String session = "session";
	public static final String phase = "phase";
	public static final String date = "date";
	public static final String duration = "duration";

	public static final String times="times";

	public static final String last30Days="last_30_days";
	public static final String total="total";

	public static final String levels="levels";
	public static final String currentLevel="current_level";
	public static final String nextLevel="next_level";

	public static final String name="name";
	public static final String description="description";
	public static final String icon="icon";

	public static final String minimumTimeToNextLevel = "minimum_time_to_next_level";
	public static final String minimumDaysToNextLevel = "minimum_days_to_next_level";


	@Override
	public Map<String, Object> parse(Context context, JSONObject response) throws Exception {

		Map<String, Object> data = new HashMap<String, Object>();

		try {
			JSONObject jsonObject_statistics = response.optJSONObject(GetPersonalStatsParser.sessions);

			if(jsonObject_statistics!=null){

				//Parse ListenedSessions
				JSONArray jsonArray_sessions = jsonObject_statistics.optJSONArray(GetPersonalStatsParser.sessions);

				List<ListenedSession> listenedSessions = new ArrayList<ListenedSession>();

				// A missing array still puts an empty list under "sessions".
				if(jsonArray_sessions!=null){

					for (int i = 0; i < jsonArray_sessions.length(); i++) {
						JSONObject listenedSessionresponse = jsonArray_sessions.getJSONObject(i);
						ListenedSession listenedSession = new ListenedSession();
						listenedSession.setDate(listenedSessionresponse.optString(date));
						listenedSession.setPhase(listenedSessionresponse.optString(phase));
						listenedSession.setSession(listenedSessionresponse.optString(session));
						listenedSession.setDuration(listenedSessionresponse.optString(duration));
						listenedSessions.add(listenedSession);
					}
				}

				data.put(sessions, listenedSessions);

				//Time
				JSONObject jsonObject_times = jsonObject_statistics.optJSONObject(times);
				// getLong throws when the value is absent or not a number. An absent "times"
				// object throws here as well, leaving only the sessions entry in the map.
				data.put(last30Days, jsonObject_times.getLong(last30Days));
				data.put(total, jsonObject_times.getLong(total));


				//Levels
				Level level = new Level();

				JSONObject jsonObject_Levels = jsonObject_statistics.optJSONObject(levels);
				JSONObject jsonObject_CurrentLevel = jsonObject_Levels.optJSONObject(currentLevel);

				level.setName(jsonObject_CurrentLevel.optString(name));
				level.setDescription(jsonObject_CurrentLevel.optString(description));
				// The current level's icon is read with getString and must be present; the next
				// level's icon below uses optString and falls back to "".
				level.setIcon(jsonObject_CurrentLevel.getString(icon));


				data.put(currentLevel, level);


				// A new Level is needed so the current level already stored in the map is not
				// overwritten.
				level = new Level();

				JSONObject jsonObject_NextLevel = jsonObject_Levels.optJSONObject(nextLevel);
				level.setName(jsonObject_NextLevel.optString(name));
				level.setDescription(jsonObject_NextLevel.optString(description));
				level.setIcon(jsonObject_NextLevel.optString(icon));

				data.put(nextLevel, level);

				// The minimum time is stored as a long and the minimum days as an int.
				data.put(minimumTimeToNextLevel, jsonObject_Levels.getLong(minimumTimeToNextLevel));
				data.put(minimumDaysToNextLevel, jsonObject_Levels.getInt(minimumDaysToNextLevel));

			}
		}catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		return data;
	}  
}
