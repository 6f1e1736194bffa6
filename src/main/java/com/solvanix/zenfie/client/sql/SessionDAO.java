/*
 * Reads and writes session rows through SessionsProvider's content URI, and reports every result
 * to a ResponseListener. Insert, update and delete go to the inherited DAO helpers. Lookups share
 * querySession, which runs an AsyncQueryHandler on the main looper and collects the rows into a
 * LongSparseArray keyed by session id. Calls by id bind the id as the one argument of "SessionId =
 * ?", while a null selection and null arguments cover every row.
 */
package com.solvanix.zenfie.client.sql;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.solvanix.zenfie.client.sql.provider.SessionsProvider;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.Random;

public class SessionDAO extends DAO {

    public SessionDAO() {
        super();
    }

    public void insertSession(Context context, Session session, ResponseListener responseListener) {
        insert(context, SessionsProvider.CONTENT_URI, session, responseListener);
    }

    /**
     * A success with an empty array means no session has this id; the match comes back inside the
     * array, never as a bare Session.
     */
    public void findSessionByID(final Context context, final long sessionId,
                                final ResponseListener responseListener) {

        String selection = "SessionId = ?";
        String[] selectionArgs = {String.valueOf(sessionId)};

        querySession(context, selection, selectionArgs, responseListener);

    }

    public void findAllSessions(final Context context, final ResponseListener responseListener) {

        querySession(context, null, null, responseListener);

    }

    public void deleteSessionById(Context context, long sessionId, ResponseListener responseListener) {

        String where = "SessionId = ?";
        String[] selectionArgs = {String.valueOf(sessionId)};

        delete(context, SessionsProvider.CONTENT_URI, where, selectionArgs, responseListener);
    }

    /**
     * SessionsProvider passes a null where clause straight to SQLiteDatabase.delete, so every
     * SESSION row is removed.
     */
    public void deleteAll(Context context, ResponseListener responseListener) {

        delete(context, SessionsProvider.CONTENT_URI, null, null, responseListener);

    }

    /**
     * The row is matched by session.getId(), so the id must already be set; an id with no row
     * leaves the where clause matching nothing.
     */
    public void updateSession(Context context, Session session, ResponseListener responseListener) {

        String where = "SessionId = ?";
        String[] selectionArgs = {String.valueOf(session.getId())};

        update(context, SessionsProvider.CONTENT_URI, session, where, selectionArgs, responseListener);
    }


    private void querySession(final Context ctx, final String selectionClause,
                              final String[] selectionArgs, final ResponseListener responseListener) {
        // AsyncQueryHandler binds to the Looper of the thread that creates it. Building it inside
        // a post to the main looper lets callers on any thread use this method, and
        // onQueryComplete then runs on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable queryRunnable = new Runnable() {
            @Override
            public void run() {
                AsyncQueryHandler queryHandler = new AsyncQueryHandler(ctx.getContentResolver()) {
                    @Override
                    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                        try {
                            super.onQueryComplete(token, cookie, cursor);
                            LongSparseArray<Object> sessions = new LongSparseArray<>();

                            // A null cursor is the only failure reported with a null argument; an
                            // empty cursor is still a success.
                            if (cursor == null) {
                                responseListener.onResponseFailure(null);
                                return;
                            } else if (cursor.getCount() < 1) {
                                Log.d(DAO.class.getName(), " No matches found while " +
                                        "querying Sessions");
                            } else {
                                while (cursor.moveToNext()) {
                                    Session session = new Session();
                                    session.bindFromCursor(cursor);
                                    // append is fastest for ascending keys and falls back to put
                                    // otherwise, so a repeated id keeps the later row.
                                    sessions.append(session.getId(), session);
                                }
                            }
                            if (!(cursor.isClosed())) cursor.close();
                            responseListener.onResponseSucceed(sessions);
                        } catch (Exception e) {
                            AppUtils.logHandledException(e);
                            responseListener.onResponseFailure(e);
                        }
                    }
                };
                // onQueryComplete never reads the random token or the listener passed as cookie.
                // SessionsProvider.query applies its own column list and ignores the sort order.
                queryHandler.startQuery(new Random().nextInt(), responseListener, SessionsProvider.CONTENT_URI,
                        SQLDataSourceHelper.Sessioncolumns, selectionClause, selectionArgs, null);
            }
        };
        mainHandler.post(queryRunnable);
    }
}
