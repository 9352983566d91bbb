/*
 * Text view that draws in a bundled font and moves between two poses: a normal one, and a raised
 * one at half size. Both methods queue property animations on the view's own animator, and
 * animateState records which pose was last requested. The pivot is fixed at the top-left corner,
 * so shrinking keeps that corner in place rather than the centre.
 */
package com.jalveria.mop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

public class UIKoneLabel extends TextView {
	private boolean animateState = false;

	public UIKoneLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);

	}

	/**
	 * Sends the label back to translationY 5 at full scale with no start delay.
	 */
	public void stopAnimation() {
		this.animate().setStartDelay(0);
		this.animate().translationY(5);
		this.animate().scaleX(1);
		this.animate().scaleY(1);
		this.animateState = false;
	}

	/**
	 * With delay true the animation waits 1000 ms before lifting the label 20 px and halving its
	 * size. Because animate() hands back the same animator for this view, the delay set on it
	 * applies to the moves queued below.
	 */
	public void startAnimation(boolean delay) {
		ViewPropertyAnimator animator;
		long startDelay;
		if (delay) {
			animator = this.animate();
			startDelay = 1000;
		} else {
			animator = this.animate();
			startDelay = 0;
		}
		animator.setStartDelay(startDelay);
		this.animate().translationY(-20);
		this.animate().scaleX(0.5f);
		this.animate().scaleY(0.5f);
		// The flag flips when the animation is requested, not when it finishes.
		this.animateState = true;
	}

	/**
	 * The font asset is not loaded in the layout preview, but the pivot is set in both cases.
	 */
	void initView(Context context) {
		if (this.isInEditMode() == false) {
			this.setTypeface(Typeface.createFromAsset(context.getAssets(),
					"KONE_Information_v12.otf"));
		}
		this.setPivotX(0);
		this.setPivotY(0);
	}

	public boolean getAnimateState() {
		return this.animateState;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		
		canvas.restore();
	}

}
