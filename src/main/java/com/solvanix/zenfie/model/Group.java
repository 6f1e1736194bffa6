/*
 * Groups are stored as rows through the Data methods, which map each field to an OpenHelper
 * column. toContentValues leaves out a zero id so that SQLite assigns one. Equality and hashCode
 * use only the id. clone is public so callers can copy a group before editing it.
 */
package com.solvanix.zenfie.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.solvanix.zenfie.client.sql.OpenHelper;

/**
 * Row model for one group of phases (MODELS_GROUP table). Phases name their group by slug.
 * Two groups are equal when their ids are equal.
 */
public class Group implements Data, Cloneable {

    private long id;
    private String name;
    private String slug;
    private String iconURL;
    private int rank;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // A new group has id 0; leaving the key out lets SQLite assign one, so several new
        // groups can be inserted together.
        if (getId() != 0) {
            values.put(OpenHelper.GROUP_COLUMN_ID, getId());
        }
        values.put(OpenHelper.GROUP_COLUMN_NAME, getName());
        values.put(OpenHelper.GROUP_COLUMN_SLUG, getSlug());
        values.put(OpenHelper.GROUP_COLUMN_RANK, getRank());
        values.put(OpenHelper.GROUP_COLUMN_ICON_URL, getIconURL());
        return values;
    }

    @Override
    public void bindFromCursor(Cursor cursor) {
        // getColumnIndex returns -1 for a missing column, which makes the getter fail. The cursor
        // must therefore include all five group columns.
        setId(cursor.getLong(cursor.getColumnIndex(OpenHelper.GROUP_COLUMN_ID)));
        setName(cursor.getString(cursor.getColumnIndex(OpenHelper.GROUP_COLUMN_NAME)));
        setSlug(cursor.getString(cursor.getColumnIndex(OpenHelper.GROUP_COLUMN_SLUG)));
        setRank(cursor.getInt(cursor.getColumnIndex(OpenHelper.GROUP_COLUMN_RANK)));
        setIconURL(cursor.getString(cursor.getColumnIndex(OpenHelper.GROUP_COLUMN_ICON_URL)));
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts: a group whose name or icon changed on the server still equals its
        // cached copy, so list lookups by equals find it.
        return o instanceof Group && ((Group) o).getId() == getId();
    }

    @Override
    public int hashCode() {
        // The same formula as Long.hashCode: the high and low 32 bits are XORed, so groups that
        // are equal by id always hash alike. Example: id 5 gives 5.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A shallow copy, yet an independent one, because every field is a primitive or an
        // immutable String.
        return super.clone();
    }
}
