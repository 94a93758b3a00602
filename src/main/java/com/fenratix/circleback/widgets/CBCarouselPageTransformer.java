/*
 * A ViewPager page transformer that shrinks, lifts and overlaps pages as they move away from the
 * centre, giving a carousel look. The lift is scaled by the height of each page's dashboard_button
 * child, which every page must contain.
 */
package com.fenratix.circleback.widgets;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.fenratix.circleback.R;

public class CBCarouselPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.6f;
    private static final float Y_FACTOR = -0.1f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.findViewById(R.id.dashboard_button).getHeight();

        if (position <= 1 && position >= -1) {
            view.setTranslationY(pageHeight * Math.abs(position) * Y_FACTOR);
            // For example, position 0.5 gives scale 0.8, a lift of 5% of pageHeight and a shift of
            // 25% of the page width toward the centre. At |position| 1 the scale reaches MIN_SCALE
            // 0.6, which the else branch keeps for pages farther out.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position) * 0.4f);
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else {
            view.setTranslationY(pageHeight * Y_FACTOR);
            view.setScaleX(MIN_SCALE);
            view.setScaleY(MIN_SCALE);
        }

        view.setTranslationX(pageWidth * position * -0.5f);
    }
}
