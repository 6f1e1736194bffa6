/*
 * Checks the path of the catalogue from the test backend into the app. ClientManager.getPhases
 * parses the backend's phases into Phase and Session objects. SQLDataSourceHelper writes them to
 * SQLite and reads them back. PhaseDAO and GroupDAO report each operation to their listener, and
 * OpenHelper upgrades a version 4 database to the current schema. The tests share fetchPhases,
 * which starts the asynchronous request and drives the app with AppDriver.runUntil until the
 * listener has stored a result. Each listener built here throws an AssertionError on failure
 * instead of passing it on quietly.
 */
package com.solvanix.zenfie.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvanix.zenfie.AppTest;
import com.solvanix.zenfie.business.PhaseDownloadManager;
import com.solvanix.zenfie.client.sql.CacheDataManager;
import com.solvanix.zenfie.client.sql.GroupDAO;
import com.solvanix.zenfie.client.sql.OpenHelper;
import com.solvanix.zenfie.client.sql.PhaseDAO;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.Group;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CatalogueTest extends AppTest {

    /**
     * Robolectric's application context, handed to every singleton and DAO call so they all share
     * one database and one set of preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** ClientManager.getPhases and its parser give the backend's phases in order, with group, sale fields and sessions. */
    @Test
    public void getPhasesParsesTheCatalogue() throws Exception {
        List<Phase> phases = fetchPhases();
        // The base catalogue holds three phases. Phase 101 comes first, and the paid phase is at
        // index 2.
        assertEquals(3, phases.size());
        Phase first = phases.get(0);
        assertEquals(101, first.getId());
        assertEquals("Premiers pas", first.getTitle());
        assertEquals("discover", first.getGroup());
        assertEquals(3, first.getSessions().size());
        Session intro = first.getSessions().get(0);
        assertEquals("Session1", intro.getTitle());
        assertEquals("La posture", intro.getSubTitle());
        // The session URL is built from the backend's base URL, so both the host prefix and the
        // media path are checked.
        assertTrue(intro.getUrl().startsWith(backend.baseUrl()) && intro.getUrl().endsWith("phase1/session1.mp3"));
        assertTrue(intro.getIntroContentUrl().endsWith("phase1/intro_session1.mp4"));
        assertFalse(first.shouldBeLocaked());
        Phase paid = phases.get(2);
        assertEquals("deepen", paid.getGroup());
        // The third phase must be ready for sale, sold on its own and locked at once. The first
        // phase, checked above, is not locked.
        assertTrue(paid.isReadyForSale() && paid.isSoldIndividual() && paid.shouldBeLocaked());
        assertEquals("com.zenfie.phase3", paid.getIapId());

        // A post without custom fields is a phase without sessions; the others stay.
        com.google.gson.JsonObject bare = backend.post(101);
        bare.remove("custom_fields");
        bare.addProperty("id", 150);
        backend.putPost(150, bare);
        try {
            phases = fetchPhases();
        } finally {
            backend.putPost(150, null);
        }
        assertEquals(4, phases.size());
        // The test does not fix where phase 150 lands. If it comes first, index 1 holds phase 101;
        // otherwise index 0 does. Either way phase 101 must still have its 3 sessions.
        assertEquals(3, phases.get(phases.get(0).getId() == 150 ? 1 : 0).getSessions().size());
    }

    /** A phase with its sessions stored through SQLDataSourceHelper reads back the same from the cache. */
    @Test
    public void phaseWithItsSessionsRoundTripsThroughTheDatabase() throws Exception {
        Phase phase = fetchPhases().get(0);
        // Clearing one intro URL checks that a null column reads back as null, not as an empty or
        // default value.
        phase.getSessions().get(1).setIntroContentUrl(null); // a session without an intro
        SQLDataSourceHelper.getInstance(context).insertPhase(phase);
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        boolean[] loaded = new boolean[1];
        CacheDataManager.getInstance().loadCache(context, listener(result -> loaded[0] = true));
        // loadCache runs asynchronously. The app is driven for up to 10000 ms until the listener
        // has fired.
        AppDriver.runUntil(() -> loaded[0], 10000);

        Phase read = SQLDataSourceHelper.getInstance(context).findPhaseById(101);
        assertEquals(phase.getTitle(), read.getTitle());
        assertEquals(phase.getSubTitle(), read.getSubTitle());
        assertEquals(phase.getGroup(), read.getGroup());
        assertEquals(phase.getOrder(), read.getOrder());
        assertEquals(phase.getSessions().size(), read.getSessions().size());
        // Sessions are compared index by index, so the round trip must also keep their order.
        for (int i = 0; i < phase.getSessions().size(); i++) {
            Session sent = phase.getSessions().get(i);
            Session back = read.getSessions().get(i);
            assertEquals(sent.getTitle(), back.getTitle());
            assertEquals(sent.getSubTitle(), back.getSubTitle());
            assertEquals(sent.getUrl(), back.getUrl());
            assertEquals(sent.getIntroContentUrl(), back.getIntroContentUrl());
        }
    }

    /** PhaseDAO and GroupDAO report each insert, lookup, update and delete to their listener. */
    @Test
    public void daoCallsTellTheirListener() throws Exception {
        Phase phase = fetchPhases().get(0);
        PhaseDAO phases = new PhaseDAO();
        // A successful insert reports the phase id, 101.
        assertEquals(101, call(l -> phases.insertPhase(context, phase, l)));
        // The lookup reports a map keyed by a long id, which is why the key is 101L and not 101.
        assertTrue(((Map<?, ?>) call(l -> phases.findPhaseByID(context, 101, l))).containsKey(101L));
        // An update reports the number of rows changed, one here.
        assertEquals(1, call(l -> phases.updatePhase(context, phase, l)));
        // Inserting the same id a second time must reach the listener as a failure, which makes
        // the call throw.
        assertThrows(Exception.class, () -> call(l -> phases.insertPhase(context, phase, l)));
        // The delete also reports one row. This leaves the table without phase 101.
        assertEquals(1, call(l -> phases.deletePhaseById(context, 101, l)));

        // The group is built by hand because only its id and slug matter to the insert and the
        // lookup.
        Group group = new Group();
        group.setId(7);
        group.setSlug("discover");
        call(l -> new GroupDAO().insertGroups(context, Collections.singletonList(group), l));
        assertTrue(((Map<?, ?>) call(l -> new GroupDAO().findGroupByID(context, 7, l))).containsKey(7L));
    }

    /** A database kept at version 4 upgrades to the whole schema and keeps its downloaded session. */
    @Test
    public void databaseFromVersion4UpgradesToTheWholeSchema() throws Exception {
        Session session = new Session();
        session.setPhaseID(101);
        session.setTitle("Session1");
        session.setUrl(backend.baseUrl() + "media/phase1/session1.mp3");
        // The file is created at the path PhaseDownloadManager gives for this session, so the
        // session's download exists on disk while the database upgrades.
        File file = new File(PhaseDownloadManager.getInstance().buildDownloadDestinationUriPathForSession(context, session).toString());
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        // Drops any database left over from earlier tests, so the old schema is built from
        // nothing.
        context.deleteDatabase("Zenfie.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("Zenfie.db"), null);
        // Rebuilds the version 4 tables by cutting the later columns out of the current CREATE
        // statements. If those statements change, a replace string that no longer matches would
        // silently leave the new column in place.
        old.execSQL(OpenHelper.TABLE_PHASE_CREATE.replace("phaseGroup TEXT ,", ""));
        old.execSQL(OpenHelper.TABLE_SESSION_CREATE.replace("intoDownloaded INTEGER,", "").replace("is_preferred INTEGER, ", "")
                .replace("preferredSessionNotSent INTEGER, ", "").replace("preferredAt DATETIME,", ""));
        old.execSQL(OpenHelper.TABLE_RATEING_CREATE);
        old.execSQL(OpenHelper.TABLE_USER_CREATE);
        // The one session row is marked downloaded = 1, so the test can check that the flag
        // survives the upgrade.
        old.execSQL("INSERT INTO SESSION (title, url, phaseID, hasIntroContent, downloaded) VALUES (?, ?, 101, 0, 1)",
                new Object[] {session.getTitle(), session.getUrl()});
        // Version 4 makes OpenHelper run every upgrade step from 4 to the current version when the
        // database is next opened.
        old.setVersion(4);
        old.close();

        // Opening the database through OpenHelper is what starts the upgrade.
        SQLiteDatabase db = OpenHelper.getInstance(context).getWritableDatabase();
        assertEquals(8, db.getVersion());
        // The query fails if MODELS_GROUP or any of groupColumns is missing. The cursor is closed
        // at once because only the schema is being checked.
        db.query("MODELS_GROUP", SQLDataSourceHelper.groupColumns, null, null, null, null, null).close();
        try (Cursor read = db.query("SESSION", SQLDataSourceHelper.Sessioncolumns, null, null, null, null, null)) {
            assertTrue(read.moveToFirst());
            // The row written under the old schema still reads downloaded = 1 after the SESSION
            // table has been rebuilt or altered.
            assertEquals(1, read.getInt(read.getColumnIndex("downloaded")));
        }
    }

    /**
     * Starts getPhases and waits up to 10000 ms for the list. It throws through runUntil's timeout
     * if no list arrives.
     */
    private List<Phase> fetchPhases() throws Exception {
        // A null result[0] means the reply has not arrived yet, which is the condition runUntil
        // polls.
        Object[] result = new Object[1];
        ClientManager.getInstance().getPhases(context, listener(phases -> result[0] = phases));
        AppDriver.runUntil(() -> result[0] != null, 10000);
        return (List<Phase>) result[0];
    }

    private static ResponseListener listener(java.util.function.Consumer<Object> succeed) {
        return new ResponseListener() {
            @Override
            public void onResponseSucceed(Object object) {
                // A null success is replaced by TRUE, so waiters that poll for a non-null value or
                // a set flag still see that the call has completed.
                succeed.accept(object == null ? Boolean.TRUE : object);
            }

            @Override
            public void onResponseFailure(Exception exception) {
                throw new AssertionError("request failed", exception);
            }
        };
    }
}
