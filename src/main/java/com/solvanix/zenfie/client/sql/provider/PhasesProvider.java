/*
 * Exposes the PHASE table of the OpenHelper singleton's database through a content URI, opening it
 * writable once in onCreate. query alone interprets the URI and turns "phases/<number>" into a
 * PhaseId filter. It always returns phaseColumns and ignores projection and sortOrder. insert,
 * delete and update write straight to PHASE with the caller's selection, whatever the URI.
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

public class PhasesProvider extends ContentProvider {

    public static final String AUTHORITY = "com.solvanix.zenfie.client.sql.provider.phasesprovider";

    private static final String BASE_PATH = "phases";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    public static final String CONTENT_ITEM_TYPE = "Phase";
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int PHASES = 1;
    private static final int PHASES_ID = 2;

    static {
        uriMatcher.addURI(AUTHORITY, BASE_PATH, PHASES);
        // A URI ending in "phases/7" matches PHASES_ID and becomes "PhaseId=7"; the digits-only
        // wildcard keeps the concatenated segment numeric.
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", PHASES_ID);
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
        // An id URI selects "PhaseId=<id>" and drops the caller's selection and its arguments.
        // Other URIs pass the caller's selection and arguments through.
        if (uriType == PHASES_ID) {
            finalSelection = "PhaseId=" + uri.getLastPathSegment();
            selectionArgs = null;
        } else {
            finalSelection = selection;
        }

        return database.query("PHASE", SQLDataSourceHelper.phaseColumns, finalSelection, selectionArgs, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        long rowId = database.insert("PHASE", null, contentValues);
        // Gives back "phases/<rowId>" as a relative Uri; a failed insert yields a rowId of -1.
        return Uri.parse(BASE_PATH + "/" + rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // With a null selection every PHASE row is deleted; returns the number of rows removed.
        return database.delete("PHASE", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // The id in an id URI is not applied here; only the selection limits the update.
        return database.update("PHASE", contentValues, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
