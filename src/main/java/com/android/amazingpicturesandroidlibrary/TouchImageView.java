/*
 * Displays a drawable through an image matrix that starts as a fit-and-centre mapping and is then
 * multiplied by each pinch step. mScale tracks the total zoom relative to the fitted picture and
 * stays between 1 and MAX_SCALE. Reaching 1 rebuilds the fitted matrix through resetZoom instead
 * of scaling back, and a size change resets the zoom too. Every touch event goes to the scale
 * detector.
 */
package com.android.amazingpicturesandroidlibrary;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture fitted and centred, and zooms it with a pinch from 1x
 * (fitted) to MAX_SCALE around the pinch's focus.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mScale = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Keeps a pager from turning the page during a pinch.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the running zoom: at mScale 3.5 and a factor of 1.5 the product 5.25
                // becomes 4; at 1.2 and 0.8 the product 0.96 becomes 1, which takes the reset
                // branch.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                if (newScale == 1f) {
                    resetZoom();
                    return true;
                }
                // Only the step from the old to the new zoom is posted, because mMatrix already
                // holds the earlier steps; going from 2 to 3 posts 1.5 around the pinch focus.
                float factor = newScale / mScale;
                mScale = newScale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    /**
     * Back to 1x: the whole picture fitted and centred in the view.
     */
    public void resetZoom() {
        mScale = 1f;
        mMatrix.reset();
        Drawable drawable = getDrawable();
        // With no drawable, a drawable of unknown width, or a view not yet laid out, the matrix
        // stays identity; onSizeChanged calls this again once the size is known.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && getWidth() > 0) {
            mMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()),
                    Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }
}
