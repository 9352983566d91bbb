package com.jalveria.mop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric: the device's identifier and media data, the launch of the
 * app from its launcher intent, the start of each activity that the app then starts, and site
 * server stand-ins on this machine's loopback.
 */
class AppHost extends ExternalResource {
    /** Every activity started so far, oldest first. */
    final List<Activity> screens = new ArrayList<Activity>();
    /** The task, bottom first: activities, and intents of those started but not yet created. */
    private final List<Object> task = new ArrayList<Object>();
    private final List<siteserver.SiteServer> servers = new ArrayList<siteserver.SiteServer>();

    @Override
    protected void before() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "4a5b6c7d8e9f0a1b");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
    }

    /** The app's statics outlive a test: stop its polling and let the next test open its own database. */
    @Override
    protected void after() {
        stop();
        for (siteserver.SiteServer server : servers) {
            server.stop();
        }
    }

    static void stop() {
        ((MOPApplication) app()).stopConnectivityMonitoring();
        OpenHelperManager.releaseHelper();
        OpenHelperManager.setHelper(null);
    }

    /** The app's process ends and starts anew, with what its database and preferences hold. */
    Activity restart() {
        stop();
        app().onCreate();
        return launch();
    }

    /** The site file of the last stand-in started; the stand-in re-reads it on every request. */
    Path siteFile;

    /** stubs/siteserver/site.json, to be changed before a stand-in starts with it. */
    static JSONObject site() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/siteserver/site.json")), "UTF-8"));
    }

    /** Starts a site server stand-in with stubs/siteserver/site.json; gives its port. */
    int server() throws Exception {
        return server(site());
    }

    /** Starts a site server stand-in with the given site, written next to copies of its key stores. */
    int server(JSONObject site) throws Exception {
        Path dir = Files.createTempDirectory(Paths.get("target"), "site");
        for (String keys : new String[] {"server.p12", "client.p12"}) {
            Files.copy(Paths.get("stubs/siteserver", keys), dir.resolve(keys));
        }
        siteFile = dir.resolve("site.json");
        Files.write(siteFile, site.toString().getBytes("UTF-8"));
        servers.add(siteserver.SiteServer.start(0, siteFile.toString()));
        return servers.get(servers.size() - 1).getPort();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static MopPreferences prefs() {
        return new MopPreferences(app());
    }

    /** Starts the app as the launcher does; the Application's own start of it is the same one. */
    Activity launch() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
        }
        task.clear();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
            screens.add(activity);
            task.add(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the app with the terms accepted and no site stored: registration shows. */
    RegisterActivity registration() {
        prefs().setTermsAccepted(true);
        launch();
        return await(RegisterActivity.class);
    }

    /** Types 127.0.0.1, the port and the nine-digit access code, then confirms. */
    static void register(RegisterActivity screen, int port, String code) {
        int[] fields = {R.id.serverAddress1, R.id.serverAddress2, R.id.serverAddress3, R.id.serverAddress4,
                R.id.serverPort, R.id.accessCode1, R.id.accessCode2, R.id.accessCode3};
        String[] values = {"127", "0", "0", "1", String.valueOf(port), code.substring(0, 3), code.substring(3, 6),
                code.substring(6)};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        }
        screen.findViewById(R.id.confirmButton).performClick();
    }

    /** Registers with a new stand-in for the site and runs the session until its start screen shows. */
    <T extends Activity> T registered(JSONObject site, Class<T> startScreen) throws Exception {
        register(registration(), server(site), "123456789");
        return await(startScreen);
    }

    /**
     * Runs the main looper and puts the activities that the app started meanwhile on the task;
     * creates the one on top once all above it have finished.
     */
    private Activity step() {
        idle();
        List<Intent> started = new ArrayList<Intent>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null;) {
            started.add(0, intent);
        }
        for (Intent intent : started) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                task.clear();
            }
            task.add(intent);
        }
        task.removeIf(entry -> entry instanceof Activity && ((Activity) entry).isFinishing());
        if (!task.isEmpty() && task.get(task.size() - 1) instanceof Intent) {
            return start((Intent) task.remove(task.size() - 1));
        }
        pause(20);
        return null;
    }

    /** Runs the app until a screen of the type shows. */
    <T extends Activity> T await(Class<T> type) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Activity activity = step();
            if (type.isInstance(activity)) {
                return type.cast(activity);
            }
        }
        fail("no " + type.getSimpleName() + " among " + screens);
        return null;
    }

    /** Runs the app until it has started nothing for a second; gives the screen on top. */
    Activity settle() {
        long quiet = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < quiet) {
            if (step() != null) {
                quiet = System.currentTimeMillis() + 1000;
            }
        }
        return screens.get(screens.size() - 1);
    }

    /** Picks the origin row, then the destination row, of the floor list; guidance shows. */
    GuidanceActivity pick(FloorListActivity screen, int from, int to) {
        ListView first = screen.findViewById(R.id.listView1);
        ListView second = screen.findViewById(R.id.listView2);
        until(() -> first.getChildCount() == first.getCount());
        first.performItemClick(first.getChildAt(from), from, from);
        until(() -> second.getChildAt(to) != null);
        second.performItemClick(second.getChildAt(to), to, to);
        return await(GuidanceActivity.class);
    }

    /** Chooses the first of the two call types; gives the allocated lift's name once it shows. */
    static String call(GuidanceActivity guidance) {
        ListView types = guidance.findViewById(R.id.callTypeList);
        until(() -> types.getChildCount() == 2);
        types.performItemClick(types.getChildAt(0), 0, 0);
        TextView lift = guidance.findViewById(R.id.output);
        until(() -> lift.getText().length() > 0);
        return lift.getText().toString();
    }

    /** Hands the view a touch event at (x, y) in its own coordinates, as the screen would. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Presses and lifts a finger at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Presses Back on the screen. */
    static void back(Activity screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Runs the main looper until the condition holds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            idle();
            pause(20);
        }
    }

    /** Runs the main looper with its clock 20 ms on, so animations and delayed work go on too. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
