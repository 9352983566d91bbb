/*
 * Shows floors in a ListView in reverse order, marks one selected and one highlighted row, and
 * manages two floating copies of a row in a transition container. createFloatingViews must run
 * before highlighting or animating. getView records the last bound row, the selected row and the
 * highlighted row, and the other methods measure those views. updateFloatingPosition pins the
 * highlighted copy to the list's top or bottom edge while the real row is scrolled out of view.
 * startSwapAnimation slides both copies toward the lower part of the list, narrows them to a
 * central strip, then hands over to the activity.
 */
package com.jalveria.mop;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

class FloorListAdapter extends ArrayAdapter<Floor> {

	private final FloorListActivity activity;
	/**
	 * Must be an ArrayList: the constructor and setFloors cast to it, so any other List type
	 * throws ClassCastException.
	 */
	private ArrayList<Floor> floors;
	private final LayoutInflater inflater;
	/**
	 * -1 means no row; positions are adapter positions, counted from the end of floors.
	 */
	private int selectedPosition;
	private int highlightedPosition;
	private ListView listView = null;
	/**
	 * Last row bound by getView; its height and right edge size the floating copies.
	 */
	private View itemView = null;
	private View highlightedView = null;
	private View floatingView = null;
	private View selectedView = null;
	/**
	 * Copy of the highlighted row, pinned to a list edge or animated during the swap.
	 */
	private View animatedView = null;
	private final RelativeLayout transitionContainer;
	private final Rect itemBounds;
	private final Rect listBounds;
	/**
	 * True while updateFloatingPosition has pinned animatedView at an edge; startSwapAnimation
	 * then keeps that spot instead of moving the copy over the highlighted row.
	 */
	private boolean positioned = false;
	
	public FloorListAdapter(FloorListActivity activity, int resId, List<Floor> floors){
		super(activity, resId, floors);
		this.inflater = LayoutInflater.from(activity);
		this.floors = (ArrayList<Floor>) floors;
		this.selectedPosition = -1;
		this.highlightedPosition = -1;
		this.activity = activity;
		this.itemBounds = new Rect();
		this.listBounds = new Rect();
		this.transitionContainer = (RelativeLayout) activity.findViewById(R.id.transitionContainer);
		this.listView = (ListView) activity.findViewById(R.id.listView2);
		// Initial list bounds; updateFloatingPosition refreshes them, and startSwapAnimation reads
		// whatever was stored last.
		this.listView.getGlobalVisibleRect(this.listBounds);

		this.listView.buildDrawingCache(true);
        this.listView.setDrawingCacheEnabled(true);

	}

