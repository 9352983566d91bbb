/*
 * Two tests restart the app through AppHost.restart, which stops polling, releases the database
 * helper and runs Application.onCreate again, then check what the site data reads back. The first
 * makes a destination call P to 3 and expects the site, its token, floors, lifts, recent call,
 * call types and API schemas. The second writes a version 2 database by hand and expects it to
 * yield no site and registration to be asked for.
 */
package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the app stores survives a restart; version 2 databases are upgraded. */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void siteFloorsLiftsFavoritesAndSchemasAreReadBackAfterARestart() throws Exception {
        GuidanceActivity guidance = host.pick(host.registered(AppHost.site(), FloorListActivity.class), 4, 1);
        AppHost.call(guidance);
        // Kept from before the restart so the stored token can be compared.
        String token = MOPApplication.getSiteData().getServerToken();

        host.restart();
        SiteManager sites = MOPApplication.getSiteData();
        assertEquals(1, sites.getSiteCount());
        assertEquals("Test Tower", sites.getSiteName());
        assertEquals(token, sites.getServerToken());
        // The five floors, P to 4, of the unchanged site file.
        assertEquals(5, sites.getAllowedFloors().size());
        assertEquals("B", sites.getLiftNameWithIndex(2, 1, 1));
        // The recent call P to 3 keeps 3 as its top floor.
        assertEquals(3, sites.getFavoritePair(0).getTopFavorite());
        assertEquals(2, sites.getCallTypes().size());
        assertTrue(sites.hasCommonApiVersion("2.0") && sites.hasMopApiVersion("2.0"));
        assertTrue(sites.getMopApiSchema("2.0").contains("destination_call"));
        // After the restart the app opens the floor list for the stored site.
        host.await(FloorListActivity.class);
    }

    @Test
    public void aVersion2DatabaseIsRecreatedAndRegistrationAskedFor() {
        // Stopping first releases the app's helper before its database file is deleted.
        AppHost.stop();
        AppHost.app().deleteDatabase("mopSite.db");
        SQLiteDatabase old = AppHost.app().openOrCreateDatabase("mopSite.db", 0, null);
        old.execSQL("CREATE TABLE site (Id INTEGER PRIMARY KEY, mSiteName TEXT)");
        old.execSQL("INSERT INTO site (mSiteName) VALUES ('Old site')");
        // Sets the database's user version, which the app's helper reads on opening.
        old.setVersion(2);
        old.close();
        // With the terms accepted, the launch goes on to registration.
        AppHost.prefs().setTermsAccepted(true);

        host.restart();
        // The old site row is not carried over.
        assertEquals(0, MOPApplication.getSiteData().getSiteCount());
        host.await(RegisterActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppHost.app().getString(R.string.remotecall_registration_needed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
