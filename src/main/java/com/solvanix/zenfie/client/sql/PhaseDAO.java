/*
 * Reads and writes phases through PhasesProvider's content URI, using the insert, update and
 * delete helpers inherited from DAO and a private asynchronous query. Every method reports through
 * a ResponseListener instead of returning a value. Queries run through an AsyncQueryHandler
 * created on the main thread, so results arrive there as a map of phases keyed by id, in cursor
 * order. Inserting a phase chains a second step that stores its sessions through SessionsProvider
 * in one batch, each tagged with the id the phase insert reported.
 */
package com.solvanix.zenfie.client.sql;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvanix.zenfie.client.sql.provider.PhasesProvider;
import com.solvanix.zenfie.client.sql.provider.SessionsProvider;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class PhaseDAO  extends DAO{

	protected static final String TAG = PhaseDAO.class.getName();

	
	/**
	 * Inserts the phase first. Only after that succeeds are its sessions inserted in one batch,
	 * with phaseID set to the new phase id. The listener hears the new phase id once both are
	 * stored, or the failure of either.
	 */
	public void insertPhase(Context ctx, Phase phase, ResponseListener listener)
    {
       insert(ctx, PhasesProvider.CONTENT_URI, phase, new ResponseListener() {
		   
		   @Override
		   public void onResponseSucceed(Object response) {
			   
			   // One insert operation per session, all sent together in a single applyBatch call.
			   ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			   // The response of the phase insert is taken as the new phase id, which every
			   // session row needs before it can be inserted.
			   int phaseId = (Integer) response;
			   
			   for(Session session : phase.getSessions()){
				   
				   // Sets the id on the caller's own Session objects, so after the call they carry
				   // the new phase id.
				   session.setPhaseID(phaseId);
				   // withYieldAllowed lets the provider yield the database to other work between
				   // operations of a long batch.
				   operations.add(ContentProviderOperation.newInsert(SessionsProvider.CONTENT_URI).withValues(session.toContentValues()).withYieldAllowed(true).build());
			   }
			   
			   try {
				    // The authority must match the one SessionsProvider is registered under. A
				    // failed batch leaves the phase saved without sessions.
				    ctx.getContentResolver().applyBatch("com.solvanix.zenfie.client.sql.provider.sessionsprovider", operations);
			   } catch (Exception e) {
				 Log.d(TAG, "Unable to save sessions as batch");
				 listener.onResponseFailure(e);
				 return;
			   }
			   listener.onResponseSucceed(phaseId);
			   
		   }
		   
		   @Override
		   public void onResponseFailure(Exception exception) {
			   Log.d(TAG, "Unable to save phase");
			   listener.onResponseFailure(exception);
		   } });
    }
    
    /**
     * The result is the same map that findAllPhases delivers, holding at most one phase because
     * PhaseId is the primary key; no match gives an empty map, not a failure.
     */
    public void findPhaseByID(Context ctx, long phaseId, ResponseListener listener)
    {
        String[] inArgs = { String.valueOf(phaseId) };
        String where = OpenHelper.PHASE_COLUMN_ID + " = ?";
        queryPhase(ctx, where, inArgs, listener);
    }

    /**
     * A null selection with null arguments asks the provider for every phase.
     */
    public void findAllPhases(Context ctx, ResponseListener listener)
    {
        queryPhase(ctx, null, null, listener);
    }

    public void deletePhaseById(Context ctx, long phaseId, ResponseListener listener)
    {
        String where = OpenHelper.PHASE_COLUMN_ID + " = ?";
        String inArgs[] = { String.valueOf(phaseId) };
        delete(ctx, PhasesProvider.CONTENT_URI, where, inArgs, listener );
    }

    /**
     * Passes no condition, so the delete request covers every row behind the phases URI.
     */
    public void deleteAll(Context ctx, ResponseListener responseListener) {
    	
    	delete(ctx, PhasesProvider.CONTENT_URI, null, null, responseListener);
    }


    /**
     * Matches on the phase's own id, so the phase must already carry the id it was stored under.
     */
    public void updatePhase(Context ctx, Phase phase, ResponseListener callbackItemListener) {
        String[] inArgs = { String.valueOf(phase.getId()) };
        String where = OpenHelper.PHASE_COLUMN_ID + " = ?";
        update(ctx, PhasesProvider.CONTENT_URI, phase, where, inArgs, callbackItemListener);
    }


    private void queryPhase(final Context ctx, final String whereCondition, final String[] whereInArgs, final ResponseListener responseItemListner) {
        // AsyncQueryHandler is a Handler bound to the looper of the thread that builds it, so
        // building it on the main looper lets any thread call queryPhase and have onQueryComplete
        // run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AsyncQueryHandler queryHandler = new AsyncQueryHandler(ctx.getContentResolver()) {

                    @Override
                    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                        try {
                        	
                            super.onQueryComplete(token, cookie, cursor);
                            // LinkedHashMap keeps the cursor order; a repeated id would replace
                            // the earlier phase but keep its position.
                            Map<Object,Phase> result = new LinkedHashMap<Object,Phase>();
                            
                            if(cursor == null)
                                {
                                // A null cursor is reported as a failure with no exception object,
                                // so listeners must accept null.
                                responseItemListner.onResponseFailure(null);
                                return;
                            }
                            // An empty result still reaches onResponseSucceed below, with an empty
                            // map.
                            if (cursor.getCount() < 1) {
                                Log.d(DAO.class.getName(), " No matches found while querying Phases");
                            } else {
                                while (cursor.moveToNext()) {
                                	
                                    Phase phase = new Phase();
                                    phase.bindFromCursor(cursor);
                                    result.put(phase.getId(), phase);
                                }
                            }
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                           responseItemListner.onResponseSucceed(result);
                        } catch (Exception e) {
                            AppUtils.logHandledException(e);
                           responseItemListner.onResponseFailure(e);
                        }
                    }
                };

                // The listener travels as the cookie, and the random token only tags the query.
                // The projection comes from SQLDataSourceHelper.phaseColumns, and with no sort
                // order given the rows come back in the provider's default order.
                queryHandler.startQuery(new Random().nextInt(), responseItemListner, PhasesProvider.CONTENT_URI, SQLDataSourceHelper.phaseColumns, whereCondition, whereInArgs, null);
            }
        });
    }

}
