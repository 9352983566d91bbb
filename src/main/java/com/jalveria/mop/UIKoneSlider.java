/*
 * Layout that runs a two-step floor selection by touch, using two knob children, a floating floor
 * label and a halo that follows the finger. The first touch moves from DISPLAYING to
 * SELECTING_FROM, and releasing fixes the from-knob (FROM_FLOOR_SELECTED). The next touch enters
 * SELECTING_TO, and a release on another floor inside the range gives SELECTING_TO_OVER. Every
 * state change and every touch or release is reported as an int code through the IntCallback, and
 * once both knobs are active the chosen indices go to the host activity. The context must be a
 * SliderActivity, and the listener is called without a null check, so it must be set before the
 * first touch.
 */
package com.jalveria.mop;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class UIKoneSlider extends RelativeLayout {

	private DashPathEffect dashEffect;
	private Paint paint;
	private Context context;
	private UIKoneLabel floorLabel;
	private UIKoneSliderKnob knobFrom, knobTo;
	private IntCallback sliderListener = null;
	private boolean floorsChanged = false;

	/**
	 * rangeTop and rangeBottom bound, in view pixels, the vertical band the knobs can occupy; they
	 * are set in onWindowFocusChanged. density scales dp values into pixels.
	 */
	private float rangeTop, rangeBottom, density;
	private boolean animating = false;
	private ImageView halo;
	private int haloRadius;
	/**
	 * These codes double as listener messages. The touch handler only reports SLIDER_TOUCHED,
	 * SLIDER_RELEASED and ANIMATE, and assigns state only from the selection codes. START_OVER has
	 * the same value as DISPLAYING.
	 */
	public static final int DISPLAYING = 0;
	public static final int SELECTING_FROM = 2;
	public static final int FROM_FLOOR_SELECTED = 4;
	public static final int SELECTING_TO = 8;
	public static final int SELECTING_TO_OVER = 32;
	public static final int SLIDER_TOUCHED = 64;
	public static final int SLIDER_RELEASED = 128;
	public static final int ANIMATE = 256;
	public static final int START_OVER = 0;

	/**
	 * Touch-down point; the halo stays put until the finger moves more than 20 px away from it on
	 * either axis.
	 */
	private float downX, downY;


	private int state;

	public UIKoneSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	/**
	 * Draws a dashed guide line down the horizontal centre across the range, except while the
	 * knobs animate. When both knobs are active it adds a solid 6 px line joining them, each end
	 * offset from the knob's Y by half the knob width.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();

		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.rgb(255, 255, 255));
		if (!animating) {
			paint.setPathEffect(dashEffect);
			canvas.drawLine(this.getWidth() * 0.5f, rangeTop,
					this.getWidth() * 0.5f, rangeBottom, paint);
		}
		// The path effect is cleared so that the dash does not carry into the connecting line or
		// the next frame.
		paint.setPathEffect(null);
		if (knobFrom.isActive() && knobTo.isActive()) {
			paint.setPathEffect(null);
			paint.setStrokeWidth(6);
			paint.setColor(Color.rgb(255, 255, 255));
			canvas.drawLine(this.getWidth() * 0.5f, knobFrom.getY()
					+ knobFrom.getWidth() * 0.5f, this.getWidth() * 0.5f,
					knobTo.getY() + knobTo.getWidth() * 0.5f, paint);
		}
		canvas.restore();
	}

	/**
	 * The children can only be found once inflation is done. The paint is also created here, so
	 * onDraw and labelOffset rely on this having run first.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		knobFrom = (UIKoneSliderKnob) findViewById(R.id.knobFrom);
		knobTo = (UIKoneSliderKnob) findViewById(R.id.knobTo);
		floorLabel = (UIKoneLabel) findViewById(R.id.floorPosition);
		halo = (ImageView) findViewById(R.id.halo);



		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    String curFloor;

				switch (event.getActionMasked()) {
				// The click sound plays on every press, and resetOverlay runs on every press. The
				// selection logic runs only while the favorites overlay is closed.
				case MotionEvent.ACTION_DOWN:
					AppHelper.playNotificationSound(R.raw.click, getContext());

					if (!((SliderActivity) context).getFavoriteOverlay()
							.isOpen()) {
						sliderListener.onResult(SLIDER_TOUCHED);
						if (state == DISPLAYING) {
							state = SELECTING_FROM;
							sliderListener.onResult(state);
						} else if (state == SELECTING_FROM) {
							floorLabel.setVisibility(VISIBLE);
						} else if (state == SELECTING_TO) {
							((SliderActivity) context).cancelTimer();
							// Pressing on the from-knob's own floor cancels the to-knob. indexForY
							// also stores that floor in knobTo's index, so getCurIndex below gives
							// the floor under the finger.
							if (knobTo.indexForY(event.getY()) == knobFrom
									.getCurIndex()) {
								knobTo.deactivate();
								floorLabel.setVisibility(INVISIBLE);
								knobTo.setVisibility(INVISIBLE);
							} else {
								knobTo.setLabel("");
								knobTo.setInvertedVideo(false);
								knobTo.setVisibility(INVISIBLE);
								curFloor = ((SliderActivity) context)
										.getFloorMark(knobTo.getCurIndex());
								floorLabel
										.setTranslationX(knobTo.getX()
												- labelOffset(curFloor));
								// The floating label sits 60 dp above the finger.
								floorLabel.setTranslationY(event.getY()
										- (density * 60));
								floorLabel.setText(curFloor);
								floorLabel.setVisibility(VISIBLE);							}
						} else if (state == SELECTING_TO_OVER) {
							((SliderActivity) context).cancelTimer();
							knobTo.setLabel("");
							knobTo.setInvertedVideo(false);
							state = SELECTING_TO;
							sliderListener.onResult(state);
							curFloor = ((SliderActivity) context)
									.getFloorMark(knobTo.getCurIndex());
							floorLabel.setText(curFloor);
							floorLabel.setTranslationX(knobTo.getX()
									- labelOffset(curFloor));
							floorLabel.setTranslationY(event.getY()
									- (density * 60));
							// From a fixed from-floor, a new press starts choosing the to-floor
							// with the to-knob hidden until it is moved.
							floorLabel.setVisibility(VISIBLE);						} else if (state == FROM_FLOOR_SELECTED) {
							knobTo.setVisibility(INVISIBLE);
							floorLabel.setVisibility(VISIBLE);
							state = SELECTING_TO;
							sliderListener.onResult(state);
						}

						downX = event.getX();
						downY = event.getY();
						// The halo appears only when the press is not on the from floor; this call
						// again overwrites knobTo's index with the pressed floor.
						if (knobTo.indexForY(event.getY()) != knobFrom
								.getCurIndex()) {
							halo.setX(event.getX() - haloRadius);
							halo.setY(event.getY() - haloRadius);
							halo.setVisibility(VISIBLE);

						}

					}
					((SliderActivity) context).resetOverlay();

					break;
				case MotionEvent.ACTION_MOVE:
					// Small jitter under 20 px leaves the halo where it was placed on press.
					if (Math.abs(event.getX() - downX) > 20
							|| Math.abs(event.getY() - downY) > 20) {
						halo.setX(event.getX() - haloRadius);
						halo.setY(event.getY() - haloRadius);
					}
					// moveTo clamps the knob into the range, but the label is moved only while the
					// finger is strictly inside it.
					if (state == SELECTING_FROM) {
						knobFrom.moveTo(event.getY());
						if (event.getY() > rangeTop
								&& event.getY() < rangeBottom) {
							curFloor = ((SliderActivity) context)
									.getFloorMark(knobFrom.getCurIndex());
							floorLabel.setTranslationX(knobFrom.getX()
									- labelOffset(curFloor));
							floorLabel.setTranslationY(event.getY()
									- (density * 60));
							// A click sounds only when the shown floor mark changes, compared
							// ignoring case.
							if (!floorLabel.getText().toString()
									.equalsIgnoreCase(curFloor)) {
								AppHelper.playNotificationSound(R.raw.click, v.getContext());
							}
							floorLabel.setText(curFloor);
						}
					} else if (state == SELECTING_TO) {
						// Moves over the from-knob's floor are ignored, so the to-knob cannot land
						// on the same floor.
						if (knobTo.indexForY(event.getY()) != knobFrom
								.getCurIndex()) {
							if (event.getY() > rangeTop
									&& event.getY() < rangeBottom) {
								floorLabel.setVisibility(VISIBLE);

								knobTo.moveTo(event.getY());
								curFloor = ((SliderActivity) context)
										.getFloorMark(knobTo.getCurIndex());
								floorLabel.setTranslationX(knobTo.getX()
										- labelOffset(curFloor));
								floorLabel.setTranslationY(event.getY()
										- (density * 60));
								if (!floorLabel.getText().toString()
										.equalsIgnoreCase(curFloor)) {
									AppHelper.playNotificationSound(R.raw.click, v.getContext());
								}
								floorLabel.setText(curFloor);
							}
						}

					}
					// Redraws so that the connecting line follows the knobs.
					invalidate();

					break;
				case MotionEvent.ACTION_UP:
					if (!((SliderActivity) context).getFavoriteOverlay()
							.isOpen()) {
						halo.setVisibility(INVISIBLE);
						sliderListener.onResult(SLIDER_RELEASED);
						// Releasing fixes the from-knob on the floor under the finger, shows its
						// mark in inverted colours and hides the floating label.
						if (state == SELECTING_FROM) {
							knobFrom.moveTo(event.getY());
							knobFrom.setLabel(((SliderActivity) context)
									.getFloorMark(knobFrom.getCurIndex()));
							knobFrom.updateIndex(event.getY());
							knobFrom.setInvertedVideo(true);
							state = FROM_FLOOR_SELECTED;
							sliderListener.onResult(state);
							floorLabel.setVisibility(INVISIBLE);

						} else if (state == SELECTING_TO) {

							// A to-floor is accepted only when it differs from the from-floor and
							// the finger is strictly inside the range. Otherwise the to-knob is
							// deactivated and hidden, and state stays SELECTING_TO.
							if (knobTo.indexForY(event.getY()) != knobFrom
									.getCurIndex()
									&& event.getY() > rangeTop
									&& event.getY() < rangeBottom) {
								knobTo.moveTo(event.getY());
								knobTo.updateIndex(event.getY());
								knobTo.setInvertedVideo(true);
								knobTo.setLabel(((SliderActivity) context)
										.getFloorMark(knobTo.getCurIndex()));
								state = SELECTING_TO_OVER;
								floorLabel.setVisibility(INVISIBLE);
								sliderListener.onResult(state);
							} else {
								knobTo.deactivate();
								floorLabel.setVisibility(INVISIBLE);
								knobTo.setVisibility(INVISIBLE);
							}
						}
						// Runs after every release with the overlay closed, so a release in
						// SELECTING_TO_OVER sends the same pair again.
						if (knobFrom.isActive() && knobTo.isActive()) {
							((SliderActivity) context).selectFromTo(
									knobFrom.getCurIndex(),
									knobTo.getCurIndex());
						}

					}

					break;
				default:
					break;
				}

				// Consuming every event keeps the whole gesture coming to this layout.
				return true;
			}
		});

	}

	/**
	 * Child sizes are known by the time focus arrives, so layout work is done here. After
	 * setFloorsChanged the work runs on the next focus change, even a loss of focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus || floorsChanged) {
			int floors;
			floorsChanged = false;
			floors = ((SliderActivity) context).getFloorCount();
			halo.setVisibility(INVISIBLE);
			haloRadius = halo.getWidth() / 2;
			knobFrom.setX(this.getWidth() * 0.5f - knobFrom.getWidth() * 0.5f);
			knobFrom.setY(this.getHeight() * 0.5f);

			knobTo.setX(this.getWidth() * 0.5f - knobTo.getWidth() * 0.5f);
			knobTo.setY(this.getHeight() * 0.5f);
			// Fewer than 6 floors use the middle 40% of the height, and more use 80%. For example,
			// a height of 1000 with 10 floors gives a range of 100 to 900, a step of 80 px, and
			// indices 0 to 9.
			if (floors < 6) {
				rangeTop = this.getHeight() * 0.3f;
				rangeBottom = this.getHeight() * 0.7f;
			} else {
				rangeTop = this.getHeight() * 0.1f;
				rangeBottom = this.getHeight() * 0.9f;
			}
			knobFrom.setRange(floors, rangeTop, rangeBottom);
			knobTo.setRange(floors, rangeTop, rangeBottom);
		}
	}

	/**
	 * Animates the layout top and bottom of both knobs over 500 ms. The knob higher on screen gets
	 * a top of 70% of the height minus its Y, and the lower one 85% minus its Y. For example, with
	 * a height of 1000, from at Y 300 and to at Y 500, the results are 400 and 350. The listener
	 * gets ANIMATE when the animation ends.
	 */
	public void animateKnobs() {
		// Hides the dashed guide in onDraw.
		animating = true;
		ObjectAnimator topFrom, bottomFrom, topTo, bottomTo;
		int upperOffset, lowerOffset;
		if (this.knobFrom.getY() < this.knobTo.getY()) {

			upperOffset = (int) ((int) (this.getHeight() * 0.70f) - this.knobFrom.getY());
			lowerOffset = (int) ((int) (this.getHeight() * 0.85f) - this.knobTo.getY());

			topTo = ObjectAnimator.ofInt(knobTo, "top", lowerOffset);
			topFrom = ObjectAnimator.ofInt(knobFrom, "top", upperOffset);
			bottomTo = ObjectAnimator.ofInt(knobTo, "bottom", lowerOffset
					+ knobTo.getHeight());
			bottomFrom = ObjectAnimator.ofInt(knobFrom, "bottom", upperOffset
					+ knobFrom.getHeight());

		} else {
			upperOffset = (int) ((int) (this.getHeight() * 0.70f) - this.knobTo.getY());

			lowerOffset = (int) ((int) (this.getHeight() * 0.85f) - this.knobFrom.getY());
			topFrom = ObjectAnimator.ofInt(knobFrom, "top", lowerOffset);
			topTo = ObjectAnimator.ofInt(knobTo, "top", upperOffset);
			bottomFrom = ObjectAnimator.ofInt(knobFrom, "bottom", lowerOffset
					+ knobFrom.getHeight());
			bottomTo = ObjectAnimator.ofInt(knobTo, "bottom", upperOffset
					+ knobTo.getHeight());
		}
		AnimatorSet set = new AnimatorSet();
		set.setDuration(500);
		set.playTogether(topFrom, topTo, bottomFrom, bottomTo);
		set.start();
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				sliderListener.onResult(ANIMATE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
	}
	
	/**
	 * Horizontal shift that places the floating label relative to the knob: 20% of the knob width
	 * plus the label's width times density times 2. The width is measured with this paint's
	 * current text size. For example, a knob width of 100, a text width of 10 and a density of 2
	 * give 20 + 40 = 60.
	 */
	float labelOffset(String label)
	{
		return (float) (knobFrom.getWidth() * 0.2) + (paint.measureText(label) * density * 2);
	}

	void init(Context _context) {
		context = _context;
		state = DISPLAYING;
		density = context.getResources().getDisplayMetrics().density;
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Dashes of 5 px drawn, 5 px gap.
		dashEffect = new DashPathEffect(new float[] { 5, 5 }, 0);
	}

	/**
	 * Marks the range for recomputation on the next focus change, reports START_OVER, and resets
	 * both knobs to the start of selection.
	 */
	void setFloorsChanged(boolean changed) {
		floorsChanged = true;
		sliderListener.onResult(START_OVER);
		setSliderState(SELECTING_FROM);

	}

	public void setSliderListener(IntCallback sliderListener) {

		this.sliderListener = sliderListener;
	}

	/**
	 * Codes other than SELECTING_FROM and SELECTING_TO are only stored.
	 */
	public void setSliderState(int state)
	{
		this.state = state;
		switch (state) {
		case SELECTING_FROM:
			knobFrom.setLabel("");
			knobFrom.setInvertedVideo(false);
			knobFrom.setVisibility(INVISIBLE);
			knobFrom.deactivate();
			// falls through: resetting the from knob also resets the to knob
		case SELECTING_TO:
			knobTo.setLabel("");
			knobTo.setInvertedVideo(false);
			knobTo.setVisibility(INVISIBLE);
			knobTo.deactivate();
			break;
		}		
	}

}
