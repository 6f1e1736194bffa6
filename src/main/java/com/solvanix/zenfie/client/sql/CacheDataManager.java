/*
 * Keeps the phases, their sessions and the groups from the local database in memory, so screens
 * can filter them without new queries. loadCache fills the two lists through a chain of callbacks:
 * all phases, then all sessions attached to their phases, then all groups, with phases sorted by
 * order and groups by rank. The caller's listener is told of success once groups have loaded, or
 * of a failure passed along from a step. The find methods scan the lists linearly and build new
 * result lists, though a few hand back the cached lists themselves. The update methods swap a
 * clone into the cached list and then write to the database asynchronously, so the cache changes
 * before the write finishes.
 */
package com.solvanix.zenfie.client.sql;

import android.content.Context;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.Group;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class is used to cache the DB data in the memory.
 */
public class CacheDataManager {

    /**
     * Log tag for the messages the update methods write.
     */
    private String TAG = CacheDataManager.class.getName();

    /**
     * Phases in ascending order after loadCache, each holding its sessions; the find and update
     * methods read and replace entries here.
     */
    private List<Phase>     phases;
    /**
     * Groups in ascending rank after loadCache.
     */
    private List<Group>     groups;

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static CacheDataManager instance;

    /**
     * Synchronized so two threads calling at once cannot each create an instance; later calls
     * return the same object.
     */
    public static synchronized CacheDataManager getInstance() {
        if (instance == null) {
            instance = new CacheDataManager();
        }
        return instance;
    }

    /**
     * Starts with empty lists, so finders return empty results and lookups return null until
     * loadCache completes.
     */
    public CacheDataManager() {
        phases = new ArrayList<>();
        groups = new ArrayList<>();
    }

    /**
     * Empties both lists in place, so lists already returned by findAllPhases or findAllGroups
     * become empty too.
     */
    public void clearCache(Context ctx) {
        phases.clear();
        groups.clear();
    }

