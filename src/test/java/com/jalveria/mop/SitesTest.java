/*
 * Tests the site list: choosing a location, renaming and deleting through the long-press context
 * menu, and what ends up stored. The static helpers drive the UI as a user would. siteList opens
 * the list from a floor list, twoSites registers a second site, and rows reads the names of the
 * shown rows after AppHost.idle. menu, rename and delete go through the context menu dialog. Rows
 * hold both sites and their locations, so a location is found by name with the same lookup as a
 * site.
 */
package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The site list, its context menu and the sites it stores. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {
    @Rule
    public final AppHost host = new AppHost();

    /** Opens the site list from the floor list's site header. */
    static MultiSiteActivity siteList(AppHost host, FloorListActivity floors) {
        floors.findViewById(R.id.multisiteContainer).performClick();
        return host.await(MultiSiteActivity.class);
    }

    /**
     * Registers a site with the named locations after its first (ids 2, 3, ...).
     * No location is chosen yet, so the floor screen's place is taken by error 2010 over the site
     * list; gives the site list.
     */
    MultiSiteActivity locations(String... names) throws Exception {
        JSONObject site = AppHost.site();
        for (String name : names) {
            // Copies the first location through its JSON text so each added one has the same
            // floors and lifts.
            JSONObject location = new JSONObject(site.getJSONArray("locations").getJSONObject(0).toString());
            // The id is computed before the put, so with one location present the first added gets
            // 2, the next 3.
            site.getJSONArray("locations").put(location.put("location_id", site.getJSONArray("locations").length() + 1).put("name", name));
        }
        // With several locations and none chosen, registration ends on an ErrorActivity, and back
        // from it leads to the site list.
        AppHost.back(host.registered(site, ErrorActivity.class));
        return host.await(MultiSiteActivity.class);
    }

    /** From the floor list: chooses the site in the site list, then adds a second site there; its site list. */
    static MultiSiteActivity twoSites(AppHost host, FloorListActivity floors, String second) throws Exception {
        ExpandableListView list = siteList(host, floors).getSiteList();
        // Choosing the first row selects the site and returns to the floor list, from which the
        // site list is opened again to add the second site.
        list.performItemClick(list.getChildAt(0), 0, 0);
        siteList(host, host.await(FloorListActivity.class)).findViewById(R.id.newSiteButton).performClick();
        AppHost.register(host.await(RegisterActivity.class), host.server(AppHost.site().put("site_name", second)), "123456789");
        return siteList(host, host.await(FloorListActivity.class));
    }

    static List<String> rows(ExpandableListView list) {
        // Idles first so that pending list updates are applied before the rows are read.
        AppHost.idle();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.siteName)).getText().toString());
        }
        return names;
    }

    static View row(ExpandableListView list, String name) {
        // A name with no row gives indexOf -1, for which ViewGroup.getChildAt returns null.
        return list.getChildAt(rows(list).indexOf(name));
    }

    /** Long-presses the row and picks the context menu item, as the list and the menu dialog do. */
    static void menu(ExpandableListView list, String name, int item) {
        // showContextMenuForChild opens the menu as a long press would; Robolectric exposes it as
        // the latest alert dialog, whose items are matched by their text.
        assertTrue(list.showContextMenuForChild(row(list, name)));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String title = list.getContext().getString(item);
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        AppHost.idle();
    }

    static void rename(ExpandableListView list, String name, String newName) {
        menu(list, name, R.string.contextmenu_rename);
        ViewGroup row = (ViewGroup) row(list, name);
        // The rename field is taken as the last child of the row.
        EditText field = (EditText) row.getChildAt(row.getChildCount() - 1);
        field.setText(newName);
        // IME_ACTION_DONE submits the new name as the keyboard's done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static void delete(ExpandableListView list, String name, int button) {
        menu(list, name, R.string.contextmenu_delete);
        // The dialog button decides: BUTTON_NEGATIVE keeps the site, BUTTON_POSITIVE deletes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppHost.idle();
    }

    @Test
    public void choosingALocationStartsItsSessionAndItsStartScreen() throws Exception {
        ExpandableListView list = locations("Annex").getSiteList();
        assertEquals(Arrays.asList("Test Tower", "Main building", "Annex"), rows(list));

        // Annex is the third row, flat position 2, under Test Tower and Main building.
        list.performItemClick(row(list, "Annex"), 2, 0);
        FloorListActivity floors = host.await(FloorListActivity.class);
        assertEquals("Test Tower > Annex", ((TextView) floors.findViewById(R.id.siteNameLabel)).getText().toString());
        assertEquals(2, AppHost.prefs().getSelectedLocate());
        assertEquals(5, MOPApplication.getSiteData().getAllowedFloors().size());
    }

    @Test
    public void removedCurrentLocationOpensTheSiteListOnTheNextStart() throws Exception {
        ExpandableListView list = locations("Annex", "Garage").getSiteList();
        list.performItemClick(row(list, "Annex"), 2, 0);
        host.await(FloorListActivity.class);
        // Writes the unchanged site data, which has only Main building, into the file the running
        // server reads, so the location selected before the restart no longer exists.
        Files.write(host.siteFile, AppHost.site().toString().getBytes("UTF-8"));

        host.restart();
        // With the selected location gone, the restart ends on the site list, showing one row;
        // choosing it selects location 1.
        MultiSiteActivity screen = (MultiSiteActivity) host.settle();
        list = screen.getSiteList();
        assertEquals(Arrays.asList("Test Tower"), rows(list));
        list.performItemClick(row(list, "Test Tower"), 0, 0);
        FloorListActivity floors = host.await(FloorListActivity.class);
        assertEquals("Test Tower > Main building", ((TextView) floors.findViewById(R.id.siteNameLabel)).getText().toString());
        assertEquals(1, AppHost.prefs().getSelectedLocate());
    }

    @Test
    public void renamesAreStoredUnlessEmptyOrAnExistingSiteName() throws Exception {
        ExpandableListView list = locations("Annex").getSiteList();
        // Annex becomes Lobby and Test Tower becomes Home; HOME is refused because it matches the
        // site name Home apart from case, and the empty name is refused, so Home stays.
        rename(list, "Annex", "Lobby");
        rename(list, "Test Tower", "Home");
        rename(list, "Lobby", "HOME");
        rename(list, "Home", "");
        assertEquals(Arrays.asList("Home", "Main building", "Lobby"), rows(list));

        // A new SiteManager reads the stored data back, so the renames must have reached storage
        // and not only the list.
        Site stored = new SiteManager(AppHost.app()).getSites().get(0);
        assertEquals("Home", stored.getSiteName());
        assertEquals("Lobby", stored.getLocations().get(1).getName());
    }

    @Test
    public void deletingAfterConfirmingRemovesTheSiteAndTheLastOpensRegistration() throws Exception {
        MultiSiteActivity screen = twoSites(host, host.registered(AppHost.site(), FloorListActivity.class), "Second");
        ExpandableListView list = screen.getSiteList();
        assertEquals(Arrays.asList("Test Tower", "Second"), rows(list));
        int first = MOPApplication.getSiteData().getSites().get(0).getSiteId();
        // Choosing Second makes it the selected site before Test Tower is deleted.
        list.performItemClick(row(list, "Second"), 1, 0);
        screen = siteList(host, host.await(FloorListActivity.class));
        list = screen.getSiteList();
        int second = AppHost.prefs().getSelectedSite();

        // Cancelling keeps both sites; confirming removes Test Tower with its location and floors,
        // while Second stays selected.
        delete(list, "Test Tower", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, MOPApplication.getSiteData().getSiteCount());
        delete(list, "Test Tower", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Second"), rows(list));
        assertEquals(second, AppHost.prefs().getSelectedSite());
        DatabaseHandler db = MOPApplication.getInstance().getDatabaseHelper();
        assertEquals(1, db.getSiteDao().countOf());
        assertEquals(1, db.getLocationDao().countOf());
        assertEquals(0, db.getFloorDao().queryForEq("mSiteId", first).size());

        // Deleting the last site opens registration, finishes the site list, leaves no sites,
        // locations or floors, and resets the selected site to -1.
        delete(list, "Second", DialogInterface.BUTTON_POSITIVE);
        host.await(RegisterActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(0, db.getSiteDao().countOf() + db.getLocationDao().countOf() + db.getFloorDao().countOf());
        assertEquals(-1, AppHost.prefs().getSelectedSite());
    }
}
