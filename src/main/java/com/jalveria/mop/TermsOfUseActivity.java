/*
 * Shows the terms text read from the terms.txt asset. When started with a "showDialog" extra it
 * uses the Holo light theme and shows agree and dismiss buttons; agreeing stores acceptance in
 * MopPreferences and moves on to WelcomeActivity. Pausing schedules the application's startup
 * timer and resuming cancels it.
 */
package com.jalveria.mop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TermsOfUseActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent startingIntent = getIntent();
        boolean showAgree = startingIntent.hasExtra("showDialog");

        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        if (showAgree) {
            super.setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);

        if (showAgree) {
            View bAgree = findViewById(R.id.button_Agree);
            bAgree.setVisibility(View.VISIBLE);
            View bDismiss = findViewById(R.id.button_Dismiss);
            bDismiss.setVisibility(View.VISIBLE);
        }
            TextView terms = (TextView) findViewById(R.id.termsOfUse);
            // Read the file from assets
        try (InputStream termsStream = getAssets().open("terms.txt");
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(termsStream))) {
            StringBuilder out = new StringBuilder();
            String line;
            // readLine strips line endings, so each line gets a "\n" back. If the asset cannot be
            // read, the view keeps its layout text.
            while ((line = reader.readLine()) != null) {
                out.append(line);
                out.append("\n");
            }
            terms.setText(out);
        } catch (IOException e) {
        }
    }

    protected void onPause() {
        super.onPause();
        MOPApplication mopApp = (MOPApplication) getApplication();
        mopApp.scheduleStartupTimer();
    }

    // Cancel any pending startup timer
    protected void onResume() {
        super.onResume();
        MOPApplication mopApp = (MOPApplication) getApplication();
        mopApp.cancelStartupTimer();
    }

    public void termsAgreeClick(View v) {
        AppHelper.playNotificationSound(R.raw.click, v.getContext());
        MopPreferences prefs = new MopPreferences(getApplication());
        prefs.setTermsAccepted(true);

        Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
        startActivity(welcomeIntent);
        finish();
    }

    /**
     * Closes the screen without recording acceptance.
     */
    public void termsDismissClick(View v) {
        AppHelper.playNotificationSound(R.raw.click, v.getContext());
        finish();
    }
}
