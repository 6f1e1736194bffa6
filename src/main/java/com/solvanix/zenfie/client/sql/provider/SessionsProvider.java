/*
 * Backs the SESSION table with the database from OpenHelper.getInstance, opened writable in
 * onCreate and reused for every call. query checks the URI against two patterns.
 * "sessions/<number>" becomes a SessionId filter with no arguments, and any other URI runs the
 * caller's selection and arguments. Columns always come from Sessioncolumns and rows come back
 * unsorted. Writes ignore the URI and pass the selection through.
 */
package com.solvanix.zenfie.client.sql.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.solvanix.zenfie.client.sql.OpenHelper;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;

public class SessionsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.solvanix.zenfie.client.sql.provider.sessionsprovider";
    private static final String BASE_PATH = "sessions";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    public static final String CONTENT_ITEM_TYPE = "Session";
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int SESSIONS = 1;
    private static final int SESSIOINS_ID = 2;

    static {
        uriMatcher.addURI(AUTHORITY, BASE_PATH, SESSIONS);
        // Only a digit segment matches, so the "SessionId=" + segment clause in query stays a
        // plain number: "sessions/5" gives "SessionId=5".
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", SESSIOINS_ID);
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = OpenHelper.getInstance(getContext()).getWritableDatabase();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        int uriType = uriMatcher.match(uri);

        String finalSelection;
        String[] finalSelectionArgs;
        // The id branch drops the caller's selection and arguments entirely, because the built
        // clause has no placeholders.
        if (uriType == SESSIOINS_ID) {
            finalSelection = "SessionId=" + uri.getLastPathSegment();
            finalSelectionArgs = null;
        } else {
            finalSelection = selection;
            finalSelectionArgs = selectionArgs;
        }

        return database.query("SESSION", SQLDataSourceHelper.Sessioncolumns, finalSelection, finalSelectionArgs, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        long rowId = database.insert("SESSION", null, contentValues);
        // Returns the relative "sessions/<rowId>", with -1 as rowId when the insert fails.
        return Uri.parse(BASE_PATH + "/" + rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // SessionDAO.deleteAll depends on a null selection here removing every row.
        return database.delete("SESSION", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return database.update("SESSION", contentValues, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

}
