/*
 * Exercises ClientManager's account calls and personal statistics against the test backend. The
 * checks follow the way the screens read the results: exact message strings, user ids, and typed
 * values in the stats map. Each test creates a fresh account, and connect sets the shared context
 * and client before it runs.
 */
package com.solvanix.zenfie.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solvanix.zenfie.AppTest;
import com.solvanix.zenfie.model.Level;
import com.solvanix.zenfie.model.ListenedSession;
import com.solvanix.zenfie.model.User;
import com.solvanix.zenfie.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The backend's account and stats replies, through ClientManager and its parsers, as the screens read them. */
public class ClientManagerAccountTest extends AppTest {

    /**
     * Both fields are set in connect before each test, so they are not final.
     */
    private Context context;
    private ClientManager client;

    /** After AppTest has pointed the app at the backend. */
    @Before
    public void connect() {
        context = RuntimeEnvironment.getApplication();
        client = ClientManager.getInstance();
    }

    /** An existing email, a wrong password and an unknown email carry the exact texts the screens compare. */
    @Test
    public void accountErrorsCarryTheMessagesTheScreensCompare() throws Exception {
        // System.nanoTime makes the address unique for each run, so the first createUser succeeds
        // even when the backend keeps accounts from earlier runs.
        String email = "cm." + System.nanoTime() + "@example.org";
        assertTrue(((User) call(l -> client.createUser(context, user(email, "secret1"), false, l))).getUserId() > 0);
        User again = (User) call(l -> client.createUser(context, user(email, "secret1"), false, l));
        // A refused account still arrives as a success: a User with id 0 and a message, not a call
        // to onResponseFailure.
        assertEquals(0, again.getUserId());
        assertEquals("Username already exists.", again.getMessage());

        // loginUser takes the listener before the user, unlike createUser.
        User wrong = (User) call(l -> client.loginUser(context, l, user(email, "secret2")));
        assertEquals(0, wrong.getUserId());
        assertEquals("Invalid username and/or password.", wrong.getMessage());
        User right = (User) call(l -> client.loginUser(context, l, user(email, "secret1")));
        assertEquals(email, right.getEmail());
        // A last name with spaces comes back whole from login.
        assertEquals("de la Cruz", right.getLastName());

        // The trailing space belongs to the exact text the screens compare.
        assertEquals("Your email address not found! ", call(l -> client.resetPassword(context, l, "nobody." + email)));
        assertEquals("Link for password reset has been emailed to you. Please check your email.",
                call(l -> client.resetPassword(context, l, email)));
    }

    /** A recorded session shows in the totals, the last 30 days and the distance to the next level, typed as StatsFragment reads them. */
    @Test
    public void personalStatsCountARecordedSession() throws Exception {
        String email = "cm.stats." + System.nanoTime() + "@example.org";
        call(l -> client.createUser(context, user(email, "secret1"), false, l));
        User user = (User) call(l -> client.loginUser(context, l, user(email, "secret1")));
        // Stores the new user's id as the active user before the session is recorded and the stats
        // are requested.
        AppUtils.saveStringToDefaultSharedPreferences(context, "ACTIVE_USER", String.valueOf(user.getUserId()));
        Map<String, String> session = new HashMap<>();
        session.put("phase", "102");
        session.put("session", "3");
        session.put("duration", "660");
        // recordSessionCompletelyFollowed throws a checked exception. It is caught and turned into
        // a listener failure, so the call fails instead of waiting.
        call(l -> {
            try {
                client.recordSessionCompletelyFollowed(context, session, l);
            } catch (Exception e) {
                l.onResponseFailure(e);
            }
        });

        Map<String, Object> stats = (Map<String, Object>) call(l -> client.getPersonalStats(context, l));
        // The totals are typed as Long. A plain 660 would be boxed as an Integer and would not
        // equal the stored value.
        assertEquals(660L, stats.get("total"));
        assertEquals(660L, stats.get("last_30_days"));
        List<ListenedSession> sessions = (List<ListenedSession>) stats.get("sessions");
        assertEquals(1, sessions.size());
        assertEquals("102", sessions.get(0).getPhase());
        assertEquals("3", sessions.get(0).getSession());
        assertEquals("Débutant", ((Level) stats.get("current_level")).getName());
        assertEquals("Initié", ((Level) stats.get("next_level")).getName());
        // The next level needs 30 * 60. After 660 has been recorded, 1800 − 660 = 1140 remains.
        assertEquals(30 * 60 - 660L, stats.get("minimum_time_to_next_level"));
        // One day has been recorded and the next level needs 3, so 2 days remain. This value is
        // typed as Integer, unlike the times.
        assertEquals(3 - 1, stats.get("minimum_days_to_next_level"));
    }

    /**
     * Builds an unsaved User with a fixed name. Only the email and password differ between calls.
     */
    private static User user(String email, String password) {
        User user = new User();
        user.setFirstName("Anna");
        user.setLastName("de la Cruz");
        user.setEmail(email);
        user.setPassword(password);
        return user;
    }
}
