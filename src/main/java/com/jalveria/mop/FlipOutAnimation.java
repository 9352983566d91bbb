/*
 * Mirrors the flip-in rotation: it turns a view about the Y axis with the same depth and pivot
 * handling. It raises the view when the angle drops below 45 degrees, and only when backFacing is
 * false.
 */
package com.jalveria.mop;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class FlipOutAnimation extends Animation {

	private final float fromDegrees;
	private final float toDegrees;
	private final float depth;
	private final float pivotX;
	private final float pivotY;
	private final View animatedView;
	private final boolean backFacing;
	/**
	 * Built in initialize; applyTransformation needs it, so the framework must initialize the
	 * animation before frames run.
	 */
	private Camera camera;
	private boolean broughtToFront;

	public FlipOutAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY, float depth,
			View animatedView, boolean backFacing) {
		super();

		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.depth = depth;
		this.animatedView = animatedView;
		this.backFacing = backFacing;
		this.broughtToFront = false;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {

		// From 0 to 90 the angle is already 0 on the first frame, which is below 45, so a view
		// that is not back-facing is raised at once. From 90 to 0 it is raised just after the
		// halfway point.
		float degrees = this.fromDegrees + (this.toDegrees - this.fromDegrees) * interpolatedTime;
		float centerX = this.pivotX;
		float centerY = this.pivotY;
		Camera camera = this.camera;
		final Matrix matrix = transformation.getMatrix();

		camera.save();

		if (this.depth != 0) {

			float move = (float) Math.sin(Math.toRadians(interpolatedTime * 180));			
			float depthZ = move * this.depth;

			camera.translate(0.0f, 0.0f, depthZ);
		}

		camera.translate(0.0f, 0.0f, pivotX);
		camera.rotateY(degrees);

		camera.translate(0.0f, 0.0f, -pivotX);
		camera.getMatrix(matrix);
		camera.restore();

		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);

		// if the first half is gone then bring animated view to front
		if (!this.backFacing && degrees < 45.0f && !this.broughtToFront) {

			this.animatedView.bringToFront();

			this.broughtToFront = true;

		}

	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);

		this.camera = new Camera();
	}

}
