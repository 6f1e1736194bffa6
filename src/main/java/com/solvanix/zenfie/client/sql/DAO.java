/*
 * Gives subclasses asynchronous insert, update and delete through the content resolver. Each
 * method posts its work to the main thread. There it builds an AsyncQueryHandler, which runs the
 * operation away from that thread and calls back on the main looper. The completion callback turns
 * the provider's result into a success or a failure on the optional listener. Callers return
 * before the operation starts, so results arrive only through the listener.
 */
package com.solvanix.zenfie.client.sql;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.Data;

import java.util.Random;

/** 
 * This is the base Data Access Object for SQL DB operations. 
 */
public class DAO {

    private static final String TAG = DAO.class.getName();


    /** 
     * Inserts a row into SQL table
     */
    protected void insert(final Context ctx, final Uri contentProivderUri,
                          final Data data,
                          final ResponseListener responseListener) {

        // Posting to the main looper creates the AsyncQueryHandler on a thread that has a Looper,
        // whatever thread called insert, so the completion callback runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A random token tags the request; the callback does not check it.
                int token = new Random().nextInt();
                // The values are read from data only when the runnable runs, so changes made to
                // data before then are included.
                ContentValues cv = data.toContentValues();

                final AsyncQueryHandler qh = new AsyncQueryHandler(ctx.getContentResolver()) {
                    @Override
                    protected void onInsertComplete(int token, Object cookie, Uri insertedRowUri) {
                        super.onInsertComplete(token, cookie, insertedRowUri);

                        // The row ID is the last path segment of the returned URI. For example, a
                        // URI ending in /42 gives 42. No URI counts as a failed insert.
                        int rowId = insertedRowUri == null ? -1 : Integer.valueOf(insertedRowUri.getLastPathSegment());

                        // The returned URI's last segment must be numeric; otherwise
                        // Integer.valueOf throws inside this callback.
                        if (rowId > -1) {
                            Log.d(TAG, "Object inserted.");
                            if (responseListener != null) {
                                // Success carries the new row ID as an Integer.
                                responseListener.onResponseSucceed(rowId);
                            }
                        } else {
                            Log.d(TAG, "Unable to insert Object.");
                            if (responseListener != null) {
                                responseListener.onResponseFailure(null);
                            }
                        }
                    }
                };

                // No cookie is passed for inserts.
                qh.startInsert(token, null, contentProivderUri, cv);
            }
        });
    }

    /** 
     * Updates data according to given selections.
     */
    protected void update(final Context ctx, final Uri contentProivderUri,
                          final Data data, final String selection,
                          final String[] selectionArgs,
                          final ResponseListener responseListener) {

        // Uses the same main-looper posting as insert, so the update callback also runs on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int token = new Random().nextInt();
                ContentValues cv = data.toContentValues();

                final AsyncQueryHandler qh = new AsyncQueryHandler(ctx.getContentResolver()) {
                    @Override
                    protected void onUpdateComplete(int token, Object cookie, int result) {
                        super.onUpdateComplete(token, cookie, result);

                        // The listener hears the number of updated rows, or a failure when none
                        // was updated.
                        if (responseListener != null) {
                            if (result > 0) {
                                Log.d(TAG, "Object updated.");
                                responseListener.onResponseSucceed(result);
                            } else {
                                Log.d(TAG, "Unable to update Object.");
                                responseListener.onResponseFailure(null);
                            }
                        }
                    }
                };

                // The listener goes along as the cookie, but the callback uses the captured
                // listener instead.
                qh.startUpdate(token, responseListener, contentProivderUri, cv, selection, selectionArgs);
            }
        });
    }

    /**
     * Deletes data according selections
     */
    protected void delete(final Context ctx, final Uri contentProivderUri,
                          final String selection, final String[] selectionArgs,
                          final ResponseListener responseListener) {

        // Same pattern as update, applied to deletes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int token = new Random().nextInt();
                final AsyncQueryHandler qh = new AsyncQueryHandler(ctx.getContentResolver()) {
                    @Override
                    protected void onDeleteComplete(int token, Object cookie, int result) {
                        super.onDeleteComplete(token, cookie, result);

                        // The listener hears the number of deleted rows, or a failure when none
                        // was deleted.
                        if (result > 0) {
                            Log.d(TAG, "Object deleted.");
                            if (responseListener != null) {
                                responseListener.onResponseSucceed(result);
                            }
                        } else {
                            Log.d(TAG, "Unable to delete Object.");
                            if (responseListener != null) {
                                responseListener.onResponseFailure(null);
                            }
                        }

                    }
                };
                // As in update, the cookie is the listener, and the callback does not read it.
                qh.startDelete(token, responseListener, contentProivderUri, selection, selectionArgs);
            }
        });
    }
}
