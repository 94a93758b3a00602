package com.fenratix.circleback;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Opening the sort menu (0 to 1): the shade fades in and the menu slides down from its own height
 * above.
 */
class SortMenuOpenAnimListener implements ValueAnimator.AnimatorUpdateListener {

    private final View sunscreen;
    private final View innerSortMenu;

    SortMenuOpenAnimListener(SIQUpdatesCarouselActivity activity, View sunscreen, View innerSortMenu) {
        this.sunscreen = sunscreen;
        this.innerSortMenu = innerSortMenu;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        sunscreen.setAlpha(value);
        innerSortMenu.setTranslationY((value - 1) * innerSortMenu.getMeasuredHeight());
    }
}
