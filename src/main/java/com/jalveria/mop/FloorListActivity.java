/*
 * Lets the user pick a start floor and a destination floor from two stacked ListViews, or pick a
 * stored favorite pair, and then opens GuidanceActivity with both floors' mIndex and mMark values.
 * A tap in the top list records fromIndex, marks that row in the bottom adapter and flips the top
 * container away to reveal the bottom list. A tap on a different bottom row records toIndex, sets
 * viewState to 3 and fades the controls before the bottom adapter's swap animation. Favorites
 * arrive through the SelectionListener and PositionListener callbacks: scheduleGuidance waits one
 * second, animateAndNavigate slides the selection down, and startGuidanceFromFavorite launches
 * guidance. viewState, selectingFloor and the floors list are shared by the click handlers, the
 * back key, the floors broadcast receiver and onResume.
 */
package com.jalveria.mop;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * Implements both listener interfaces so this activity can be handed to the favorites overlay as
 * its listener and react to its state and position changes.
 */
public class FloorListActivity extends Activity implements SelectionListener, PositionListener {
    private FavoriteOverlay favoriteOverlay;
    private ListView topList;
    private ListView bottomList;
    private ImageButton settingsButton;
    private ImageView titleBar;
    private ImageView arrowView;
    private RelativeLayout topContainer;
    private RelativeLayout bottomContainer;
    private RelativeLayout favoriteSelection;
    /**
     * Reloaded from site data in onCreate, in onResume and on each floors broadcast. Both adapters
     * are handed the same list.
     */
    private List<Floor> floors;
    /**
     * Hold list positions of the tapped rows until startGuidance mirrors them, in place, into
     * indexes of floors.
     */
    private int fromIndex;
    private int toIndex;
    private FloorListAdapter topAdapter;
    private FloorListAdapter bottomAdapter;
    private float density;
    private int viewState; /* 1: first list shown, 2: second list shown, 3: destination chosen */
    private MopPreferences preferences;
    private UIKoneDumbbell favoriteDumbbell;
    /**
     * Set once a destination row is tapped and never cleared in this class. While it is true, the
     * back key is swallowed.
     */
    private boolean selectingFloor = false;

    /**
     * Arguments saved by scheduleGuidance for delayedGuidanceRunnable, which runs later on the
     * handler and cannot take parameters.
     */
    private int pendingIndex;
    private boolean pendingInverted;
    private RelativeLayout multisiteContainer;
    private RelativeLayout multisiteContainer2;
    private UIKoneLabel siteNameLabel;
    private UIKoneLabel siteNameLabel2;

