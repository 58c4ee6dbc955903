/*
 * Base for the Robolectric tests. Before each test it starts a BackendServer, points
 * ServiceManager.serverUrl at it, sets UtilHelp.prodEnv back to true and registers Picasso's
 * provider; after each test it stops the server. Tests seed server.data or LocalStore first, then
 * launch MainActivity through start, which waits until a load condition holds. Static helpers then
 * find views by id, read drawable resource ids through shadows, and take started service and
 * activity intents off the application's queues.
 */
package com.bradavik.radiomalayalam;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.BackendServer;

/** Starts the stand-in backend and the app the way the host does, with helpers to drive the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * Tests edit server.data before start() to change what the app is served.
     */
    BackendServer server;
    Application app;
    LocalStore store;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer();
        // serverUrl and prodEnv are static and outlive a test, and DashboardTest points serverUrl
        // at another port, so both are reset before every test.
        ServiceManager.serverUrl = server.url();
        UtilHelp.prodEnv = true;
        app = RuntimeEnvironment.getApplication();
        // Built on the same Application the activity uses, so a test can seed values before start
        // and read what the screens stored.
        store = new LocalStore(app);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches MainActivity and waits until the dashboard's grid shows its stations. */
    MainActivity start() {
        // The default condition is that the dashboard grid shows at least one row.
        return start(activity -> ((RecyclerView) activity.findViewById(R.id.listStations)).getChildCount() > 0);
    }

    /** Launches MainActivity and waits until the dashboard is loaded as the condition says. */
    MainActivity start(Predicate<MainActivity> loaded) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> loaded.test(activity));
        return activity;
    }

    /** Runs the main looper, a little time at a time, until the condition holds (at most about 6 s). */
    static void waitUntil(BooleanSupplier condition) {
        // Each round sleeps 10 ms of real time for network threads, then runs 20 ms of looper
        // time. 300 rounds give about 3 s of sleep and 6 s of looper time, after which the final
        // assertTrue fails the test if the condition still does not hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns the checked exception into a test failure, so waitUntil needs no throws
                // clause.
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // idle() runs only the tasks due now; work posted with a delay needs idleFor.
        shadowOf(getMainLooper()).idle();
    }

    static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.my_nav_host_fragment).getCurrentDestination().getId();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static int imageOf(Activity activity, int id) {
        return imageOf(activity.getWindow().getDecorView(), id);
    }

    static int imageOf(View parent, int id) {
        // Gives the resource id the drawable was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The name_txt of each row a list shows. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.name_txt));
        }
        return names;
    }

    Intent nextService() {
        // Removes and returns the oldest started-service intent, or null when none is queued.
        return shadowOf(app).getNextStartedService();
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** What Android reports once PlayerService runs in the foreground, or no service at all. */
    void markPlayerRunning(boolean running) {
        // The entry is always marked foreground, so isServiceRunningInForeground returns true when
        // running. Passing false installs an empty list instead, which makes it return false.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, PlayerService.class);
        info.foreground = true;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(running ? Collections.singletonList(info) : new ArrayList<>());
    }
}
