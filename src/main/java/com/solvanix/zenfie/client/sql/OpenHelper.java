/*
 * Defines the app's local SQLite schema and creates or migrates it through the platform's
 * SQLiteOpenHelper. Table and column names are public constants that other classes use in their
 * queries. The CREATE strings built from these constants give a fresh install the full version 8
 * schema at once. getInstance makes one shared instance, which keeps the first Context it is
 * given; the upgrade steps use that context to rebuild the expected paths of downloaded files.
 * onUpgrade picks a chain of steps from the stored version, each altering tables in place. It
 * falls back to dropping and recreating every table for unlisted versions or when a step throws.
 */
package com.solvanix.zenfie.client.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.solvanix.zenfie.business.PhaseDownloadManager;
import com.solvanix.zenfie.model.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class OpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Zenfie.db";

	/**
	 * Raising this number makes the platform call onUpgrade with the stored version as oldVersion,
	 * so each new number needs its own case there and matching CREATE strings; a stored version
	 * below 4 lands in the default case and loses all rows.
	 */
	private static final int DTABASE_VERSION = 8;

	/**
	 * Kept for the upgrade steps, which pass it to PhaseDownloadManager to rebuild where each
	 * session's files should be on disk.
	 */
	private Context context;

	/**
	 * Process-wide singleton, so every caller shares one helper and the database object it caches.
	 */
	private static OpenHelper instance;

	// Tables names
	public static final String TABLE_PHASE = "PHASE";
	public static final String TABLE_SESSION = "SESSION";
	public static final String TABLE_RATE = "RATE";
	public static final String TABLE_USER = "USER";
	public static final String TABLE_GROUP = "MODELS_GROUP";

	// Session table columns
	public static final String SESSION_COLUMN_ID = "SessionId";
	public static final String SESSION_COLUMN_DESCRIPTION = "description";
	public static final String SESSION_COLUMN_DOWNLOAD = "downloaded";
	public static final String SESSION_COLUMN_INTRO_DOWNLOAD = "intoDownloaded";
	public static final String SESSION_COLUMN_HASINTROCONTENT = "hasIntroContent";
	public static final String SESSION_COLUMN_INTROCONTENTPATH = "introContentPath";
	public static final String SESSION_COLUMN_TITLE = "title";
	public static final String SESSION_COLUMN_COMTENT_BODY_DESCRIPTION = "descriptionContentBody";
	public static final String SESSION_COLUMN_COMTENT_TILTE_DESCRIPTION = "descriptionContentTitle";
	public static final String SESSION_COLUMN_PATH = "path";
	public static final String SESSION_COLUMN_SUBTITLE = "subtitle";
	public static final String SESSION_COLUMN_URL = "url";
	public static final String SESSION_COLUMN_INTROCONTENTURL = "introContentURL";
	public static final String SESSION_COLUMN_DOWNLOAD_ID = "downloadId";
	public static final String SESSION_COLUMN_INTRO_DOWNLOAD_ID = "introDownloadId";
	public static final String SESSION_COLUMN_PHASEID = "phaseID";
	public static final String SESSION_COLUMN_PREFERRED_AT = "preferredAt";
	public static final String SESSION_COLUMN_PREFERRED_IS_NOT_SENT = "preferredSessionNotSent";
	public static final String SESSION_COLUMN_IS_PREFERRED = "is_preferred";
	public static final String SESSION_COLUMN_LISTENED = "listened";
	public static final String SESSION_COLUMN_LISTENED_AT = "listenedAt";
	public static final String SESSION_COLUMN_SENT = "sent";
	public static final String SESSION_COLUMN_INTRO_IS_LISTENED = "introIsListened";
	public static final String SESSION_COLUMN_FOLLOWED_SESSION_NOT_SENT = "followSessionNotSent";
	public static final String SESSION_COLUMN_DURATION = "duration";
	// Rate table columns
	public static final String RATIE_COLUMN_ID = "rateId";
	public static final String RATE_COLUMN_SESSION_ID = "sessionId";
	public static final String RATE_COLUMN_RATE_VALUE = "rate_value";
	public static final String RATE_COLUMN_PHASE_ID = "phaseId";
	public static final String RATE_COLUMN_RATE_DATE = "rate_date";
	public static final String RATE_COLUMN_RATE_SENT = "sent";

	// Phase table columns
	public static final String PHASE_COLUMN_GROUP = "phaseGroup";
	public static final String PHASE_COLUMN_ID = "PhaseId";
	public static final String PHASE_COLUMN_DESCRIPTIONCONTENTBODY = "descriptionContentBody";
	public static final String PHASE_COLUMN_DESCRIPTIONCONTENTTITLE = "descriptionContentTitle";
	public static final String PHASE_COLUMN_DATE = "date";
	public static final String PHASE_COLUMN_ORDER = "order_";
	public static final String PHASE_COLUMN_IPADID = "ipadId";
	public static final String PHASE_COLUMN_IPADPRICE = "ipadPrice";
	public static final String PHASE_COLUMN_TITLE = "title";
	public static final String PHASE_COLUMN_DESCRIPTION = "description";
	public static final String PHASE_COLUMN_READYFORSALE = "readyForSale";
	public static final String PHASE_COLUMN_REQUIREDPHASE = "requiredPhase";
	public static final String PHASE_COLUMN_SOINDIVIDUAL = "soIndividual";
	public static final String PHASE_COLUMN_STARTDOWNLOADING = "startDownloading";
	public static final String PHASE_COLUMN_SUBTITLE = "subTitle";
	public static final String PHASE_COLUMN_URL = "url";

	// User Table
	public static final String USER_COLUMN_ID = "userId";
	public static final String USER_COLUMN_FIRST_NAME = "firstName";
	public static final String USER_COLUMN_LAST_NAME = "lastName";
	public static final String USER_COLUMN_EMAIL = "email";
	public static final String USER_COLUMN_FOLLOWED_SESSON = "lastFollowedSession";
	public static final String USER_COLUMN_FOLLOWED_PHASE = "lastFollowedPhase";
	public static final String USER_COLUMN_SUBSCRIBED_NEWSLETTER = "subscribedNewsLetter";

	// Group
	public static final String GROUP_COLUMN_ID = "groupId";
	public static final String GROUP_COLUMN_SLUG = "slug";
	public static final String GROUP_COLUMN_ICON_URL = "iconURL";
	public static final String GROUP_COLUMN_ICON_PATH = "iconPath";
	public static final String GROUP_COLUMN_NAME = "name";
	public static final String GROUP_COLUMN_ICON = "icon";
	public static final String GROUP_COLUMN_RANK = "rank";
	
	/**
	 * Written into phaseGroup for every phase that already existed when the version 5 migration
	 * ran, since those rows had no group yet.
	 */
	public static final String PHASE_GROUPS_UPGRADED = "upgraded";

	/**
	 * PhaseId is INTEGER PRIMARY KEY without AUTOINCREMENT, so a row keeps the id it is inserted
	 * with or gets one from SQLite; order_ has a trailing underscore because ORDER is an SQL
	 * keyword.
	 */
	public static final String TABLE_PHASE_CREATE =

	"CREATE TABLE " + TABLE_PHASE + " (" + " " + PHASE_COLUMN_ID
			+ " INTEGER PRIMARY KEY, " + ""
			+ PHASE_COLUMN_DESCRIPTIONCONTENTBODY + " TEXT , "
			+ PHASE_COLUMN_DESCRIPTIONCONTENTTITLE + " TEXT , " + ""
			+ PHASE_COLUMN_DATE + " TEXT , " + "" + PHASE_COLUMN_ORDER
			+ " INTEGER , " + "" + PHASE_COLUMN_IPADID + " TEXT , " + ""
			+ PHASE_COLUMN_IPADPRICE + " TEXT , " + "" + PHASE_COLUMN_TITLE
			+ " TEXT , " + "" + PHASE_COLUMN_DESCRIPTION + " TEXT , " + ""
			+ PHASE_COLUMN_READYFORSALE + " INTEGER , " + ""
			+ PHASE_COLUMN_REQUIREDPHASE + " INTEGER , " + ""
			+ PHASE_COLUMN_SOINDIVIDUAL + " INTEGER , " + ""
			+ PHASE_COLUMN_STARTDOWNLOADING + " INTEGER ," + ""
			+ PHASE_COLUMN_SUBTITLE + " TEXT ," + "" + PHASE_COLUMN_GROUP
			+ " TEXT ," + "" + PHASE_COLUMN_URL + " TEXT " + ""

	+ ");";

	/**
	 * Already holds every column the migrations add (intoDownloaded, is_preferred, preferredAt,
	 * preferredSessionNotSent), so a fresh install needs no upgrade step; SQLite enforces the
	 * phaseID foreign key only when foreign key support is switched on for the connection.
	 */
	public static final String TABLE_SESSION_CREATE =

	"CREATE TABLE " + TABLE_SESSION + " ( " + SESSION_COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + SESSION_COLUMN_DESCRIPTION
			+ " TEXT, " + SESSION_COLUMN_DOWNLOAD + " INTEGER, " + ""
			+ SESSION_COLUMN_INTRO_DOWNLOAD + " INTEGER," + ""
			+ SESSION_COLUMN_HASINTROCONTENT + " INTEGER, "
			+ SESSION_COLUMN_INTROCONTENTPATH + " TEXT, " + "" + SESSION_COLUMN_TITLE
			+ " TEXT, " + SESSION_COLUMN_COMTENT_BODY_DESCRIPTION + " TEXT, " + ""
			+ SESSION_COLUMN_COMTENT_TILTE_DESCRIPTION + " TEXT, " + ""
			+ SESSION_COLUMN_PATH + " TEXT, " + "" + SESSION_COLUMN_SUBTITLE
			+ " TEXT, " + "" + SESSION_COLUMN_URL + " TEXT, " + ""
			+ SESSION_COLUMN_INTROCONTENTURL + " TEXT, " + ""
			+ SESSION_COLUMN_DOWNLOAD_ID + " INTEGER, " + ""
			+ SESSION_COLUMN_INTRO_DOWNLOAD_ID + " INTEGER, " + ""
			+ SESSION_COLUMN_PHASEID + " INTEGER, "+ ""
			+ SESSION_COLUMN_IS_PREFERRED + " INTEGER, "+ ""
			+ SESSION_COLUMN_PREFERRED_IS_NOT_SENT + " INTEGER, "+ ""
			+ SESSION_COLUMN_PREFERRED_AT + " DATETIME,"+ ""
			+ SESSION_COLUMN_INTRO_IS_LISTENED + " INTEGER, "+ ""
			+ SESSION_COLUMN_LISTENED + " INTEGER, "+ ""
			+ SESSION_COLUMN_LISTENED_AT + " DATETIME,"+ ""
			+ SESSION_COLUMN_DURATION + " TEXT, "+ ""
			+ SESSION_COLUMN_SENT + " INTEGER, "+ ""
			+ SESSION_COLUMN_FOLLOWED_SESSION_NOT_SENT + " INTEGER, "+ ""
			+" FOREIGN KEY (" + SESSION_COLUMN_PHASEID + ") REFERENCES "+ TABLE_PHASE + " ("+ PHASE_COLUMN_ID + ")"
					+ ");";

	/**
	 * Each rating keeps its session and phase ids as plain integers with no foreign key, plus a
	 * sent flag that the version 5 migration resets to 0 on existing rows.
	 */
	public static final String TABLE_RATEING_CREATE = "CREATE TABLE "
			+ TABLE_RATE + " ( " + RATIE_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ RATE_COLUMN_SESSION_ID + " INTEGER, "
			+ RATE_COLUMN_RATE_VALUE + " INTEGER, " + ""
			+ RATE_COLUMN_PHASE_ID + " INTEGER, " + RATE_COLUMN_RATE_DATE
			+ " DATETIME," + RATE_COLUMN_RATE_SENT + " INTEGER" + "  )";

	public static final String TABLE_USER_CREATE = "CREATE TABLE "
			+ TABLE_USER + " ( " + USER_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ USER_COLUMN_FIRST_NAME + " TEXT, "
			+ USER_COLUMN_LAST_NAME + " TEXT, " + ""
			+ USER_COLUMN_EMAIL + " TEXT, " + USER_COLUMN_FOLLOWED_SESSON + " INTEGER, "
			+ USER_COLUMN_FOLLOWED_PHASE + " INTEGER, " + USER_COLUMN_SUBSCRIBED_NEWSLETTER + " INTEGER" + "  )";

	/**
	 * Already includes iconPath, which is why the iconPath check finds nothing to add after
	 * handleFrom4To5 has run this statement; icon is stored as a BLOB next to its URL and local
	 * path.
	 */
	public static final String TABLE_GROUP_CREATE = "CREATE TABLE "
			+ TABLE_GROUP + " ( " + GROUP_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,  "
			+ GROUP_COLUMN_SLUG + " TEXT , "
			+ GROUP_COLUMN_ICON_URL + " TEXT , "
			+ GROUP_COLUMN_ICON_PATH + " TEXT , "
			+ GROUP_COLUMN_NAME + " TEXT , "
			+ GROUP_COLUMN_ICON + " BLOB , "
			+ GROUP_COLUMN_RANK + " INTEGER" + " );";

	/**
	 * Private so that instances only come from getInstance.
	 */
	private OpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DTABASE_VERSION);
		this.context = context;
	}

	/**
	 * Synchronized so two threads can't both see null and build two helpers; the context from the
	 * first call is kept for the life of the process and contexts passed later are ignored.
	 */
	public static synchronized OpenHelper getInstance(Context context){
		if (instance != null){
			return instance;
		} else {
			return instance = new OpenHelper(context);
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_PHASE_CREATE);
		db.execSQL(TABLE_SESSION_CREATE);
		db.execSQL(TABLE_RATEING_CREATE);
		db.execSQL(TABLE_USER_CREATE);
		db.execSQL(TABLE_GROUP_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("OpenHelper", "onUpgrade");
		try {
			// oldVersion picks where to enter the chain, and each case then runs every later step
			// in order up to 8; for example a database at 6 runs the iconPath check, then the
			// intro column step, then the preferred-session columns.
			switch (oldVersion) {
			
			case 4:
				handleFrom4To5(db);
				// handleFrom4To5 creates the group table with iconPath, so only the step that
				// adds a missing iconPath applies.
				handleFromFirst6ToSecond6(db);
				handleFrom6To7(db);
				handleFrom7To8(db);
				break;
			case 5:
				handleFrom5to6(db);
				handleFrom6To7(db);
				handleFrom7To8(db);
				break;
			case 6:
				handleFromFirst6ToSecond6(db);
				handleFrom6To7(db);
				handleFrom7To8(db);
				break;
			case 7:
				handleFrom7To8(db);
				break;
			// Versions before 4, or any other unlisted value, discard all five tables with their
			// rows and rebuild the current schema.
			default:
				db.execSQL("DROP TABLE IF EXISTS '" + TABLE_SESSION + "'");
				db.execSQL("DROP TABLE IF EXISTS '" + TABLE_PHASE + "'");
				db.execSQL("DROP TABLE IF EXISTS '" + TABLE_RATE + "'");
				db.execSQL("DROP TABLE IF EXISTS '" + TABLE_USER + "'");
				db.execSQL("DROP TABLE IF EXISTS '" + TABLE_GROUP + "'");
				onCreate(db);
				break;
			}
		} catch (Exception e) {

			// The exception does not leave onUpgrade, so the helper still records the new version.
			// A half-upgraded schema would break every query, so the tables are rebuilt as for an
			// unknown version (0 takes the default case).
			e.printStackTrace();
			// This guard ends the recursion: if the rebuild itself throws, the nested call has
			// oldVersion 0 and only logs.
			if (oldVersion != 0) {
				onUpgrade(db, 0, newVersion);
			}
		}

	}

	
	/**
	 * Uses is_preferred as the marker for all three preferred-session columns. A SELECT * cursor
	 * reports column names even when the table is empty, so getColumnIndex returns -1 only when
	 * the column is absent. This step can therefore run without error on databases that already
	 * have the columns.
	 */
	private void handleFrom7To8(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SESSION,null);
		
		int columnIndex = cursor.getColumnIndex(SESSION_COLUMN_IS_PREFERRED);
		cursor.close();
		
		if(columnIndex == -1)	{
			 db.execSQL("alter table " + TABLE_SESSION + " add column "+ SESSION_COLUMN_PREFERRED_IS_NOT_SENT +" INTEGER");
			 db.execSQL("alter table " + TABLE_SESSION + " add column "+ SESSION_COLUMN_PREFERRED_AT +" DATETIME");
			 db.execSQL("alter table " + TABLE_SESSION + " add column "+ SESSION_COLUMN_IS_PREFERRED +" INTEGER");
		}
	}

	/**
	 * Same presence check as handleFrom7To8, so unlike handleFrom5to6 it adds iconPath only when
	 * missing and can follow handleFrom4To5, which already created the column.
	 */
	private void handleFromFirst6ToSecond6(SQLiteDatabase db) throws Exception {
		
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_GROUP, null);

		int columnIndex = cursor.getColumnIndex(GROUP_COLUMN_ICON_PATH);
		cursor.close();

		if(columnIndex == -1)
		{
			db.execSQL("alter table " + TABLE_GROUP + " add column "				+ GROUP_COLUMN_ICON_PATH +" TEXT");
		}
		
	}

	/**
	 * Both updates pass a null where clause, so every existing phase gets PHASE_GROUPS_UPGRADED as
	 * its group and every existing rating gets sent set to 0.
	 */
	private void handleFrom4To5(SQLiteDatabase db) throws Exception {
		db.execSQL("alter table " + TABLE_PHASE + " add column " + PHASE_COLUMN_GROUP + " TEXT");
		db.execSQL(TABLE_GROUP_CREATE);
		
		ContentValues originCV = new ContentValues();
		originCV.put(PHASE_COLUMN_GROUP, PHASE_GROUPS_UPGRADED);
		db.update(TABLE_PHASE, originCV, null, null);
		
		ContentValues values = new ContentValues();
		values.put(RATE_COLUMN_RATE_SENT, 0);

		
		db.update(TABLE_RATE, values, null, null);
	}

	/**
	 * Adds the column unconditionally. If iconPath already exists this throws, the rest of the
	 * upgrade is skipped and the catch rebuilds the tables.
	 */
	private void handleFrom5to6(SQLiteDatabase db) throws Exception {
		
		 db.execSQL("alter table " + TABLE_GROUP + " add column "					+ GROUP_COLUMN_ICON_PATH +" TEXT");
		
	}

	/**
	 * The column has to exist before updateSessions runs, because that step writes intoDownloaded
	 * on each row.
	 */
	private void handleFrom6To7(SQLiteDatabase db) throws Exception {
		db.execSQL("alter table " + TABLE_SESSION + " add column " + SESSION_COLUMN_INTRO_DOWNLOAD + " INTEGER");
		updateSessions(db);
	}

	private void updateSessions(SQLiteDatabase db) throws Exception {

		// Reads only the six columns that the path builders and update statements use; for each
		// row the intro flags are reconciled with the disk first, then the main download flags.
		Cursor cursor = db.query(TABLE_SESSION, new String[] { SESSION_COLUMN_ID, SESSION_COLUMN_HASINTROCONTENT, 
					SESSION_COLUMN_PHASEID, SESSION_COLUMN_TITLE, SESSION_COLUMN_INTROCONTENTURL, SESSION_COLUMN_URL	} , null, null, null, null, null);

		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				updateIntroDownloadedColumn(db, cursor);
				updateSessionDownloadedColumn(db, cursor);
			}
		}
		cursor.close();

	}
	
	/**
	 * Only rows with hasIntroContent equal to 1 are touched; the others keep the NULL that a newly
	 * added column starts with.
	 */
	private void updateIntroDownloadedColumn(SQLiteDatabase db, Cursor cursor) throws Exception {
		//  intoDownloaded
		if (cursor.getInt(cursor.getColumnIndex(SESSION_COLUMN_HASINTROCONTENT)) == 1) {

			// Filled with the id, phase id, intro URL and title from the row, and used only to ask
			// PhaseDownloadManager for the expected intro path.
			Session session = new Session();
			session.setId(cursor.getInt(cursor.getColumnIndex(SESSION_COLUMN_ID)));
			session.setPhaseID(cursor.getInt(cursor.getColumnIndex(SESSION_COLUMN_PHASEID)));
			session.setIntroContentUrl(cursor.getString(cursor.getColumnIndex(SESSION_COLUMN_INTROCONTENTURL)));
			session.setTitle(cursor.getString(cursor.getColumnIndex(SESSION_COLUMN_TITLE)));
			String spath = PhaseDownloadManager.getInstance().buildDownloadDestinationUriPathForIntro(context, session).toString();

			File file = new File(spath);

			if (file.exists()) {
				updateSessionTableWithIntroPath(db, cursor, file.getPath());
			} else {

				String srepath = "";

				// Look for the same file ending in "3" instead of "4" and rename it to the expected path
				if (spath.substring(spath.length() - 1, spath.length()).equals("4")) {

					// For a path abc4 this builds abc3; if abc3 exists it is renamed to abc4 and
					// the row records abc4. A failed rename leaves the row untouched, and so does
					// a missing file whose path doesn't end in 4.
					srepath = spath.substring(0, spath.length() - 1);
					srepath += "3";
					File oldFile = new File(srepath);
					if (oldFile.exists()) {
						if (oldFile.renameTo(file)) {
							updateSessionTableWithIntroPath(db, cursor, file.getPath());
						}

					} else {
						// No file under either name, so intoDownloaded becomes 0 and the intro
						// path and intro download id are blanked.
						removeSessionIntroData(db, cursor);
					}

				}
			}

		}
			
	}

	/**
	 * Unlike the intro check there is no fallback name. If the file exists at the path
	 * PhaseDownloadManager builds from the row's id, phase id, URL and title, it is recorded as
	 * downloaded. Otherwise the row's download flag, path and download id are cleared.
	 */
	private void updateSessionDownloadedColumn(SQLiteDatabase db, Cursor cursor) throws Exception {

		Session session = new Session();
		session.setId(cursor.getInt(cursor.getColumnIndex(SESSION_COLUMN_ID)));
		session.setPhaseID(cursor.getInt(cursor.getColumnIndex(SESSION_COLUMN_PHASEID)));
		session.setUrl(cursor.getString(cursor.getColumnIndex(SESSION_COLUMN_URL)));
		session.setTitle(cursor.getString(cursor.getColumnIndex(SESSION_COLUMN_TITLE)));

		String spath = PhaseDownloadManager.getInstance().buildDownloadDestinationUriPathForSession(context, session).toString();

		File file = new File(spath);

		if (file.exists()) {
			updateSessionTableWithPath(db, cursor, file.getPath());
		} else {
			removeSessionData(db, cursor);
		}
	}

	private void exportDB() throws Exception {

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					File sd = context.getExternalCacheDir();

					File data = Environment.getDataDirectory();
					String backupDirPath = context.getExternalCacheDir().toString() + "/";

					String currentDBPath = "/data/com.solvanix.zenfie/databases/" + DATABASE_NAME;
					File currentDB = new File(data, currentDBPath);
					File backupDB = new File(sd, DATABASE_NAME);

					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();

	}

	/**
	 * The path goes in as a bound argument, so quotes in it need no escaping; the id is read from
	 * the cursor's current row, so the cursor must still be on the session being handled.
	 */
	private void updateSessionTableWithIntroPath(SQLiteDatabase db, Cursor cursor, String path) throws Exception {

		String query = "UPDATE " + TABLE_SESSION + " SET " + SESSION_COLUMN_INTRO_DOWNLOAD + " = " 	+ 1  + " , " 
					+ SESSION_COLUMN_INTROCONTENTPATH + " = ? WHERE " + SESSION_COLUMN_ID + " = "+ cursor.getInt(cursor.getColumnIndex(SESSION_COLUMN_ID)) + ";";

		db.execSQL(query, new Object[] { path });

	}

	/**
	 * Writes 0 and empty strings straight into the SQL; the id comes from the cursor's current
	 * row, as in the other update helpers.
	 */
	private void removeSessionIntroData(SQLiteDatabase db, Cursor cursor) throws Exception {

		String query = "UPDATE " + TABLE_SESSION + " SET " + SESSION_COLUMN_INTRO_DOWNLOAD + " = " + 0 + " , " 
							+ SESSION_COLUMN_INTROCONTENTPATH + " = '' , " + SESSION_COLUMN_INTRO_DOWNLOAD_ID + " = '' WHERE " + SESSION_COLUMN_ID + " = "+ cursor.getInt(cursor.getColumnIndex(SESSION_COLUMN_ID)) + ";";

		db.execSQL(query);

	}

	/**
	 * Main-file counterpart of updateSessionTableWithIntroPath: sets downloaded to 1 and path to
	 * the bound file path for the cursor's current session.
	 */
	private void updateSessionTableWithPath(SQLiteDatabase db, Cursor cursor, String path) throws Exception {

		String query = "UPDATE " + TABLE_SESSION + " SET " + SESSION_COLUMN_DOWNLOAD + " = "+ 1 + " , " 
						+ SESSION_COLUMN_PATH  + " = ? WHERE " + SESSION_COLUMN_ID + " = "+ cursor.getInt(cursor.getColumnIndex(SESSION_COLUMN_ID)) + ";";

		db.execSQL(query, new Object[] { path });

	}

	/**
	 * Main-file counterpart of removeSessionIntroData: sets downloaded to 0 and blanks path and
	 * downloadId for the cursor's current session.
	 */
	private void removeSessionData(SQLiteDatabase db, Cursor cursor) throws Exception {

		String query = "UPDATE " + TABLE_SESSION + " SET " + SESSION_COLUMN_DOWNLOAD + " = "+ 0 + " , " 
					+ SESSION_COLUMN_PATH + " = '' , " + SESSION_COLUMN_DOWNLOAD_ID + " = '' WHERE " + SESSION_COLUMN_ID + " = "+ cursor.getInt(cursor.getColumnIndex(SESSION_COLUMN_ID)) + ";";

		db.execSQL(query);

	}

}
