/*
 * A sliding panel that shows four dumbbell buttons, one for the recent call and three for favorite
 * slots, and relays their touch callbacks. refreshFavorites reads each slot's floor pair from site
 * data and binds the floor marks. onFinishInflate registers the panel as listener on all four
 * dumbbells, so their events come back to the methods here. Tapping the panel slides it between
 * open (translationY 0) and collapsed (180dp down); the open field tracks this, and setOpen
 * reports each change to the SelectionListener. setFavoriteListener must be called before any
 * interaction, because the callbacks call the listener without a null check.
 */
package com.jalveria.mop;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FavoriteOverlay extends RelativeLayout implements DumbbellListener {
    /**
     * Receives numeric codes for every panel and dumbbell event.
     */
    private SelectionListener favoriteListener = null;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the view, normally the UI thread.
     */
    private final Handler handler = new Handler();

    private ImageView deleteButton = null;
    private Context context;
    /**
     * Starts true in initialize, so the panel is treated as expanded until the first collapse.
     */
    private boolean open;
    /**
     * Written by onDumbbellReleased and read one second later by revealDeleteButtonTask.
     */
    private UIKoneDumbbell pressedDumbbell = null;
    /**
     * Pixels per dp, read in onFinishInflate; with density 2.0, the 180dp slide becomes 360 px.
     */
    private float density;
	/**
	 * These four references are cached in onFinishInflate and are null before inflation finishes.
	 */
	private UIKoneDumbbell recentCallDumbbell = null;
	private UIKoneDumbbell favorite1Dumbbell = null;
	private UIKoneDumbbell favorite2Dumbbell = null;
	private UIKoneDumbbell favorite3Dumbbell = null;

    /**
     * Resolves the favorite's top and bottom floor indexes to Floor rows and shows their marks. A
     * null favorite makes the slot inactive with empty labels. If either floor index is not found,
     * the dumbbell keeps whatever state and labels it already had.
     */
    private void bindDumbbell(Favorite favorite, int dumbbellId) {
        UIKoneDumbbell dumbbell = (UIKoneDumbbell) findViewById(dumbbellId);
        if (favorite != null) {
            Floor topFloor = MOPApplication.getSiteData().getFloorWithIndex(favorite.getTopFavorite());
            Floor bottomFloor = MOPApplication.getSiteData().getFloorWithIndex(favorite.getBottomFavorite());
            if (topFloor != null && bottomFloor != null) {
                dumbbell.setActive(true);
                dumbbell.setLabels(topFloor.mMark, bottomFloor.mMark);
            }
        } else {
            dumbbell.setActive(false);
            dumbbell.setLabels("", "");
        }
    }

    /**
     * Opens a delete confirmation dialog. Yes removes the slot matching the view id from site
     * data, then resets the view regardless: blank labels, inactive, no inversion, delete button
     * hidden, codes 32 and 64. An id outside the three favorite slots deletes nothing from storage
     * but is still reset. No sends codes 32, 64 and 2048.
     */
    @Override
    public void onDumbbellSelected(final UIKoneDumbbell dumbbell) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(getResources().getText(R.string.delete_favorite_header));
        alertDialogBuilder.setMessage(getResources().getText(R.string.delete_sure));
        alertDialogBuilder.setPositiveButton(getResources().getText(R.string.delete_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(dumbbell.getId()) {
                    case R.id.favorite1:
                        MOPApplication.getSiteData().deleteFavorite(Favorite.FAVORITE_ONE);
                        break;
                    case R.id.favorite2:
                        MOPApplication.getSiteData().deleteFavorite(Favorite.FAVORITE_TWO);
                        break;
                    case R.id.favorite3:
                        MOPApplication.getSiteData().deleteFavorite(Favorite.FAVORITE_THREE);
                        break;
                }
                dumbbell.setLabels(" ", " ");
                dumbbell.setActive(false);
                dumbbell.setInvertedVideo(false);
                dumbbell.setInvertedMode(-1);
                dumbbell.invalidate();
                deleteButton.setVisibility(View.INVISIBLE);
                favoriteListener.onSelectionChanged(32);
                favoriteListener.onSelectionChanged(64);
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getText(R.string.delete_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                favoriteListener.onSelectionChanged(32);
                favoriteListener.onSelectionChanged(64);
                favoriteListener.onSelectionChanged(2048);
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Passes the dumbbell's index straight through as a listener code.
     */
    @Override
    public void onIndexChanged(int newIndex) {
        favoriteListener.onSelectionChanged(newIndex);
    }

    /**
     * Maps the view id to a Favorite slot constant; slot stays 0 for any other id. An active slot
     * locks clicks and hands the top-or-bottom choice to the host activity. An inactive slot is
     * instead filled from the recent call through setFavorite.
     */
    @Override
    public void onDumbbellFocused(UIKoneDumbbell dumbbell, boolean isTopFloorCalled) {

        MopPreferences pref = new MopPreferences(
                ((Activity) context).getApplication());

        int uiType = pref.getUitype();
        int slot = 0;
        switch (dumbbell.getId()) {
            case R.id.recentCall: {
                slot = Favorite.RECENT_FAVORITE;
                break;
            }
            case R.id.favorite1: {
                slot = Favorite.FAVORITE_ONE;
                break;
            }
            case R.id.favorite2: {
                slot = Favorite.FAVORITE_TWO;
                break;
            }
            case R.id.favorite3: {
                slot = Favorite.FAVORITE_THREE;
                break;
            }
        }
        UIKoneDumbbell slotDumbbell = (UIKoneDumbbell) findViewById(dumbbell.getId());
        if (slotDumbbell.getActive()) {

            // Clicks stay disabled on the panel and all four dumbbells until enableDumbbells runs,
            // for example when setOpen(false) closes the panel.
            setClickable(false);
            recentCallDumbbell.setClickable(false);
            favorite1Dumbbell.setClickable(false);
            favorite2Dumbbell.setClickable(false);
            favorite3Dumbbell.setClickable(false);

            favoriteListener.onSelectionChanged(128);
            // Any uiType other than UI_LIST casts the context to SliderActivity. The hosting activity
            // must therefore match the stored preference, or the cast throws ClassCastException.
            if (uiType == MopPreferences.UI_LIST) {
                ((FloorListActivity)context).scheduleGuidance(isTopFloorCalled, slot);
            } else {
                ((SliderActivity)context).scheduleNavigation(isTopFloorCalled, slot);
            }
            if (pref.isCollectUserData()) {
                AnalyticsTracker.trackCallType("favorite");
            }
        } else {
            setFavorite(dumbbell);
        }
    }

    /**
     * For an active slot, inverts the top half (mode 2) or the bottom half (mode 1). It then asks
     * the host activity to show the floor selection for that slot, choosing the activity type by
     * the stored UI preference as in onDumbbellFocused.
     */
    @Override
    public void onDumbbellStateChanged(UIKoneDumbbell dumbbell, boolean isTopFloorCalled) {
        UIKoneDumbbell slotDumbbell = (UIKoneDumbbell) findViewById(dumbbell.getId());
        if (slotDumbbell.getActive()) {
            favoriteListener.onSelectionChanged(128);
            if (isTopFloorCalled) {
                dumbbell.setInvertedMode(2);
            } else {
                dumbbell.setInvertedMode(1);
            }
            dumbbell.setInvertedVideo(true);
            MopPreferences pref = new MopPreferences(
                    ((Activity) context).getApplication());
            int uiType = pref.getUitype();
            int slot = 0;
            switch (dumbbell.getId()) {
                case R.id.recentCall: {
                    slot = Favorite.RECENT_FAVORITE;
                    break;
                }
                case R.id.favorite1: {
                    slot = Favorite.FAVORITE_ONE;
                    break;
                }
                case R.id.favorite2: {
                    slot = Favorite.FAVORITE_TWO;
                    break;
                }
                case R.id.favorite3: {
                    slot = Favorite.FAVORITE_THREE;
                    break;
                }
            }

            UIKoneDumbbell currentSlotDumbbell = (UIKoneDumbbell) findViewById(dumbbell.getId());
            if (currentSlotDumbbell.getActive()) {
                if (uiType == MopPreferences.UI_LIST) {
                    ((FloorListActivity) context).showFavoriteSelection(isTopFloorCalled, slot);
                } else {
                    ((SliderActivity) context).showFavoriteSelection(isTopFloorCalled, slot);
                }
            }
        }
    }

    /**
     * Always clears the inversion, even on an inactive slot. The listener hears codes 32 and then
     * 4 only when the slot is active.
     */
    @Override
    public void onDumbbellHighlighted(UIKoneDumbbell dumbbell, boolean isTopState) {
        dumbbell.setInvertedVideo(false);
        dumbbell.setInvertedMode(-1);
        UIKoneDumbbell slotDumbbell = (UIKoneDumbbell) findViewById(dumbbell.getId());
        if (slotDumbbell.getActive()) {
            favoriteListener.onSelectionChanged(32);
            favoriteListener.onSelectionChanged(4);
        }
    }

    // Moves the delete button next to the pressed dumbbell and fades it in
    private final Runnable revealDeleteButtonTask = new Runnable() {
        @Override
        public void run() {
            // The x position is the left edge of the dumbbell's global visible rect plus 8dp; with
            // left 100 and density 2.0 that is setX(116).
            Rect dumbbellFrame = new Rect();
            View dumbbellTapped = findViewById(pressedDumbbell.getId());
            dumbbellTapped.getGlobalVisibleRect(dumbbellFrame);
            int margin = Math.round(8 * density);
            deleteButton.setX(dumbbellFrame.left + margin);
            // Both calls act on the view's single ViewPropertyAnimator, so the 500 ms duration
            // applies to the fade that follows.
            deleteButton.animate().setDuration(500);
            deleteButton.animate().alpha(1.0f);
        }
    };

    /**
     * Only active favorite slots react; the recent-call dumbbell never offers deletion. The delete
     * button is made visible but transparent now and fades in after 1000 ms.
     */
    @Override
    public void onDumbbellReleased(UIKoneDumbbell dumbbell) {
        UIKoneDumbbell slotDumbbell = (UIKoneDumbbell) findViewById(dumbbell.getId());
        if (slotDumbbell.getActive()) {
            if (dumbbell.getId() != R.id.recentCall) {

                favoriteListener.onSelectionChanged(1024);
                pressedDumbbell = dumbbell;
                handler.postDelayed(revealDeleteButtonTask, 1000);
                // Alpha is zeroed before the view becomes visible, so the button does not flash at
                // its old position before the delayed move and fade.
                deleteButton.setAlpha(0.0f);
                deleteButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Constructor used by layout inflation; child views are not available until onFinishInflate.
     */
    public FavoriteOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    void initialize(Context context) {
        this.context = context;
        this.open = true;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Slides down over 100 ms with the default interpolator. It does nothing when already
     * collapsed. setOpen(false) sends code 0 and re-enables clicks.
     */
    public void collapse() {
        if (open) {
            int distance = Math.round(180 * density);
            animate().translationY(distance).setDuration(100).start();
            setOpen(false);
        }
    }

    /**
     * Rebinds all four slots from stored site data; a slot with no favorite is shown as empty and
     * inactive.
     */
    public void refreshFavorites() {
        bindDumbbell(MOPApplication.getSiteData().getFavoritePair(Favorite.RECENT_FAVORITE), R.id.recentCall);
        bindDumbbell(MOPApplication.getSiteData().getFavoritePair(Favorite.FAVORITE_ONE), R.id.favorite1);
        bindDumbbell(MOPApplication.getSiteData().getFavoritePair(Favorite.FAVORITE_TWO), R.id.favorite2);
        bindDumbbell(MOPApplication.getSiteData().getFavoritePair(Favorite.FAVORITE_THREE), R.id.favorite3);
    }

    /**
     * Child lookups and listener registration happen here because the children exist only after
     * inflation. density is also read here, before any collapse or tap can need it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setClickable(true);
        setClipToPadding(false);
        deleteButton = (ImageView) findViewById(R.id.deleteFavorite);
        density = context.getResources().getDisplayMetrics().density;


		recentCallDumbbell = (UIKoneDumbbell)findViewById(R.id.recentCall);
		favorite1Dumbbell = (UIKoneDumbbell)findViewById(R.id.favorite1);
		favorite2Dumbbell = (UIKoneDumbbell)findViewById(R.id.favorite2);
		favorite3Dumbbell = (UIKoneDumbbell)findViewById(R.id.favorite3);

		recentCallDumbbell.setDumbbellListener(this);
		favorite1Dumbbell.setDumbbellListener(this);
		favorite2Dumbbell.setDumbbellListener(this);
		favorite3Dumbbell.setDumbbellListener(this);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.playNotificationSound(R.raw.click, getContext());
                // Closing uses a decelerating 300 ms slide down by 180dp and re-enables the
                // dumbbells. Opening returns to translationY 0 with an overshoot, so the panel
                // briefly passes its resting place.
                if (open) {
                    int distance = Math.round(180 * density);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(FavoriteOverlay.this, "translationY", distance);
                    animator.setDuration(300);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();

                    setOpen(false);
                    favoriteListener.onSelectionChanged(0);
                    enableDumbbells();
                } else {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(FavoriteOverlay.this, "translationY", 0);
                    animator.setDuration(300);
                    animator.setInterpolator(new OvershootInterpolator());
                    animator.start();

                    setOpen(true);
                    favoriteListener.onSelectionChanged(2);
                }
            }
        });
    }

    /**
     * Undoes the click lock set by onDumbbellFocused, including on the panel itself.
     */
    public void enableDumbbells() {
        recentCallDumbbell.setClickable(true);
        favorite1Dumbbell.setClickable(true);
        favorite2Dumbbell.setClickable(true);
        favorite3Dumbbell.setClickable(true);
        setClickable(true);
    }

    /**
     * Changes only the circle shape of each dumbbell; it does not touch clickability.
     */
    public void setDumbbellsEnabled(boolean isEnabled) {
        recentCallDumbbell.setCircleShape(isEnabled);
        favorite1Dumbbell.setCircleShape(isEnabled);
        favorite2Dumbbell.setCircleShape(isEnabled);
        favorite3Dumbbell.setCircleShape(isEnabled);
    }

    /**
     * Copies the recent call's floor pair into the chosen favorite slot only when a recent call
     * exists and the current site is not already among the favorites. The Favorite object's index
     * is changed to the target slot before it is stored. Code 4096 follows whenever
     * consumeFavorites123Empty returns true, provided a recent call exists.
     */
    void setFavorite(UIKoneDumbbell dumbbell) {
        Favorite recentCall = MOPApplication.getSiteData().getFavoritePair(Favorite.RECENT_FAVORITE);
        if (recentCall != null) {
            if (!MOPApplication.getSiteData().isCurrentSiteInFavorites()) {
                Floor topFloor = MOPApplication.getSiteData().getFloorWithIndex(recentCall.getTopFavorite());
                Floor bottomFloor = MOPApplication.getSiteData().getFloorWithIndex(recentCall.getBottomFavorite());
                if (dumbbell.getId() == R.id.favorite1) {
                    favorite1Dumbbell.setActive(true);
                    favorite1Dumbbell.setLabels(topFloor.mMark, bottomFloor.mMark);
                    recentCall.setFavoriteIndex(Favorite.FAVORITE_ONE);
                    MOPApplication.getSiteData().storeFavorite(recentCall);
                } else if (dumbbell.getId() == R.id.favorite2) {
                    favorite2Dumbbell.setActive(true);
                    favorite2Dumbbell.setLabels(topFloor.mMark, bottomFloor.mMark);
                    recentCall.setFavoriteIndex(Favorite.FAVORITE_TWO);
                    MOPApplication.getSiteData().storeFavorite(recentCall);
                } else if (dumbbell.getId() == R.id.favorite3) {
                    favorite3Dumbbell.setActive(true);
                    favorite3Dumbbell.setLabels(topFloor.mMark, bottomFloor.mMark);
                    recentCall.setFavoriteIndex(Favorite.FAVORITE_THREE);
                    MOPApplication.getSiteData().storeFavorite(recentCall);
                }
            }
            if (MOPApplication.getSiteData().consumeFavorites123Empty()) {
                favoriteListener.onSelectionChanged(4096);
            }
        }
    }

    public void setFavoriteListener(SelectionListener listener) {
        favoriteListener = listener;
    }

    /**
     * The listener is notified only on a real transition: 2 when opening, 0 when closing. Closing
     * also re-enables the dumbbells. The field is assigned either way.
     */
    void setOpen(boolean newState) {
        if (newState != open) {
            if (newState) {
                favoriteListener.onSelectionChanged(2);
            } else {
                favoriteListener.onSelectionChanged(0);
                enableDumbbells();

            }
        }
        open = newState;
    }
}
