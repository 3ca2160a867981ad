/*
 * An ImageView that takes the width offered by its parent and sets its height from the drawable's
 * proportions. With no drawable or no positive intrinsic width, it measures as a normal ImageView.
 */
package com.android.amazingpicturesandroidlibrary.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    public AspectRatioImageView(Context context)
    {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // Height follows the drawable's aspect ratio at the measured width.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Drawable drawable = getDrawable();
        // Drawables without an intrinsic size report -1, and a zero width would divide by zero
        // below.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 600 with a 400x300 drawable gives 600*300/400 = 450. Multiplying before
        // dividing keeps integer precision, and the height spec is ignored.
        setMeasuredDimension(width, (width * getDrawable().getIntrinsicHeight()
                / getDrawable().getIntrinsicWidth()));
    }
}