    /**
     * Clears both lists first, so the cache reads as empty until the callback chain finishes. Each
     * step starts only from the previous step's success callback: sessions need the phase map to
     * attach to, and groups are queried only after phases exist.
     */
    public void loadCache(final Context ctx, final ResponseListener responseListener) throws Exception {
        phases.clear();
        groups.clear();

        PhaseDAO phaseDAO = new PhaseDAO();
        phaseDAO.findAllPhases(ctx, new ResponseListener() {
            @Override
            public void onResponseSucceed(Object o) {
                try {
                    // The phase DAO's result is cast to a map keyed by phase ID; another type
                    // makes this cast throw, and the outer catch only logs it without calling the
                    // listener.
                    final LinkedHashMap<Long, Phase> phasesMap = (LinkedHashMap<Long, Phase>) o;
                    // A null or empty phase map ends the load with a failure that carries no
                    // exception, and sessions and groups are not queried.
                    if (phasesMap != null && phasesMap.size() > 0) {
                        SessionDAO sessionDAO = new SessionDAO();
                        sessionDAO.findAllSessions(ctx, new ResponseListener() {
                            @Override
                            public void onResponseSucceed(Object o) {
                                try {
                                    LongSparseArray<Session> array = (LongSparseArray<Session>) o;
                                    Session session = null;

                                    // Each session is appended to the phase whose ID equals its
                                    // phase ID, in the sparse array's ascending key order.
                                    for (int i = 0; i < array.size(); i++) {
                                        session = array.valueAt(i);
                                        Phase p = phasesMap.get(session.getPhaseID());
                                        // A session whose phase ID is absent from the map leaves p
                                        // null; the call then throws, and the catch below reports
                                        // the failure with phases still cleared.
                                        p.addSession(session);
                                    }

                                    // The field gets a new list, so a list returned by
                                    // findAllPhases before this load stays as cleared at the start
                                    // and does not see these phases.
                                    phases = new ArrayList<Phase>(phasesMap.values());
                                    sortPhasesByOrder(); //sort the phases based on order.
                                    if (phases.size() > 0) {
                                        GroupDAO groupDAO = new GroupDAO();
                                        groupDAO.findAllGroups(ctx, new ResponseListener() {
                                            @Override
                                            public void onResponseSucceed(Object o) {
                                                try {
                                                    LinkedHashMap<Long, Group> map = (LinkedHashMap<Long, Group>) o;
                                                    // The group query already sorts by rank; the list is
                                                    // sorted by rank again in memory below.
                                                    groups = new ArrayList(map.values());
                                                    sortGroupsByRank(); //sort the groups based on rank.

                                                    // Success carries no payload; callers read the
                                                    // results through the find methods.
                                                    if (responseListener != null) {
                                                        responseListener.onResponseSucceed(null);
                                                    }
                                                } catch (Exception e) {
                                                    AppUtils.logHandledException(e);
                                                    if (responseListener != null) {
                                                        responseListener.onResponseFailure(e);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onResponseFailure(Exception e) {
                                                if (responseListener != null) {
                                                    responseListener.onResponseFailure(e);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    AppUtils.logHandledException(e);
                                    if (responseListener != null) {
                                        responseListener.onResponseFailure(e);
                                    }
                                }
                            }

                            @Override
                            public void onResponseFailure(Exception e) {
                                if (responseListener != null) {
                                    responseListener.onResponseFailure(e);
                                }
                            }
                        });


                    } else {
                        if (responseListener != null) {
                            responseListener.onResponseFailure(null);
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }

            @Override
            public void onResponseFailure(Exception e) {
                if (responseListener != null) {
                    responseListener.onResponseFailure(e);
                }
            }
        });
    }

    /**
     * Sort the Groups list based on rank.
     */
    private void sortGroupsByRank() throws Exception {
        // Orders groups by ascending rank. For example, ranks 3 and 1 compare as 3 - 1 = 2, so the
        // rank-1 group comes first. Equal ranks keep their map order because Collections.sort is
        // stable.
        Collections.sort(groups, new Comparator<Group>() {
            @Override
            public int compare(Group lhs, Group rhs) {
                //note: object.compareTo(otherObject) returns 0 if equal, 1 if object is greater, -1 if object is smaller
                return lhs.getRank() - rhs.getRank();
            }
        });
    }

    /**
     * Sort the phases list based on order.
     */
    private void sortPhasesByOrder() throws Exception {
        // Orders phases by ascending order in the same way. Orders 2 and 5 give -3, so order 2
        // comes first, and ties keep the map's order.
        Collections.sort(phases, new Comparator<Phase>() {
            @Override
            public int compare(Phase lhs, Phase rhs) {
                //note: object.compareTo(otherObject) returns 0 if equal, 1 if object is greater, -1 if object is smaller
                return lhs.getOrder() - rhs.getOrder();
            }
        });
    }

    /**
     * Returns the follow sessions that not sent to the server.
     */
    public List<Session> findOfflineFollowedSessions() throws Exception {
        // Walks phases in cached order and then each phase's sessions, collecting those whose
        // follow state has not been sent. The result is a new list that holds the cached session
        // objects.
        List<Session> offlineFollowedSessions = new ArrayList<Session>();
        for (Phase p : phases) {
            List<Session> sessions = p.getSessions();

            for (Session s : sessions) {
                if (s.isFollowSessionNotSent()) {
                    offlineFollowedSessions.add(s);
                }
            }
        }

        return offlineFollowedSessions;
    }

    /**
     * Returns the first phase with this ID, or null when none matches or the cache is empty.
     */
    public Phase findPhaseById(long id) throws Exception {
        Phase phase = null;
        for (Phase p : phases) {
            if (id == p.getId()) {
                phase = p;
                break;
            }
        }

        return phase;
    }

    /**
     * title must be non-null, since equals is called on it; returns the first phase whose title
     * matches exactly, or null.
     */
    public Phase findPhaseByTitle(String title) throws Exception {
        Phase phase = null;
        for (Phase p : phases) {
            if (title.equals(p.getTitle())) {
                phase = p;
                break;
            }
        }

        return phase;
    }

    /**
     * Returns the cached list itself, not a copy, so changes made by callers alter the cache.
     */
    public List<Phase> findAllPhases() throws Exception {
        if (phases == null) {
            phases = new ArrayList<>();
        }
        return phases;
    }

    /**
     * Finds the first phase with this ID and keeps those of its sessions for which
     * isSessionDownloaded is true; an unknown ID yields an empty list, never null.
     */
    public List<Session> findDownlodedSessionsByPhaseId(long phaseId, Context ctx) throws Exception {
        List<Session> sessions = null;
        List<Session> downloadedSessions = new ArrayList<>();
        for (Phase p : phases) {
            if (p.getId() == phaseId) {
                sessions = p.getSessions();
                for (Session session : sessions) {
                    if (session.isSessionDownloaded(ctx)) {
                        downloadedSessions.add(session);
                    }
                }
                break;
            }
        }

        return downloadedSessions;
    }

    /**
     * A phase is kept when SubscriptionManager does not lock it and it has at least one downloaded
     * session. For example, an unlocked phase none of whose sessions is downloaded is left out.
     */
    public List<Phase> findUnlockedPhases(Context ctx) throws Exception {
        List<Phase> downloadedPhases = new ArrayList<>();
        List<Session> sessions;

        for (Phase p : phases) {
            if (!SubscriptionManager.getInstance().phaseShouldBeLocked(ctx, p)) {

                sessions = findDownlodedSessionsByPhaseId(p.getId(), ctx);

                if (sessions.size() > 0) {
                    downloadedPhases.add(p);
                }
            }
        }

        return downloadedPhases;
    }

    /**
     * Method used to get list of phases that currently downloading
     */
    public List<Phase> findCurrentDownloadingPhases(Context ctx) throws Exception {

        // Collects the phases whose download has been started, in cached order.
        List<Phase> downloadingPhases = new ArrayList<>();
        for (Phase p : phases) {
            if (p.isStartDownloading()) {
                downloadingPhases.add(p);
            }
        }

        return downloadingPhases;
    }

    public List<Session> findOfflineSessions() throws Exception {
        List<Session> offlineSessions = new ArrayList<>();

        for (Phase p : phases) {

            List<Session> sessions = p.getSessions();
            for (Session sess : sessions) {
                // A session counts as offline when it has not been sent and has a duration; an
                // unsent session with no duration is skipped.
                if (!sess.isSent() && sess.getDuration() != null ) {
                    offlineSessions.add(sess);
                }
            }
        }

        return offlineSessions;
    }

    /**
     * Collects the sessions, across all phases, whose preferred state has not been sent.
     */
    public List<Session> findOfflinePreferredSessions() throws Exception {
        List<Session> offlineSessions = new ArrayList<>();

        for (Phase p : phases) {

            List<Session> sessions = p.getSessions();
            for (Session sess : sessions) {
                if (sess.isPreferredSessionNotSent()) {
                    offlineSessions.add(sess);
                }
            }
        }

        return offlineSessions;
    }

    /**
     * Returns the matching phase's own session list, so edits reach the cache; an unknown ID gives
     * a new empty list.
     */
    public List<Session> findSessionsByPhaseId(long phaseId) throws Exception {
        for (Phase p : phases) {
            if (p.getId() == phaseId) {
                return p.getSessions();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns the first session across all phases whose intro download ID equals id, or null.
     */
    public Session findSessionByDownloadIntroId(long id) throws Exception {
        for (Phase phase : phases) {
            for (Session session : phase.getSessions()) {
                if (session.getIntroDownloadId() == id) {
                    return session;
                }
            }
        }

        return null;
    }

    /**
     * Same search, on the main download ID.
     */
    public Session findSessionByDownloadId(long id) throws Exception {
        for (Phase phase : phases) {
            for (Session session : phase.getSessions()) {
                if (session.getDownloadId() == id) {
                    return session;
                }
            }
        }

        return null;
    }

    /**
     * Searches every phase's sessions for this ID and returns the first match, or null.
     */
    public Session findSessionByID(long id) throws Exception {
        for (Phase phase : phases) {
            for (Session s : phase.getSessions()) {
                if (s.getId() == id) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Find Session by its ID.
     */
    public Session findSessionByID(Phase p, long id) throws Exception {
        // Searches only the given phase, which must be non-null; returns null when no session has
        // this ID.
        Session sessionToReturn = null;

        for (Session s : p.getSessions()) {
            if (s.getId() == id) {
                sessionToReturn = s;
                break;
            }
        }

        return sessionToReturn;
    }

    /**
     * groupName must be non-null. A phase qualifies when its group equals groupName,
     * SubscriptionManager does not lock it and it has a downloaded session, so this is
     * findUnlockedPhases limited to one group.
     */
    public List<Phase> findDownloadedGroupPhases(Context ctx, String groupName) throws Exception {
        List<Phase> downloadedPhases = new ArrayList<>();
        List<Session> sessions;

        for (Phase p : phases) {

            if (groupName.equals(p.getGroup())) {

                if (!SubscriptionManager.getInstance().phaseShouldBeLocked(ctx, p)) {
                    sessions = findDownlodedSessionsByPhaseId(p.getId(), ctx);

                    if (sessions.size() > 0) {
                        downloadedPhases.add(p);
                    }
                }
            }

        }

        return downloadedPhases;
    }


    /**
     * Keeps each group, in cached rank order, that has at least one qualifying phase.
     */
    public List<Group> findDownloadedGroup(Context ctx) throws Exception {
        ArrayList<Group> downloadedGroups = new ArrayList<>();
        List<Phase> downloadedPhases;

        for (Group g : groups) {
            // The group's slug is the value compared with each phase's group.
            downloadedPhases = findDownloadedGroupPhases(ctx, g.getSlug());
            if (downloadedPhases.size() > 0) {
                downloadedGroups.add(g);
            }
        }

        return downloadedGroups;
    }


    /**
     * Collects every phase whose group equals groupName, whether it is locked or downloaded or
     * not.
     */
    public List<Phase> findGroupPhases(String groupName) throws Exception {
        List<Phase> groupPhases = new ArrayList<>();

        for (Phase p : phases) {

            if (groupName.equals(p.getGroup())) {

                groupPhases.add(p);
            }

        }

        return groupPhases;
    }

    /**
     * Looks up the cached phase with the same ID, puts a clone of the argument in its place and
     * writes the argument to the database asynchronously; the write's outcome is only logged.
     */
    public long updatePhase(Context ctx, Phase phase) throws Exception {

        try {
            Iterator iter = phases.iterator();
            Phase p = null;
            int index = -1;
            while (iter.hasNext()) {

                p = (Phase) iter.next();
                if (p.getId() != phase.getId()) {
                    continue;
                } else {
                    index = phases.indexOf(p);
                    // The cache stores the object returned by phase.clone(), not the caller's
                    // reference.
                    p = (Phase) phase.clone();
                    break;
                }
            }

            // When no ID matches, index stays at -1, and neither the cache nor the database is
            // touched.
            if (index > -1) {
                phases.set(index, p);
                PhaseDAO dao = new PhaseDAO();
                dao.updatePhase(ctx, phase, new ResponseListener() {
                    @Override
                    public void onResponseSucceed(Object o) {
                        Log.d(TAG, "Updating phase Succeed");
                    }

                    @Override
                    public void onResponseFailure(Exception e) {
                        Log.d(TAG, "Updating Phase Failed");
                    }
                });
            }
        } catch (Exception ex) {
            Log.d(TAG, "Error while updating a phase.");
        }

        // The argument's ID is returned whether or not a phase was found or the write succeeds;
        // exceptions inside the try are only logged.
        return phase.getId();
    }

    /**
     * Finds the phase whose ID equals the session's phase ID, then the session with the same ID
     * inside it, and swaps in a clone. Returns the session ID when found and -1 otherwise.
     */
    public long updateSession(Context ctx, Session session) throws Exception {
        try {
            Iterator phases_iter = phases.iterator();
            Iterator sessions_iter;
            Phase p = null;
            Session s = null;
            int phase_index = -1;
            int session_index = -1;

            while (phases_iter.hasNext()) {
                p = (Phase) phases_iter.next();
                // Only the phase named by the session's phase ID is searched, so a session passed
                // with another phase ID is not found.
                if (p.getId() != session.getPhaseID()) {
                    continue;
                } else {
                    sessions_iter = p.getSessions().iterator();
                    while (sessions_iter.hasNext()) {
                        s = (Session) sessions_iter.next();
                        if (s.getId() != session.getId()) {
                            continue;
                        } else {
                            phase_index = phases.indexOf(p);
                            session_index = p.getSessions().indexOf(s);
                            s = (Session) session.clone();
                            break;
                        }
                    }

                    // Leaves the phase loop once the session is found; otherwise later phases are
                    // checked.
                    if (session_index > -1) {
                        break;
                    }
                }
            }
            if (session_index > -1) {
                // Replaces the entry inside the found phase's session list; the database write
                // below uses the argument, not the clone, and its result is only logged.
                phases.get(phase_index).getSessions().set(session_index, s);
                SessionDAO dao = new SessionDAO();
                dao.updateSession(ctx, session, new ResponseListener() {
                    @Override
                    public void onResponseSucceed(Object o) {
                        Log.d(TAG, "Updating Session Succeed");
                    }

                    @Override
                    public void onResponseFailure(Exception e) {
                        Log.d(TAG, "Updating Session Failed");
                    }
                });
                return session.getId();
            } else {
                // session_index is -1 here, so a session that was not found returns -1.
                return session_index;
            }
        } catch (Exception ex) {
            Log.d(TAG, "Error while updating a session.");
            // An exception during the search or the swap also gives -1.
            return -1;
        }
    }

    /**
     * Replaces the cached group that has the same ID with a clone and writes that clone
     * asynchronously; nothing is returned and errors are only logged.
     */
    public void updateGroup(Context ctx, Group group) throws Exception {

        Iterator groups_iter;
        Group g = null;
        int group_index = -1;
        try {
            groups_iter = groups.iterator();
            while (groups_iter.hasNext()) {
                g = (Group) groups_iter.next();
                if (g.getId() != group.getId()) {
                    continue;
                } else {
                    group_index = groups.indexOf(group);
                    g = (Group) group.clone();
                    break;
                }
            }

            if (group_index > -1) {
                groups.set(group_index, g);
                GroupDAO dao = new GroupDAO();
                // Unlike updatePhase and updateSession, the clone g is the object written to the
                // database.
                dao.updateGroup(ctx, g, new ResponseListener() {
                    @Override
                    public void onResponseSucceed(Object o) {
                        Log.d(TAG, "Updating group Succeed");
                    }

                    @Override
                    public void onResponseFailure(Exception e) {
                        Log.d(TAG, "Updating group Failed");
                    }
                });
            }
        } catch (Exception ex) {
            Log.d(TAG, "Error while updating a group.");
        }
    }

    /**
     * Returns the cached list itself, so changes made by callers alter the cache.
     */
    public List<Group> findAllGroups() throws Exception {
        if (groups == null) {
            groups = new ArrayList<>();
        }

        return groups;
    }

    /**
     * Counts the phases whose group equals groupName; groupName must be non-null.
     */
    public int getCountOfPhasesLinkedToGroup(String groupName) throws Exception {
        int count = 0;

        for (Phase p : phases) {

            if (groupName.equals(p.getGroup())) {

                count += 1;
            }
        }

        return count;
    }
}
