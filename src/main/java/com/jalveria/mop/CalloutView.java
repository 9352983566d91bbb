/*
 * Shows a modal callout over the anchor's root view. The callout has a dimmed full-screen overlay,
 * a rounded box drawn by this view, header and detail text views, and a pointer view toward an
 * optional target. The constructor stores its arguments, and setupViews builds and attaches every
 * piece. Each draw resizes this view to the detail view's bounds and paints the box. It then moves
 * the box and both text views above or below the target, depending on the target's screen
 * quadrant. A tap released on the overlay detaches everything and reports the stored position to
 * the listener.
 */
package com.jalveria.mop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CalloutView extends View {
    /**
     * Screen centre in pixels, set in setupViews and used to choose the target's quadrant.
     */
    private float centerX = 0.0f;
    private float centerY = 0.0f;
    private Paint paint = null;
    /**
     * Given in dp and converted to pixels in setupViews; with density 2.0, 15 becomes (int)(30.5)
     * = 30.
     */
    private int padding = 15;
    private View arrowView;
    private TextView headerView;
    private TextView detailView;
    private int borderInset = 3;
    
    private View overlayView;

    private  PositionListener listener;
    /**
     * Opaque value handed back through the listener when the callout is dismissed.
     */
    private int position;
    private String headerText = "";
    private String detailText;
    private View targetView;
    private View anchorView;
    /**
     * 0 and 1 mean the target's top-left corner is in the upper half of the screen (left or
     * right); 2 and 3 mean the lower half.
     */
    private int arrowDirection;
    private int arrowHeight = 0;
    private Typeface typeface;

    public CalloutView(PositionListener plistener, int pos, Context context, View anchor, View target, String header, String text) {
        super(context);
        
        position = pos;
        anchorView = anchor;
        detailText = text;
        targetView = target;
        headerText = header;

        listener = plistener;
        
        setupViews(context, null);
    }

    void setupViews(final Context context, AttributeSet attrs)
    {
    	typeface = Typeface.createFromAsset(context.getAssets(), "KONE_Information_v12.otf");
    	
       final ViewGroup rootView = (ViewGroup) anchorView.getRootView();

       float density = context.getResources().getDisplayMetrics().density;

       paint = new Paint( Paint.ANTI_ALIAS_FLAG );
       paint.setStrokeWidth(3.0f);
       
       overlayView = new View(context);
       // The overlay covers the full display in pixels, so a tap anywhere outside the box reaches
       // its touch listener.
       overlayView.setLayoutParams( new ViewGroup.LayoutParams(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels) );
       // The pointer exists only when there is a target; every later use of arrowView is guarded
       // by the same null check.
       arrowView = (targetView!=null) ? new PointerOverlayView(context, targetView, this) : null;

       padding = (int) (padding * density + 0.5f);
       borderInset = (int) (borderInset * density + 0.5f);

       centerX = context.getResources().getDisplayMetrics().widthPixels*0.5f;
       centerY = context.getResources().getDisplayMetrics().heightPixels*0.5f;

       // ARGB value: black at about half opacity, dimming the screen behind the callout.
       overlayView.setBackgroundColor( 0x7F000000 );
       overlayView.setOnTouchListener(new OnTouchListener() {
           
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for every event keeps the gesture, so the later ACTION_UP arrives
				// and dismisses the callout.
				if(event.getAction() == android.view.MotionEvent.ACTION_UP) {
					rootView.removeView( CalloutView.this );
					rootView.removeView( detailView );
					rootView.removeView( overlayView );
					rootView.removeView( headerView );
					if(targetView!=null) rootView.removeView( arrowView );
					// Called only after every piece has been detached from the root view.
					listener.onPositionSelected(position);
				}
				return true;
			}
		});

       // Consumes touches on the box so they never fall through to the overlay and dismiss the
       // callout.
       setOnTouchListener(new OnTouchListener() {
           
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

       headerView = new TextView(context);
       headerView.setTypeface(typeface);
       headerView.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
       headerView.setPadding(padding, padding, padding, padding);
       headerView.setTextSize(22);
       headerView.setText(headerText);
       headerView.setTextColor(Color.WHITE);

       detailView = new TextView(context);
       detailView.setTypeface(typeface);
       // The top padding is four times the normal padding, which leaves room for the header; both
       // text views are given the same Y in onDraw.
       detailView.setPadding(padding, padding*4, padding, padding);
       detailView.setTextSize(15);
       detailView.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
       detailView.setText(detailText);
       detailView.setTextColor(Color.WHITE);
       detailView.setBackgroundColor( Color.TRANSPARENT );

      // The order of adding sets the stacking: overlay at the back, then the box, the header, the
      // detail text, and the pointer on top.
      rootView.addView( overlayView );
      rootView.addView( this );
      rootView.addView( headerView );
      rootView.addView( detailView );
      if(targetView!=null) rootView.addView( arrowView );

    }

    @Override
    protected void onDraw( Canvas canvas )
    {
       super.onDraw(canvas);

       canvas.save();

       int left = detailView.getLeft();
       int top = detailView.getTop();
       int right = detailView.getRight();
       int bottom = detailView.getBottom();
       
       // Matches this view's bounds to the detail text, so the drawn box always fits the detail
       // view's current size.
       layout(left, top, right, bottom);

       // draw our custom background view.
       paint.setStyle( Paint.Style.FILL );
       paint.setColor(0xff333333);
       paint.setStrokeWidth(3.0f);
       // Inset by borderInset so the stroke drawn at 3 px stays inside the view's bounds.
       RectF rect = new RectF(
          getLeft() + borderInset, getTop() + borderInset,
          getRight() - borderInset, getBottom() - borderInset);
       canvas.drawRoundRect( rect, 10, 10, paint);
       paint.setStyle( Paint.Style.STROKE );
       paint.setColor(0xe0ffffff);
       // The same rectangle is drawn twice: first filled in dark grey, then outlined in
       // near-opaque white.
       canvas.drawRoundRect( rect, 10, 10, paint);

       // our "main" view is an internal object, not a child of our arrow. Therefore,
       // we need to handle tracking of where it is ourselves - we pass ourselves
       // to the arrow object.

       if(targetView!=null){
    	   // figure out which direction the popup should face, based on the
           // screen quadrant in which the target view lies.

           int targetLocation[] = new int[2];
           targetView.getLocationOnScreen(targetLocation);
           // This is 0 until the pointer view has been laid out.
           arrowHeight = arrowView.getHeight();
           // Example: on a 1080x1920 screen the centre is (540, 960); a target at (100, 1500) is
           // left and lower, so the direction is 2 and the box goes above it.
           if(targetLocation[0]<centerX)
           {
              if(targetLocation[1]<centerY)
                 arrowDirection = 0;
              else
                 arrowDirection = 2;
           }
           else 
           {
              if(targetLocation[1]<centerY)
                 arrowDirection = 1;
              else
                 arrowDirection = 3;
           }
           switch(arrowDirection)
           {
              case 0:
              case 1:
            	  // Target in the upper half: the box, header and detail all sit at the target's
            	  // top plus the pointer height plus padding.
            	  setY(targetLocation[1] + arrowHeight + padding);
                  detailView.setY(targetLocation[1] + arrowHeight + padding);
            	  headerView.setY(targetLocation[1] + arrowHeight + padding);
            	  break;
              case 2:
              case 3:
            	  // Target in the lower half: the box's bottom ends one pointer height above the
            	  // target's top.
            	  setY(targetLocation[1] - getHeight() - arrowHeight);
                  detailView.setY(targetLocation[1] - getHeight() - arrowHeight);
            	  headerView.setY(targetLocation[1] - getHeight() - arrowHeight);
            	  
                  break;
           }
       }
       else{
    	   // With no target, all three views get the same Y, computed from the screen centre minus
    	   // the midpoint of the box's layout top and bottom.
    	   setY(centerY - (getTop()+getBottom())*0.5f);
           detailView.setY(centerY - (getTop()+getBottom())*0.5f);
           headerView.setY(centerY - (getTop()+getBottom())*0.5f);
       }

       canvas.restore();
    }
    
    /**
     * Only stores the string; headerView received its text during construction and is not changed
     * here.
     */
    public void setHeader(String text){
    	headerText = text;
    }
}
