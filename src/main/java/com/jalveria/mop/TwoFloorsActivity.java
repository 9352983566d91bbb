/*
 * Shows a chooser between two floors on a dumbbell view and starts guidance for the pair the user
 * picks. The top button is labelled with floors[1] and the bottom with floors[0]. Presses change
 * which button is filled through the listener callbacks. A release over a button runs an exit
 * animation, then converts the button positions into list indices and launches GuidanceActivity.
 * The header, settings button and menu open other screens. A local "floorAccess" broadcast
 * refreshes the shared floors list and closes the screen when fewer than two floors remain.
 */
package com.jalveria.mop;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * Acts as the dumbbell's listener. Only the state, highlight and focus callbacks change the view;
 * the other callbacks are empty.
 */
public class TwoFloorsActivity extends Activity implements DumbbellListener {

    private UIKoneDumbbell dumbbell;
    private RelativeLayout toHeader;
    private ImageButton settingsButton;
    private UIKoneLabel siteLabel;

    /**
     * Dumbbell positions, 0 for bottom and 1 for top. They are set when the exit animation ends,
     * then rewritten in place into floor-list indices by openGuidance.
     */
    private int fromIndex;
    private int toIndex;
    private int screenHeight;
    private MopPreferences settings;

    /**
     * Replaced whenever a floorAccess broadcast arrives. onCreate reads entries 0 and 1 for the
     * labels, and openGuidance reads the entries picked by the converted indices.
     */
    private List<Floor> floors = null;

