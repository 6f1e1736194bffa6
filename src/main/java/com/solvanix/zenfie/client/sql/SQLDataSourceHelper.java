/*
 * Keeps one shared SQLite connection and reads and writes phases, sessions, rates, groups and the
 * user in the PHASE, SESSION, RATE, MODELS_GROUP and USER tables. Inserts, deletes, rate and user
 * work go straight to the database, while most phase, session and group lookups, and updates
 * called with the cache flag set, go to the CacheDataManager singleton instead. The instance, the
 * writable database opened in the constructor and the static context are shared by every method;
 * the context also feeds the Session download checks and offline-mode checks. Most methods catch
 * exceptions, log them through AppUtils.logHandledException and return 0, null or the list built
 * so far. Session timestamps are stored as full date-time text, while rate dates are stored as
 * day-only text.
 */
package com.solvanix.zenfie.client.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solvanix.zenfie.model.Group;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Rate;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.model.User;
import com.solvanix.zenfie.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Callers normally reach this through getInstance, but the constructor is public, and each new
 * instance reopens the database and replaces the static context.
 */
public class SQLDataSourceHelper {

	/**
	 * Comes from OpenHelper.getInstance, so every instance of this class shares that helper.
	 */
	SQLiteOpenHelper dbhelper;
	/**
	 * Opened once in the constructor and reused by every query here; closeConnection closes it
	 * through the helper.
	 */
	SQLiteDatabase database;
	/**
	 * Created on the first getInstance call; the method is synchronized so that two threads racing
	 * on first use build only one instance.
	 */
	private static SQLDataSourceHelper instance;

	public static synchronized SQLDataSourceHelper getInstance(Context ctx) {
		if (null == instance) {
			instance = new SQLDataSourceHelper(ctx);
		}
		return instance;
	}

	/**
	 * Static and set by each constructor call; the cache updates, offline-mode checks and Session
	 * download checks in fillContentValuesFromSession all read it.
	 */
	static Context context;

	/**
	 * getWritableDatabase may create or upgrade the schema through the helper, so the first
	 * construction can do disk work.
	 */
	public SQLDataSourceHelper(Context context) {
		dbhelper = OpenHelper.getInstance(context);
		database = dbhelper.getWritableDatabase();
		SQLDataSourceHelper.context = context;

	}

	/**
	 * SQLiteOpenHelper.close closes the database it opened, which includes the handle kept in
	 * database.
	 */
	public void closeConnection() {
		dbhelper.close();
	}

	/**
	 * Projection for the SESSION query in findOfflineSessionsIn30Days; Session.bindFromCursor
	 * reads the resulting cursor, so every name listed must exist in SESSION.
	 */
	public final static String[] Sessioncolumns = {
			"SessionId", "description",
			"downloaded",
			"hasIntroContent",
			"introContentPath",
			"title", "path",
			"subtitle", "url",
			"introContentURL",
			"phaseID", "downloadId",
			"introDownloadId",
			"descriptionContentBody",
			"descriptionContentTitle",
			"listened", "introIsListened",
			"listenedAt", "duration", "sent",
			"followSessionNotSent", "intoDownloaded",
			"is_preferred", "preferredAt",
			"preferredSessionNotSent", "listened",
			"introIsListened", "listenedAt", "duration" };
	/**
	 * Column names of PHASE; insertPhase writes every one of them except date.
	 */
	public final static String[] phaseColumns = {
			"PhaseId",
			"descriptionContentBody",
			"descriptionContentTitle",
			"date", "order_",
			"ipadId", "ipadPrice",
			"title",
			"description",
			"readyForSale",
			"requiredPhase",
			"soIndividual",
			"startDownloading",
			"subTitle", "url",
			"phaseGroup" };

	/**
	 * Projection for every RATE query; readers look columns up by name with getColumnIndex, so the
	 * order here does not matter.
	 */
	public final static String[] ratingColumns = { "rateId",
			"phaseId", "sessionId",
			"sent", "rate_value",
			"rate_date" };

	/**
	 * Projection for findUser; fillUserFromCursor reads each of these by name.
	 */
	public final static String[] userColumns = { "userId",
			"email", "firstName",
			"lastFollowedPhase",
			"lastFollowedSession",
			"lastName",
			"subscribedNewsLetter" };