    /**
     * Created on the main thread, so the delayed guidance runnable runs on the UI thread.
     * onDestroy removes any pending run.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Zero resource ids turn off the window transition animation when this screen is entered.
        overridePendingTransition(0, 0);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        preferences = new MopPreferences(getApplication());

        setContentView(R.layout.activity_floor_list);

        // Register for floors updates
        LocalBroadcastManager.getInstance(this).registerReceiver(floorsReceiver, new IntentFilter("floorAccess"));

        // Get scaling factor density.
        density = getApplicationContext().getResources().getDisplayMetrics().density;

        topList = (ListView)findViewById(R.id.listView1);
        bottomList = (ListView)findViewById(R.id.listView2);
        topList.setSoundEffectsEnabled(false);
        bottomList.setSoundEffectsEnabled(false);

        titleBar = (ImageView)findViewById(R.id.titlebar);
        arrowView = (ImageView)findViewById(R.id.arrowFavoriteSelection);

        floors = MOPApplication.getSiteData().getAllowedFloors();

        topAdapter = new FloorListAdapter(this, R.layout.floorlist_item, floors);
        topList.setAdapter(topAdapter);

        bottomAdapter = new FloorListAdapter(this, R.layout.floorlist_item, floors);

        bottomList.setAdapter(bottomAdapter);
        // Only the bottom adapter gets floating views. The bottom list's scroll listener
        // repositions them while the highlighted row is visible.
        bottomAdapter.createFloatingViews();

        arrowView = (ImageView)findViewById(R.id.arrowFavoriteSelection);

        // Both lists start scrolled to their last row. flipToFirstList later restores the bottom
        // list to this same position.
        topList.setSelection(floors.size() - 1);
        bottomList.setSelection(floors.size() - 1);

        bottomList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The floating views move only while the highlighted row is on screen, i.e.
                // firstVisibleItem <= highlighted <= last visible. INVALID_POSITION (-1) never passes,
                // because firstVisibleItem is never negative.
                final int highlighted = bottomAdapter.getHighlightedPosition();
                if (highlighted < bottomList.getLastVisiblePosition() + 1 && highlighted > firstVisibleItem - 1) {
                    bottomAdapter.updateFloatingPosition();
                }
            }
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });

        favoriteOverlay = (FavoriteOverlay)findViewById(R.id.favorites);
        favoriteOverlay.setSoundEffectsEnabled(false);
        topContainer = (RelativeLayout)findViewById(R.id.container1);
        bottomContainer = (RelativeLayout)findViewById(R.id.container2);
        favoriteSelection = (RelativeLayout)findViewById(R.id.favoriteSelection);
        favoriteDumbbell = (UIKoneDumbbell)findViewById(R.id.favoriteDumbbelSelection);
        favoriteDumbbell.setClickable(false);
        favoriteDumbbell.setInvertedVideo(true);
        favoriteDumbbell.setActive(true);
        viewState = 1;

        settingsButton = (ImageButton)findViewById(R.id.settingsButton);
        settingsButton.setSoundEffectsEnabled(false);
        settingsButton.setSoundEffectsEnabled(false);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.playNotificationSound(R.raw.click, getApplicationContext());
                openSettings();
            }
        });

        topList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Starting a finger drag in the top list closes an open favorites overlay.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && favoriteOverlay.isOpen()) {
                    favoriteOverlay.collapse();
                }
            }
        });
        topList.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the lifting touch, so the tap that closes an open
                // overlay does not also count as a row click.
                if (event.getAction() == MotionEvent.ACTION_UP && favoriteOverlay.isOpen()) {
                    favoriteOverlay.collapse();
                    return true;
                } else {
                    return false;
                }
            }
        });
        topList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Disabled at once so a second tap cannot start another flip. Only refreshLists
                // and the back key enable it again.
                topList.setEnabled(false);
                fromIndex = position;
                AppHelper.playNotificationSound(R.raw.click, view.getContext());

                topAdapter.setSelectedPosition(position);
                topAdapter.notifyDataSetChanged();
                // The bottom list marks the origin row as highlighted. The bottom click handler
                // refuses this same position as a destination.
                bottomAdapter.setHighlightedPosition(position);
                bottomAdapter.notifyDataSetChanged();

                bottomContainer.setVisibility(View.INVISIBLE);
                topContainer.setVisibility(View.INVISIBLE);

                // Copies the top list's first visible row and its pixel offset, e.g. row 3 at -12
                // px, so the bottom list shows the same rows at the same heights when it flips
                // into view.
                int offset = 0;
                View firstRow = topList.getChildAt(0);
                if (firstRow != null) {
                    offset = firstRow.getTop();
                }
                bottomList.setSelectionFromTop(topList.getFirstVisiblePosition(), offset); // Sync list rows

                favoriteOverlay.setVisibility(View.INVISIBLE);
                flipToSecondList();
            }
        });

        bottomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the origin floor again does nothing, so the start and destination
                // positions always differ.
                if (position != fromIndex) {
                    selectingFloor = true;
                    // Disabled so no second destination can be picked during the fade and swap
                    // animations.
                    bottomList.setEnabled(false);
                    AppHelper.playNotificationSound(R.raw.click, view.getContext());
                    toIndex = position;
                    viewState = 3;
                    bottomAdapter.setSelectedPosition(position);
                    bottomAdapter.notifyDataSetChanged();
                    fadeOutSiteControls();
                }
            }
        });

        // Initial positions. The top click handler overwrites fromIndex and the bottom click
        // handler overwrites toIndex.
        fromIndex = 1;
        toIndex = 2;

        // Only the top list is visible at start. flipToSecondList brings the bottom container in.
        bottomContainer.setVisibility(View.INVISIBLE);

        favoriteOverlay.refreshFavorites();
        // Favorite dumbbells start disabled. startGuidance holds the only call in this class that
        // enables them.
        favoriteOverlay.setDumbbellsEnabled(false);
        favoriteOverlay.setFavoriteListener(this);

        updateFavoriteOverlay();

        multisiteContainer = (RelativeLayout)findViewById(R.id.multisiteContainer);
        multisiteContainer.setSoundEffectsEnabled(false);
        multisiteContainer.setOnClickListener(multiSiteClickListener);
        multisiteContainer2 = (RelativeLayout)findViewById(R.id.multisiteContainer2);

        // Must run after both multisite containers are found, because its layout rules refer to
        // their ids.
        layoutContainers();

        multisiteContainer = (RelativeLayout)findViewById(R.id.multisiteContainer);
        multisiteContainer.setSoundEffectsEnabled(false);
        multisiteContainer.setOnClickListener(multiSiteClickListener);

        siteNameLabel = (UIKoneLabel)findViewById(R.id.siteNameLabel);
        siteNameLabel2 = (UIKoneLabel)findViewById(R.id.siteNameLabel2);

        siteNameLabel.setText(MOPApplication.getSiteData().getSiteName() + " > " + MOPApplication.getSiteData().getLocationName());
        siteNameLabel2.setText(MOPApplication.getSiteData().getSiteName() + " > " + MOPApplication.getSiteData().getLocationName());

        // The welcome callout is shown once. The site data flag is set right after the callout is
        // created.
        if (MOPApplication.getSiteData().shouldShowWelcome()) {
            new CalloutView(this, 0, getApplicationContext(), topList, null,
                    getString(R.string.welcome_callout_header, MOPApplication.getSiteData().getSiteName()), getString(R.string.welcome_callout));

            MOPApplication.getSiteData().setWelcomeShown(true);
        }
        AnalyticsTracker.trackCurrentPage("List View");

        MOPApplication.getInstance().registerConnectivityReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the pending runnable keeps a scheduled favorite from launching guidance after
        // this activity is destroyed.
        handler.removeCallbacks(delayedGuidanceRunnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(floorsReceiver);
    }

    private final BroadcastReceiver floorsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            floors = MOPApplication.getSiteData().getAllowedFloors();

            // Three or more allowed floors keep the screen; with 2 or fewer, e.g. exactly 2, the
            // activity finishes. The floors field is replaced before this check either way.
            if (floors.size() > 2) {
                topAdapter.setFloors(floors);
                bottomAdapter.setFloors(floors);

                // Lists are reset first, possibly flipping back. Layout is redone next because the
                // count may cross 6, then the overlay because the count may cross 3.
                refreshLists();

                layoutContainers();

                updateFavoriteOverlay();
            } else {
                finish();
            }
        }
    };

    private void fadeOutSiteControls() {
        // animate() returns the view's single ViewPropertyAnimator, so this duration applies to
        // the alpha change queued on the next call.
        settingsButton.animate().setDuration(1000);
        settingsButton.animate().alpha(0f);

        favoriteOverlay.animate().setDuration(1000);
        favoriteOverlay.animate().alpha(0f);

        findViewById(R.id.multiSiteButton2).animate().setDuration(1000).alpha(0.0f);
        findViewById(R.id.label2).animate().setDuration(1000).alpha(0.0f);
        findViewById(R.id.siteNameLabel2).animate().setDuration(1000).alpha(0.0f);

        // Only the overlay's fade carries a listener. When its 1000 ms fade ends, the bottom list
        // fades out and the adapter runs its swap animation. The listener stays attached to that
        // animator for later overlay animations.
        favoriteOverlay.animate().setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationEnd(Animator animation) {
                bottomList.animate().alpha(0.0f);
                bottomAdapter.startSwapAnimation();
            }
        });
    }

    private void refreshLists() {
        // Clears the origin selection in the top list and the origin highlight in the bottom list.
        topAdapter.setSelectedPosition(ListView.INVALID_POSITION);
        topAdapter.notifyDataSetChanged();

        bottomAdapter.setHighlightedPosition(ListView.INVALID_POSITION);
        bottomAdapter.notifyDataSetChanged();

        // A refresh flips back and re-enables the top list only while the second list is fully
        // shown. In states 1 or 3 the lists only lose their marks.
        if (viewState == 2) {
            updateFavoriteOverlay();
            topList.setEnabled(true);
            flipToFirstList();
        }

        favoriteOverlay.refreshFavorites();
    }

    final private View.OnClickListener multiSiteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppHelper.playNotificationSound(R.raw.click, v.getContext());
            // The multi-site screen replaces this one, since finish() removes this activity from
            // the back stack.
            final Intent intent = new Intent(FloorListActivity.this, MultiSiteActivity.class);
            startActivity(intent);
            finish();
        }
    };

    private void flipToFirstList() { // Rotate back from the second list to the first one.
        // This flip pivots around the top list's centre; a 720x1000 list gives centerX 360 and
        // centerY 500.
        final float centerX = topList.getWidth() / 2.0f;
        final float centerY = topList.getHeight() / 2.0f;

        // Alpha fades run alongside the 700 ms rotations: the top container fades in while the
        // bottom one fades out.
        topContainer.animate().alpha(1.0f).setDuration(700);
        bottomContainer.animate().alpha(0.0f).setDuration(700).setInterpolator(new AccelerateDecelerateInterpolator());

        final Animation flipOutContainer;
        final Animation flipInContainer = new FlipInAnimation(-90, 0, centerX, centerY, 310f, topContainer, true);
        flipInContainer.setDuration(700);
        flipInContainer.setFillAfter(true);
        flipInContainer.setInterpolator(new AccelerateDecelerateInterpolator());

        flipOutContainer = new FlipOutAnimation(0, 90, centerX, centerY, 310f, bottomContainer, true);
        flipOutContainer.setDuration(700);
        flipOutContainer.setInterpolator(new AccelerateDecelerateInterpolator());

        flipInContainer.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                bottomList.setSelection(floors.size() - 1);

                bottomAdapter.setSelectedPosition(ListView.INVALID_POSITION);
                bottomAdapter.setHighlightedPosition(ListView.INVALID_POSITION);
                bottomAdapter.notifyDataSetChanged();

                favoriteOverlay.bringToFront();
                viewState = 1;
            }
        });

        topContainer.startAnimation(flipInContainer);
        bottomContainer.startAnimation(flipOutContainer);
    }

    private void flipToSecondList() { // Rotate from the first list over to the second one.
        final float centerX = topList.getWidth() / 2.0f;
        final float centerY = topList.getHeight() / 2.0f;

        // Pivots sit at a quarter and three quarters of the list width, e.g. 180 and 540 for a 720
        // px list. The top container turns from 0 to -90 while the bottom one turns from 90 to 0.
        final Animation inAnimation = new FlipInAnimation(0, -90, centerX * 0.5f, centerY, 610f, topContainer, false);
        inAnimation.setDuration(700);
        inAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // The bottom container starts fully transparent, so the fade below brings it in from
        // nothing.
        bottomContainer.setAlpha(0.0f);
        final Animation outAnimation;

        topContainer.animate().alpha(0.0f).setDuration(700).setInterpolator(new AccelerateDecelerateInterpolator());
        bottomContainer.animate().alpha(1.0f).setDuration(700);
        outAnimation = new FlipOutAnimation(90, 0, centerX * 1.5f, centerY, 310f, bottomContainer, false);
        outAnimation.setDuration(700);
        outAnimation.setFillAfter(true);
        outAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // viewState becomes 2 only once the top container has turned away. Until then the
                // back key does not treat the screen as showing the second list.
                viewState = 2;
                favoriteOverlay.bringToFront();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
        });

        topContainer.startAnimation(inAnimation);
        bottomContainer.startAnimation(outAnimation);
    }

    /**
     * Over 500 ms, dims both list containers and the settings button to 20% opacity when vanish is
     * true, or restores them to full opacity otherwise.
     */
    private void fadeContainers(boolean vanish) {
        if (vanish) {
            topContainer.animate().setDuration(500).alpha(0.2f);
            bottomContainer.animate().setDuration(500).alpha(0.2f);
            settingsButton.animate().setDuration(500).alpha(0.2f);
        } else {
            topContainer.animate().setDuration(500).alpha(1f);
            bottomContainer.animate().setDuration(500).alpha(1f);
            settingsButton.animate().setDuration(500).alpha(1f);
        }
    }

