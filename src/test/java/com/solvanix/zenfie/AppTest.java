/*
 * Sets up and tears down one run of the app per test under Robolectric. resetApp runs before each
 * test: it takes the backend from AppDriver, clears the app's static singletons by reflection,
 * installs a fresh fragment manager and empties the billing task queue. startApp then launches the
 * app and keeps its controller in tabs, which closeApp destroys after the test. call turns the
 * app's callback-based requests into a blocking call that waits on AppDriver for the reply.
 * register and backendSays use call and the backend URL to set up and inspect the backend's state.
 */
package com.solvanix.zenfie;

import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.backend.BackendServer;
import com.solvanix.zenfie.business.AppBillingExecuter;
import com.solvanix.zenfie.client.ClientManager;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URL;

import static org.junit.Assert.assertTrue;

/**
 * Base of the tests that run the app as its users do: from SplashActivity, against the backend
 * replacement. The app's singletons outlive one test in Robolectric's sandbox, so each test
 * starts them afresh, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Pairs of class name and static field, nulled before every test. The classes are named as
     * strings, so they are looked up by reflection only at reset.
     */
    private static final String[][] SINGLETONS = {
            {"com.solvanix.zenfie.business.PhaseManager", "instance"},
            {"com.solvanix.zenfie.business.PhaseDownloadManager", "instance"},
            {"com.solvanix.zenfie.business.TrackingManager", "instance"},
            {"com.solvanix.zenfie.business.SubscriptionManager", "instance"},
            {"com.solvanix.zenfie.activities.ToolbarManager", "toolbarManagerInstance"},
            {"com.solvanix.zenfie.client.sql.OpenHelper", "instance"},
            {"com.solvanix.zenfie.client.sql.SQLDataSourceHelper", "instance"},
            {"com.solvanix.zenfie.client.sql.CacheDataManager", "instance"},
            {"com.solvanix.zenfie.client.ClientManager", "instance"},
            {"com.solvanix.zenfie.utils.PlayServiceNotificationManager", "instance"},
            {"com.twitter.sdk.android.core.TwitterCore", "instance"},
            {"com.sromku.simple.fb.SimpleFacebook", "instance"},
    };

    protected BackendServer backend;
    protected ActivityController<AppTabs> tabs;

    @Before
    public void resetApp() throws Exception {
        backend = AppDriver.backend();
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // A null receiver addresses the static field.
            field.set(null, null);
        }
        // This singleton is not nulled but replaced with a new instance, built through its
        // no-argument constructor.
        Field fragments = Class.forName("com.solvanix.zenfie.activities.ZenfieFragmentManager").getDeclaredField("instance");
        fragments.setAccessible(true);
        java.lang.reflect.Constructor<?> constructor = fragments.getType().getDeclaredConstructor();
        constructor.setAccessible(true);
        fragments.set(null, constructor.newInstance());
        // Otherwise the billing executor's static queue and running flag would carry tasks over
        // from the previous test.
        AppBillingExecuter.tasksQueue.clear();
        AppBillingExecuter.runnig = false;
    }

    @After
    public void closeApp() {
        // Null when the test never started the app, or already tore it down itself.
        if (tabs != null) {
            tabs.pause().stop().destroy();
        }
    }

    /** Starts the app from SplashActivity and returns AppTabs showing its first tab. */
    protected AppTabs startApp() throws Exception {
        tabs = AppDriver.start(null);
        return tabs.get();
    }

    /** Registers a new account on the backend through the app's ClientManager, as sign-up does; returns the user sent. */
    protected static User register(String firstName, String email, String password) throws Exception {
        User user = new User();
        user.setFirstName(firstName);
        user.setEmail(email);
        user.setPassword(password);
        User created = (User) call(l -> ClientManager.getInstance().createUser(RuntimeEnvironment.getApplication(), user, false, l));
        assertTrue(created.getUserId() != 0);
        // The returned id is copied onto the user that was sent, so the caller has both the
        // password and the server id.
        user.setUserId(created.getUserId());
        return user;
    }

    protected interface Request {
        void send(ResponseListener listener);
    }

    /** Sends the request and returns the parsed reply once the app's worker thread delivers it. */
    protected static Object call(Request request) throws Exception {
        // A one-element array lets the anonymous listener store the reply where this method can
        // read it.
        final Object[] reply = new Object[1];
        request.send(new ResponseListener() {
            @Override
            public void onResponseSucceed(Object object) {
                reply[0] = object;
            }

            @Override
            public void onResponseFailure(Exception e) {
                // A failure without an exception still ends the wait.
                reply[0] = e == null ? new Exception("no reply") : e;
            }
        });
        // Waits at most 15 seconds. A success delivered with null counts as no reply and fails
        // here.
        assertTrue(AppDriver.runUntil(() -> reply[0] != null, 15000));
        if (reply[0] instanceof Exception) {
            throw (Exception) reply[0];
        }
        return reply[0];
    }

    /** The backend's reply to a request made for the given user. */
    protected String backendSays(String request, long user) {
        // The request must already carry a query string, since the user id is appended with &.
        try (java.util.Scanner in = new java.util.Scanner(new URL(backend.baseUrl() + request + "&user_id=" + user).openStream(), "UTF-8")) {
            // \A matches only at the start of input, so the first token is the whole reply.
            return in.useDelimiter("\\A").next();
        } catch (Exception e) {
            // Any failure, including a refused connection, reads as an empty reply.
            return "";
        }
    }
}