	public final static String[] groupColumns = { "groupId",
			"name", "slug",
			"rank", "icon",
			"iconURL", "iconPath" };

	// ///////////////////////
	// Phase Queries //
	// ///////////////////////

	public long insertPhase(Phase phase) {
		// The PHASE row is written first and its sessions afterwards. Each session's phaseID is
		// set to the row id that insert returns, not to phase.getId(). The method returns that id,
		// -1 if SQLite rejected the row, or 0 after a caught exception. A null session list throws
		// at the loop after the phase row is already stored, so the phase is kept without sessions
		// and 0 is returned.
		try {
			long insertId;
			List<Session> sessions = phase.getSessions();
			ContentValues values = new ContentValues();

			values.put("descriptionContentBody",
					phase.getDescriptionContentBody());
			values.put("descriptionContentTitle",
					phase.getDescriptionContentTitle());
			values.put("PhaseId", phase.getId());
			values.put("order_", phase.getOrder());
			values.put("ipadId", phase.getIapId());
			values.put("ipadPrice", phase.getIapPrice());
			values.put("title", phase.getTitle());
			values.put("description",
					phase.getDescription());
			values.put("readyForSale",
					AppUtils.convertBoolToInt(phase.isReadyForSale()));
			values.put("requiredPhase",
					phase.getRequiredPhase());
			values.put("soIndividual",
					AppUtils.convertBoolToInt(phase.isSoldIndividual()));
			values.put("startDownloading",
					AppUtils.convertBoolToInt(phase.isStartDownloading()));
			values.put("subTitle", phase.getSubTitle());
			values.put("url", phase.getUrl());
			values.put("phaseGroup", phase.getGroup());

			insertId = database.insert("PHASE", null, values);

			// insert returns -1 on failure; sessions are only written when there is a parent row
			// for them to point to.
			if (-1 != insertId) {
				for (Session session : sessions) {
					session.setPhaseID(insertId);
					insertSession(session);
				}
			}

			return insertId;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * With followingCache set, the change goes to the cache and its result is returned. Otherwise
	 * every PHASE row matching PhaseId is rewritten from phase.toContentValues and the number of
	 * rows changed is returned. There is no try here, so exceptions reach the caller.
	 */
	public long updatePhase(Phase phase, boolean followingCache)
			throws Exception {
		if (followingCache) {
			return CacheDataManager.getInstance().updatePhase(context, phase);
		}
		return database.update("PHASE", phase.toContentValues(),
				"PhaseId = " + phase.getId(), null);
	}

	/**
	 * Rewrites every column, userId included, on rows matching the user's id, and returns the
	 * number of rows changed, or 0 on an exception.
	 */
	public long updateUser(User user) throws Exception {
		try {
			ContentValues values = new ContentValues();

			values.put("email", user.getEmail());
			values.put("firstName", user.getFirstName());
			values.put("lastFollowedPhase",
					user.getLastFollowedPhase());
			values.put("lastFollowedSession",
					user.getLastFollowedSession());
			values.put("userId", user.getUserId());
			values.put("lastName", user.getLastName());
			values.put("subscribedNewsLetter",
					AppUtils.convertBoolToInt(user.isSubscribedNewsLetter()));

			return database.update("USER", values,
					"userId = " + user.getUserId(), null);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		return 0;
	}

	/**
	 * Returns the new row id or -1 from SQLite, or 0 on an exception. findUser reads only the
	 * first row its query yields, so a second inserted user may never be returned.
	 */
	public long insertUser(User user) throws Exception {
		try {
			ContentValues values = new ContentValues();

			values.put("email", user.getEmail());
			values.put("firstName", user.getFirstName());
			values.put("lastFollowedPhase",
					user.getLastFollowedPhase());
			values.put("lastFollowedSession",
					user.getLastFollowedSession());
			values.put("userId", user.getUserId());
			values.put("lastName", user.getLastName());
			values.put("subscribedNewsLetter",
					AppUtils.convertBoolToInt(user.isSubscribedNewsLetter()));

			return database.insert("USER", null, values);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		return 0;
	}

	/**
	 * Returns the number of USER rows removed for that id, or 0 on an exception.
	 */
	public long deleteUser(long id) throws Exception {
		try {

			return database.delete("USER",
					"userId = " + id, null);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * The group supplies its own ContentValues, so the columns written are decided by
	 * Group.toContentValues.
	 */
	public long insertGroup(Group group) throws Exception {
		try {
			ContentValues values = group.toContentValues();
			return database.insert(
					"MODELS_GROUP", null, values);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * Hands the whole list to GroupDAO with the static context and a null third argument.
	 */
	public void insertGroups(List<Group> groups) throws Exception {
		new GroupDAO().insertGroups(context, groups, null);
	}

	/**
	 * The cache path always returns 0, even when it succeeds, so only the database path reports a
	 * row count.
	 */
	public long updateGroup(Group group, boolean followCache) throws Exception {

		try {
			if (followCache) {
				CacheDataManager.getInstance().updateGroup(context, group);
				return 0;
			}
			else
			{
				return database.update("MODELS_GROUP",
						group.toContentValues(),
						"groupId = " + group.getId(),
						null);				
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * Removes the groups matching that id and returns how many were removed, or 0 on an exception.
	 */
	public long deleteGroup(long id) throws Exception {
		try {

			return database.delete("MODELS_GROUP",
					"groupId = " + id, null);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * With a null where clause every row is removed, and SQLiteDatabase.delete then returns 0
	 * rather than the count.
	 */
	public long deleteAllGroups() throws Exception {
		try {

			return database.delete("MODELS_GROUP", null, null);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * Copies the cached groups into a new ArrayList so the caller can reorder or trim the list
	 * without touching the cache's collection.
	 */
	public List<Group> findAllGroups() throws Exception {
		return new ArrayList<Group>(
				CacheDataManager.getInstance().findAllGroups());
	}

	/**
	 * Only the first row is read because of the break. The method returns null when USER is empty
	 * or when an exception occurs.
	 */
	public User findUser() throws Exception {
		User user = null;

		try {

			Cursor cursor = database.query("USER", userColumns,
					null, null, null, null, null);

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					user = fillUserFromCursor(cursor);
					break;
				}
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		return user;
	}

	/**
	 * Columns are found by name, so the projection order does not matter. If a read throws partway
	 * through, the partly filled User is still returned.
	 */
	private User fillUserFromCursor(Cursor cursor) throws Exception {
		User user = new User();

		try {
			user.setUserId(cursor.getLong(cursor
					.getColumnIndex("userId")));
			user.setEmail(cursor.getString(cursor
					.getColumnIndex("email")));
			user.setSubscribedNewsLetter(AppUtils.convertIntToBool(cursor
					.getInt(cursor
							.getColumnIndex("subscribedNewsLetter"))));
			user.setFirstName(cursor.getString(cursor
					.getColumnIndex("firstName")));
			user.setLastName(cursor.getString(cursor
					.getColumnIndex("lastName")));
			user.setLastFollowedPhase(cursor.getInt(cursor
					.getColumnIndex("lastFollowedPhase")));
			user.setLastFollowedSession(cursor.getInt(cursor
					.getColumnIndex("lastFollowedSession")));
		}

		catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return user;
	}

	/******************** Statistics *****************/

	public long insertRate(Rate rate) throws Exception {
		// rateId is not put, so SQLite assigns it, and the new id is written back to the rate as
		// an int. rate_date goes through getStatsDateTime, so only the day is kept; a rating given
		// at 18:45 reads back as midnight of that day.
		long insertId = 0;
		try {
			ContentValues values = new ContentValues();

			values.put("phaseId", rate.getPhaseId());
			values.put("sessionId", rate.getSessionId());
			values.put("sent",
					AppUtils.convertBoolToInt(rate.isSent()));
			values.put("rate_value", rate.getRating());
			values.put("rate_date",
					getStatsDateTime(rate.getDate()));

			insertId = database.insert("RATE", null, values);

			Log.d("my app", "insertRating " + insertId);

			rate.setRateId((int) insertId);

			return insertId;

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		return 0;
	}

	/**
	 * All columns, rateId included, are rewritten on the row with the same rateId; this is the
	 * only rate method that is synchronized.
	 */
	public synchronized long updateRate(Rate rate) throws Exception {
		try {

			ContentValues values = new ContentValues();

			values.put("rateId", rate.getRateId());
			values.put("phaseId", rate.getPhaseId());
			values.put("sessionId", rate.getSessionId());
			values.put("sent",
					AppUtils.convertBoolToInt(rate.isSent()));
			values.put("rate_value", rate.getRating());
			values.put("rate_date",
					getStatsDateTime(rate.getDate()));

			return database.update("RATE", values,
					"rateId = " + rate.getRateId(), null);

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * sent is stored as 0 or 1 through convertBoolToInt, so sent = 0 selects the ratings not yet
	 * sent.
	 */
	public List<Rate> findOfflineRates() throws Exception {
		List<Rate> rates = new ArrayList<Rate>();

		try {

			Cursor cursor = database.query("RATE",
					ratingColumns, "sent = 0", null,
					null, null, null);

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					Rate rate = new Rate();

					rate.setSessionId(cursor.getInt(cursor
							.getColumnIndex("sessionId")));
					rate.setPhaseId(cursor.getInt(cursor
							.getColumnIndex("phaseId")));
					rate.setRating(cursor.getInt(cursor
							.getColumnIndex("rate_value")));
					rate.setSent(AppUtils.convertIntToBool(cursor.getInt(cursor
							.getColumnIndex("sent"))));
					rate.setDate(getStatsDateTime(cursor.getString(cursor
							.getColumnIndex("rate_date"))));
					rate.setRateId(cursor.getInt(cursor
							.getColumnIndex("rateId")));

					rates.add(rate);
				}
			}

			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		return rates;
	}

	/**
	 * Reads every RATE row in the same way as findOfflineRates, but without the sent filter.
	 */
	public List<Rate> findAllRates() throws Exception {
		List<Rate> rates = new ArrayList<Rate>();

		try {

			Cursor cursor = database.query("RATE",
					ratingColumns, null, null, null, null, null);

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					Rate rate = new Rate();

					rate.setSessionId(cursor.getInt(cursor
							.getColumnIndex("sessionId")));
					rate.setPhaseId(cursor.getInt(cursor
							.getColumnIndex("phaseId")));
					rate.setRating(cursor.getInt(cursor
							.getColumnIndex("rate_value")));
					rate.setSent(AppUtils.convertIntToBool(cursor.getInt(cursor
							.getColumnIndex("sent"))));
					rate.setDate(getStatsDateTime(cursor.getString(cursor
							.getColumnIndex("rate_date"))));
					rate.setRateId(cursor.getInt(cursor
							.getColumnIndex("rateId")));

					rates.add(rate);
				}
			}

			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		return rates;
	}

	/**
	 * Unlike the other rate readers, rateId is not copied onto the results here; findRate and
	 * findRateById do read it.
	 */
	public List<Rate> findAllRates(long sessionId, long phaseId)
			throws Exception {
		List<Rate> rates = new ArrayList<Rate>();

		try {

			Cursor cursor = database.query("RATE",
					ratingColumns, "sessionId = "
							+ sessionId + " AND "
							+ "phaseId = "
							+ phaseId, null, null, null, null);

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					Rate rate = new Rate();

					rate.setSessionId(cursor.getInt(cursor
							.getColumnIndex("sessionId")));
					rate.setPhaseId(cursor.getInt(cursor
							.getColumnIndex("phaseId")));
					rate.setRating(cursor.getInt(cursor
							.getColumnIndex("rate_value")));
					rate.setSent(AppUtils.convertIntToBool(cursor.getInt(cursor
							.getColumnIndex("sent"))));
					rate.setDate(getStatsDateTime(cursor.getString(cursor
							.getColumnIndex("rate_date"))));

					rates.add(rate);
				}
			}

			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		return rates;
	}

	/**
	 * Matches on the session and phase, not on rateId, so every rating for that pair is removed,
	 * and the number of rows removed is returned.
	 */
	public int deleteRate(Rate rate) throws Exception {
		try {
			return database.delete("RATE",
					"sessionId = "
							+ rate.getSessionId() + " AND "
							+ "phaseId = "
							+ rate.getPhaseId(), null);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * Returns the first match or null; the break stops after a single row.
	 */
	public Rate findRateById(long id) throws Exception {
		Rate rate = null;

		try {

			Cursor cursor = database.query("RATE",
					ratingColumns, "rateId = " + id,
					null, null, null, null);

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					rate = new Rate();

					rate.setSessionId(cursor.getInt(cursor
							.getColumnIndex("sessionId")));
					rate.setPhaseId(cursor.getInt(cursor
							.getColumnIndex("phaseId")));
					rate.setRating(cursor.getInt(cursor
							.getColumnIndex("rate_value")));
					rate.setSent(AppUtils.convertIntToBool(cursor.getInt(cursor
							.getColumnIndex("sent"))));
					rate.setDate(getStatsDateTime(cursor.getString(cursor
							.getColumnIndex("rate_date"))));
					rate.setRateId(cursor.getInt(cursor
							.getColumnIndex("rateId")));
					break;
				}
			}

			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		return rate;
	}

	/**
	 * Returns the first rating for the session and phase pair, or null when there is none or an
	 * exception occurs.
	 */
	public Rate findRate(long sessionId, long phaseId) throws Exception {
		Rate rate = null;

		try {

			Cursor cursor = database.query("RATE",
					ratingColumns, "sessionId = "
							+ sessionId + " AND "
							+ "phaseId = "
							+ phaseId, null, null, null, null);

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					rate = new Rate();

					rate.setSessionId(cursor.getInt(cursor
							.getColumnIndex("sessionId")));
					rate.setPhaseId(cursor.getInt(cursor
							.getColumnIndex("phaseId")));
					rate.setRating(cursor.getInt(cursor
							.getColumnIndex("rate_value")));
					rate.setSent(AppUtils.convertIntToBool(cursor.getInt(cursor
							.getColumnIndex("sent"))));
					rate.setDate(getStatsDateTime(cursor.getString(cursor
							.getColumnIndex("rate_date"))));
					rate.setRateId(cursor.getInt(cursor
							.getColumnIndex("rateId")));
					break;
				}
			}

			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		catch (Exception e) {
			AppUtils.logHandledException(e);
		}

		return rate;
	}

	// ///////////////////////
	// Session Queries //
	// ///////////////////////

	public long insertSession(Session session) throws Exception {
		// The row id, or -1 if SQLite rejected the row, is written back to the session with setId
		// before it is returned.
		try {
			long insertId;

			ContentValues values = new ContentValues();
			fillContentValuesFromSession(session, values);

			insertId = database.insert("SESSION", null, values);

			session.setId(insertId);
			return insertId;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * Same routing as updatePhase: the cache when followCache is set, otherwise an update on
	 * SESSION keyed by SessionId, with exceptions passed to the caller.
	 */
	public long updateSession(Session session, boolean followCache)
			throws Exception {
		if (followCache) {
			return CacheDataManager.getInstance()
					.updateSession(context, session);
		}
		return database.update("SESSION",
				session.toContentValues(), "SessionId"
						+ " = " + session.getId(), null);
	}

	/**
	 * The downloaded and intoDownloaded flags are computed from the Session and the static context
	 * at write time. listened, sent and followSessionNotSent are put as Boolean values, which
	 * Android binds as 1 or 0; that is what sent = 0 and listened = 1 in the queries below match.
	 * If a getter throws, the values already put stay in place and the caller's insert still runs.
	 */
	private void fillContentValuesFromSession(Session session,
			ContentValues values) throws Exception {
		try {
			values.put("description",
					session.getDescription());
			values.put("downloaded",
					AppUtils.convertBoolToInt(session
							.isSessionDownloaded(context)));
			values.put("intoDownloaded",
					AppUtils.convertBoolToInt(session
							.isIntroDownloaded(context)));
			values.put("hasIntroContent",
					AppUtils.convertBoolToInt(session.isHasIntroContent()));
			values.put("introContentPath",
					session.getIntroContentoPath());
			values.put("title", session.getTitle());
			values.put("path", session.getPath());
			values.put("subtitle",
					session.getSubTitle());
			values.put("url", session.getUrl());
			values.put("introContentURL",
					session.getIntroContentUrl());
			values.put("phaseID",
					session.getPhaseID());
			values.put("downloadId", session.getDownloadId());
			values.put("introDownloadId",
					session.getIntroDownloadId());

			values.put("descriptionContentTitle",
					session.getDescriptionContentTitle());
			values.put("descriptionContentBody",
					session.getDescriptionContentBody());

			values.put("introIsListened",
					AppUtils.convertBoolToInt(session.introIsListened()));
			values.put("listened",
					Boolean.valueOf(session.isListened()) == null ? false : session
							.isListened());
			// A null listenedAt stores NULL; strftime then gives NULL, so that session never
			// counts in the 30-day queries.
			values.put("listenedAt",
					getDateTime(session.getListenedAt()));
			values.put("duration", session.getDuration());
			values.put("sent", Boolean.valueOf(session.isSent()) == null ? false : session
					.isSent());

			values.put("followSessionNotSent",
					Boolean.valueOf(session.isFollowSessionNotSent()) == null ? false : session
							.isFollowSessionNotSent());
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

	}

	/**
	 * Returns the number of SESSION rows removed for that id, or 0 on an exception.
	 */
	public int deleteSession(long id) throws Exception {
		try {
			return database.delete("SESSION",
					"SessionId = " + id, null);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * Removes all ratings; with a null where clause SQLiteDatabase.delete returns 0, not the
	 * count.
	 */
	public int deleteRates() throws Exception {
		try {
			return database.delete("RATE", null, null);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	// ///////////////////////
	// Delete Queries //
	// ///////////////////////

	public int deletePhase(long id) throws Exception {
		// Sessions are removed before their phase. SQLite column names are case-insensitive, so
		// PhaseId here matches the phaseID column that insertSession writes. Only the PHASE row
		// count is returned.
		try {
			database.delete("SESSION",
					"PhaseId = " + id, null);
			return database.delete("PHASE",
					"PhaseId = " + id, null);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}


	public Session findSessionByID(long sessionId) throws Exception {
		return CacheDataManager.getInstance().findSessionByID(sessionId);
	}

	public Session findSessionByID(Phase phase, long sessionId)
			throws Exception {
		return CacheDataManager.getInstance().findSessionByID(phase, sessionId);
	}

	/**
	 * Parses the full timestamp format in the default locale, and returns null for null input or
	 * for text that fails to parse.
	 */
	public Date getDateTime(String strDate) throws Exception {
		Date date = null;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

			if (null != strDate) {
				try {
					date = dateFormat.parse(strDate);
				} catch (ParseException e) {
					AppUtils.logHandledException(e);
				}
			}

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return date;
	}

	/**
	 * The inverse of getDateTime(String); a null date gives null and so a NULL column value.
	 */
	private String getDateTime(Date date) throws Exception {

		if (null != date)
			try {
				// ASCII digits in any locale, so strftime can read the stored text.
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.US);
				return dateFormat.format(date);
			} catch (Exception e) {
				AppUtils.logHandledException(e);
			}

		return null;
	}

	/**
	 * Day-only parse in the default locale; null input or unparsable text gives null, with the
	 * ParseException logged.
	 */
	public static Date getStatsDateTime(String strDate) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		Date date = null;
		if (null != strDate) {
			try {
				date = dateFormat.parse(strDate);
			} catch (ParseException e) {
				AppUtils.logHandledException(e);
			}
		}
		return date;
	}

	/**
	 * Built lazily by getStatsDateTime(Date) and then reused, so the default locale at first use
	 * fixes the format for every later call.
	 */
	private static SimpleDateFormat dateFormat = null;

	/**
	 * Formats only the year, month and day; null input returns null.
	 */
	public static String getStatsDateTime(Date date) throws Exception {

		if (null != date)
			try {
				if (null == dateFormat)
					dateFormat = new SimpleDateFormat("yyyy-MM-dd",
							Locale.getDefault());
				return dateFormat.format(date);
			} catch (Exception e) {
				AppUtils.logHandledException(e);
			}

		return null;
	}

	/**
	 * Each session can add two to the count, one for its main file and one for its intro when it
	 * has one. For example, three sessions where two are downloaded and one of those has a
	 * downloaded intro give 3.
	 */
	public int getCountDownloadedSessionForPhase(Phase phase, Context context)
			throws Exception {
		try {
			int count = 0;
			Iterator<Session> it = phase.getSessions().iterator();
			while (it.hasNext()) {
				Session session = it.next();
				if (session.isSessionDownloaded(context))
					count++;
				if (session.isHasIntroContent()
						&& session.isIntroDownloaded(context))
					count++;
			}
			return count;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}
	
	/**
	 * A file counts as failed when it is not downloaded, has no stored path (null or empty) and
	 * has a download id of 0, which means nothing is on disk and no download is pending. An intro
	 * is checked only when the session has intro content.
	 */
	public int getCountDownloadFailedSessionForPhase(Phase phase, Context context)
			throws Exception {
		try {
			int count = 0;
			Iterator<Session> it = phase.getSessions().iterator();
			while (it.hasNext()) {
				Session session = it.next();
				if (!session.isSessionDownloaded(context) && (null == session.getPath() || "".equals(session.getPath()))  && 0 == session.getDownloadId())
					count++;
				
				if (session.isHasIntroContent() && !session.isIntroDownloaded(context) && (null == session.getIntroContentoPath() || "".equals(session.getIntroContentoPath()))  && 0 == session.getIntroDownloadId())
					count++;
			}
			return count;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * Counts files the same way as getAllFilesCount and treats a file as settled when it is
	 * downloaded or meets the failed test. In the intro test, && binds tighter than ||, so it
	 * groups the same way as the main-file test. An empty session list gives 0 == 0 and so true. A
	 * downloaded session whose intro still has a nonzero download id gives two files and one
	 * settled, so false. There is no try here, so exceptions reach the caller.
	 */
	public boolean isPhaseFinishedDownload(Phase phase, Context context) throws Exception {
		boolean isPhaseFinished = false;
		int filesCount = 0;
		int settledFilesCount = 0;
		Iterator<Session> it = phase.getSessions().iterator();
		while (it.hasNext()) {
			Session session = it.next();
			filesCount++;
			if ((!session.isSessionDownloaded(context) && (null == session.getPath() || "".equals(session.getPath()))  && 0 == session.getDownloadId()) || session.isSessionDownloaded(context))
				settledFilesCount++;
			
			if (session.isHasIntroContent()) {
				filesCount++;
				if (!session.isIntroDownloaded(context) && (null == session.getIntroContentoPath() || "".equals(session.getIntroContentoPath()))  && 0 == session.getIntroDownloadId() || session.isIntroDownloaded(context))
					settledFilesCount++;
			}
		}
		
		if (filesCount == settledFilesCount)
			isPhaseFinished = true;
		
		return isPhaseFinished;
	}
	
	/**
	 * The total number of files is one per session plus one per session with intro content; it is
	 * the denominator matching the two counts above.
	 */
	public int getAllFilesCount(Phase phase) throws Exception {

		Log.v(this.getClass().getSimpleName(), this.getClass()
				.getSimpleName()
				+ "  >>>>>> getDownloadedIntroFilesCount");

		try {
			int count = 0;
			Iterator<Session> it = phase.getSessions().iterator();
			while (it.hasNext()) {
				Session session = it.next();
				count++;
				if (session.isHasIntroContent())
					count++;
			}
			return count;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * Looked up in the cache, not in SESSION.
	 */
	public Session findSessionByDownloadId(long downloadId) throws Exception {
		return CacheDataManager.getInstance()
				.findSessionByDownloadId(downloadId);
	}

	public Session findSessionByDownloadIntroId(long downloadId)
			throws Exception {
		return CacheDataManager.getInstance().findSessionByDownloadIntroId(
				downloadId);
	}

	/**
	 * Copies the cache's result into a new list before returning it.
	 */
	public List<Session> findSessionsByPhaseId(long phaseId) throws Exception {
		return new ArrayList<Session>(
				CacheDataManager.getInstance().findSessionsByPhaseId(phaseId));
	}

	public List<Session> findOfflineSessions() throws Exception {
		return new ArrayList<Session>(
				CacheDataManager.getInstance().findOfflineSessions());
	}
	public List<Session> findOfflineFollowedSessions() throws Exception {
		return new ArrayList<Session>(
				CacheDataManager.getInstance().findOfflineFollowedSessions());
	}

	// ///////////////////////
	// Phase Queries //
	// ///////////////////////

	public Phase findPhaseById(long phaseId) throws Exception {
		return CacheDataManager.getInstance().findPhaseById(phaseId);
	}

	public Phase findPhaseByTitle(String phaseTitle) throws Exception {
		return CacheDataManager.getInstance().findPhaseByTitle(phaseTitle);
	}

	/**
	 * In offline mode only the group's downloaded phases come back. Unlike findAllPhases, the
	 * cache's list is returned directly rather than copied.
	 */
	public List<Phase> findGroupPhases(String group) throws Exception {
		List<Phase> phases;

		if (AppUtils.isOfflineModeEnabled(context)) {
			phases = CacheDataManager.getInstance().findDownloadedGroupPhases(
					context, group);
		} else {
			phases = CacheDataManager.getInstance().findGroupPhases(group);
		}

		return phases;
	}

	public int getCountOfPhasesLinkedToGroup(String group) throws Exception {

		return CacheDataManager.getInstance()
				.getCountOfPhasesLinkedToGroup(group);
	}

	/**
	 * Always counts every cached phase, so in offline mode it can differ from
	 * findAllPhases().size().
	 */
	public int getCountPhases() throws Exception {

		return CacheDataManager.getInstance().findAllPhases().size();
	}

	/**
	 * In offline mode only the unlocked phases are returned, using the static context.
	 */
	public List<Phase> findAllPhases() throws Exception {
		List<Phase> phases;

		if (AppUtils.isOfflineModeEnabled(context)) {
			phases = findPhasesUnBelocked(context);
		} else {
			phases = new ArrayList<Phase>(
					CacheDataManager.getInstance().findAllPhases());
		}

		return phases;
	}

	public List<Phase> findCurrentDownloadingPhases(Context context)
			throws Exception {
		return new ArrayList<Phase>(CacheDataManager.getInstance()
				.findCurrentDownloadingPhases(context));
	}

	/**
	 * Uses the context passed in, not the static one.
	 */
	public List<Phase> findPhasesUnBelocked(Context context) throws Exception {
		List<Phase> phases = new ArrayList<Phase>(
				CacheDataManager.getInstance().findUnlockedPhases(context));

		return phases;
	}

	/**
	 * strftime('%s') gives Unix seconds, and the integer division by 86400 gives whole days. A
	 * session listened to 30 days and 23 hours ago gives 30 and counts, while one listened to 31
	 * days ago gives 31 and does not. The listened flag itself is not checked here.
	 */
	public int numberOfListenedSessionsIn30Days() {
		String sql = "SELECT count(*) from SESSION"
				+ " where (strftime('%s', 'now') - strftime('%s', "
				+ "listenedAt"
				+ ")) / (60 * 60 * 24) <= 30 ;";

		try {
			Cursor cursor = database.rawQuery(sql, null);
			// count(*) always yields exactly one row, so a single moveToNext positions the cursor
			// on it.
			cursor.moveToNext();
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}

	/**
	 * Picks sessions with sent = 0 that have a duration and were listened to within the same
	 * 30-day window as above. Each row is bound through Session.bindFromCursor using the
	 * Sessioncolumns projection.
	 */
	public List<Session> findOfflineSessionsIn30Days() {
		List<Session> sessions = new ArrayList<Session>();
		try {
			Cursor cursor = database.query(
					"SESSION",
					Sessioncolumns,
					"sent = 0 and duration not null"
							+ " and (strftime('%s', 'now') - strftime('%s', "
							+ "listenedAt"
							+ ")) / (60 * 60 * 24) <= 30", null, null, null, null);

			if (cursor.getCount() > 0)
				while (cursor.moveToNext()) {
					Session session = new Session();

					session.bindFromCursor(cursor);
					sessions.add(session);
				}

			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return sessions;

	}

	/**
	 * listened = 1 matches the Boolean true that fillContentValuesFromSession stores.
	 */
	public int totalNumberOfListenedSessions() {

		String sql = "SELECT count(*) from SESSION"
				+ " where listened = 1 ;";

		try {
			Cursor cursor = database.rawQuery(sql, null);
			cursor.moveToNext();
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return 0;
	}
}
