/*
 * Circular knob view that maps a vertical position inside a band to a floor index. setRange splits
 * the band into one equal step per floor and must come before any position call. moveTo places the
 * knob and sets its index, and the first move of a hidden knob shows and activates it. updateIndex
 * only recomputes the index, and deactivate clears active without hiding the knob. onDraw paints a
 * disc, an outline and the centred label, with invertedVideo swapping the fill and text colours.
 */
package com.jalveria.mop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class UIKoneSliderKnob extends View {
	private Paint paint;
	private Context context;
	private Typeface typeface;
	/**
	 * minY and maxY bound the band in parent pixels; stepSize is its height divided by the floor
	 * count.
	 */
	private float minY, maxY;
	private float stepSize;
	private float density;
	private String label;
	private int curIndex, maxIndex;
	/**
	 * A new knob starts hidden and inactive; enabled and pressed are read only by onDraw's outline
	 * colour.
	 */
	private boolean invertedVideo, enabled, pressed, active;
	private Rect textBounds;


	public UIKoneSliderKnob(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Clamps y to the range and stores the result as curIndex. With range 300 to 700 and 4 floors
	 * the step is 100. y 450 gives 1, and y at 700 gives 3, as the index is kept to maxIndex.
	 */
	public int indexForY(float y) {
		if (y < minY) {
			y = minY;
		}
		if (y > maxY) {
			y = maxY;
		}
		// Clamping y to minY keeps the quotient at zero or above, so only the upper bound needs
		// checking.
		curIndex = (int) Math.floor((y - minY) / stepSize);
		if (curIndex > maxIndex) {
			curIndex = maxIndex;
		}
		return curIndex;
	}
	
	void init(Context _context){
		context = _context;
		enabled = true;
		pressed = false;
		density = context.getResources().getDisplayMetrics().density;
		typeface = Typeface.createFromAsset(context.getAssets(),"KONE_Information_v12.otf");
		textBounds = new Rect();
		label = "";
		active = false;
		this.setVisibility(INVISIBLE);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(3.0f);
		// A light glow around the drawing; the software layer below lets shadow layers apply to
		// shapes, which hardware rendering drew only for text on older releases.
		paint.setShadowLayer(15, 0, 0, 0xc0ffffff);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
		}
	}
	
	public void moveTo(float y) {
		if (y < minY) {
			y = minY;
		}
		if (y > maxY) {
			y = maxY;
		}
		// Centres the knob on y; getHeight() / 2 is integer division.
		this.setY(y - this.getHeight() / 2);
		curIndex = (int) Math.floor((y - minY) / stepSize);
		if (curIndex > maxIndex) {
			curIndex = maxIndex;
		}
		if (curIndex < 0) {
			curIndex = 0;
		}
		// Only a hidden knob becomes active here, so the slider hides a knob whenever it
		// deactivates it, letting the next move reactivate it.
		if (this.getVisibility() == INVISIBLE) {
			this.setVisibility(VISIBLE);
			active = true;
		}
	}
	
	/**
	 * Same index mapping as moveTo, without moving the knob or changing its visibility or active
	 * flag.
	 */
	public void updateIndex(float y) {
		if (y < minY) {
			y = minY;
		}
		if (y > maxY) {
			y = maxY;
		}
		
		curIndex = (int) Math.floor((y - minY) / stepSize);
		if (curIndex > maxIndex) {
			curIndex = maxIndex;
		}
		if (curIndex < 0) {
			curIndex = 0;
		}
	}
	
	public void deactivate() {
		active = false;
	}
	
	/**
	 * For example, 4 floors in 300 to 700 give maxIndex 3 and a step of 100.
	 */
	public void setRange(int floors, float rMin, float rMax) {
		maxIndex = floors - 1;
		minY = rMin;
		maxY = rMax;
		stepSize = (rMax - rMin) / floors;
	}
	
	public boolean isActive() {
		return active;
	}

	public int getCurIndex() {
		return curIndex;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		if (invertedVideo) {
			paint.setColor(Color.rgb(255, 255, 255));
		} else {
			paint.setColor(Color.rgb(0, 0, 0));
		}

		// The radius is half of the width less 10 dp, minus 6 px. For example, a width of 100 at
		// density 2 gives (100 - 20) * 0.5 - 6 = 34.
		canvas.drawCircle(this.getWidth() * 0.5f, this.getHeight() * 0.5f,
				(this.getWidth() - density * 10) * 0.5f - 6.0f, paint);

		paint.setStyle(Paint.Style.STROKE);
		// The outline is grey only when both enabled and pressed are false.
		if (enabled || pressed) {
			paint.setColor(Color.rgb(255, 255, 255));
		} else {
			paint.setColor(Color.rgb(128, 128, 128));
		}
		canvas.drawCircle(this.getWidth() * 0.5f, this.getHeight() * 0.5f,
				(this.getWidth() - density * 10) * 0.5f - 6.0f, paint);
		paint.setTextSize(Math.round(density * 21));
		paint.setTypeface(typeface);
		paint.setStyle(Paint.Style.FILL);
		if (label.length() > 0) {
			float textWidth = paint.measureText(label);

			paint.getTextBounds(label, 0, label.length(), textBounds);
			if (invertedVideo) {
				paint.setColor(Color.rgb(0, 0, 0));
			} else {
				paint.setColor(Color.rgb(255, 255, 255));
			}
			// Text is centred horizontally by its measured width and vertically by half its bounds
			// height below the middle.
			canvas.drawText(label, this.getWidth() * 0.5f - textWidth * 0.5f,
					this.getHeight() * 0.5f + textBounds.height() * 0.5f, paint);
		}
		canvas.restore();
	}

	/**
	 * Stored as given, without the range clamp that the position methods apply.
	 */
	public void setCurIndex(int curIndex) {
		this.curIndex = curIndex;
	}

	public void setInvertedVideo(boolean invertedVideo) {
		this.invertedVideo = invertedVideo;
	}

	public void setLabel(String label) {
		this.label = label;
		this.invalidate();
	}

}
