/*
 * Exercises SiteManager directly, and the version checks in AppHelper, without going through a
 * screen. Before each test one site is stored with a group configuration for location 1, Main, and
 * that location is selected. The tests then feed further group configurations or floor access
 * replies and read back the allowed floors, locations, favorites and call types. configuration
 * builds the JSON that updateGroupConfig takes, and marks reduces floors to their labels for
 * compact comparison.
 */
package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the session, the floor screens and guidance rest on. */
@RunWith(RobolectricTestRunner.class)
public class SiteRulesTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * SiteManager of the application, filled by storedSite before each test.
     */
    private SiteManager sites;

    /** A group configuration with the given "id:name" locations, each with floors P to 3 and lifts A and B. */
    private static JSONObject configuration(String... locations) throws Exception {
        StringBuilder json = new StringBuilder("{\"site_coordinates\":\"60.5,24.25,120\",\"locations\":[");
        for (String location : locations) {
            String[] idName = location.split(":");
            // Each location gets group 1 with four floors: index 0 labelled by short_name P with
            // types 0 and 1, index 1 labelled only by number, and indexes 2 and 3 by short_name;
            // lifts A and B follow.
            json.append("{\"location_id\":").append(idName[0]).append(",\"name\":\"").append(idName[1])
                    .append("\",\"groups\":[{\"group_id\":1,\"floor_conf\":[")
                    .append("{\"index\":0,\"short_name\":\"P\",\"types\":[{\"type\":0},{\"type\":1}]},")
                    .append("{\"index\":1,\"number\":\"1\",\"types\":[]},{\"index\":2,\"short_name\":\"2\",\"types\":[]},")
                    .append("{\"index\":3,\"short_name\":\"3\",\"types\":[]}],")
                    .append("\"lift_conf\":[{\"index\":1,\"short_name\":\"A\"},{\"index\":2,\"short_name\":\"B\"}]}]},");
        }
        // Replaces the comma after the last location with the closing bracket of the array.
        json.setCharAt(json.length() - 1, ']');
        return new JSONObject(json.append("}").toString());
    }

    private static List<String> marks(List<Floor> floors) {
        List<String> marks = new ArrayList<String>();
        for (Floor floor : floors) {
            marks.add(floor.mMark);
        }
        return marks;
    }

    @Before
    public void storedSite() throws Exception {
        sites = MOPApplication.getSiteData();
        sites.addSite(sites.createNewSite());
        sites.updateGroupConfig(configuration("1:Main"));
        sites.selectFirstSiteLocation();
    }

    @Test
    public void groupConfigurationMergesLocationsAndKeepsUserNames() throws Exception {
        // Floor index 1 has no short_name, so its label comes from number; P, listing types 0 and
        // 1, has floor type 3; the radius 120 is the third value of site_coordinates.
        assertEquals("[P, 1, 2, 3]", marks(sites.getAllowedFloors()).toString());
        assertEquals(3, sites.getFloorWithIndex(0).mFloorType);
        assertEquals(120f, sites.getSites().get(0).getSiteRadius(), 0f);

        // Location 1 takes the new name North and location 2 is added, while the allowed floors
        // stay the four of the selected location.
        sites.updateGroupConfig(configuration("1:North", "2:South"));
        assertEquals("North", sites.getLocationName());
        assertEquals(2, sites.getLocationsForSite(sites.getSites().get(0).getSiteId()).size());
        assertEquals(4, sites.getAllowedFloors().size());

        int siteId = sites.getSites().get(0).getSiteId();
        // The name set by the user survives a later configuration that renames location 1 to East.
        sites.setLocationNameForSite(siteId, 1, "Lobby");
        sites.updateGroupConfig(configuration("1:East", "2:South"));
        assertEquals("Lobby", sites.getLocationName());

        AppHost.prefs().setSelectedSite(siteId);
        AppHost.prefs().setSelectedLocate(1);
        // Dropping location 1 while it is selected removes it with its floors and resets the
        // selected location to -1, which leaves no allowed floors.
        sites.updateGroupConfig(configuration("2:South"));
        assertEquals(1, sites.getLocationsForSite(siteId).size());
        assertEquals(-1, AppHost.prefs().getSelectedLocate());
        assertEquals(0, sites.getAllowedFloors().size());
        assertEquals(0, MOPApplication.getSiteData().getDatabaseHandler().getFloorDao().queryForEq("mLocation_id", 1).size());
    }

    @Test
    public void floorAccessAllowsListedFloorsOnlyAndDropsFavoritesOnOthers() throws Exception {
        sites.storeFavorite(new Favorite(3, 0, 1));
        sites.storeFavorite(new Favorite(2, 1, 2));
        // Access lists floors 0 to 2 for location 1 and call types 0, 2 and 2 again; the repeated
        // 2 counts once, giving two call types.
        sites.setFloorAccess(new JSONObject("{\"call_types\":[{\"type\":0},{\"type\":2},{\"type\":2}],"
                + "\"locations\":[{\"location_id\":1,\"floors\":[{\"index\":0},{\"index\":1},{\"index\":2}]}]}"));
        assertEquals("[P, 1, 2]", marks(sites.getAllowedFloors()).toString());
        // After the access update, getFavoritePair(1) finds nothing while getFavoritePair(2) still
        // finds its favorite.
        assertNull(sites.getFavoritePair(1));
        assertNotNull(sites.getFavoritePair(2));
        assertEquals(2, sites.getCallTypes().size());

        // Without locations, the floors given apply to location 1.
        sites.setFloorAccess(new JSONObject("{\"call_types\":[],\"floors\":[{\"index\":3}]}"));
        assertEquals("[3]", marks(sites.getAllowedFloors()).toString());
        assertEquals(0, sites.getCallTypes().size());
    }

    @Test
    public void serverVersionsAreCheckedAgainstTheSupportedRanges() {
        String[] common = {"1.6", "1.7", "2.0", "2.1"};
        // For both APIs a version below the range gives 302, one above gives 301 and a supported
        // one gives 0: common accepts 1.7 and 2.0 but not 1.6 or 2.1, mop accepts 1.6 and 2.0 but
        // not 1.5 or 3.0.
        int[] commonResults = {302, 0, 0, 301};
        String[] mop = {"1.5", "1.6", "2.0", "3.0"};
        int[] mopResults = {302, 0, 0, 301};
        for (int i = 0; i < common.length; i++) {
            assertEquals(common[i], commonResults[i], AppHelper.checkCommonVersionRange(common[i], AppHost.app()));
            assertEquals(mop[i], mopResults[i], AppHelper.checkMopVersionRange(mop[i], AppHost.app()));
        }
    }
}
