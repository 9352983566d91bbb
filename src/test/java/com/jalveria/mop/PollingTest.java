package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Application's get_state polling and what its replies change. */
@RunWith(RobolectricTestRunner.class)
public class PollingTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * One object for the whole test: registration serves it, and later edits add to it.
     */
    private final JSONObject site;

    public PollingTest() throws Exception {
        site = AppHost.site();
    }

    /** Writes the site file; the stand-in reads it at the next request. */
    void serve() throws Exception {
        Files.write(host.siteFile, site.toString().getBytes("UTF-8"));
    }

    /** What the poll thread does every 30 s; gives the classes of the screens the reply opens. */
    List<Class<?>> poll(int catalyst, int buildingStatus) throws Exception {
        site.put("site_catalyst", catalyst).put("building_status", buildingStatus);
        serve();
        ElevatorClient.INSTANCE.getState((MOPApplication) AppHost.app());
        // The stored catalyst changes only when the reply is applied; the file's catalyst is 1, so
        // poll(1, ...) right after registration would return at once.
        AppHost.until(() -> MOPApplication.getSiteData().getSiteCatalyst() == catalyst);
        // Screens counted before settling, so the sublist holds only those the reply opened.
        int before = host.screens.size();
        host.settle();
        List<Class<?>> opened = new ArrayList<Class<?>>();
        for (Activity screen : host.screens.subList(before, host.screens.size())) {
            opened.add(screen.getClass());
        }
        return opened;
    }

    @Test
    public void every30SecondsAChangedAccessIsRefetched() throws Exception {
        host.registered(site, FloorListActivity.class);
        long start = System.currentTimeMillis();
        site.getJSONArray("locations").getJSONObject(0).put("allowed_floors", new JSONArray("[0, 1, 2, 3]"));
        serve();
        long end = start + 45000;
        // Polls until the four floors arrive or 45 s pass, running the looper so the app's work on
        // the reply goes on.
        while (MOPApplication.getSiteData().getAllowedFloors().size() != 4 && System.currentTimeMillis() < end) {
            AppHost.idle();
            AppHost.pause(50);
        }
        // Over 20 s passed: the edit was seen at a timed poll, not right after serve.
        assertTrue(System.currentTimeMillis() - start > 20000);
        assertEquals(4, MOPApplication.getSiteData().getAllowedFloors().size());
        // The catalyst stays 1, so the changed floor access alone made the app fetch it again.
        assertEquals(1, MOPApplication.getSiteData().getSiteCatalyst());
        ErrorActivity error = host.await(ErrorActivity.class);
        assertEquals(error.getString(R.string.INFO_FLOOR_ACCESS_CHANGED), ErrorsTest.message(error));
        AppHost.back(error);
        host.await(FloorListActivity.class); // the start screen, opened anew under the note
    }

    @Test
    public void aChangedConfigurationIsRefetched() throws Exception {
        host.registered(site, FloorListActivity.class);
        host.settle();
        site.getJSONArray("locations").getJSONObject(0).getJSONArray("groups").getJSONObject(0)
                .getJSONArray("floors").getJSONObject(4).put("short_name", "Roof");
        int before = host.screens.size();
        // Catalyst 2 differs from the stored 1, so the configuration with floor 4 as "Roof" is
        // fetched again.
        poll(2, 0);
        AppHost.until(() -> MOPApplication.getSiteData().getFloorWithIndex(4) != null
                && "Roof".equals(MOPApplication.getSiteData().getFloorWithIndex(4).mMark));
        assertTrue(host.settle() instanceof FloorListActivity);
        // The start screen was opened anew for the new configuration.
        assertTrue(host.screens.size() > before);
    }

    @Test
    public void buildingStatusOpensTheSiteListOnceUntilStatus0() throws Exception {
        host.registered(site, FloorListActivity.class);
        host.settle();
        List<Class<?>> error = Arrays.<Class<?>>asList(ErrorActivity.class);
        // Status 2 opens the error screen with the fire message.
        assertEquals(error, poll(1, 2));
        Activity top = host.screens.get(host.screens.size() - 1);
        assertEquals(top.getString(R.string.ERROR_STRING_FIRE), ErrorsTest.message(top));
        // A second nonzero status opens nothing, nor does status 0; after 0, status 1 opens the
        // error screen again.
        assertEquals(Arrays.asList(), poll(2, 3));
        assertEquals(Arrays.asList(), poll(3, 0));
        assertEquals(error, poll(4, 1));
        AppHost.back(host.screens.get(host.screens.size() - 1));
        host.await(MultiSiteActivity.class); // the site list opened under the error
    }
}
