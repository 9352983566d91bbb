package com.jalveria.mop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric: the device's identifier and media data, the launch of the
 * app from its launcher intent, and the start of each activity that the app then starts.
 */
class AppHost {
    /** Every activity started so far, oldest first. */
    final List<Activity> screens = new ArrayList<Activity>();

    AppHost() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "4a5b6c7d8e9f0a1b");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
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
