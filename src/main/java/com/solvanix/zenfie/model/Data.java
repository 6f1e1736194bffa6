/*
 * The two methods must use the same column names, so that a written row reads back into the same
 * field values.
 */
package com.solvanix.zenfie.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row model that the DAOs and content providers can write and read back.
 */
public interface Data {

    ContentValues toContentValues();

    void bindFromCursor(Cursor cursor);
}
