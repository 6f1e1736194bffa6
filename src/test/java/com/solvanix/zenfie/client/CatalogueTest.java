package com.solvanix.zenfie.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solvanix.zenfie.AppTest;
import com.solvanix.zenfie.client.sql.CacheDataManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class CatalogueTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** ClientManager.getPhases and its parser give the backend's phases in order, with group, sale fields and sessions. */
    @Test
    public void getPhasesParsesTheCatalogue() throws Exception {
        List<Phase> phases = fetchPhases();
        assertEquals(3, phases.size());
        Phase first = phases.get(0);
        assertEquals(101, first.getId());
        assertEquals("Premiers pas", first.getTitle());
        assertEquals("discover", first.getGroup());
        assertEquals(3, first.getSessions().size());
        Session intro = first.getSessions().get(0);
        assertEquals("Session1", intro.getTitle());
        assertEquals("La posture", intro.getSubTitle());
        assertTrue(intro.getUrl().startsWith(backend.baseUrl()) && intro.getUrl().endsWith("phase1/session1.mp3"));
        assertTrue(intro.getIntroContentUrl().endsWith("phase1/intro_session1.mp4"));
        assertFalse(first.shouldBeLocaked());
        Phase paid = phases.get(2);
        assertEquals("deepen", paid.getGroup());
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
        assertEquals(3, phases.get(phases.get(0).getId() == 150 ? 1 : 0).getSessions().size());
    }

    /** A phase with its sessions stored through SQLDataSourceHelper reads back the same from the cache. */
    @Test
    public void phaseWithItsSessionsRoundTripsThroughTheDatabase() throws Exception {
        Phase phase = fetchPhases().get(0);
        SQLDataSourceHelper.getInstance(context).insertPhase(phase);
        boolean[] loaded = new boolean[1];
        CacheDataManager.getInstance().loadCache(context, listener(result -> loaded[0] = true));
        AppDriver.runUntil(() -> loaded[0], 10000);

        Phase read = SQLDataSourceHelper.getInstance(context).findPhaseById(101);
        assertEquals(phase.getTitle(), read.getTitle());
        assertEquals(phase.getSubTitle(), read.getSubTitle());
        assertEquals(phase.getGroup(), read.getGroup());
        assertEquals(phase.getOrder(), read.getOrder());
        assertEquals(phase.getSessions().size(), read.getSessions().size());
        for (int i = 0; i < phase.getSessions().size(); i++) {
            Session sent = phase.getSessions().get(i);
            Session back = read.getSessions().get(i);
            assertEquals(sent.getTitle(), back.getTitle());
            assertEquals(sent.getSubTitle(), back.getSubTitle());
            assertEquals(sent.getUrl(), back.getUrl());
            assertEquals(sent.getIntroContentUrl(), back.getIntroContentUrl());
        }
    }

    private List<Phase> fetchPhases() throws Exception {
        Object[] result = new Object[1];
        ClientManager.getInstance().getPhases(context, listener(phases -> result[0] = phases));
        AppDriver.runUntil(() -> result[0] != null, 10000);
        return (List<Phase>) result[0];
    }

    private static ResponseListener listener(java.util.function.Consumer<Object> succeed) {
        return new ResponseListener() {
            @Override
            public void onResponseSucceed(Object object) {
                succeed.accept(object == null ? Boolean.TRUE : object);
            }

            @Override
            public void onResponseFailure(Exception exception) {
                throw new AssertionError("request failed", exception);
            }
        };
    }
}
