package com.fenratix.circleback;

import android.animation.ValueAnimator;
import android.view.View;

/** Closing the sort menu (1 to 0): the opening run backwards. */
class SortMenuCloseAnimListener implements ValueAnimator.AnimatorUpdateListener {

    private final View sunscreen;
    private final View innerSortMenu;

    SortMenuCloseAnimListener(SIQUpdatesCarouselActivity activity, View sunscreen, View innerSortMenu) {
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
