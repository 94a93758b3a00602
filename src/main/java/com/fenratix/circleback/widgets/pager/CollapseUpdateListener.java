package com.fenratix.circleback.widgets.pager;

import android.animation.ValueAnimator;

/** Shrinks the centered page away. */
class CollapseUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    private final PageController.CarouselPage page;

    CollapseUpdateListener(PageController controller, PageController.CarouselPage page) {
        this.page = page;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float scale = (Float) animation.getAnimatedValue();
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
