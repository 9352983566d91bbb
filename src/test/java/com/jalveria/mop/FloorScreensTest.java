package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choosing the floors on the floor list, the slider and the two-floor screen. */
@RunWith(RobolectricTestRunner.class)
public class FloorScreensTest {
    @Rule
    public final AppHost host = new AppHost();

    /** The floors that guidance was started with, as "FROM>TO". */
    private static String trip(Activity guidance) {
        Intent intent = guidance.getIntent();
        return intent.getStringExtra("FROMMARK") + ">" + intent.getStringExtra("TOMARK");
    }

    /** Taps the top button of a dumbbell, or drops it at the centre of another view. */
    private static void tapTop(UIKoneDumbbell dumbbell) {
        AppHost.tap(dumbbell, dumbbell.getWidth() / 2f, dumbbell.getWidth() / 2f);
    }

    /** Whether a text view under the view shows the text, as the welcome callout's header does. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The host destroys the finished screen; gives how many floor access receivers went with it. */
    @SuppressWarnings("unchecked")
    private static int destroy(Activity screen) throws Exception {
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<String, List<?>> receivers = (Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(AppHost.app()));
        int before = receivers.get("floorAccess").size();
        new Instrumentation().callActivityOnDestroy(screen);
        return before - (receivers.containsKey("floorAccess") ? receivers.get("floorAccess").size() : 0);
    }

    @Test
    public void floorListPicksOriginThenDestination() throws Exception {
        FloorListActivity screen = host.registered(AppHost.site(), FloorListActivity.class);
        assertTrue(shows(screen.getWindow().getDecorView(), "Welcome to Test Tower"));
        GuidanceActivity guidance = host.pick(screen, 4, 1);
        assertEquals("P>3", trip(guidance));
        assertEquals(0, guidance.getIntent().getIntExtra("FROM", -1));
        assertEquals(3, guidance.getIntent().getIntExtra("TO", -1));
    }

    @Test
    public void lastTripIsTheRecentCallAndCanBeStoredStartedAndDeletedAsFavorite() throws Exception {
        GuidanceActivity guidance = host.pick(host.registered(AppHost.site(), FloorListActivity.class), 4, 1);
        AppHost.call(guidance);
        AppHost.back(guidance);

        FloorListActivity screen = host.await(FloorListActivity.class);
        assertFalse(shows(screen.getWindow().getDecorView(), "Welcome to Test Tower"));
        assertTrue(((UIKoneDumbbell) screen.findViewById(R.id.recentCall)).getActive());
        UIKoneDumbbell favorite = screen.findViewById(R.id.favorite1);
        assertFalse(favorite.getActive());
        tapTop(favorite);
        assertTrue(favorite.getActive());
        Favorite stored = MOPApplication.getSiteData().getFavoritePair(1);
        assertEquals(3, stored.getTopFavorite());
        assertEquals(0, stored.getBottomFavorite());

        tapTop(favorite);
        guidance = host.await(GuidanceActivity.class);
        assertEquals("P>3", trip(guidance));
        AppHost.back(guidance);

        screen = host.await(FloorListActivity.class);
        UIKoneDumbbell held = screen.findViewById(R.id.favorite1);
        // A press that a parent takes over ends in a cancel; the next press, on the bottom
        // button, is handled anew and turns the selection's arrow.
        AppHost.touch(held, MotionEvent.ACTION_DOWN, held.getWidth() / 2f, held.getWidth() / 2f);
        AppHost.touch(held, MotionEvent.ACTION_CANCEL, held.getWidth() / 2f, held.getWidth() / 2f);
        AppHost.touch(held, MotionEvent.ACTION_DOWN, held.getWidth() / 2f, held.getHeight() - held.getWidth() / 2f);
        View arrow = screen.findViewById(R.id.arrowFavoriteSelection);
        AppHost.until(() -> arrow.getRotationX() == 180f);
        Rect bin = new Rect();
        Rect from = new Rect();
        screen.findViewById(R.id.deleteFavorite).getGlobalVisibleRect(bin);
        held.getGlobalVisibleRect(from);
        // Lifted over the delete button: outside the dumbbell, on the button on screen.
        MotionEvent drop = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bin.centerX(), bin.centerY(), 0);
        drop.offsetLocation(-from.left, -from.top);
        held.dispatchTouchEvent(drop);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertNull(MOPApplication.getSiteData().getFavoritePair(1));
        assertFalse(held.getActive());
    }

    @Test
    public void sliderPicksOriginThenDestinationAndStartsTheRecentCall() throws Exception {
        AppHost.prefs().setUitype(MopPreferences.UI_FLOOR_SLIDER);
        SliderActivity screen = host.registered(AppHost.site(), SliderActivity.class);
        UIKoneSlider slider = screen.findViewById(R.id.slider);
        float x = slider.getWidth() / 2f;
        // Five floors share the middle 40 % of the slider, the top floor first.
        float top = slider.getHeight() * 0.32f;
        float bottom = slider.getHeight() * 0.68f;
        for (float y : new float[] {top, bottom}) {
            AppHost.touch(slider, MotionEvent.ACTION_DOWN, x, y);
            AppHost.touch(slider, MotionEvent.ACTION_MOVE, x, y + 1);
            AppHost.touch(slider, MotionEvent.ACTION_UP, x, y + 1);
        }
        GuidanceActivity guidance = host.await(GuidanceActivity.class);
        assertEquals("4>P", trip(guidance));
        assertEquals(1, destroy(screen));

        // Back on the slider, the trip is the recent call; its top button calls P to 4.
        AppHost.call(guidance);
        AppHost.back(guidance);
        tapTop((UIKoneDumbbell) host.await(SliderActivity.class).findViewById(R.id.recentCall));
        assertEquals("P>4", trip(host.await(GuidanceActivity.class)));
    }

    @Test
    public void aTouchBelowTheSliderIsOnItsBottomFloor() throws Exception {
        AppHost.prefs().setUitype(MopPreferences.UI_FLOOR_SLIDER);
        UIKoneSlider slider = host.registered(AppHost.site(), SliderActivity.class).findViewById(R.id.slider);
        float x = slider.getWidth() / 2f;
        float below = slider.getHeight() * 0.95f;
        // From P; a release below the range drops the destination, and a touch there is on P's
        // row again, so no destination floor shows.
        float[] ys = {slider.getHeight() * 0.68f, below, below};
        for (int i = 0; i < ys.length; i++) {
            AppHost.touch(slider, MotionEvent.ACTION_DOWN, x, ys[i]);
            if (i < 2) {
                AppHost.touch(slider, MotionEvent.ACTION_UP, x, ys[i]);
            }
        }
        assertEquals(View.INVISIBLE, slider.findViewById(R.id.floorPosition).getVisibility());
    }

    @Test
    public void twoFloorScreenGoesToTheFloorOfTheButtonReleased() throws Exception {
        JSONObject site = AppHost.site();
        site.getJSONArray("locations").getJSONObject(0).put("allowed_floors", new JSONArray("[1, 3]"));
        TwoFloorsActivity screen = host.registered(site, TwoFloorsActivity.class);
        tapTop((UIKoneDumbbell) screen.findViewById(R.id.twoFloorDumbbelSelection));
        assertEquals("1>3", trip(host.await(GuidanceActivity.class)));
        assertEquals(1, destroy(screen));
    }
}
