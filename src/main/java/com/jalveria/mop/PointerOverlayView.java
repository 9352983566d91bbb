/*
 * Draws a small arrow-shaped pointer that links an anchor view to a callout view, moving itself on
 * every draw. Sizes held in dp are converted to pixels once in init from the display density,
 * which also records half the screen width and height. Each onDraw reads both views' screen
 * positions and picks one of four quadrants from where the anchor sits. It then moves to the
 * anchor's x and next to the callout's top or bottom edge, and draws a pair of guide strokes.
 * Last, it fills and outlines a fixed arrow outline that a matrix scales by density and mirrors to
 * suit the quadrant.
 */
package com.jalveria.mop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PointerOverlayView extends View {
    private Paint paint;
    private Path path;
    /**
     * These sizes are written in dp and rewritten in place as pixels by init. At density 2, height
     * 50 becomes (int)(50*2+0.5)=100 and inset 3 becomes 6, so calling init again would scale them
     * twice.
     */
    private int arrowSize =30;
    private int height = 50;
    private int width = 50;
    private int inset = 3;
    private Context context;
    private float density;
    /**
     * Captured once in init from the display metrics. onDraw compares the anchor's screen position
     * to these, and a position exactly on the midline counts as right or bottom.
     */
    private float halfScreenWidth = 0f;
    private float halfScreenHeight = 0f;
    /**
     * Set in every onDraw: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, by which half
     * of the screen the anchor is in.
     */
    private int quadrant;
    private View anchorView;
    private View calloutView;
    private Matrix matrix = null;

    public PointerOverlayView(final Context context, final View anchorView, final View calloutView) {
        super(context);
        paint = null;
        this.anchorView = anchorView;
        this.calloutView = calloutView;
        init(context, null);
    }


    // appends the arrow outline in unscaled units; scaling is applied through the matrix
    Path buildArrowPath(Path path){
        // Before scaling, the outline spans x 0 to 75 and y about 2.4 to 50. It appends to the
        // given path, so callers reset it first.
        path.moveTo(0, 50);
        path.cubicTo(6, 50, 6, 49.37f, 6, 45);
        path.cubicTo(6,37.79f,6,3.76f,6,3);
        path.cubicTo( 6, 2.44f,  22.06f, 26.22f, 37,45 );
        path.cubicTo( 40.98f,50, 39.87f,50, 44.72f,50);
        path.cubicTo( 49.51f,50, 49.51f,50, 75,50 );

        return path;

    }

    void init(final Context context, final AttributeSet attrs) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        height = (int) (height * density + 0.5f);
        width = (int) (width * density + 0.5f);
        arrowSize = (int) (arrowSize * density + 0.5f);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3);

        halfScreenWidth = this.context.getResources()
                .getDisplayMetrics().widthPixels * 0.5f;

        halfScreenHeight = this.context.getResources()
                .getDisplayMetrics().heightPixels * 0.5f;
        path = new Path();
        inset = (int) (inset * density + 0.5f);
        matrix = new Matrix();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Forces the view's bounds to width+inset by height+inset pixels, so getHeight() below is
        // height+inset, which is 106 at density 2.
        layout(0, 0, width+inset, height+inset);
        paint.setStyle( Paint.Style.STROKE );
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setStrokeWidth(3);
        int [] anchorLoc = new int[2];
        anchorView.getLocationOnScreen(anchorLoc);// the anchor view's x position on screen becomes the overlay's x
        float anchorLeft = anchorLoc[0];
        float anchorTop = anchorLoc[1];

        int [] calloutLoc = new int[2];
        calloutView.getLocationOnScreen(calloutLoc);// the callout's y position on screen sets the overlay's y

        int newY;
        // choose the pointer orientation from the screen quadrant of the anchor view
        if (anchorLeft < halfScreenWidth) {
            // anchor in the left half

            if (anchorTop < halfScreenHeight){
                // top half
                quadrant=0;
                setX(anchorLeft);
                // For a top-half anchor the overlay sits above the callout, with its bottom edge
                // overlapping the callout's top by inset.
                newY = calloutLoc[1]-getHeight() + inset;
            } else {
                // bottom half
                quadrant=2;
                setX(anchorLeft);
                // For a bottom-half anchor the overlay sits at the callout's bottom edge, pulled up
                // by inset*2 here and by inset alone in the right-hand case.
                newY = calloutLoc[1] + calloutView.getHeight() - inset*2;
            }
        } else {
            // anchor in the right half

            if (anchorTop < halfScreenHeight) {
                // top half
                quadrant=1;
                setX(anchorLeft);
                // Worked example at density 2: getHeight() is 106 and inset is 6, so a callout top
                // at y=800 gives newY 700 and an overlay bottom edge at 806.
                newY = calloutLoc[1]-getHeight() + inset;
            } else {
                // bottom half
                quadrant=3;
                setX(anchorLeft);
                newY = calloutLoc[1] + calloutView.getHeight() - inset;

            }


        }
        setY(newY);
        // The path field is reused across frames, and without this reset the previous frame's
        // segments would be drawn again.
        path.reset();
        switch (quadrant){
            case 0:
                // left half, top half
                paint.setStrokeWidth(18);
                // Two strokes at width 18: black from the bottom-left corner to the top-right,
                // then dark grey along the bottom edge.
                path.moveTo(0, height);

                paint.setColor(Color.BLACK);
                path.lineTo( width, 0);
                canvas.drawPath(path, paint);

                path.reset();
                paint.setColor(0xFF333333);
                paint.setStrokeCap(Paint.Cap.SQUARE);
                path.moveTo(0, height);

                path.lineTo( width, height);
                canvas.drawPath(path, paint);
                path.reset();
                paint.setStyle( Paint.Style.FILL );
                // The canvas is scaled by density below, so a 3/density stroke lands as about 3
                // screen pixels.
                paint.setStrokeWidth(3/density);
                path = buildArrowPath(path);
                matrix.reset();
                matrix.preScale(density,density);
                // Mirrors about the view centre after the density scale. (1,1) keeps the
                // orientation, while the other quadrants use -1 on x, y or both to flip the arrow.
                matrix.postScale(1,1, getWidth() / 2, getHeight() / 2);
                break;
            case 1:
                // right half, top half
                paint.setStrokeWidth(15);
                path.moveTo(0, height);

                paint.setColor(Color.BLACK);
                path.lineTo( width, 0);
                canvas.drawPath(path, paint);

                path.reset();
                paint.setColor(0xFF333333);
                path.moveTo(0, height);

                path.lineTo( width, height);
                canvas.drawPath(path, paint);
                path.reset();
                paint.setStyle( Paint.Style.FILL );
                paint.setStrokeWidth(3/density);
                path = buildArrowPath(path);
                matrix.reset();
                matrix.preScale(density,density);
                matrix.postScale(-1,1, getWidth() / 2, getHeight() / 2);
                break;
            case 2:
                // left half, bottom half
                paint.setStrokeWidth(3);
                // Both width-3 strokes run horizontally at y=inset, grey drawn over black on the
                // same line.
                path.moveTo(0, inset);

                paint.setColor(Color.BLACK);
                path.lineTo( width, inset);
                canvas.drawPath(path, paint);

                path.reset();
                paint.setColor(0xFF333333);
                paint.setStrokeCap(Paint.Cap.SQUARE);
                path.moveTo(0,  inset);

                path.lineTo( width, inset);
                canvas.drawPath(path, paint);
                path.reset();
                paint.setStyle( Paint.Style.FILL );
                paint.setStrokeWidth(3/density);
                path = buildArrowPath(path);
                matrix.reset();
                matrix.preScale(density,density);
                matrix.postScale(1,-1, getWidth() / 2, getHeight() / 2);
                break;
            case 3:
                // right half, bottom half
                paint.setStrokeWidth(15);
                // Here both width-15 strokes lie along the top edge, y=0.
                path.moveTo(0, 0);

                paint.setColor(Color.BLACK);
                path.lineTo( width, 0);
                canvas.drawPath(path, paint);

                path.reset();
                paint.setColor(0xFF333333);
                path.moveTo(0,  0);

                path.lineTo( width, 0);
                canvas.drawPath(path, paint);
                path.reset();
                paint.setStyle( Paint.Style.FILL );
                paint.setStrokeWidth(3/density);
                path = buildArrowPath(path);
                matrix.reset();
                matrix.preScale(density,density);
                matrix.postScale(-1,-1, getWidth() / 2, getHeight() / 2);
                break;
             // quadrant is always 0 to 3 at this point, so this branch only balances the save.
             default:
                canvas.restore();
                return;
        }

        // Applied after the save, so the restore at the end drops the scale and mirror before the
        // next frame.
        canvas.concat(matrix);
        // The fill uses the last colour set, dark grey 0xFF333333, since no colour is set after
        // the guide strokes.
        canvas.drawPath(path, paint);
        path.reset();
        paint.setStyle( Paint.Style.STROKE );
        paint.setColor(Color.WHITE);
        // Rebuilt after the reset because buildArrowPath appends; the same outline is then stroked
        // in white over the grey fill.
        path = buildArrowPath(path);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

}