	/**
	 * Needs createFloatingViews, and getView must already have set selectedView, highlightedView and
	 * itemView. The animation runs for 500 ms, then calls activity.startGuidance().
	 */
	public void startSwapAnimation(){
		// place the floating view over the selected item
		floatingView.setTranslationY(this.listView.getTop()+this.selectedView.getTop());

		floatingView.setVisibility(View.VISIBLE);

		transitionContainer.setVisibility(View.VISIBLE);

		// animated view not yet placed: put it over the highlighted item
		if(!positioned) {
			animatedView.setTranslationX(this.listView.getLeft());
			animatedView.setTranslationY(this.listView.getTop() + this.highlightedView.getTop());
		}

		ObjectAnimator animatedTopAnimator;
		ObjectAnimator floatingTopAnimator;
		ObjectAnimator animatedBottomAnimator;
		ObjectAnimator floatingBottomAnimator;

		// The copy lower on screen goes to 90% of the list's bottom and the other to 75%, so their
		// order is kept: with listBounds.bottom at 1000, the targets are 900 and 750.
		if(animatedView.getY() > floatingView.getY()) {
			int animatedTarget = (int)(this.listBounds.bottom * 0.9F);
			int floatingTarget = (int)(this.listBounds.bottom * 0.75F);

			// top becomes the target minus the current Y, so for a view whose top starts at 0 its
			// Y (top plus translationY) ends on the target. bottom is set to top plus height so
			// the height is kept.
			int animatedTop = (int) (animatedTarget - animatedView.getY());
			int floatingTop = (int) (floatingTarget - floatingView.getY());

			animatedTopAnimator = ObjectAnimator.ofInt(animatedView, "top", animatedTop);
			floatingTopAnimator = ObjectAnimator.ofInt(floatingView, "top", floatingTop);
			animatedBottomAnimator = ObjectAnimator.ofInt(animatedView, "bottom", animatedTop + animatedView.getHeight());
			floatingBottomAnimator = ObjectAnimator.ofInt(floatingView, "bottom", floatingTop + floatingView.getHeight());
		} else {
			int animatedTarget = (int)(this.listBounds.bottom * 0.75F);
			int floatingTarget = (int)(this.listBounds.bottom * 0.9F);

			int animatedTop = (int)(animatedTarget - animatedView.getY());
			int floatingTop = (int)(floatingTarget - floatingView.getY());

			animatedTopAnimator = ObjectAnimator.ofInt(animatedView, "top", animatedTop);
			floatingTopAnimator = ObjectAnimator.ofInt(floatingView, "top", floatingTop);
			animatedBottomAnimator = ObjectAnimator.ofInt(animatedView, "bottom", animatedTop + animatedView.getHeight());
			floatingBottomAnimator = ObjectAnimator.ofInt(floatingView, "bottom", floatingTop + floatingView.getHeight());
		}

		// Left and right move to 41% and 59% of the row's right edge, leaving an 18% strip in the
		// middle (410 to 590 for a 1000 px row). The label moves left by the same 41% to offset
		// the row moving right.
		ObjectAnimator animatedLabelAnimator = ObjectAnimator.ofInt(animatedView.findViewById(R.id.floor_list_item_text), "left", -(int) (this.itemView.getRight() * 0.41F));
		ObjectAnimator animatedLeftAnimator = ObjectAnimator.ofInt(animatedView, "left", (int) (this.itemView.getRight() * 0.41F));
		ObjectAnimator animatedRightAnimator = ObjectAnimator.ofInt(animatedView, "right", (int) (this.itemView.getRight() * 0.59F));
		ObjectAnimator floatingLabelAnimator = ObjectAnimator.ofInt(floatingView.findViewById(R.id.floor_list_item_text), "left", -(int) (this.itemView.getRight() * 0.41F));
		ObjectAnimator floatingLeftAnimator = ObjectAnimator.ofInt(floatingView, "left", (int) (this.itemView.getRight() * 0.41F));
		ObjectAnimator floatingRightAnimator = ObjectAnimator.ofInt(floatingView, "right", (int) (this.itemView.getRight() * 0.59F));

		AnimatorSet animators = new AnimatorSet();
		animators.setDuration(500);
		animators.playTogether(animatedLeftAnimator, animatedRightAnimator, animatedLabelAnimator, floatingLeftAnimator, floatingRightAnimator, floatingLabelAnimator,
				animatedTopAnimator, floatingTopAnimator, animatedBottomAnimator, floatingBottomAnimator);
		animators.start();
		// Attached after start(); the 500 ms set runs on later frames, so onAnimationEnd still
		// reaches this listener.
		animators.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				activity.startGuidance();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}

		});
	}
	
	/**
	 * Update Y position, X position is fixed to adjust with scrolling of list
	 */
	public void updateFloatingPosition(){
		// Nothing happens until getView has bound the highlighted row.
		if(this.highlightedView != null){
			
			// store positions in bounds
			// use global position to detect when highlighted list items are still in view
			this.highlightedView.getGlobalVisibleRect(this.itemBounds);
			this.listView.getGlobalVisibleRect(this.listBounds);
			
			// item is inside the list boundaries, so hide the floating copy
			if(this.itemBounds.bottom < this.listBounds.bottom && this.itemBounds.top > this.listBounds.top){
				
				this.transitionContainer.setVisibility(View.INVISIBLE);
				this.positioned = false;
				
			} else {

				int y;
				// If the row has gone past the bottom edge, the copy is pinned flush with the
				// list's bottom; otherwise the row left through the top, so the copy is pinned to
				// the top.
				if(this.itemBounds.bottom >= this.listBounds.bottom)
					y = this.listView.getBottom() - this.itemView.getHeight();
				else
					y = this.listView.getTop();

				// set the Y position directly for animation view
				this.animatedView.setTranslationY(y);
				
				// set absolute X position 
				this.animatedView.setTranslationX(this.listView.getLeft());
				
				this.transitionContainer.setVisibility(View.VISIBLE);
				this.positioned = true;
			}
			
		}
	}
	
	public void createFloatingViews(){
		
		// Inflated with no parent because they live in transitionContainer, not in the list;
		// calling this again adds another pair of views.
		this.animatedView = this.inflater.inflate(R.layout.floorlist_item, null);
		this.floatingView = this.inflater.inflate(R.layout.floorlist_item, null);

		this.animatedView.setBackgroundResource(R.drawable.list_selected);
		this.floatingView.setBackgroundResource(R.drawable.list_selected);

		this.floatingView.setVisibility(View.INVISIBLE);

		this.transitionContainer.addView(this.animatedView);
		this.transitionContainer.addView(this.floatingView);

	}
	
	@Override
	public Floor getItem(int position){
		
		// Reverses the order: with 5 floors, position 0 maps to index 4 and position 4 to index 0.
		// getView and the setters use the same mapping.
		return this.floors.get(this.floors.size() - 1 - position);
		
	}

	public int getHighlightedPosition(){
		
		return this.highlightedPosition;
		
	}	

	public void setSelectedPosition(int position){
		
		this.selectedPosition = position;
		
		// Skipped before createFloatingViews. Once that has run, this copies the animated view's
		// layout params and x, so both copies share a size and column.
		if(position != -1 && this.floatingView != null){
		
			// update floating view
			UIKoneLabel text = (UIKoneLabel) this.floatingView.findViewById(R.id.floor_list_item_text);
			text.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
			text.setText(this.floors.get(this.floors.size() - 1 - position).mMark);
			
			// give the floating view the animated view's layout
			ViewGroup.LayoutParams params = this.animatedView.getLayoutParams();
			this.floatingView.setLayoutParams(params);

			this.floatingView.setTranslationX(this.listView.getLeft());
		}

	}

	@Override
	public int getCount() {
		if(this.floors != null)
			return this.floors.size();
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			convertView =  this.inflater.inflate(R.layout.floorlist_item, null);
		}
		
		View item = convertView;
		// Every bind overwrites itemView, so it ends up holding the last row bound, whatever its
		// position.
		this.itemView = item;
		UIKoneLabel text = (UIKoneLabel) item.findViewById(R.id.floor_list_item_text);
		text.setText(this.floors.get(this.floors.size() - 1 - position).mMark);
		
		int color = 0;

		// When one row is both selected and highlighted, selection wins and highlightedView is not
		// updated.
		if(position == this.selectedPosition){
			
			this.selectedView = item;
			item.setBackgroundResource(R.drawable.list_selected);
			color = ContextCompat.getColor(getContext(), R.color.black);
			
		} else if(position == this.highlightedPosition){
			
			this.highlightedView = item;
			item.getGlobalVisibleRect(this.itemBounds);
			item.setBackgroundResource(R.drawable.list_selected);
			color = ContextCompat.getColor(getContext(), R.color.black);
			
		} else {
			item.setBackgroundResource(R.drawable.list_border);			
			color = ContextCompat.getColor(getContext(), R.color.white);
		}
		
		text.setTextColor(color);
		
		return item;
		
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	public void setFloors(List<Floor> floors) {
		this.floors = (ArrayList<Floor>) floors;	
	}
	
	public void setHighlightedPosition(int position){
		
		this.highlightedPosition = position;

		// Needs createFloatingViews and at least one getView call first, because animatedView and
		// itemView are dereferenced here.
		if (position!=-1) {
			// update animation view
			UIKoneLabel text = (UIKoneLabel) this.animatedView.findViewById(R.id.floor_list_item_text);
			text.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
			text.setText(this.floors.get(this.floors.size() - 1 - position).mMark);

			// set animation view's width to the list's width
			ViewGroup.LayoutParams params = this.animatedView.getLayoutParams();
			// The width matches the list, so the copy covers a full row.
			params.width = this.listView.getWidth();
			this.animatedView.setLayoutParams(params);

			// Positions in the upper half pin the copy at the bottom: with 7 floors sepPoint is 3,
			// so positions 4 to 6 go to the bottom and 0 to 3 to the top.
			int sepPoint = (int)(getCount() * 0.5);
			int y;

			if (position > sepPoint) {
				y = this.listView.getBottom() - this.itemView.getHeight();
			} else {
				y = this.listView.getTop();
			}

			// set the Y position directly for animation view
			this.animatedView.setTranslationY(y);
			// set absolute X position
			this.animatedView.setTranslationX(this.listView.getLeft());
		}
	}

}
