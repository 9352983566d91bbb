/*
 * Runs one lift call from start to finish. It sends a destination call for the floors given in the
 * launching intent, shows the allocated lift and follows its position until it reaches the
 * departure floor, then opens animated doors and leaves after a timeout. onCreate reads the
 * extras, sets up the views and picks a call type, either at once or after a list tap, and then
 * starts the poll thread. Each request goes out on the UI thread through ElevatorClient, and
 * replies come back through onSuccess or onError. A display thread, an arrival runnable and a
 * timeout thread share the flags isFinished, needsUpdate, hasArrived and arrivalPending with the
 * UI thread. stopAll cancels all of them before the screen leaves.
 */
package com.jalveria.mop;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class GuidanceActivity extends Activity implements ResponseCallback {

	private UIKoneDumbbell dumbbell;

	/**
	 * call_status value meaning the lift is allocated but not yet at the floor; any other value in
	 * a call reply opens the doors at once.
	 */
	private int allocatedStatus = 1;

	/**
	 * Set from call_id in the call reply; each status request is for this call.
	 */
	private int callId = 0;

	private int fromFloor;

	private int toFloor;

	/**
	 * 9999 means no lift position has been received yet, so the first report only fills the top
	 * label.
	 */
	private int currentFloor = 9999;

	private TextView floorLabel1;

	private TextView floorLabel2;

	private boolean isFinished = false;

	private CancelableThread displayThread = null;

	private CancelableThread timeoutThread = null;

	private View doorLeft;

	private View doorRight;

	/**
	 * 1 when the lift's floor index is falling (last position above the new one), 0 otherwise;
	 * scrollFloorLabels reads it.
	 */
	private int direction = 0;

	private ImageView guidanceIcon;

	private CancelableThread pollThread = null;

	private boolean hasArrived = false;

	private boolean arrivalPending = false;

	/**
	 * Created with the activity on the main thread, so blinkRunnable runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	private final Handler arrivalHandler = new Handler();	

	private ImageView escalatorLeft;

	private ImageView escalatorRight;

	private UIKoneLabel journeyLabel;

	private ImageView littleGuy = null;

	private String fromMark;

	private String toMark;

	private boolean isTransfer = false;

	private ImageView transferUp;

	private ImageView transferDown;

	private View doorSeparator = null;

	/**
	 * Gates the display thread: true lets it send one status request, and it is set true again
	 * only when a status reply arrives or the thread is stopped, so at most one request waits for
	 * a reply.
	 */
	private boolean needsUpdate = true;

	private LinearLayout floorMarkerLayout;

	private float density;

	private RelativeLayout guidanceFrame;

	private ImageView continueJourney;

	private UIKoneLabel siteNameLabel;

	private TextView liftNameText;

	private ListView callTypeList = null;

	private RelativeLayout callTypeHeader = null;
	
	/**
	 * -1 until a call type is chosen in onCreate or from the list.
	 */
	private int callType = -1;
	
	/**
	 * -1 until onCreate sets it from the site's current location id.
	 */
	private int groupId = -1;

	private void stopAll() {
		// Set first, so a call reply or arrivalRunnable that is already queued sees the screen as
		// finished and starts no sounds, animations or threads.
		isFinished = true;
		handler.removeCallbacks(blinkRunnable);
		arrivalHandler.removeCallbacks(arrivalRunnable);
		stopTimeoutThread();
		stopPollThread();
		stopDisplayThread();
	}

	private void startPolling() {
		// Sends the call once. Each pass waits 2 s and then posts sendGuidanceRequest to the UI
		// thread. That method cancels and interrupts this thread, so the next check or sleep ends
		// the loop.
		pollThread = new CancelableThread() {
			@Override
			public void run() {
				try
				{
					handler.postDelayed(blinkRunnable, 200);
					
					while(true) {
						synchronized (this)
						{
							if (isCancelled()) {
								return;
							}
						}
						
						handler.removeCallbacks(blinkRunnable);
						Thread.sleep(2000);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sendGuidanceRequest();
							}
						});
					}
				} catch (InterruptedException e) {
				}
			}};
			
			pollThread.setPriority(Thread.MAX_PRIORITY);
			pollThread.start();
	}	

	private final Runnable blinkRunnable = new Runnable() {
		@Override
		public void run() {
			// Toggles between 0.9 and 0.3; any other alpha, such as the 1 set by onSuccess, goes
			// to 0.9 first. It reposts itself every 500 ms until its callbacks are removed.
			dumbbell.setAlpha(dumbbell.getAlpha() == .9f ? .3f : .9f);
			handler.postDelayed(blinkRunnable, 500);
		}
	};

	private void openNextScreen() {
		MopPreferences pref = new MopPreferences(getApplication());
		Intent intent;
		// More than two allowed floors opens the list or slider picker, chosen by the saved UI
		// type, and exactly two opens the two-floor screen. With one or none the site config is
		// flagged for update and error note 2010 is shown.
		if (MOPApplication.getSiteData().getAllowedFloors().size() > 2) {
			if (pref.getUitype() == MopPreferences.UI_LIST) {
				intent = new Intent(GuidanceActivity.this, FloorListActivity.class);
			}
			else {
				intent = new Intent(GuidanceActivity.this, SliderActivity.class);
			}
		}
		else if (MOPApplication.getSiteData().getAllowedFloors().size() == 2) {
			intent = new Intent(GuidanceActivity.this, TwoFloorsActivity.class);
		}
		else {
			MOPApplication.getSiteData().setConfigUpdateNeeded(true);
			intent = new Intent(GuidanceActivity.this, ErrorActivity.class);
			intent.putExtra("ERROR_NOTE_ID", 2010);
		}
		startActivity(intent);
		finish();
	}

	private void hideLittleGuy() {
		littleGuy.setVisibility(View.VISIBLE);
		// Fades to transparent over 500 ms, and the listener then makes the view INVISIBLE. The
		// INVISIBLE state is what lets onSuccess call showLittleGuy again later.
		littleGuy.animate().setDuration(500).alpha(0);
		littleGuy.animate().setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				littleGuy.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		});
	}

	private void showLittleGuy() {
		littleGuy.setVisibility(View.VISIBLE);
		littleGuy.setAlpha(1);
		// With right = 400 px and density 2, targetX = 380. If the view's left is 500, offset =
		// 120 and it slides to 120 px left of its place, whatever its earlier translation. The
		// hide listener is dropped so that the end of this animation leaves the view shown.
		float targetX = floorMarkerLayout.getRight() - 10 * density;		
		int offset = (int) (littleGuy.getLeft() - targetX);
		littleGuy.animate().setDuration(700).setListener(null).translationX(-offset);
	}

	/**
	 * Synchronized with the other stop methods so one thread is not cancelled twice. needsUpdate
	 * is reset so that a new display thread sends its first status request after one second.
	 */
	private synchronized void stopDisplayThread() {
		if (displayThread != null) {
			displayThread.cancel();
			// interrupt wakes the thread from sleep; cancel alone would only be seen after the
			// current second ends.
			displayThread.interrupt();
			displayThread = null;
		}
		needsUpdate = true;
	}

	/**
	 * Wakes once a second and posts a status request for callId while needsUpdate is true. The
	 * flag is read on this worker thread and cleared on the UI thread.
	 */
	private void startDisplayThread() {
		displayThread = new CancelableThread() {
			@Override
			public void run() {
				try {
					while (true) {
						synchronized (this)
						{
							if (isCancelled()) 
							{
								return;
							}
						}
						Thread.sleep(1000);
						if (needsUpdate) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ElevatorClient.INSTANCE.getElevatorStatus(GuidanceActivity.this, callId);
									needsUpdate = false; // Make sure that the message is not sent again immediately 
								}
							});
						}
					} 
				} catch (InterruptedException e) {
				}
			}
		};
		displayThread.start();
	}

	private synchronized void stopTimeoutThread() {
		if (timeoutThread != null) {
			timeoutThread.cancel();
			timeoutThread.interrupt();
			timeoutThread = null;
		}
	}
	
	private synchronized void stopPollThread() {
		if (pollThread != null) {
			pollThread.cancel();
			pollThread.interrupt();
			pollThread = null;
		}
	}

	private void startTimeoutThread() {
		// Leaves the screen 15 s after the doors open unless it is cancelled first. exitGuidance
		// then runs on this worker thread, not on the UI thread.
		this.timeoutThread = new CancelableThread() {
			@Override
			public void run() {
				try {
					Thread.sleep(15000);
					// A cancel during the sleep also interrupts it, so the catch ends the thread
					// without exiting.
					if (!isCancelled()) {
						exitGuidance(null);
					}
				} catch (InterruptedException e) {
				}
			}
		};
		timeoutThread.setPriority(Thread.MAX_PRIORITY);
		timeoutThread.start();
	}

	private void animateDoorsOpen() {
		final View elevatorDoorLeft = findViewById(R.id.elevatorDoorLeft);
		final View elevatorDoorRight = findViewById(R.id.elevatorDoorRight);

		// Read before the animation starts, while the right door still has its full width.
		int doorsWidth = elevatorDoorRight.getWidth();

		AnimationSet rightDoorAnim = new AnimationSet(false);
		// When the right door has fully opened, the lift name glows with a white shadow of radius
		// 25, which is cleared 200 ms later.
		rightDoorAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
		        liftNameText.setShadowLayer(25, 0, 0, Color.WHITE);
				final View rootView = getWindow().getDecorView();
				rootView.getHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
				        liftNameText.setShadowLayer(0, 0, 0, Color.WHITE);
					}}, 200);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {				
			}

			@Override
			public void onAnimationStart(Animation animation) {				
			}});
		// Scales x from 1 to 0 about the default pivot (0,0), so the left door shrinks toward its
		// left edge over 2 s; fillAfter keeps it open afterwards.
		ScaleAnimation leftAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f);
		leftAnim.setDuration(2000);
		leftAnim.setFillAfter(true);
		elevatorDoorLeft.startAnimation(leftAnim);

		ScaleAnimation rightAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f);
		// Shifting by the door width while scaling keeps the right edge fixed. With width 100 at
		// halfway, the scale is 0.5 and the shift 50, so the door spans 50 to 100 and shrinks
		// toward its right edge.
		TranslateAnimation transAnim = new TranslateAnimation(0.0f, doorsWidth, 0.0f, 0.0f);
		rightDoorAnim.addAnimation(rightAnim);
		rightDoorAnim.addAnimation(transAnim);
		rightDoorAnim.setDuration(2000);
		rightDoorAnim.setFillAfter(true);
		elevatorDoorRight.startAnimation(rightDoorAnim);
	}

	private void scrollFloorLabels() {
		TextView floor1 = (TextView) findViewById(R.id.elevetarFloor1);
		TextView floor2 = (TextView) findViewById(R.id.elevetarFloor2);

		int height = floor1.getHeight();

		// Animation for label itself
		TranslateAnimation anim;
		if (direction == 1) {
			// Direction 1 slides both labels up by one label height; direction 0 slides them down
			// from one height above into place. Both labels share the same animation object, so
			// they move together.
			anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) -height);
		} else if (direction == 0) {
			anim = new TranslateAnimation(0.0f, 0.0f, (float) -height, 0.0f);
		} else {
			// Just to be sure if direction is undefined.
			return;
		}
		anim.setDuration(500);
		anim.setFillAfter(true);
		floor1.startAnimation(anim);
		floor2.startAnimation(anim);
	}

	void exitGuidance(View v) {
		// Stops threads and callbacks before finishing, so no status reply or timeout acts on this
		// screen after it is gone.
		stopAll();
		finish();
		openNextScreen();
	}

	void sendGuidanceRequest() {
		// Stopping the poll thread here is what makes the call go out only once; the reply arrives
		// back in onSuccess or onError on this activity.
		stopPollThread();
		ElevatorClient.INSTANCE.requestDestinationCall(GuidanceActivity.this, fromFloor, toFloor, callType, groupId);
	}

	@Override
	public void onError(int noteId) {
		stopAll();
		// openNextScreen starts the next screen and finishes; the error screen is started after
		// it, so it opens last.
		openNextScreen();
		Intent intent = new Intent(GuidanceActivity.this, ErrorActivity.class);
		intent.putExtra("ERROR_NOTE_ID", noteId);
		startActivity(intent);
		finish();
	}

	@Override
	public void onSuccess(JSONObject response) {
		try
		{
			// message, msg_type and status are required. If any is missing, the JSON exception
			// lands in the catch below and shows error note 9999.
			JSONObject msg = response.getJSONObject("message");
			String msgType = response.getString("msg_type");
			int error = response.getInt("status");
			if (error != 0) {
				stopAll();
				// Everything is stopped in either case, but the error screen opens only when the
				// client's current status differs from the reported one.
				if(ElevatorClient.INSTANCE.getStatus() != error) {
					Intent intent = new Intent(GuidanceActivity.this, ErrorActivity.class);
					intent.putExtra("ERROR_NOTE_ID", error);
					startActivity(intent);
					finish();
				}
				
				return;
			}
			if (msgType.equalsIgnoreCase("destination_call_resp")) {
				AnalyticsTracker.trackDestinationCall();
				// call_guidance changes the trip. 1 means a new departure floor, 2 a new
				// destination, and 3 a transfer floor, which also marks the call as a transfer. In
				// each case the dumbbell keeps the higher floor index's mark as its first label,
				// as in onCreate.
				if (msg.has("call_guidance")) {
					int guidance = msg.getInt("call_guidance");
					if (guidance == 1) {
						fromFloor = msg.getInt("source_floor");
						Floor floor = MOPApplication.getSiteData().getFloorWithIndex(fromFloor);
						if (floor != null) {
							if (fromFloor > toFloor) {
								dumbbell.setLabels(floor.mMark, toMark);
								escalatorLeft.setImageResource(R.drawable.escalator_down);
								// Puts the escalator 15% of its own height below the dumbbell top;
								// with top 100 and height 40 it sits at 106.
								escalatorLeft.setTranslationY(dumbbell.getTop() + 0.15f*escalatorLeft.getHeight());								

							} else {								
								dumbbell.setLabels(toMark, floor.mMark);
								escalatorLeft.setImageResource(R.drawable.escalator_up);
								// Puts it 15% of its height above the space it needs at the
								// bottom; with bottom 500 and height 40 it sits at 454.
								escalatorLeft.setTranslationY(dumbbell.getBottom() - (escalatorLeft.getHeight() + 0.15f*escalatorLeft.getHeight()));
							}
							escalatorLeft.setVisibility(View.VISIBLE);
							journeyLabel.setVisibility(View.VISIBLE);
							journeyLabel.setText(getResources().getString(R.string.source_floor_change_text, floor.mMark));
						}
					} else if (guidance == 2) {
						toFloor = msg.getInt("destination_floor");
						Floor floor = MOPApplication.getSiteData().getFloorWithIndex(toFloor);
						if (floor != null) {
							if (fromFloor > toFloor) {
								dumbbell.setLabels(fromMark, floor.mMark);
								escalatorRight.setImageResource(R.drawable.escalator_down);
								escalatorRight.setTranslationY(dumbbell.getBottom() - (escalatorRight.getHeight() + 0.15f*escalatorRight.getHeight()));
							} else {								
								dumbbell.setLabels(floor.mMark, fromMark);
								escalatorRight.setImageResource(R.drawable.escalator_up);
								escalatorRight.setTranslationY(dumbbell.getTop() + 0.15f*escalatorRight.getHeight());
							}
							escalatorRight.setVisibility(View.VISIBLE);
							journeyLabel.setVisibility(View.VISIBLE);
							journeyLabel.setText(getResources().getString(R.string.dest_floor_change_text, toMark));
						}
					}
					else if (guidance == 3) {
						isTransfer = true;
						int transferFloor = msg.getInt("destination_floor");
						Floor floor = MOPApplication.getSiteData().getFloorWithIndex(transferFloor);
						if (floor != null) {
							if (fromFloor > toFloor) {
								dumbbell.setLabels(fromMark, floor.mMark);
								transferDown.setVisibility(View.VISIBLE);								
							} else {								
								dumbbell.setLabels(floor.mMark, fromMark);
								transferUp.setVisibility(View.VISIBLE);
							}					
							journeyLabel.setVisibility(View.VISIBLE);
							journeyLabel.setText(getResources().getString(R.string.transfer_floor_text, floor.mMark));
						}
					}
				}

				// Stays 0 when absent, and since 0 is not allocatedStatus the doors then open at
				// once.
				int callStatus = 0;

				if (msg.has("call_status")) {
					callStatus = msg.getInt("call_status");
				}

				// Stops the blinking and makes the dumbbell fully opaque now that a reply has
				// come.
				handler.removeCallbacks(blinkRunnable);
				dumbbell.setAlpha(1);
				
				guidanceFrame.setVisibility(View.VISIBLE);
				
				String elevatorId = "-1";
				if (msg.has("elevator_id")) {
					elevatorId =  msg.getString("elevator_id");
				}
				int groupIdFromMsg = -1;
				if (msg.has("group_id")) {
					groupIdFromMsg =  msg.getInt("group_id");
				}
				int locationId = 1;
				if (msg.has("location_id")) {
					locationId =  msg.getInt("location_id");
				}				

				// Integer.parseInt fails on a non-numeric id, and the catch turns that into error
				// note 9999.
				String liftName = MOPApplication.getSiteData().getLiftNameWithIndex(Integer.parseInt(elevatorId), groupIdFromMsg, locationId);
				liftNameText.setText(liftName);
				// An empty lift name shows the door separator in place of the name.
				if (liftName.length() == 0) {
					doorSeparator.setVisibility(View.VISIBLE);
				}
				doorLeft.setVisibility(View.VISIBLE);
				doorRight.setVisibility(View.VISIBLE);

				// call_id is required here; without it getInt throws and the catch shows error
				// note 9999.
				callId = msg.getInt("call_id");

				guidanceIcon.setVisibility(View.VISIBLE);

				Favorite favorite;
				// Stored as a recent favorite with the higher floor index first, whatever the
				// direction of travel.
				if (fromFloor > toFloor) {
					favorite = new Favorite(fromFloor, toFloor, Favorite.RECENT_FAVORITE);
				} else {
					favorite = new Favorite(toFloor, fromFloor, Favorite.RECENT_FAVORITE);
				}
				MOPApplication.getSiteData().storeFavorite(favorite);

				// Skipped after stopAll, so a reply that arrives late starts no sounds or threads.
				if (!isFinished) {						
					AppHelper.playNotificationSound(R.raw.allocated, getApplicationContext());

					if (callStatus == allocatedStatus) {
						startDisplayThread();
					} else {
						animateDoorsOpen(); 
						AppHelper.playNotificationSound(R.raw.arrived, getApplicationContext());
						startTimeoutThread();
					}
				}
			} 

			else if (msgType.equalsIgnoreCase("get_elevator_status_resp")) {
				// Re-arms the display thread so it sends the next status request on its next tick.
				needsUpdate = true;
				if (msg.has("elevator_position")) {
					int position = msg.getInt("elevator_position");
					Floor floor = MOPApplication.getSiteData().getFloorWithIndex(position);
					if (floor != null) {
						if (currentFloor != 9999) {
							Floor currentFloorObject = MOPApplication.getSiteData().getFloorWithIndex(currentFloor);
							// Example: last floor 5 and position 3 put floor 5's mark on top and
							// floor 3's below, with direction 1. Position 7 puts 7 on top and 5
							// below, with direction 0.
							if (currentFloor > position) {
								floorLabel1.setText(currentFloorObject.mMark);								
								floorLabel2.setText(floor.mMark);
								direction = 1;
							} else {
								floorLabel1.setText(floor.mMark);								
								floorLabel2.setText(currentFloorObject.mMark);
								direction = 0;
							}
							// Scrolls only when both the index and the shown mark change, so two
							// indexes with the same mark do not animate.
							if (currentFloor != position) {
								if (!currentFloorObject.mMark.contentEquals(floor.mMark))
									scrollFloorLabels();
							}
						} else {
							floorLabel1.setText(floor.mMark);							
						}
						// Updated only when the site knows the floor, so an unknown position keeps
						// the last one.
						currentFloor = position;
					}
					// Arrival is checked 2 s later rather than at once. arrivalPending stops
					// repeated reports from stacking runnables, and hasArrived stops any new check
					// once the doors have opened.
					if (fromFloor == position && !hasArrived && !arrivalPending) {
						arrivalHandler.postDelayed(arrivalRunnable, 2000);						
						arrivalPending = true;
					}
					
				}
				if (msg.has("next_landing")) {					
					String nextLanding = msg.getString("next_landing");
					// An empty next_landing leaves the figure as it is; a non-numeric one goes to
					// the catch.
					if (nextLanding.length() > 0) {
						int nextFloor = Integer.parseInt(nextLanding);
						// The figure is hidden once the lift's next stop is the departure floor or
						// it is already there; otherwise it is shown walking toward the floor
						// marker.
						if (nextFloor == fromFloor || fromFloor == currentFloor) {
							if (littleGuy.getVisibility() == View.VISIBLE) {
								hideLittleGuy();
							}
						} else if (littleGuy.getVisibility() == View.INVISIBLE) {
							showLittleGuy();
						}
					}					
				}
			}			
		} catch (Exception e) {		
			// Any parse or view failure above ends the screen through onError with note 9999.
			onError(9999);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Zero resources turn off the window transition animation for this screen.
		overridePendingTransition(0, 0);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_guidance);

		Bundle extras = getIntent().getExtras();
		// The launching intent must supply FROM, TO, FROMMARK and TOMARK.
		fromFloor = extras.getInt("FROM");
		toFloor = extras.getInt("TO");
		fromMark = extras.getString("FROMMARK");
		toMark = extras.getString("TOMARK");

		density = getApplicationContext().getResources().getDisplayMetrics().density;
		

		littleGuy = (ImageView) findViewById(R.id.littleGuy);

		// Find the TextView component holder and its labels
		floorLabel1 = (TextView) findViewById(R.id.elevetarFloor1);
		floorLabel2 = (TextView) findViewById(R.id.elevetarFloor2);

		doorLeft = findViewById(R.id.elevatorDoorLeft);
		doorRight = findViewById(R.id.elevatorDoorRight);
		guidanceIcon = (ImageView) findViewById(R.id.iconGuidance);

		floorMarkerLayout = (LinearLayout) findViewById(R.id.FloorMarker);

		journeyLabel = (UIKoneLabel) findViewById(R.id.journeyGuidance);

		escalatorLeft = (ImageView) findViewById(R.id.escalatorLeft);
		escalatorRight = (ImageView) findViewById(R.id.escalatorRight);

		transferDown = (ImageView) findViewById(R.id.transferDown);
		transferUp = (ImageView) findViewById(R.id.transferUp);
		
		guidanceFrame = (RelativeLayout) findViewById(R.id.guidanceFrame);
		continueJourney = (ImageView) findViewById(R.id.continueJourney);
		liftNameText = (TextView) findViewById(R.id.output);
		doorSeparator = findViewById(R.id.doorSeparator);
		
		callTypeList = (ListView) findViewById(R.id.callTypeList);
		callTypeHeader = (RelativeLayout) findViewById(R.id.calltypeHeader);

		siteNameLabel = (UIKoneLabel) findViewById(R.id.siteNameLabel);
		siteNameLabel.setText(MOPApplication.getSiteData().getSiteName() + " > "+ MOPApplication.getSiteData().getLocationName());

		continueJourney.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitGuidance(v);
			}
		});

		dumbbell = (UIKoneDumbbell) findViewById(R.id.dumbbellInfo);
		// Going down uses dumbbell mode 4 and going up mode 1; either way the higher floor index's
		// mark comes first.
		if (fromFloor > toFloor) {
			dumbbell.setLabels(fromMark, toMark);
			dumbbell.setMode(4);
		} 
		else {			
			dumbbell.setLabels(toMark, fromMark);
			dumbbell.setMode(1);
		}
		dumbbell.setInvertedMode(0);
		dumbbell.setInvertedVideo(true);
		dumbbell.setActive(true);
		dumbbell.setClickable(false);
		
		MopPreferences pref = new MopPreferences(getApplication());
		// The list UI type gets square shapes, and any other type gets circles.
		if (pref.getUitype() == MopPreferences.UI_LIST) {
			dumbbell.setCircleShape(false);
			transferDown.setImageResource(R.drawable.transfer_square);
			transferUp.setImageResource(R.drawable.transfer_square);
		}
		else {
			dumbbell.setCircleShape(true);
			transferDown.setImageResource(R.drawable.transfer_circle);
			transferUp.setImageResource(R.drawable.transfer_circle);
		}

		pollThread = null;
		groupId = MOPApplication.getSiteData().getCurrentLocationId();
		
		final ArrayList<CallType> callTypes = MOPApplication.getSiteData().getCallTypes();
		
		// There is only one call type, can be sent right away
		if (callTypes.size() == 1) {
			callType = callTypes.get(0).getCallType();
			startPolling();
		}
		else if (callTypes.size() > 1) {
			callTypeHeader.setVisibility(View.VISIBLE);
			callTypeList.setVisibility(View.VISIBLE);
			
			CallTypeAdapter ctAdapter = new CallTypeAdapter(this, callTypes);
			this.callTypeList.setAdapter(ctAdapter);
			this.callTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
				@Override
				public void onItemClick(AdapterView<?> parent, View view,	int position, long id)
				{
					AppHelper.playNotificationSound(R.raw.click, getApplicationContext());
					callType = callTypes.get(position).getCallType();
					callTypeHeader.setVisibility(View.INVISIBLE);
					callTypeList.setVisibility(View.INVISIBLE);
					
					startPolling();
				}
			});
		}
		else { // If no call type received, send call anyway.
			callType = CallType.NORMAL_CALL;
			startPolling();
		}
			
		AnalyticsTracker.trackCurrentPage("Guidance View");

		MOPApplication.getInstance().registerConnectivityReceiver();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back acts like the continue button: everything is stopped and the next screen opens.
		// Returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			exitGuidance(getCurrentFocus());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	
	
	private final Runnable arrivalRunnable = new Runnable() {
		@Override
		public void run() {
			// Cleared first so a later position report can schedule a new check if this one does
			// not fire.
			arrivalPending = false;
			// Acts only if the lift is still at the departure floor after the 2 s wait and the
			// screen has not been stopped.
			if (currentFloor == fromFloor && !isFinished)
			{
				// Status polling ends here. With hasArrived set, later position reports schedule
				// no new checks.
				stopDisplayThread();
				hasArrived = true;
				animateDoorsOpen();
				AppHelper.playNotificationSound(R.raw.arrived, getApplicationContext());
				Vibrator vibrator = (Vibrator) GuidanceActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrate for 500 milliseconds
				vibrator.vibrate(500);
				// Leaves the screen after 15 s; on a transfer, the continue button lets the user
				// leave sooner.
				startTimeoutThread();
				if (isTransfer) {
					continueJourney.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		((MOPApplication) getApplication()).scheduleStartupTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MOPApplication) getApplication()).cancelStartupTimer();
	}
}
