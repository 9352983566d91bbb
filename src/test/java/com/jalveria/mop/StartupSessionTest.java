/*
 * Tests the session that starts a registered app: host.registered stores a site, and host.restart
 * starts the app again so the session reads the server's data and opens a start screen or an
 * error. change edits the file the running server reads, so the next restart sees new floors,
 * versions or schemas. allowing sets allowed_floors of the first location in fresh site data.
 */
package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session that starts the app once a site is registered. */
@RunWith(RobolectricTestRunner.class)
public class StartupSessionTest {
    @Rule
    public final AppHost host = new AppHost();

    private static JSONObject allowing(int... floors) throws Exception {
        JSONObject site = AppHost.site();
        site.getJSONArray("locations").getJSONObject(0).put("allowed_floors", new JSONArray(floors));
        return site;
    }

    /** Changes the running stand-in's site file. */
    private void change(String key, Object value) throws Exception {
        // Reads the current file rather than fresh site data so earlier changes in the same test
        // are kept.
        JSONObject site = new JSONObject(new String(Files.readAllBytes(host.siteFile), "UTF-8")).put(key, value);
        Files.write(host.siteFile, site.toString().getBytes("UTF-8"));
    }

    private String errorText() {
        ErrorActivity error = host.await(ErrorActivity.class);
        return ((TextView) error.findViewById(R.id.errorText)).getText().toString();
    }

    @Test
    public void registeredAppStartsWithTheFloorListOfTheAllowedFloors() throws Exception {
        // Floors 0, 2, 3 and 4 are allowed, so the list has four rows, starting with floor 4, the
        // highest.
        host.registered(allowing(0, 2, 3, 4), FloorListActivity.class);
        host.restart();
        FloorListActivity floors = host.await(FloorListActivity.class);
        ListView list = floors.findViewById(R.id.listView1);
        assertEquals(4, list.getCount());
        assertEquals("4", ((Floor) list.getItemAtPosition(0)).mMark);
        assertEquals("Test Tower", MOPApplication.getSiteData().getSiteName());
        // The stored group configuration hash is 40 characters long.
        assertEquals(2, MOPApplication.getSiteData().getCallTypes().size());
        assertEquals(40, MOPApplication.getSiteData().getGroupConfigHash().length());
    }

    @Test
    public void startScreenFollowsUiTypeAndFloorCount() throws Exception {
        host.registered(AppHost.site(), FloorListActivity.class);
        // The slider UI type opens SliderActivity; two allowed floors open TwoFloorsActivity even
        // with the slider chosen; a single allowed floor gives NO_FLOORS_DEFINED.
        AppHost.prefs().setUitype(MopPreferences.UI_FLOOR_SLIDER);
        host.restart();
        host.await(SliderActivity.class);

        change("locations", allowing(1, 3).getJSONArray("locations"));
        host.restart();
        host.await(TwoFloorsActivity.class);

        change("locations", allowing(3).getJSONArray("locations"));
        host.restart();
        assertEquals(AppHost.app().getString(R.string.NO_FLOORS_DEFINED), errorText());
    }

    @Test
    public void serverVersionsOutsideTheSupportedRangeAreRefused() throws Exception {
        host.registered(AppHost.site(), FloorListActivity.class);
        // Common 2.1 is above its supported range and gives error 301; with common back at 2.0,
        // mop 1.5 is below its range and gives 302, the same codes the version checks in
        // SiteRulesTest return.
        change("api_common", "2.1");
        host.restart();
        assertEquals(AppHost.app().getString(R.string.ERROR_STRING_301), errorText());

        change("api_common", "2.0");
        change("api_mop", "1.5");
        host.restart();
        assertEquals(AppHost.app().getString(R.string.ERROR_STRING_302), errorText());
    }

    @Test
    public void changedServerVersionsFetchAndStoreTheirSchemas() throws Exception {
        host.registered(AppHost.site(), FloorListActivity.class);
        JSONObject site = new JSONObject(new String(Files.readAllBytes(host.siteFile), "UTF-8"));
        JSONObject schemas = site.getJSONObject("schemas");
        for (String api : new String[] {"api_common", "api_mop"}) {
            // 1.9 lies inside both supported ranges, and each schema's version value is changed to
            // match, so the restart accepts the new versions and stores them with their schemas.
            site.put(api, "1.9");
            schemas.getJSONObject(api).getJSONObject("properties").getJSONObject("version").put("value", "1.9");
        }
        Files.write(host.siteFile, site.toString().getBytes("UTF-8"));

        host.restart();
        host.await(FloorListActivity.class);
        SiteManager sites = MOPApplication.getSiteData();
        assertTrue(sites.hasCommonApiVersion("1.9") && sites.hasMopApiVersion("1.9"));
        assertEquals("1.9", sites.getSiteCommonApiVersion());
        assertEquals("1.9", sites.getSiteMopApiVersion());
    }
}
