/*
 * Serves the MODELS_GROUP table from the database that OpenHelper shares, opened writable once in
 * onCreate and reused by every call. Only query reads the URI: a numeric last segment limits rows
 * to that groupId. Columns are always groupColumns, whatever projection or sort order the caller
 * gives. Insert, update and delete ignore the URI and forward the caller's selection unchanged.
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

public class GroupsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.solvanix.zenfie.client.sql.provider.groupsprovider";

    private static final String BASE_PATH = "groups";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    public static final String CONTENT_ITEM_TYPE = "Group";
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int GROUPS = 1;
    private static final int GROUPS_ID = 2;

    static {
        uriMatcher.addURI(AUTHORITY, BASE_PATH, GROUPS);
        // The "#" wildcard matches digits only, so "groups/42" maps to GROUPS_ID and query builds
        // "groupId=42"; any other path falls through to the caller's selection.
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", GROUPS_ID);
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
        // An id URI replaces the caller's selection with "groupId=<id>", which takes no
        // arguments. Any other URI keeps the caller's selection and its arguments.
        if (uriType == GROUPS_ID) {
            finalSelection = "groupId=" + uri.getLastPathSegment();
            selectionArgs = null;
        } else {
            finalSelection = selection;
        }

        return database.query("MODELS_GROUP", SQLDataSourceHelper.groupColumns, finalSelection, selectionArgs, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        long rowId = database.insert("MODELS_GROUP", null, contentValues);
        // The returned Uri is the relative "groups/<rowId>", with no scheme or authority; rowId is
        // -1 when SQLiteDatabase.insert fails.
        return Uri.parse(BASE_PATH + "/" + rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection removes every row; the result is the number of rows deleted.
        return database.delete("MODELS_GROUP", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // Updates every row the selection matches; an id in the URI does not narrow it.
        return database.update("MODELS_GROUP", contentValues, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
