package com.android.amazingpicturesandroidlibrary.animations;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades pages as they leave the centre: full size and opaque at position 0, down to
 * MIN_SCALE and MIN_ALPHA one page away, hidden beyond that.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            page.setAlpha(0f);
            return;
        }
        // Example: position 0.1 gives 0.9; from 0.15 outwards it stays at 0.85.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        page.setScaleX(scale);
        page.setScaleY(scale);
        // Maps scale 0.85..1 linearly onto alpha 0.5..1, e.g. scale 0.9 gives alpha 0.67.
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