    private void updateFavoriteOverlay() {
        // The overlay appears only with more than three floors: it is shown for 4 and hidden for
        // 3.
        if (floors.size() > 3) {
            favoriteOverlay.setVisibility(View.VISIBLE);
            if (!hasFavorites()) {
                favoriteOverlay.collapse();
            } else if (MOPApplication.getSiteData().consumeFavoriteSlot0Empty() && !preferences.isRecentCallHelp()) {
                preferences.setRecentCallHelp(true);
                final UIKoneDumbbell view = (UIKoneDumbbell)findViewById(R.id.recentCall);
                new CalloutView(this, 2, getApplicationContext(), topList, view,
                        getString(R.string.recent_call_callout_header), getString(R.string.recentcall_call_callout_text));
            }
        } else {
            favoriteOverlay.setVisibility(View.INVISIBLE);
        }
    }

    private boolean hasFavorites() {
        // Favorites count as present when the pair stored at Favorite.RECENT_FAVORITE is non-null.
        return MOPApplication.getSiteData().getFavoritePair(Favorite.RECENT_FAVORITE) != null;
    }

    /** Start guidance according to current from/to indexes. */
    public void startGuidance() {
        favoriteOverlay.enableDumbbells();

        AnalyticsTracker.trackCallType("list");

        try {
            // List positions are mirrored into floors indexes: with 5 floors, position 0 becomes 4
            // and position 3 becomes 1. The fields keep the mirrored values afterwards.
            fromIndex = floors.size() - 1 - fromIndex;
            toIndex   = floors.size() - 1 - toIndex;

            final Intent intent = new Intent(this, GuidanceActivity.class);
            intent.putExtra("FROM", floors.get(fromIndex).mIndex);
            intent.putExtra("TO", floors.get(toIndex).mIndex);
            intent.putExtra("FROMMARK", floors.get(fromIndex).mMark);
            intent.putExtra("TOMARK", floors.get(toIndex).mMark);

            startActivity(intent);
            finish();
        } catch (Exception e) {
            refreshLists();
        }
    }

