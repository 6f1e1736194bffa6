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

        // AsyncQueryHandler binds to the Looper of the thread that creates it. Creating it on the
        // main looper lets callers on threads without a Looper use this, and the completion
        // callbacks run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Each operation gets its own handler, so the random token only has to tag that
                // handler's single operation.
                int token = new Random().nextInt();
                ContentValues cv = data.toContentValues();

                final AsyncQueryHandler qh = new AsyncQueryHandler(ctx.getContentResolver()) {
                    @Override
                    protected void onInsertComplete(int token, Object cookie, Uri insertedRowUri) {
                        super.onInsertComplete(token, cookie, insertedRowUri);

                        // The row ID is the last path segment of the returned URI. For example, a
                        // URI ending in /42 gives 42.
                        int rowId = Integer.valueOf(insertedRowUri.getLastPathSegment());
                        if (responseListener != null) {
                            // The listener hears success before the row ID is checked, whatever
                            // its value.
                            responseListener.onResponseSucceed(rowId);
                        }

                        if (rowId > -1) {
                            Log.d(TAG, "Object inserted.");
                        } else {
                            Log.d(TAG, "Unable to insert Object.");
                        }
                    }
                };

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

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int token = new Random().nextInt();
                ContentValues cv = data.toContentValues();

                final AsyncQueryHandler qh = new AsyncQueryHandler(ctx.getContentResolver()) {
                    @Override
                    protected void onUpdateComplete(int token, Object cookie, int result) {
                        super.onUpdateComplete(token, cookie, result);

                        // The listener is passed as the cookie and only decides whether to log
                        // here. update() never calls it.
                        if (responseListener != null) {
                            if (result > 0) {
                                Log.d(TAG, "Object updated.");
                            } else {
                                Log.d(TAG, "Unable to update Object.");
                            }
                        }
                    }
                };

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

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int token = new Random().nextInt();
                final AsyncQueryHandler qh = new AsyncQueryHandler(ctx.getContentResolver()) {
                    @Override
                    protected void onDeleteComplete(int token, Object cookie, int result) {
                        super.onDeleteComplete(token, cookie, result);

                        // The listener passed to delete() is only the cookie. It receives no
                        // callback.
                        if (result > 0) {
                            Log.d(TAG, "Object deleted.");
                        } else {
                            Log.d(TAG, "Unable to delete Object.");
                        }

                    }
                };
                qh.startDelete(token, responseListener, contentProivderUri, selection, selectionArgs);
            }
        });
    }
}
