/*
 * Robolectric tests that start the error screen with a code in its ERROR_NOTE_ID extra, dismiss it
 * with Back, and check its message and what the app opens next. The AppHost rule runs the looper
 * and keeps the task. Dismissing code 701 leads by the stored sites: with none, registration shows
 * again; with one, nothing new opens; after twoSites, the site list shows, and registration and
 * the site list both come with FLAG_ACTIVITY_CLEAR_TASK.
 */
package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error screen's messages and its dismissal. */
@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {
    @Rule
    public final AppHost host = new AppHost();

    /** Opens the error screen for the code as the app does, then dismisses it with Back. */
    ErrorActivity dismissed(int code) {
        // Settling first puts the screens the app has already started on the task, so the error
        // screen is the one on top.
        host.settle();
        // Started through the host rather than the app, so the screen goes straight into screens
        // and the task.
        ErrorActivity error = (ErrorActivity) host.start(new Intent(AppHost.app(), ErrorActivity.class).putExtra("ERROR_NOTE_ID", code));
        AppHost.back(error);
        assertTrue(error.isFinishing());
        return error;
    }

    static String message(Activity error) {
        return ((TextView) error.findViewById(R.id.errorText)).getText().toString();
    }

    @Test
    public void eachCodeShowsItsMessageAndBackCloses() {
        host.launch();
        // Pairs of an error code and the string resource its message must show.
        int[][] codes = {{1055, R.string.ERROR_STRING_1007}, {1065, R.string.ERROR_STRING_FIRE},
                {2010, R.string.NO_FLOORS_DEFINED}, {4242, R.string.ERROR_STRING_COMM}};
        for (int[] code : codes) {
            ErrorActivity error = dismissed(code[0]);
            assertEquals(error.getString(code[1]), message(error));
            // settle gives the last screen ever started, so getting the error screen back means
            // dismissing started nothing.
            assertEquals(error, host.settle());
        }
    }

    @Test
    public void dismissing701OpensRegistrationOrTheSiteListByTheStoredSites() throws Exception {
        RegisterActivity registration = host.registration();
        assertEquals(registration.getString(R.string.ERROR_STRING_701), message(dismissed(701)));
        registration = host.await(RegisterActivity.class);
        // The mask tests only the clear-task bit, whatever other flags the intent holds.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, registration.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        AppHost.register(registration, host.server(), "123456789");
        FloorListActivity floors = host.await(FloorListActivity.class);
        ErrorActivity error = dismissed(701);
        // With one site stored, dismissing 701 starts no screen.
        assertEquals(error, host.settle());

        SitesTest.twoSites(host, floors, "Second");
        dismissed(701);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, host.await(MultiSiteActivity.class).getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