    private final Runnable delayedGuidanceRunnable = new Runnable() {
        public void run() {
            animateAndNavigate(pendingInverted, pendingIndex);
        }
    };

    /** Starts guidance for the given favorite after a one second delay. */
    public void scheduleGuidance(boolean inverted, int index) {
        // State 128 shows the selection area and hides the top list and the settings button before
        // the wait begins.
        onSelectionChanged(128);
        pendingIndex = index;
        pendingInverted = inverted;
        // Removing the pending run first means repeated calls within one second launch only the
        // latest favorite.
        handler.removeCallbacks(delayedGuidanceRunnable);
        handler.postDelayed(delayedGuidanceRunnable, 1000);
    }

    /** Shows the selected favorite pair in the selection area. */
    public void showFavoriteSelection(boolean inverted, int index) {
        favoriteSelection.setVisibility(View.VISIBLE);
        final Favorite favorite = MOPApplication.getSiteData().getFavoritePair(index);

        // When the pair exists, its two floors label the dumbbell. Any arrow animation in progress
        // is cancelled before rotateArrow sets the new direction.
        if (favorite != null) {
            final Floor topFloor = MOPApplication.getSiteData().getFloorWithIndex(favorite.getTopFavorite());
            final Floor bottomFloor = MOPApplication.getSiteData().getFloorWithIndex(favorite.getBottomFavorite());
            favoriteDumbbell.setLabels(topFloor.mMark, bottomFloor.mMark);
            // An inverted pair shows the down-pressed dumbbell, otherwise the up-pressed one.
            favoriteDumbbell.setInvertedMode(inverted ? UIKoneDumbbell.DOWNPRESSED : UIKoneDumbbell.UPPRESSED);
            arrowView.animate().cancel();
            rotateArrow(inverted);
        } else {
            // A missing pair takes state 64, which restores the top list and settings button and
            // also changes the title bar background.
            onSelectionChanged(64);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_settings, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In the second list, the back key flips back to the first list and clears both marks
            // instead of leaving the screen.
            if (viewState == 2) {
                updateFavoriteOverlay();
                topList.setEnabled(true);
                flipToFirstList();
                topAdapter.setSelectedPosition(ListView.INVALID_POSITION);
                topAdapter.notifyDataSetChanged();

                bottomAdapter.setHighlightedPosition(ListView.INVALID_POSITION);
                bottomAdapter.notifyDataSetChanged();
                return true;
            } else if (selectingFloor) {
                // Ignore back once a destination floor has been chosen.
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                openSettings();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    void openSettings() {
        final Intent intent = new Intent(this, SettingsActivity.class);
        // The settings screen receives STARTED set to 1 and replaces this activity.
        intent.putExtra("STARTED", 1);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        // Paired with onResume, which cancels the timer scheduled here.
        super.onPause();
        ((MOPApplication) getApplication()).scheduleStartupTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        siteNameLabel.setText(MOPApplication.getSiteData().getSiteName() + " > " + MOPApplication.getSiteData().getLocationName());
        siteNameLabel2.setText(MOPApplication.getSiteData().getSiteName() + " > " + MOPApplication.getSiteData().getLocationName());

        favoriteOverlay.refreshFavorites();

        // Floors and site labels are reloaded on every resume. Unlike the floors broadcast, resume
        // does not rerun layoutContainers or updateFavoriteOverlay.
        floors = MOPApplication.getSiteData().getAllowedFloors();

        topAdapter.setFloors(floors);
        bottomAdapter.setFloors(floors);

        topAdapter.notifyDataSetChanged();
        bottomAdapter.notifyDataSetChanged();

        ((MOPApplication) getApplication()).cancelStartupTimer();

        MOPApplication.getInstance().registerConnectivityReceiver();

        AnalyticsTracker.trackCurrentPage("List View");
    }

    void rotateArrow(boolean mirror) {
        // A 100 ms turn around the X axis: 180 degrees points the arrow the other way for an
        // inverted pair, and 0 restores it.
        arrowView.animate().setDuration(100);
        if (mirror) {
            arrowView.animate().rotationX(180f);
        } else {
            arrowView.animate().rotationX(0f);
        }
    }

    /** Moves the favorite selection down and then starts guidance for it. */
    void animateAndNavigate(final boolean inverted, final int index) {
        favoriteDumbbell.setInvertedMode(0);
        // The containers fade with the animator's default duration while the overlay is hidden at
        // once.
        topContainer.animate().alpha(0.0f);
        bottomContainer.animate().alpha(0.0f);
        favoriteOverlay.setVisibility(View.INVISIBLE);
        favoriteSelection.animate().setDuration(500);
        // Slides the selection 280 dp down, e.g. 840 px at density 3, and shrinks it to 75% over
        // 500 ms. Only when this ends does startGuidanceFromFavorite run.
        favoriteSelection.animate().translationY(density * 280f);
        favoriteSelection.animate().scaleX(0.75f);
        favoriteSelection.animate().scaleY(0.75f);
        favoriteSelection.animate().setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationEnd(Animator animation) {
                startGuidanceFromFavorite(inverted, index);
            }
        });
    }

    /** Start guidance for the selected favorite pair, aware of inverted selection. */
    void startGuidanceFromFavorite(boolean inverted, int index) {
        final Favorite favorite = MOPApplication.getSiteData().getFavoritePair(index);

        // A pair that has gone missing ends here, with no navigation.
        if (favorite == null) {
            return;
        }

        final Floor topFloor = MOPApplication.getSiteData().getFloorWithIndex(favorite.getTopFavorite());
        final Floor bottomFloor = MOPApplication.getSiteData().getFloorWithIndex(favorite.getBottomFavorite());

        final Intent intent = new Intent(this, GuidanceActivity.class);
        // An inverted selection travels from the pair's top floor to its bottom floor; otherwise
        // it travels from bottom to top.
        if (inverted) {
            intent.putExtra("FROM", topFloor.mIndex);
            intent.putExtra("TO", bottomFloor.mIndex);
            intent.putExtra("FROMMARK", topFloor.mMark);
            intent.putExtra("TOMARK", bottomFloor.mMark);
        } else {
            intent.putExtra("FROM", bottomFloor.mIndex);
            intent.putExtra("TO", topFloor.mIndex);
            intent.putExtra("FROMMARK", bottomFloor.mMark);
            intent.putExtra("TOMARK", topFloor.mMark);
        }

        startActivity(intent);
        finish();
    }

    @Override
    public void onSelectionChanged(int state) {
        // Each state value changes a fixed set of views. Values not listed are ignored.
        switch (state) {
            case 2:
                fadeContainers(true);
                break;

            case 0:
                fadeContainers(false);
                favoriteSelection.setVisibility(View.INVISIBLE);
                break;

            case 4:
                favoriteSelection.setAlpha(0.3f);
                favoriteOverlay.setAlpha(0.3f);
                break;

            case 8:
                favoriteSelection.setAlpha(1.0f);
                favoriteOverlay.setAlpha(1.0f);
                break;

            case 128:
                favoriteSelection.setVisibility(View.VISIBLE);
                topContainer.setVisibility(View.INVISIBLE);
                settingsButton.setVisibility(View.INVISIBLE);
                break;

            // State 64 has no break and continues into 2048, so it also sets the handle background
            // on the title bar.
            case 64:
                favoriteSelection.setVisibility(View.INVISIBLE);
                topContainer.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
            case 2048:
                titleBar.setBackgroundResource(R.drawable.favorites_handle);
                break;

            case 1024:
                titleBar.setBackgroundResource(R.drawable.favoriteline);
                break;

            case 16:
                // Trash mode enlarges the arrow view to 125 dp square, 250 px at density 2, and
                // hides the dumbbell. State 32 brings back the 40 dp up arrow and the dumbbell.
                ViewGroup.LayoutParams params = arrowView.getLayoutParams();
                params.width = (int) (density * 125.0f);
                params.height = (int) (density * 125.0f);
                arrowView.setLayoutParams(params);
                arrowView.setImageResource(R.drawable.trashcan);
                favoriteDumbbell.setVisibility(View.INVISIBLE);
                break;

            case 32:
                favoriteDumbbell.setVisibility(View.VISIBLE);
                params = arrowView.getLayoutParams();
                params.width = (int) (density * 40.0f);
                params.height = (int) (density * 40.0f);
                arrowView.setLayoutParams(params);
                arrowView.setImageResource(R.drawable.arrow_up);
                break;

            case 4096:
                // The favorite-call callout is shown at most once, guarded by a stored flag that
                // is set before the callout is built.
                if (!preferences.isFavoriteCallHelp()) {
                    preferences.setFavoriteCallHelp(true);
                    final UIKoneDumbbell view = (UIKoneDumbbell)findViewById(R.id.favorite1);
                    new CalloutView(this, 8, getApplicationContext(), topList, view,
                            getString(R.string.favorite_call_callout_header), getString(R.string.favorite_call_callout_text));
                }
                break;

        }
    }

    @Override
    public void onPositionSelected(int position) {
        // Positions 2 and 8 each show a callout anchored to the favorite1 dumbbell, and other
        // positions do nothing. Neither callout is limited by a stored preference.
        switch (position) {
            case 2:
                final UIKoneDumbbell view = (UIKoneDumbbell)findViewById(R.id.favorite1);
                new CalloutView(this, 4, getApplicationContext(), topList, view,
                        getString(R.string.favorites_call_callout_header), getString(R.string.favorites_call_callout_text));
                break;
            case 8:
                final UIKoneDumbbell dumbbell = (UIKoneDumbbell)findViewById(R.id.favorite1);
                new CalloutView(this, 16, getApplicationContext(), topList, dumbbell,
                        getString(R.string.favorite_delete_call_callout_header), getString(R.string.favorite_delete_call_callout_text));

                break;
            default:
                break;
        }
    }

    private void layoutContainers() {
        final RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        final RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Built from the top container's current params and then given to both containers, so the
        // two share one params object and one bottom margin.
        final RelativeLayout.LayoutParams containerParams  = new RelativeLayout.LayoutParams(topContainer.getLayoutParams());

        // Side margins of 10 dp, which is 20 px at density 2.
        topParams.leftMargin = (int) (density * 10.0f);
        topParams.rightMargin = (int) (density * 10.0f);
        bottomParams.leftMargin = (int) (density * 10.0f);
        bottomParams.rightMargin = (int) (density * 10.0f);
        // With fewer than 6 floors both lists are centred. With 6 or more, each list sits 20 dp
        // below its multisite container and the containers get a 60 dp bottom margin, e.g. 120 px
        // at density 2.
        if (floors.size() < 6) {
            containerParams.bottomMargin = 0;
            topParams.addRule(RelativeLayout.CENTER_IN_PARENT, multisiteContainer.getId());
            bottomParams.addRule(RelativeLayout.CENTER_IN_PARENT, bottomContainer.getId());
        } else {
            containerParams.bottomMargin = (int) (density * 60.0f);
            topParams.addRule(RelativeLayout.BELOW, multisiteContainer.getId());
            topParams.topMargin = (int) (density * 20.0f);
            bottomParams.addRule(RelativeLayout.BELOW, multisiteContainer2.getId());
            bottomParams.topMargin = (int) (density * 20.0f);
        }
        topContainer.setLayoutParams(containerParams);
        bottomContainer.setLayoutParams(containerParams);
        topList.setLayoutParams(topParams);
        bottomList.setLayoutParams(bottomParams);
    }
}
