/*
 * Reads and writes group rows through the groups content provider. Single inserts, updates and
 * deletes go through the asynchronous base DAO methods and match on the groupId column. Bulk
 * insert applies one batch synchronously on the calling thread. Queries run through an
 * AsyncQueryHandler created on the main thread and hand the listener a map from group ID to Group
 * in rank order.
 */
package com.solvanix.zenfie.client.sql;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.solvanix.zenfie.client.sql.provider.GroupsProvider;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.Group;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

/**
 * This class handles the group operations with the local SQLite DB.
 */
public class GroupDAO extends DAO {

    /**
     * Insert bunch of groups into the SQLite DB.
     */
    public void insertGroups(Context ctx, List<Group> groups, ResponseListener listener) {

        // Builds one insert operation per group and applies them as a single batch. A listener, if
        // given, hears the batch's results or its error.
        ContentProviderOperation operation;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (Group group : groups) {
            // Yield is allowed, so the provider may yield between operations during a long batch.
            operation = ContentProviderOperation
                    .newInsert(GroupsProvider.CONTENT_URI)
                    .withValues(group.toContentValues())
                    .withYieldAllowed(true)
                    .build();

            operations.add(operation);
        }
        // An empty group list applies nothing and never calls the listener.
        if (operations.size() > 0) {

            try {
                // applyBatch blocks the calling thread until the provider finishes; on success the
                // listener gets the result array, one entry per operation.
                ContentProviderResult[] results = ctx.getContentResolver().applyBatch("com.solvanix.zenfie.client.sql.provider.groupsprovider", operations);
                if (listener != null) {
                    listener.onResponseSucceed(results);
                }

            } catch (RemoteException e) {
                // Both exception types are logged and handed to the listener unchanged.
                Log.d(GroupDAO.class.getName(), " Error while insert bulk group" + e.getMessage());
                if (listener != null) {
                    listener.onResponseFailure(e);
                }
            } catch (OperationApplicationException e) {
                Log.d(GroupDAO.class.getName(), " Error while insert bulk group" + e.getMessage());
                if (listener != null) {
                    listener.onResponseFailure(e);
                }
            }
        }
    }
    
    /**
     * Inserts a group into SQL table
     */
    public void insertGroup(Context ctx, Group GroupData, 
    		ResponseListener listener) {
    	// Delegates to the base insert; the listener receives the new row ID.
    	insert(ctx, GroupsProvider.CONTENT_URI, GroupData, listener);
    }
    
    /**
     * Fetches row/s from SQL table by Group ID
     */
    public void findGroupByID(Context ctx, long ID, 
    		ResponseListener listener) {
    	// Matches on the groupId column; the listener receives a map of the matching rows, empty
    	// when none match.
    	queryGroup(ctx, "groupId = ?", 
    			new String[] {String.valueOf(ID)}, 
    			listener);
    }
    
    public void findAllGroups(Context ctx,
                              ResponseListener listener) {
        // No selection, so every row is returned, ordered by rank.
        queryGroup(ctx, null, null, listener);
    }
    
    /**
     * Deletes the rows whose groupId equals ID; zero deleted rows is reported as a failure.
     */
    public void deleteGroupById(Context ctx, long ID, ResponseListener listener) {
        String[] selectionArgs = {String.valueOf(ID)};
    	delete(ctx, GroupsProvider.CONTENT_URI, 
                "groupId = ?", 
                selectionArgs,
                listener);
    }
    
    public void deleteAll(Context ctx, ResponseListener listener) {
    	// Passes no selection, so no row filter is given to the provider.
    	delete(ctx, GroupsProvider.CONTENT_URI, null, null, listener);
    }
    
    public void updateGroup(Context ctx, Group data, 
    		ResponseListener listener) {
        // The row is chosen by the group's own ID, so the update fails unless a row with that
        // groupId exists.
        String[] selectionArgs = {String.valueOf(data.getId())};

    	update(ctx, GroupsProvider.CONTENT_URI, data, 
                "groupId = ?", 
                selectionArgs, 
                listener);
    }

    /**
     * Accessing to the DB is an async operation.
     * This method handles the asynchronous query
     *
     * @param ctx               The calling context
     * @param selectionClause   Selection clause to limit the result
     * @param selectionArgs     Selection Arguments
     * @param responseListener  The listener for the response
     */
    private void queryGroup(final Context ctx,
                            final String selectionClause,
                            final String[] selectionArgs,
                            final ResponseListener responseListener) {

        // Posted to the main looper so the AsyncQueryHandler is built on a Looper thread and
        // onQueryComplete runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int token = new Random().nextInt();
                final AsyncQueryHandler qh = new AsyncQueryHandler(ctx.getContentResolver()) {
                    @Override
                    protected void onQueryComplete(int token, Object cookie, Cursor result) {
                        // The listener must be non-null, since every path here calls it without a
                        // check.
                        try {
                            super.onQueryComplete(token, cookie, result);
                            // A LinkedHashMap keeps the cursor's rank order; a repeated group ID
                            // replaces the earlier value but keeps its first position.
                            final LinkedHashMap<Long, Group> map = new LinkedHashMap<>();
                            if (result == null) {
                                // A null cursor is reported as a failure with no exception.
                                responseListener.onResponseFailure(null);
                                return;
                            } else if (result.getCount() < 1) {
                                // An empty cursor is not an error: the listener gets an empty map.
                                Log.d(DAO.class.getName(), " No matches found while querying Groups");
                            } else {
                                while (result.moveToNext()) {
                                    Group data = new Group();
                                    // Each row fills a new Group from the cursor's current
                                    // position.
                                    data.bindFromCursor(result);
                                    map.put(data.getId(), data);
                                }
                            }
                            // The cursor is closed before the listener runs, since the map holds
                            // only the bound Group objects.
                            if (!result.isClosed()) {
                                result.close();
                            }

                            responseListener.onResponseSucceed(map);
                        } catch (Exception e) {
                            AppUtils.logHandledException(e);
                            // Errors from binding are reported as a failure; if the listener's
                            // success callback throws, the listener is then also told of a
                            // failure.
                            responseListener.onResponseFailure(e);
                        }
                    }
                };

                // Requests the column set from SQLDataSourceHelper and sorts by the rank column.
                qh.startQuery(token, responseListener, GroupsProvider.CONTENT_URI,
                        SQLDataSourceHelper.groupColumns, selectionClause, selectionArgs, "rank");

            }
        });
    }
}
