package com.jalveria.mop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
    private final List<siteserver.SiteServer> servers = new ArrayList<siteserver.SiteServer>();

    @Override
    protected void before() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "4a5b6c7d8e9f0a1b");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
    }

    /** The app's statics outlive a test: stop its polling and let the next test open its own database. */
    @Override
    protected void after() {
        ((MOPApplication) app()).stopConnectivityMonitoring();
        OpenHelperManager.releaseHelper();
        OpenHelperManager.setHelper(null);
        for (siteserver.SiteServer server : servers) {
            server.stop();
        }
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
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            screens.add(activity);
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

    /** Runs the main looper, starting what the app starts, until a screen of the type shows. */
    <T extends Activity> T await(Class<T> type) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                Activity activity = start(next);
                if (type.isInstance(activity)) {
                    return type.cast(activity);
                }
            } else {
                pause(20);
            }
        }
        fail("no " + type.getSimpleName() + " among " + screens);
        return null;
    }

    /** Starts what the app starts until it has started nothing for a second; gives the last. */
    Activity settle() {
        long quiet = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < quiet) {
            idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                start(next);
                quiet = System.currentTimeMillis() + 1000;
            }
            pause(20);
        }
        return screens.get(screens.size() - 1);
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