    private final View.OnClickListener toHeaderClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            final Intent intent = new Intent(TwoFloorsActivity.this, MultiSiteActivity.class);
            TwoFloorsActivity.this.startActivity(intent);
        }
    };

    private final BroadcastReceiver floorAccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // The list is fetched again rather than edited, so a later openGuidance sees the
            // refreshed floors. With fewer than two floors no pair can be offered, so the screen
            // closes.
            floors = MOPApplication.getSiteData().getAllowedFloors();

            if (floors.size() < 2) {
                TwoFloorsActivity.this.finish();
            }
        }
    };

    /**
     * bottomPressed is true when the finger is on the bottom button, so that button is the one
     * filled. Setting the video after the mode still shows both, since invalidate only schedules
     * the redraw.
     */
    @Override
    public void onDumbbellStateChanged(final UIKoneDumbbell dumbbell, final boolean bottomPressed) {
        if (bottomPressed) {
            dumbbell.setInvertedMode(UIKoneDumbbell.DOWNPRESSED);
        } else {
            dumbbell.setInvertedMode(UIKoneDumbbell.UPPRESSED);
        }
        dumbbell.setInvertedVideo(true);
    }

    @Override
    public void onIndexChanged(final int code) { }

    @Override
    public void onDumbbellHighlighted(final UIKoneDumbbell dumbbell, final boolean highlighted) {
        // Called when the finger moves off the view. Clearing the video before the mode means the
        // redraw scheduled by setInvertedMode shows both buttons outlined again; the highlighted
        // flag is ignored.
        dumbbell.setInvertedVideo(false);
        dumbbell.setInvertedMode(UIKoneDumbbell.NONE);
    }

    @Override
    public void onDumbbellSelected(final UIKoneDumbbell dumbbell) {
    }

    @Override
    public void onDumbbellFocused(final UIKoneDumbbell dumbbell, final boolean bottomReleased) {
        // Touch is switched off so a second release cannot start another exit animation and
        // guidance launch. bottomReleased is true when the bottom button was released.
        dumbbell.setInvertedVideo(true);
        dumbbell.setClickable(false);
        if (bottomReleased) {
            dumbbell.setInvertedMode(UIKoneDumbbell.DOWNPRESSED);
        } else {
            dumbbell.setInvertedMode(UIKoneDumbbell.UPPRESSED);
        }
        // animateOut sets mode 0 straight away, so with inverted video on, both buttons are drawn
        // filled with dark labels during the exit.
        animateOut(bottomReleased);
    }

    @Override
    public void onDumbbellReleased(final UIKoneDumbbell dumbbell) {
    }

    /**
     * The header and settings button fade over 1 s. The dumbbell calls all share one
     * ViewPropertyAnimator, so the drop, both scales and the listener belong to one group. That
     * group runs for 500 ms after a 1 s delay. Example: screenHeight 1920 gives a 576 px drop and
     * a shrink to 75%.
     */
    void animateOut(final boolean bottomReleased) {
        dumbbell.setInvertedMode(0);
        toHeader.animate().setDuration(1000).alpha(0);
        settingsButton.animate().setDuration(1000).alpha(0);
        dumbbell.animate().translationY(screenHeight * 0.30f).setDuration(500).setStartDelay(1000);
        dumbbell.animate().scaleX(0.75f);
        dumbbell.animate().scaleY(0.75f);
        dumbbell.animate().setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // A bottom release maps to from 0 / to 1 and a top release to from 1 / to 0. These
                // are button positions, not list indices yet.
                if (bottomReleased) {
                    fromIndex = 0;
                    toIndex = 1;
                } else {
                    fromIndex = 1;
                    toIndex = 0;
                }
                openGuidance();

            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationStart(final Animator animation) {
            }
        });

    }

    private void openGuidance() {
        AnalyticsTracker.trackCallType("twofloor");
        // Dumbbell positions are reversed relative to the floor list.
        fromIndex = floors.size() - 1 - fromIndex;
        toIndex = floors.size() - 1 - toIndex;

        final Intent intent = new Intent(TwoFloorsActivity.this, GuidanceActivity.class);
        // Guidance receives each floor's mIndex and mMark, not its list position.
        intent.putExtra("FROM", floors.get(fromIndex).mIndex);
        intent.putExtra("TO", floors.get(toIndex).mIndex);
        intent.putExtra("FROMMARK", floors.get(fromIndex).mMark);
        intent.putExtra("TOMARK", floors.get(toIndex).mMark);

        startActivity(intent);
        // Finishing removes this chooser from the back stack, so going back from guidance does not
        // return here.
        finish();
    }

    void openSettings() {
        final Intent intent = new Intent(TwoFloorsActivity.this, SettingsActivity.class);
        // STARTED=1 is passed along to SettingsActivity, and this screen finishes so it is not
        // left on the back stack.
        intent.putExtra("STARTED", 1);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Zero animations replace the default window transition when this screen opens.
        overridePendingTransition(0, 0);
        settings = new MopPreferences(getApplication());

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_two_floors);
        final Point size = new Point();
        // Full display height in pixels, kept for the drop distance in animateOut.
        this.getWindowManager().getDefaultDisplay().getSize(size);
        screenHeight = size.y;
        floors = MOPApplication.getSiteData().getAllowedFloors();

        // Registered here and unregistered in onDestroy, so floor updates arrive for the whole
        // life of the activity, including while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(floorAccessReceiver, new IntentFilter("floorAccess"));

        toHeader = (RelativeLayout) findViewById(R.id.twoFloorHeaderTo);
        toHeader.setOnClickListener(toHeaderClickListener);

        settingsButton = (ImageButton) findViewById(R.id.settingsButton);
        settingsButton.setSoundEffectsEnabled(false);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AppHelper.playNotificationSound(R.raw.click, view.getContext());
                openSettings();
            }
        });

        dumbbell = (UIKoneDumbbell) findViewById(R.id.twoFloorDumbbelSelection);
        dumbbell.setClickable(true);
        dumbbell.setInvertedVideo(false);
        dumbbell.setActive(true);
        // Top shows floors[1] and bottom shows floors[0], matching the reversed mapping in
        // openGuidance.
        dumbbell.setLabels(floors.get(1).mMark, floors.get(0).mMark);
        dumbbell.setDumbbellListener(this);
        boolean circleShape = true;

        // The list UI type uses rounded square buttons instead of circles
        if(settings.getUitype() == MopPreferences.UI_LIST){
            circleShape = false;
        }
        dumbbell.setCircleShape(circleShape);

        siteLabel = (UIKoneLabel) findViewById(R.id.siteNameLabel2);
        siteLabel.setText(MOPApplication.getSiteData().getSiteName() + " > " + MOPApplication.getSiteData().getLocationName());

        // Registered on create and again on every resume; how repeat registrations are handled is
        // up to MOPApplication.
        MOPApplication.getInstance().registerConnectivityReceiver();

        AnalyticsTracker.trackCurrentPage("TwoFloor View");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_settings, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
      switch(item.getItemId()){
      
           case R.id.menu_settings:
               openSettings();
               return true;
           
           default : return super.onOptionsItemSelected(item);
      }
   }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(floorAccessReceiver);
    }

    @Override
    public void onPause() {
        // The startup timer is scheduled on every pause and cancelled on every resume, so it is
        // pending only while this screen is not in front.
        super.onPause();
        ((MOPApplication) getApplication()).scheduleStartupTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Site and location names are read again on each resume, so changes made elsewhere show
        // when the user returns.
        siteLabel.setText(MOPApplication.getSiteData().getSiteName() + " > " + MOPApplication.getSiteData().getLocationName());
        MOPApplication.getInstance().registerConnectivityReceiver();
        ((MOPApplication) getApplication()).cancelStartupTimer();
        AnalyticsTracker.trackCurrentPage("TwoFloor View");
    }
}
