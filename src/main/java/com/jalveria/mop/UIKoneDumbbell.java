/*
 * Draws two stacked buttons, circles or rounded squares, joined by a dashed line or an arrow, with
 * a text label on each. It also turns touches into DumbbellListener callbacks. onMeasure derives
 * the button centres and radius from the measured size, and the touch handler hit-tests squares
 * around those centres to choose which callback to send. The owner answers through setInvertedMode
 * and setInvertedVideo, whose fields onDraw reads. In normal press mode, a finger outside the view
 * is checked against a deleteFavorite view in the grandparent overlay.
 */
package com.jalveria.mop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class UIKoneDumbbell extends View{
	
	// Mode Constants
	
	public final static int NONE 			   = -1;
	public final static int UPPRESSED 		   = 1;
	public final static int DOWNPRESSED 	   = 2;

	private Context 			context;
	
	// Attributes
	private int					pressMode;
	private final int			NORMALPRESS = 0;
	private final int			SLIDEPRESS 	= 1;
	
	/**
	 * Sets only the starting shape: LINE gives circles and any other value gives rounded squares.
	 * setCircleShape can override this later.
	 */
	private int					initialType = -1;
	private final int			LINE        = 0;
	
	/**
	 * WHITESPACE draws a dashed joining line, and UPARROW or DOWNARROW draws an arrow drawable.
	 * Any other value draws neither.
	 */
	private int					mode;
	private final int			WHITESPACE	= 0;
	private final int			UPARROW     = 1;
	private final int			DOWNARROW	= 4;

	/**
	 * Gate for the touch listener, switched by setClickable. When false, the listener returns
	 * false and leaves events unconsumed.
	 */
	private boolean		touchEnabled = true;
	private boolean		circleShape;
	private String		topLabel;
	private String	    bottomLabel;
	private boolean		active;
	private boolean		highlighted;
	private float		density;
	private Typeface	typeface;

	/**
	 * Chooses fill or outline style. setInvertedVideo changes it without a redraw, so the change
	 * shows at the next invalidate.
	 */
	private boolean		inverted = false;
	private int			invertedMode = 0;
	
	/**
	 * Button centres and radius, set in onMeasure and read by both onDraw and the hit tests. They
	 * stay 0 until the first measure.
	 */
	private float		topX;
	private float		topY;
	private float		bottomX;
	private float		bottomY;
	private float		radius;
	/**
	 * Stops a second ACTION_DOWN from repeating the press callbacks until an UP or CANCEL arrives.
	 */
	private	boolean touchInProgress = false;
	/**
	 * Last rounded pointer position seen in ACTION_MOVE, used to drop moves that do not change
	 * whole pixels. It starts at 0,0 and is not reset between gestures.
	 */
	private	int 	lastTouchX = 0;
	private	int 	lastTouchY = 0;

	// Helpers
	private float				measuredWidth = 0;
	private float				measuredHeight = 0;
	private Paint				paint = null;
	private Drawable			upArrow = null;
	private Drawable			downArrow = null;
	private RectF				cornerRect = null;
	private Rect 				textBounds = null;
	private DashPathEffect		dashEffect = null;
	/**
	 * The touch handler calls this without a null check, so it must be set before the first touch.
	 */
	private DumbbellListener 	listener = null;
	 
    public boolean getActive(){
    	return active;
    }

	// Constructors
	
	public UIKoneDumbbell(final Context context, final AttributeSet attrs) {
	    super(context, attrs);
	    init(context, attrs);
	}
	
	void init(final Context context, final AttributeSet attrs) {
		
		this.context = context;
		circleShape = true;
		
		density = this.context.getResources().getDisplayMetrics().density;
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(3.0f);
		
		// Get attributes
		
		TypedArray a = this.context.obtainStyledAttributes(attrs, R.styleable.UIKoneDumbbell);  
		
			// Defaults apply when the layout omits an attribute: normal press, line type (circles)
			// and whitespace mode.
			pressMode = a.getInt(R.styleable.UIKoneDumbbell_pressMode, NORMALPRESS);
			initialType = a.getInt(R.styleable.UIKoneDumbbell_dumbbellType, LINE);
			mode = a.getInt(R.styleable.UIKoneDumbbell_dumbbellMode, WHITESPACE);
	 
		a.recycle();  	
		
		// Initialize helpers
		
		upArrow = ContextCompat.getDrawable(getContext(), R.drawable.arrow_up);
		downArrow = ContextCompat.getDrawable(getContext(), R.drawable.arrow_down);
		if(initialType == LINE) {
			circleShape = true;
		} else {
			circleShape = false;
		}
		
		cornerRect = new RectF();
		textBounds = new Rect();
		dashEffect = new DashPathEffect(new float[]{5,5}, 0);
		
		// Loaded once per view from the app assets and used only for the labels.
		typeface = Typeface.createFromAsset(context.getAssets(),"KONE_Information_v12.otf");
		topLabel = "";
		bottomLabel = "";

		highlighted = false;
		active = false;
		
		// Renders on the software path, which the shadow layer used for the highlighted glow is
		// drawn on.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				
				if(!touchEnabled) {
					return false;
				}
				
				switch(event.getActionMasked()) {
					
					case MotionEvent.ACTION_DOWN: 
					    
						// The click sound plays on every down, even when touchInProgress
						// suppresses the callbacks.
						AppHelper.playNotificationSound(R.raw.click,getContext());
						
						if(!touchInProgress) {
							
							touchInProgress = true;
							listener.onIndexChanged(256);
                            
                            Rect hitRect = new Rect();
                            v.getLocalVisibleRect(hitRect);
                            // Buttons are hit-tested only inside the visible part of the view.
                            // Example: 200×500 gives upHit y 0..200 and downHit y 300..500. A
                            // press at y=250 hits neither, so no state is reported, but
                            // onDumbbellReleased still is.
                            if(hitRect.contains(Math.round(event.getX()), Math.round(event.getY()))) {
                                RectF upHit = new RectF(topX - radius, topY - radius, topX + radius, topY + radius);
    							RectF downHit = new RectF(bottomX - radius, bottomY - radius, bottomX + radius, bottomY + radius);


    							listener.onIndexChanged(8);
    							listener.onIndexChanged(32);

    							if(upHit.contains(event.getX(), event.getY())) {					
    								listener.onDumbbellStateChanged(UIKoneDumbbell.this, false);

    							} else if(downHit.contains(event.getX(), event.getY())) {
    								listener.onDumbbellStateChanged(UIKoneDumbbell.this, true);
    							}
    							listener.onDumbbellReleased(UIKoneDumbbell.this);
                            }
						}
			        return true;
			        
					case MotionEvent.ACTION_MOVE:
						
						
						// A repeated move at the same rounded pixel returns early with no
						// callbacks.
						if(lastTouchX == Math.round(event.getX()) && lastTouchY == Math.round(event.getY())) {
							return true;
						}
						Rect hitRect = new Rect();
	                    v.getLocalVisibleRect(hitRect);

	                    lastTouchX = Math.round(event.getX());
						lastTouchY = Math.round(event.getY());
						
						// Inside the view, each move reports again which button is under the
						// finger, so sliding from top to bottom switches the filled button.
						if(hitRect.contains(lastTouchX, lastTouchY)) {
							listener.onIndexChanged(8);
							listener.onIndexChanged(32);
							
							RectF upHit = new RectF(topX - radius, topY - radius, topX + radius, topY + radius);
							RectF downHit = new RectF(bottomX - radius, bottomY - radius, bottomX + radius, bottomY + radius);
							
							if(upHit.contains(event.getX(), event.getY())) {					
								listener.onDumbbellStateChanged(UIKoneDumbbell.this, false);

							} else if(downHit.contains(event.getX(), event.getY())) {
								listener.onDumbbellStateChanged(UIKoneDumbbell.this, true);
							}
							
						
						} else {
							if(pressMode == SLIDEPRESS) {
								listener.onDumbbellHighlighted(UIKoneDumbbell.this, true);
								
							} else {
								
								// In normal press mode the grandparent is cast to FavoriteOverlay.
								// Its deleteFavorite view's screen rect is grown 55 px downward
								// and compared with raw screen coordinates.
								RelativeLayout fav = (FavoriteOverlay) UIKoneDumbbell.this.getParent().getParent();
								Rect favRect = new Rect();
								fav.getHitRect(favRect);
								
								favRect = new Rect();
								fav.findViewById(R.id.deleteFavorite).getGlobalVisibleRect(favRect);
								favRect.set(favRect.left, favRect.top, favRect.right, favRect.bottom +55);
								
								if(favRect.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
									listener.onIndexChanged(8);
									// Over the delete area the view reports codes 8 and 16 and
									// clears its own press styling, instead of asking the listener
									// to highlight.
									listener.onIndexChanged(16);
									setInvertedVideo(false);
									setInvertedMode(UIKoneDumbbell.NONE);
								
								} else {
									 listener.onDumbbellHighlighted(UIKoneDumbbell.this, true);
								}
							}
						}
						return true;
						
					case MotionEvent.ACTION_CANCEL:
						// A parent took the gesture over: no release follows, so the touch ends here.
						touchInProgress = false;
						setInvertedVideo(false);
						setInvertedMode(UIKoneDumbbell.NONE);
						return true;

					case MotionEvent.ACTION_UP:
						// ACTION_UP and ACTION_CANCEL clear this flag.
						touchInProgress = false;
						listener.onIndexChanged(512);
						hitRect = new Rect();
                        v.getLocalVisibleRect(hitRect);
                        if(hitRect.contains(Math.round(event.getX()), Math.round(event.getY()))) {
                            RectF upHit = new RectF(topX - radius, topY - radius, topX + radius, topY + radius);
                            RectF downHit = new RectF(bottomX - radius, bottomY - radius, bottomX + radius, bottomY + radius);
    						
    						// A release over a button reports focus, with bottomReleased true for
    						// the lower one. It returns early and leaves the styling to the
    						// listener.
    						if(upHit.contains(event.getX(), event.getY())) {				
    							listener.onDumbbellFocused(UIKoneDumbbell.this, false);
    							return true;
    						} else if(downHit.contains(event.getX(), event.getY())) {
    							listener.onDumbbellFocused(UIKoneDumbbell.this, true);
    							return true;
    						} else {
    							// Released between the buttons: after these codes, control reaches
    							// the reset at the end of the case.
    							listener.onIndexChanged(64);
    							listener.onIndexChanged(8);
    						}
                        } else {
								
								// Released outside the view: in normal press mode, a release over
								// the unextended delete area reports selection, and the delete
								// view is hidden either way. Both press modes return without
								// clearing the styling.
								if(pressMode != SLIDEPRESS){
									RelativeLayout fav = (FavoriteOverlay) UIKoneDumbbell.this.getParent().getParent();
									Rect favRect = new Rect();
									fav.getHitRect(favRect);
									
									favRect = new Rect();
									fav.findViewById(R.id.deleteFavorite).getGlobalVisibleRect(favRect);
									if(favRect.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
										listener.onDumbbellSelected(UIKoneDumbbell.this);
									} else {
										listener.onIndexChanged(64);
										listener.onIndexChanged(8);
									}
									fav.findViewById(R.id.deleteFavorite).setVisibility(View.INVISIBLE);
								}
								return true;
							}
						
						
						// Resets styling for a release inside the view but over neither button.
						setInvertedVideo(false);
						setInvertedMode(UIKoneDumbbell.NONE);
						return true;
				}
			
				return true;
			}
			
		});
	}
	
	@Override
    protected void 
    onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		
		if (inverted) {
			paint.setStyle(Paint.Style.FILL);
		} else {
			paint.setStyle(Paint.Style.STROKE);
		}
		
		// Active and highlighted both draw white, with highlighted adding a soft white glow; any
		// other state draws grey.
		if (active) {
			paint.setColor(Color.rgb(255, 255, 255));
		} else if (highlighted) {
			paint.setColor(Color.rgb(255, 255, 255));
			paint.setShadowLayer(4, 0, 0, 0xc0ffffff);
		    
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
	        }
			
		} else {
			paint.setColor(Color.rgb(128, 128, 128));
		}

		// Draw cross marker only in inactive state
		if(!active && this.getId() != R.id.recentCall) {
			canvas.drawLine(topX-radius/4, topY, topX+radius/4, topY, paint);
			canvas.drawLine(topX, topY-radius/4, topX, topY+radius/4, paint);
		}
		
		if(this.getId() == R.id.recentCall) {
		   // The 6 px width stays on the shared paint for every later stroke, since nothing resets
		   // it.
		   paint.setStrokeWidth(6.0f);
	    }

		// Draw buttons
		if (circleShape) {
					
			// The pressed button is drawn first in the current style, filled when inverted, then
			// the paint switches to STROKE so the other button is outlined. radius-4 draws a 96 px
			// circle for radius 100, so the 3 px outline stays within the view's width.
			switch (invertedMode){
				case DOWNPRESSED:
					
					canvas.drawCircle(bottomX, bottomY, radius-4, paint);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(topX, topY, radius-4, paint);
					break;
					
				case UPPRESSED:
					
					canvas.drawCircle(topX, topY, radius-4, paint);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(bottomX, bottomY, radius-4, paint);
					break;
					
				case 0:
					
					 canvas.drawCircle(topX, topY, radius-4, paint);
					 canvas.drawCircle(bottomX, bottomY, radius-4, paint);
					 break;
					
                case NONE:   
                   
                    canvas.drawCircle(topX, topY, radius-4, paint);
					canvas.drawCircle(bottomX, bottomY, radius-4, paint);
					break;
					
				default:
					break;
			}
			 
			} else {
				
				switch (invertedMode){
					
					case DOWNPRESSED:

						cornerRect.set(bottomX-(radius-4), bottomY-(radius-4), bottomX+(radius-4), bottomY+(radius-4));
						// Pressed squares use 15 px corners; the resting pair uses 10 px.
						canvas.drawRoundRect(cornerRect, 15, 15, paint);
						paint.setStyle(Paint.Style.STROKE);
						cornerRect.set(topX-(radius-4), topY-(radius-4), topX+(radius-4), topY+(radius-4));
						canvas.drawRoundRect(cornerRect, 15, 15, paint);
						break;
											
					case UPPRESSED:

						cornerRect.set(topX-(radius-4), topY-(radius-4), topX+(radius-4), topY+(radius-4));
						canvas.drawRoundRect(cornerRect, 15, 15, paint);
						paint.setStyle(Paint.Style.STROKE);
						cornerRect.set(bottomX-(radius-4), bottomY-(radius-4), bottomX+(radius-4), bottomY+(radius-4));
						canvas.drawRoundRect(cornerRect, 15, 15, paint);
						break; 		
						
					case 0:
					case NONE:  
						
						cornerRect.set(topX-(radius-4), topY-(radius-4), topX+(radius-4), topY+(radius-4));
						canvas.drawRoundRect(cornerRect, 10,10, paint);
						cornerRect.set(bottomX-(radius-4), bottomY-(radius-4), bottomX+(radius-4), bottomY+(radius-4));
						canvas.drawRoundRect(cornerRect, 10, 10, paint);
						break;
									
					default:
						break;
				}
			}


		// Draw line between buttons when there are no arrows	
		if(mode==WHITESPACE){
			
			// Draw dashed line
			paint.setPathEffect(dashEffect);
			// Runs from the top button's lower edge to the bottom button's upper edge, y 200 to
			// 300 for the 200×500 example.
			canvas.drawLine(topX, topY+radius, bottomX, bottomY-radius, paint);
			paint.setPathEffect(null);
		} else {
			
			if(mode==UPARROW || mode == DOWNARROW) {

				// Arrow bounds are fractions of the view size. For 200×500 the offsets are 50 and
				// 125, giving bounds left 60, top 213, right 138, bottom 288.
				int arrowOffsetX = Math.round(measuredWidth/4);
				int arrowOffsetY = Math.round(measuredHeight/4);
				if(mode==UPARROW){
					upArrow.setBounds(Math.round(arrowOffsetX*1.2f), Math.round(arrowOffsetY*1.7f), Math.round(arrowOffsetX*2.75f), Math.round(arrowOffsetY*2.3f));
					upArrow.draw(canvas);
				}
				if(mode==DOWNARROW){
					downArrow.setBounds(Math.round(arrowOffsetX*1.2f), Math.round(arrowOffsetY*1.7f), Math.round(arrowOffsetX*2.75f), Math.round(arrowOffsetY*2.3f));
					downArrow.draw(canvas);
				}
			}
		}
		
		// Draw labels and helpers
		
		if(active) {
			
			if(inverted) {
				paint.setColor(Color.rgb(0, 0, 0));
			}
			
			// Text size is 21 scaled by density, for example 42 px at density 2.
			paint.setTextSize(Math.round(21*density));
			paint.setTypeface(typeface);
			paint.setStyle(Paint.Style.FILL);
			
			// The pressed button's label is drawn black, then white is restored so the other label
			// shows white. Unpressed labels otherwise use the colour left above, which is black
			// when inverted and no button is pressed.
			if(invertedMode==UPPRESSED) {
				paint.setColor(Color.rgb(0, 0, 0));
			
				if(topLabel.length() > 0 && invertedMode == UPPRESSED) {
					float width = paint.measureText(topLabel);
					paint.getTextBounds(topLabel, 0, topLabel.length(), textBounds);
					canvas.drawText(topLabel, topX-(width/2), topY+(textBounds.height()/2), paint);
				}
				paint.setColor(Color.rgb(255, 255, 255));
			}

			if(invertedMode==DOWNPRESSED) {
				paint.setColor(Color.rgb(0, 0, 0));
			
				if(bottomLabel.length() > 0 && invertedMode == DOWNPRESSED) {
					float width = paint.measureText(bottomLabel);
					paint.getTextBounds(bottomLabel, 0, bottomLabel.length(), textBounds);
					canvas.drawText(bottomLabel, bottomX-(width/2), bottomY+(textBounds.height()/2), paint);
				}
				paint.setColor(Color.rgb(255, 255, 255));
			}
			
			// x centres the text by its advance width, and the baseline sits half the glyph-bounds
			// height below the centre, which centres it vertically.
			if(topLabel.length() > 0 && invertedMode != UPPRESSED) {
				float width = paint.measureText(topLabel);
				paint.getTextBounds(topLabel, 0, topLabel.length(), textBounds);
				canvas.drawText(topLabel, topX-(width/2), topY+(textBounds.height()/2), paint);
			}
			
			if(bottomLabel.length() > 0 && invertedMode != DOWNPRESSED) {
				float width = paint.measureText(bottomLabel);
				paint.getTextBounds(bottomLabel, 0, bottomLabel.length(), textBounds);
				canvas.drawText(bottomLabel, bottomX-(width/2), bottomY+(textBounds.height()/2), paint);
			}
		}
		canvas.restore();
	} 

	@Override
	protected void 
	onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
	  measuredWidth = this.getMeasuredWidth();
		  
	  measuredHeight = this.getMeasuredHeight();
		  
	  // Radius is half the width, so each button touches the side edges. Example: 200×500 gives
	  // radius 100, top centre (100,100) and bottom centre (100,400). A height under twice the
	  // width makes the buttons overlap.
	  radius = measuredWidth/2;

	  topX = radius;
	  topY = radius;
	  bottomX = radius;
	  bottomY = measuredHeight - radius;
	}

	// Public methods
	
	public void setLabels(final String topText, final String bottomText) {
		topLabel = topText;
		bottomLabel = bottomText;
		
		// Only setLabels and setInvertedMode invalidate; the other setters take effect at the next
		// redraw.
		invalidate();
	}
	
	public void setCircleShape(final boolean circle) {
		circleShape = circle;
	}
	
	public void setActive(final boolean act) {
		active = act;
    }
	
	@Override
	public void setClickable(final boolean clickable) {
		// Overrides View.setClickable without calling super, so it only gates this view's touch
		// listener and leaves the framework clickable flag unchanged.
		touchEnabled = clickable;
	}
	
	void setDumbbellListener(final DumbbellListener dumbbellListener) {
		listener = dumbbellListener;
	}
	
	public void setInvertedMode(final int invertedMode) {
		this.invertedMode = invertedMode;
		invalidate();
	}
	
	public void setInvertedVideo(final boolean inverted){
		this.inverted = inverted;
	}
	
	public void setMode(final int newMode) {
		mode = newMode;
	}
}
