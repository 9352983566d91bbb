/*
 * Rotates a view about the Y axis from fromDegrees to toDegrees as a view Animation. It can push
 * the view away from the viewer mid-turn, and when frontFacing is set it raises the view above its
 * siblings once the angle passes -45 degrees.
 */
package com.jalveria.mop;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class FlipInAnimation extends Animation {
	
	private final float fromDegrees;
    private final float toDegrees;
    private final float pivotX;
    private final float pivotY;
    private final float depth;
    /**
     * Created in initialize; applyTransformation relies on initialize having run first.
     */
    private Camera camera;
    private final boolean frontFacing;
    private final View animatedView;
    private boolean broughtToFront;
    
    public FlipInAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY, float depth, View animatedView, boolean frontFacing) {
    	super();
    	
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depth = depth;
        this.frontFacing = frontFacing;
        this.animatedView = animatedView;
        this.broughtToFront = false;
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
    	
        // Linear blend of the two angles: from -90 to 0, an interpolatedTime of 0.5 gives -45.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        float centerX = pivotX;
        float centerY = pivotY;
        Camera camera = this.camera;
        final Matrix matrix = transformation.getMatrix();
        
        camera.save();
        
        if (this.depth != 0) {
            // sin(t·180°) is 0 at both ends and 1 at the midpoint, so the view recedes by the full
            // depth halfway through and is back by the end.
            float move = (float)Math.sin(Math.toRadians(interpolatedTime * 180));
        	float depthZ = move * this.depth;
            camera.translate(0.0f, 0.0f, depthZ);
        }
        
        camera.translate(0.0f, 0.0f, pivotX);
        camera.rotateY(degrees);
        
        camera.translate(0.0f, 0.0f, -pivotX);
        camera.getMatrix(matrix);
        camera.restore();
 
        // Shifting by minus the pivot before and plus the pivot after makes the rotation turn
        // around (pivotX, pivotY) instead of the view's top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
        
        // if the first half is gone then bring animated view to front
        if(this.frontFacing && degrees > -45.0f && !this.broughtToFront){
        	
        	this.animatedView.bringToFront();
        	
        	// The flag limits bringToFront to one call per animation instance, even though later
        	// frames still pass the angle test.
        	this.broughtToFront = true;
        	
        }

    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        
        this.camera = new Camera();
    }
    
}
