/*
 * Runs the floor-selection screen: a UIKoneSlider reports its state through onResult, and this
 * activity moves the from/to headers and shows or hides the favorites overlay. When the slider
 * reaches ANIMATE, the chosen slider positions are turned into floor indexes and GuidanceActivity
 * starts. Favorites take a second path: scheduleNavigation waits one second, animateToGuidance
 * slides the selection away, and startGuidanceForFavorite launches guidance for the pair's two
 * floors. A halo hint repeats on handler every 6 s while idle, and a 2 s background countdown, via
 * timeoutHandler, animates the knobs after a destination is chosen.
 */
package com.jalveria.mop;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

public class SliderActivity extends Activity implements
        SelectionListener, PositionListener, IntCallback {
    /**
     * Ordered as returned by getAllowedFloors; the slider counts positions the other way, so
     * slider index i maps to list index size-1-i (see getFloorMark and startGuidance).
     * floorsReceiver reloads it.
     */
    private List<Floor> floors = null;
    /**
     * Slider positions from selectFromTo; startGuidance overwrites both with the inverted list
     * index just before use.
     */
    private int fromIndex;
    private int toIndex;
    /**
     * Non-null only while a 2 s countdown runs; set back to null when the countdown fires or is
     * cancelled.
     */
    private Thread timerThread = null;
    private ImageView haloView;
    /**
     * Gates haloRunnable and the rescheduling in animateHalo, so clearing it stops the loop at its
     * next step even if a run is already queued.
     */
    private boolean haloEnabled = true;
    private FavoriteOverlay favoriteOverlay;
    private RelativeLayout headerFrom, headerTo;
    /**
     * Last slider state seen by onResult, touch and release events excluded; onKeyDown uses it to
     * decide how far one back press goes.
     */
    private int sliderState = UIKoneSlider.DISPLAYING;
    private UIKoneLabel siteNameLabel;
    private UIKoneLabel siteNameLabelAlt;
    private MopPreferences preferences;
    private ImageButton settingsButton;
    private int screenWidth, screenHeight;
    private float density;
    private RelativeLayout favoriteSelectionLayout;
    private UIKoneDumbbell favoriteSelectionDumbbell;
    private UIKoneSlider slider;
    private ImageView titleBar;
    private RelativeLayout sliderContainer;
    private ImageView arrowView;
    /**
     * pendingIndex and reversed hold the arguments of the latest scheduleNavigation call until
     * pendingNavigation reads them.
     */
    private int pendingIndex;
    private boolean reversed;
    /**
     * callbackHandler carries only the delayed favorite navigation; handler, created in onCreate,
     * carries the halo runnable, so removing one never cancels the other.
     */
    private final Handler callbackHandler = new Handler();
    private Handler handler;
    private final Runnable pendingNavigation = new Runnable()
    {
        public void run()
        {
            animateToGuidance(SliderActivity.this.reversed, SliderActivity.this.pendingIndex);
        }
    };

    /**
     * Fades the slider container and settings button to 30% opacity, or back to full, over 500 ms;
     * onSelectionChanged calls it for states 2 (dim) and 0 (undim).
     */
    private void setDimmed(boolean dimmed) {
        if (dimmed) {
            this.sliderContainer.animate().setDuration(500);
            this.sliderContainer.animate().alpha(0.3f);
        } else {
            this.sliderContainer.animate().setDuration(500);
            this.sliderContainer.animate().alpha(1f);
        }
        this.settingsButton.animate().setDuration(500);
        this.settingsButton.animate().alpha(dimmed ? 0.3f : 1f);
    }

    /**
     * Does nothing unless more than three floors are allowed, so with three or fewer the overlay
     * keeps its current visibility. Without a favorite pair 0 whose two floors both resolve, the
     * overlay is collapsed and no callout is built.
     */
    private void updateFavoritesView() {
        if(this.floors.size() > 3) {
            this.favoriteOverlay.setVisibility(View.VISIBLE);

            if(!hasValidFavorite()) {
                this.favoriteOverlay.collapse();
                return;
            }

            // Launch the recent call callout once
            if(MOPApplication.getSiteData().consumeFavoriteSlot0Empty() && !this.preferences.isRecentCallHelp()) {
                this.preferences.setRecentCallHelp(true);
                UIKoneDumbbell recentCall = (UIKoneDumbbell) findViewById(R.id.recentCall);
                new CalloutView(this, 2, getApplicationContext(), this.slider, recentCall, getString(R.string.recent_call_callout_header), getString(R.string.recentcall_call_callout_text));
            }
        }
    }


    /**
     * Tapping the from header switches to MultiSiteActivity and closes this screen; onResult
     * removes this listener once a from floor is chosen and onKeyDown puts it back.
     */
    private final View.OnClickListener fromHeaderClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AppHelper.playNotificationSound(R.raw.click, getApplicationContext());
            Intent multiSiteIntent = new Intent(SliderActivity.this, MultiSiteActivity.class);
            startActivity(multiSiteIntent);
            SliderActivity.this.finish();
        }
    };

    /**
     * One halo sweep: it fades in, is placed horizontally centred at 10% of the screen height and
     * moves down to 80% over 1 s, then animateHalo brings it back. Example: on a 1080×1920 screen
     * with a 100 px halo it starts at x = 540-50 = 490, y = 192 and travels to y = 1536.
     */
    private final Runnable haloRunnable = new Runnable() {
        public void run() {
            if(!haloEnabled) return;
            SliderActivity.this.haloView.setVisibility(View.VISIBLE);
            SliderActivity.this.haloView.animate().alpha(1.0f);
            final int endAnimationY = (int) (SliderActivity.this.screenHeight*0.8f);
            final int startingY = (int) (SliderActivity.this.screenHeight*0.1f);
            final int startingX = (int) (SliderActivity.this.screenWidth*0.5f)-(SliderActivity.this.haloView.getWidth()/2);
            SliderActivity.this.haloView.setTranslationY(startingY);
            SliderActivity.this.haloView.setTranslationX(startingX);
            SliderActivity.this.haloView.animate().translationY(endAnimationY);
            SliderActivity.this.haloView.animate().setDuration(1000);
            SliderActivity.this.haloView.animate().setListener(new Animator.AnimatorListener() {
				public void onAnimationStart(Animator animation) {}
				public void onAnimationRepeat(Animator animation) {}
				public void onAnimationCancel(Animator animation) {}
				public void onAnimationEnd(Animator animation) {
                    animateHalo(startingY);
				}
			});
        }
    };

    /**
     * Created on the main thread, so handleMessage runs there and may touch views. Clearing
     * timerThread first lets the next restartTimer start a fresh countdown.
     */
    private final Handler timeoutHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		timerThread = null;

            AnalyticsTracker.trackCallType("slider");

            // Runs once per completed countdown: the to header fades out over 500 ms, the overlay
            // hides and the slider animates its knobs.
            headerTo.animate().setDuration(500).alpha(0.0f);
            favoriteOverlay.setVisibility(View.INVISIBLE);
            slider.animateKnobs();
    	}
    };

    /**
     * Starts a 2 s countdown, or cancels a running one and starts over, so the knobs animate only
     * 2 s after the last selectFromTo call. The thread sleeps off the main thread and hands the
     * timeout to timeoutHandler as message 10.
     */
    private void restartTimer() {
        if(timerThread==null) {
        	timerThread = new Thread() {
        		@Override
                public void run() {
        			try {
        				Thread.sleep(2000);
        				// Catches an interrupt that arrives after sleep has already returned,
        				// which the catch block would miss; interrupted() also clears the flag.
        				if(!Thread.interrupted()) {
                            Message msg = timeoutHandler.obtainMessage();
                            msg.what = 10;
                            timeoutHandler.sendMessage(msg);

        				}
        			} catch(InterruptedException e) {}
        		}
        	};
        	timerThread.start();
        } else {
        	timerThread.interrupt();
        	timerThread = null;
            // Drops a message the old thread may already have sent, so a cancelled countdown
            // cannot still fire.
            timeoutHandler.removeMessages(10);
            // timerThread is now null, so this call takes the first branch and starts exactly one
            // new thread.
            restartTimer();
        }
    }

    /**
     * Reverse of the FROM_FLOOR_SELECTED transition: the from header slides back in from 150 dp
     * to the left while the to header moves 150 dp right and fades out, over 700 ms.
     */
    private void animateHeadersSwap() {
        this.headerFrom.setTranslationX(-150.0f*this.density);
        this.headerTo.setTranslationX(0.0f);
        this.headerFrom.animate().translationXBy(150.0f*this.density).alpha(1.0f).setDuration(700);
        this.headerTo.animate().translationXBy(150.0f*this.density).alpha(0.0f).setDuration(700);
    }

    /**
     * True only when favorite pair 0 exists and both its top and bottom floor indexes resolve to
     * Floor objects.
     */
    private boolean hasValidFavorite() {
        SiteManager siteData = MOPApplication.getSiteData();
        Favorite f = siteData.getFavoritePair(0);
        if (f != null) {
            Floor top = MOPApplication.getSiteData().getFloorWithIndex(f.getTopFavorite());
            Floor bottom = MOPApplication.getSiteData().getFloorWithIndex(f.getBottomFavorite());
            return (top != null && bottom != null);
        }
        return false;
    }

    /**
     * Handles the local "floorAccess" broadcast: reloads the allowed floors and, with more than
     * two, refreshes favorites and makes the slider redraw; with two or fewer the screen closes.
     */
    private final BroadcastReceiver floorsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            floors = MOPApplication.getSiteData().getAllowedFloors();
            if (floors.size() > 2) {
                FavoriteOverlay favoriteOverlay = (FavoriteOverlay) findViewById(R.id.favorites);
                favoriteOverlay.refreshFavorites();
                slider.setFloorsChanged(true);
                slider.invalidate();
            } else {
                finish();
            }
        }
    };

    /**
     * Converts the slider positions to list indexes in place, then passes each floor's mIndex and
     * mMark. Example: with 5 floors, slider positions 0 and 3 become list indexes 4 and 1. A
     * second call would invert them back; its only caller is the ANIMATE result, and it finishes
     * the activity.
     */
    private void startGuidance() {
        fromIndex = floors.size() - 1 - fromIndex;
        toIndex = floors.size() - 1 - toIndex;

        Intent guidanceIntent = new Intent(this, GuidanceActivity.class);
        guidanceIntent.putExtra("FROM", floors.get(fromIndex).mIndex);
        guidanceIntent.putExtra("TO", floors.get(toIndex).mIndex);
        guidanceIntent.putExtra("FROMMARK", floors.get(fromIndex).mMark);
        guidanceIntent.putExtra("TOMARK", floors.get(toIndex).mMark);
        startActivity(guidanceIntent);
        finish();
    }


    /**
     * Debounces favorite navigation: each call replaces any pending run, so animateToGuidance
     * starts 1 s after the last call, with that call's arguments.
     */
    public void scheduleNavigation(boolean reversed, int favoriteIndex)
    {
        this.pendingIndex = favoriteIndex;
        this.reversed = reversed;

        this.callbackHandler.removeCallbacks(this.pendingNavigation);
        this.callbackHandler.postDelayed(this.pendingNavigation, 1000L);
    }


    // Public interface for slider elements

    public FavoriteOverlay getFavoriteOverlay() {
        return this.favoriteOverlay;
    }

    /**
     * Returns 0 until onCreate has loaded floors.
     */
    public int getFloorCount() {
        if(floors == null) {
            return 0;
        } else {
            return floors.size();
        }
    }

    /**
     * Clamps index into 0..size-1, then maps slider order to list order. Example: with 4 floors,
     * index 6 clamps to 3 and reads floors.get(0); index -1 clamps to 0 and reads floors.get(3).
     * Returns an empty string while floors is null.
     */
    public String getFloorMark(int index) {
        if(floors == null) {
            return "";
        }
        if(index > floors.size()-1) {
            index = floors.size()-1;
        }
        if(index < 0) {
            index = 0;
        }

        // Invert indexing
        index = floors.size() - 1 - index;

        return floors.get(index).mMark;
    }

    /**
     * Shared by the settings button and the options menu; this activity finishes after starting
     * SettingsActivity.
     */
    void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("STARTED", 1);
        startActivity(intent);
        finish();
    }

    /**
     * startAtTopFloor makes the trip run from the top floor to the bottom floor, otherwise bottom
     * to top. With no favorite at favoriteIndex, or one whose floors are not known, nothing happens
     * and the activity stays open.
     */
    void startGuidanceForFavorite(boolean startAtTopFloor, int favoriteIndex) {
        final Favorite f = MOPApplication.getSiteData().getFavoritePair(favoriteIndex);
        if (f != null) {
            Floor top = MOPApplication.getSiteData().getFloorWithIndex(f.getTopFavorite());
            Floor bottom = MOPApplication.getSiteData().getFloorWithIndex(f.getBottomFavorite());
            if (top == null || bottom == null) return;

            Intent guidanceIntent = new Intent(SliderActivity.this, GuidanceActivity.class);
            if(startAtTopFloor) {
                guidanceIntent.putExtra("FROM", top.mIndex);
                guidanceIntent.putExtra("TO", bottom.mIndex);
                guidanceIntent.putExtra("FROMMARK", top.mMark);
                guidanceIntent.putExtra("TOMARK", bottom.mMark);
            } else {
                guidanceIntent.putExtra("FROM", bottom.mIndex);
                guidanceIntent.putExtra("TO", top.mIndex);
                guidanceIntent.putExtra("FROMMARK", bottom.mMark);
                guidanceIntent.putExtra("TOMARK", top.mMark);
            }
            startActivity(guidanceIntent);
            finish();
        }
    }

    /**
     * Stores slider positions, not list indexes, and restarts the 2 s knob countdown on every
     * change.
     */
    public void selectFromTo(int from, int to) {
        fromIndex = from;
        toIndex = to;
        restartTimer();
    }

    /**
     * inverted selects DOWNPRESSED, otherwise UPPRESSED; animateToGuidance sets mode 0.
     */
    public void showFavoriteSelection(boolean inverted, int favoriteIndex)
    {
        // The selection layout is shown even when the pair is missing; only the labels, mode and
        // arrow depend on it.
        this.favoriteSelectionLayout.setVisibility(View.VISIBLE);
        Favorite f = MOPApplication.getSiteData().getFavoritePair(favoriteIndex);
        if (f != null) {
            Floor top = MOPApplication.getSiteData().getFloorWithIndex(f.getTopFavorite());
            Floor bottom = MOPApplication.getSiteData().getFloorWithIndex(f.getBottomFavorite());
            this.favoriteSelectionDumbbell.setLabels(top.mMark, bottom.mMark);
            this.favoriteSelectionDumbbell.setInvertedMode(inverted?UIKoneDumbbell.DOWNPRESSED:UIKoneDumbbell.UPPRESSED);
            // Cancelling first lets a new direction replace a half-finished flip.
            this.arrowView.animate().cancel();
            rotateArrow(inverted);
        }
    }

    // Slider listener interfaces

    @Override
    public void onResult(int result)
    {
        // SLIDER_TOUCHED, SELECTING_TO and SLIDER_RELEASED only steer the halo and return early;
        // SLIDER_TOUCHED and SLIDER_RELEASED leave sliderState unchanged. The halo is never
        // restarted while the favorites overlay is open.
        if(result == UIKoneSlider.SLIDER_TOUCHED) {
            if(favoriteOverlay.isOpen()) return;
            this.haloEnabled = false;
            this.handler.removeCallbacks(this.haloRunnable);
            return;
        }
        if(result == UIKoneSlider.SELECTING_TO) {
            this.sliderState = result;
            favoriteOverlay.setVisibility(View.INVISIBLE);
            if(favoriteOverlay.isOpen()) return;
            haloEnabled = true;
            handler.removeCallbacks(haloRunnable);
            handler.postDelayed(haloRunnable, 6000);
            return;
        }
        if(result == UIKoneSlider.SLIDER_RELEASED) {
            handler.removeCallbacks(haloRunnable);
            if(favoriteOverlay.isOpen()) return;
            this.haloEnabled = true;
            this.handler.postDelayed(haloRunnable, 6000);
            return;
        }
        // Every other result is recorded before branching, so onKeyDown sees it even when no
        // branch below handles it.
        this.sliderState = result;
        if(result == UIKoneSlider.START_OVER) {
            // headerFrom is forced to full opacity and shown, since FROM_FLOOR_SELECTED faded it
            // to zero.
            headerTo.setVisibility(View.INVISIBLE);
            this.animateHeadersSwap();
            headerFrom.setAlpha(1.0f);
            headerFrom.setVisibility(View.VISIBLE);
            updateFavoritesView();
        } else if(result == UIKoneSlider.SELECTING_FROM) {
            updateFavoritesView();
        } else if(result == UIKoneSlider.SELECTING_TO_OVER) {
            // Same cancellation as cancelTimer, so the countdown's knob animation does not run in
            // this state.
            if(timerThread != null) {
                timerThread.interrupt();
                timerThread = null;
                timeoutHandler.removeMessages(10);
            }
        } else if(result == UIKoneSlider.FROM_FLOOR_SELECTED) {
            // headerFrom moves 150 dp left while fading out and headerTo comes in from 150 dp
            // right while fading in, both over 700 ms; at density 2.0 each moves 300 px. Dropping
            // the listener stops the faded header from opening MultiSiteActivity.
            headerFrom.setOnClickListener(null);
            favoriteOverlay.setVisibility(View.INVISIBLE);
            headerFrom.animate().translationXBy(-150.0f*density).alpha(0.0f).setDuration(700);
            headerTo.setAlpha(0.0f);
            headerTo.setVisibility(View.VISIBLE);
            headerTo.setTranslationX(150.0f*density);
            headerTo.animate().translationXBy(-150.0f*density).alpha(1.0f).setDuration(700);
        } else if(result==UIKoneSlider.ANIMATE) {
            startGuidance();
        }

        // SELECTING_TO_OVER also stops the halo, after the countdown above has been cancelled.
        if(result==UIKoneSlider.SELECTING_TO_OVER) {
            this.haloEnabled = false;
            this.handler.removeCallbacks(this.haloRunnable);
        }
    }

    @Override
    public void onSelectionChanged(int state) {
        ImageView arrow;
        switch(state) {
            // 4 fades the selection layout and overlay to 30% opacity; 8 restores them.
            case 4:
                this.favoriteSelectionLayout.setAlpha(0.3f);
                this.favoriteOverlay.setAlpha(0.3f);
                break;
            case 8:
                this.favoriteSelectionLayout.setAlpha(1.0f);
                this.favoriteOverlay.setAlpha(1.0f);
                break;
            // 32 shows the dumbbell with a 40 dp up arrow (80 px at density 2.0); 16 swaps in a
            // 125 dp trashcan and hides the dumbbell.
            case 32:
                this.favoriteSelectionDumbbell.setVisibility(View.VISIBLE);
                arrow = (ImageView) findViewById(R.id.arrowFavoriteSelection);
                ViewGroup.LayoutParams params = arrow.getLayoutParams();
                params.width = (int)(40*this.density);
                params.height = (int)(40*this.density);
                arrow.setLayoutParams(params);
                arrow.setImageResource(R.drawable.arrow_up);
                break;
            case 16:
                arrow = (ImageView) findViewById(R.id.arrowFavoriteSelection);
                ViewGroup.LayoutParams params2 = arrow.getLayoutParams();
                params2.width = (int)(125*this.density);
                params2.height = (int)(125*this.density);
                arrow.setLayoutParams(params2);
                arrow.setImageResource(R.drawable.trashcan);
                findViewById(R.id.favoriteDumbbelSelection).setVisibility(View.INVISIBLE);
                break;
            // Undoes state 2: undims, hides the selection and restarts the halo in 6 s.
            case 0:
                setDimmed(false);
                this.favoriteSelectionLayout.setVisibility(View.INVISIBLE);
                this.haloEnabled = true;
                this.handler.postDelayed(this.haloRunnable, 6000);
                break;
            // No break: after hiding the selection and showing the slider and settings button,
            // execution continues into 2048 and sets the favorites_handle title bar.
            case 64:
                this.favoriteSelectionLayout.setVisibility(View.INVISIBLE);
                this.sliderContainer.setVisibility(View.VISIBLE);
                this.settingsButton.setVisibility(View.VISIBLE);
            case 2048:                
                this.titleBar.setBackgroundResource(R.drawable.favorites_handle);
                break;
            // Dims the screen and stops the halo, including a queued run.
            case 2:
                setDimmed(true);
                this.haloEnabled = false;
                this.handler.removeCallbacks(this.haloRunnable);
                break;
            // The inverse of 64: selection shown, slider and settings hidden.
            case 128:
                this.favoriteSelectionLayout.setVisibility(View.VISIBLE);
                this.sliderContainer.setVisibility(View.INVISIBLE);
                this.settingsButton.setVisibility(View.INVISIBLE);
                break;
            case 256:
                this.haloEnabled = false;
                this.handler.removeCallbacks(this.haloRunnable);
                break;
            // Restarts the halo unless the overlay is open; 256 above stops it.
            case 512:
                if(this.favoriteOverlay.isOpen()) return;
                this.haloEnabled = true;
                this.handler.postDelayed(this.haloRunnable, 6000);
                break;
            case 1024:
                this.titleBar.setBackgroundResource(R.drawable.favoriteline);
                break;
            case 4096:
                // Opens the favorite callout (id 8) only while the stored help flag is unset, then
                // sets it.
                if(!this.preferences.isFavoriteCallHelp()) {
                    this.preferences.setFavoriteCallHelp(true);
                    UIKoneDumbbell fav = (UIKoneDumbbell) findViewById(R.id.favorite1);
                    new CalloutView(this, 8, getApplicationContext(), this.slider, fav, getString(R.string.favorite_call_callout_header), getString(R.string.favorite_call_callout_text));
                }
                break;
        }
    }

    /**
     * Ids 2 and 8 are the ids given to the recent-call and favorite callouts built in this class;
     * each opens a follow-up callout, 4 or 16, anchored on the favorite1 dumbbell. Other ids are
     * ignored.
     */
    @Override
    public void onPositionSelected(int calloutId) {
        UIKoneDumbbell dumbbell;
        switch(calloutId) {
            case 2:
                dumbbell = (UIKoneDumbbell) findViewById(R.id.favorite1);
                new CalloutView(this, 4, getApplicationContext(), this.slider, dumbbell, getString(R.string.favorites_call_callout_header), getString(R.string.favorites_call_callout_text));
                break;
            case 8:
                dumbbell = (UIKoneDumbbell) findViewById(R.id.favorite1);
                new CalloutView(this, 16, getApplicationContext(), this.slider, dumbbell, getString(R.string.favorite_delete_call_callout_header), getString(R.string.favorite_delete_call_callout_text));
                break;
        }
    }

    // Activity overrides
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero resources turn off the enter/exit transition animations.
        this.overridePendingTransition(0, 0);

        this.preferences = new MopPreferences(getApplication());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_slider);

        // Get screen height and width
        Point point = new Point();
        // Screen size feeds the halo path and the favorite slide-out distance.
        getWindowManager().getDefaultDisplay().getSize(point);
        this.screenWidth = point.x;
        this.screenHeight = point.y;

        // Get floors from app.
        floors = MOPApplication.getSiteData().getAllowedFloors();

        final Resources res = getApplicationContext().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Density converts the dp offsets and arrow sizes used throughout to pixels.
        this.density = metrics.density;

        // Must exist before the first halo post below.
        this.handler = new Handler();

        this.titleBar = (ImageView) findViewById(R.id.titlebar);

        // Register to floors updated
        LocalBroadcastManager.getInstance(this).registerReceiver(floorsReceiver, new IntentFilter("floorAccess"));

        this.sliderContainer = (RelativeLayout) findViewById(R.id.sliderContainer);
        this.headerFrom = (RelativeLayout) findViewById(R.id.sliderHeaderFrom);
        this.headerTo = (RelativeLayout) findViewById(R.id.sliderHeaderTo);
        this.headerFrom.setOnClickListener(this.fromHeaderClickListener);
        this.headerFrom.setSoundEffectsEnabled(false);
        this.favoriteOverlay = (FavoriteOverlay) findViewById(R.id.favorites);
        this.favoriteOverlay.setSoundEffectsEnabled(false);
        // Favorites are loaded before updateFavoritesView checks pair 0; this activity is
        // registered as the overlay's favorite listener.
        this.favoriteOverlay.refreshFavorites();
        this.favoriteOverlay.setDumbbellsEnabled(true);
        this.favoriteOverlay.setFavoriteListener(this);
        // Set settings button listener
        this.settingsButton = (ImageButton) findViewById(R.id.settingsButton);
        this.settingsButton.setSoundEffectsEnabled(false);
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppHelper.playNotificationSound(R.raw.click, v.getContext());

                openSettings();
            }
        });

        UIKoneSlider slider = (UIKoneSlider) findViewById(R.id.slider);
        this.slider = slider;
        slider.setSliderListener(this);
        this.haloView = (ImageView) findViewById(R.id.haloAnimate);
        this.favoriteSelectionLayout = (RelativeLayout) findViewById(R.id.favoriteSelection);
        this.favoriteSelectionDumbbell = (UIKoneDumbbell) findViewById(R.id.favoriteDumbbelSelection);
        // setClickable(false) makes the selection dumbbell ignore taps.
        this.favoriteSelectionDumbbell.setClickable(false);
        this.favoriteSelectionDumbbell.setInvertedVideo(true);
        this.favoriteSelectionDumbbell.setActive(true);
        this.arrowView = (ImageView) findViewById(R.id.arrowFavoriteSelection);

        // Update favorite view
        updateFavoritesView();

        // Set halo if needed
        if(!this.favoriteOverlay.isOpen()) {
            // The first halo sweep starts 6 s after launch unless the favorites overlay is already
            // open.
            this.handler.postDelayed(haloRunnable, 6000);
        }

        // Start tracking.
        AnalyticsTracker.trackCurrentPage("Slider View");

        // Get site name and location name from site data and display them in the info box
        this.siteNameLabel = (UIKoneLabel) findViewById(R.id.siteNameLabel);
        this.siteNameLabelAlt = (UIKoneLabel) findViewById(R.id.siteNameLabel2);
        // Both labels get the same "site > location" text; onResume repeats this.
        this.siteNameLabel.setText(MOPApplication.getSiteData().getSiteName()+" > "+MOPApplication.getSiteData().getLocationName());
        this.siteNameLabelAlt.setText(MOPApplication.getSiteData().getSiteName()+" > "+MOPApplication.getSiteData().getLocationName());
        MOPApplication.getInstance().registerConnectivityReceiver();

        // Launch welcome callout
        if(MOPApplication.getSiteData().shouldShowWelcome()) {
            // Welcome callout id 0 has no anchor dumbbell; it is then recorded through
            // setWelcomeShown.
            new CalloutView(this, 0, getApplicationContext(), this.slider, null, getString(R.string.welcome_callout_header, MOPApplication.getSiteData().getSiteName()), getString(R.string.welcome_callout));
            MOPApplication.getSiteData().setWelcomeShown(true);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_settings, menu);
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            // Back from SELECTING_FROM is not consumed, so the default back handling runs after
            // the slider and favorites are reset.
            if(this.sliderState==UIKoneSlider.SELECTING_FROM) {
                this.sliderState = UIKoneSlider.SELECTING_FROM;
                this.slider.setSliderState(UIKoneSlider.SELECTING_FROM);
                this.updateFavoritesView();
                consumed = false;
            } else if(this.sliderState==UIKoneSlider.FROM_FLOOR_SELECTED || this.sliderState==UIKoneSlider.SELECTING_TO) {
                // TO selection
                this.headerFrom.setOnClickListener(this.fromHeaderClickListener);
                animateHeadersSwap();
                consumed = true;
                this.sliderState = UIKoneSlider.SELECTING_FROM;
                this.slider.setSliderState(UIKoneSlider.SELECTING_FROM);
                this.updateFavoritesView();
            } else if(this.sliderState==UIKoneSlider.SELECTING_TO_OVER) {
                // Ready
                if(!this.favoriteOverlay.isOpen()) {
                    this.haloEnabled = true;
                    this.handler.postDelayed(haloRunnable, 6000);
                }
                if(this.timerThread != null) {
                    this.timerThread.interrupt();
                    this.timerThread = null;
                    this.timeoutHandler.removeMessages(10);
                }
                // Back from SELECTING_TO_OVER returns the slider to SELECTING_TO.
                this.sliderState = UIKoneSlider.SELECTING_TO;
                this.slider.setSliderState(UIKoneSlider.SELECTING_TO);
                consumed = true;
            }
        }
        // Other keys and unconsumed back presses go to the default Activity handling.
        if(consumed) return consumed;
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_settings:
            	openSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate so this activity stops receiving floorAccess
        // broadcasts once destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(floorsReceiver);
    }

    public void onPause() {
    	super.onPause();
        MOPApplication mopApp = (MOPApplication) getApplication();
        // Schedules the application's startup timer on pause; onResume cancels it.
        mopApp.scheduleStartupTimer();
    }

    public void onResume() {
    	super.onResume();

        // Get site name and location name from site data and display them in the info box
        this.siteNameLabel.setText(MOPApplication.getSiteData().getSiteName()+" > "+MOPApplication.getSiteData().getLocationName());
        this.siteNameLabelAlt.setText(MOPApplication.getSiteData().getSiteName()+" > "+MOPApplication.getSiteData().getLocationName());
        // Labels and favorites are reloaded on each resume so the screen shows current site data
        // after a pause.
        this.favoriteOverlay.refreshFavorites();

        // Register connectivity receiver
        MOPApplication.getInstance().registerConnectivityReceiver();

        // Cancel any timers set to MOPApplication
        MOPApplication mopApp = (MOPApplication) getApplication();
        mopApp.cancelStartupTimer();

        // Start tracking.
        AnalyticsTracker.trackCurrentPage("Slider View");
    }

    // Animations
    void rotateArrow(boolean down) {
        // Flips the arrow about its horizontal axis over 200 ms: 180° points it the other way, 0°
        // restores it.
        this.arrowView.animate().setDuration(200);
        if(down) this.arrowView.animate().rotationX(180.0f);
        else this.arrowView.animate().rotationX(0.0f);
    }

    void animateToGuidance(final boolean reversed, final int favoriteIndex)
    {
        // Clears the pressed mode, hides the overlay and moves the selection layout down half the
        // screen height (960 px on a 1920 px screen) while shrinking it to 75% over 500 ms. Only
        // when that ends does startGuidanceForFavorite run, with reversed as startAtTopFloor.
        this.favoriteSelectionDumbbell.setInvertedMode(0);
        this.favoriteOverlay.setVisibility(View.INVISIBLE);
        this.favoriteSelectionLayout.animate().translationY(this.screenHeight*0.5f).setDuration(500);
        this.favoriteSelectionLayout.animate().scaleX(0.75f);
        this.favoriteSelectionLayout.animate().scaleY(0.75f);
        this.favoriteSelectionLayout.animate().setListener(new Animator.AnimatorListener()
        {
            public void onAnimationStart(Animator animation) {}
            public void onAnimationRepeat(Animator animation) {}
            public void onAnimationCancel(Animator animation) {}
            public void onAnimationEnd(Animator animation)
            {
                SliderActivity.this.favoriteOverlay.setVisibility(View.INVISIBLE);
                startGuidanceForFavorite(reversed, favoriteIndex);
            }
        });
    }
    void animateHalo(final int startingY)
    {
        // Second half of a halo sweep: returns to startingY over 1 s, hides the halo, and queues
        // the next sweep 6 s later unless the overlay is open or haloEnabled was cleared
        // meanwhile.
        this.haloView.animate().translationY(startingY);
        this.haloView.animate().setDuration(1000);
        this.haloView.animate().setListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {}
            public void onAnimationRepeat(Animator animation) {}
            public void onAnimationCancel(Animator animation) {}
            public void onAnimationEnd(Animator animation) {
                SliderActivity.this.haloView.setAlpha(0.0f);
                if(SliderActivity.this.favoriteOverlay.isOpen()) return;
                if(SliderActivity.this.haloEnabled)
                    SliderActivity.this.handler.postDelayed(haloRunnable, 6000);
            }
        });
    }

    /**
     * Same cancellation as for SELECTING_TO_OVER and the back key.
     */
    public void cancelTimer() {
        if(this.timerThread != null) {
            this.timerThread.interrupt();
            this.timeoutHandler.removeMessages(10);
            this.timerThread = null;
        }
    }

    public void resetOverlay() {
        // Looks up the same R.id.favorites view that favoriteOverlay holds and collapses it.
        FavoriteOverlay favorites = (FavoriteOverlay)findViewById(R.id.favorites);
        favorites.collapse();
    }
}
