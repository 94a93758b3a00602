package com.fenratix.circleback.widgets.pager;

import android.animation.ValueAnimator;

/** Shrinks the centered page away. */
class RemoveUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    private final PageController.CarouselPage page;

    RemoveUpdateListener(PageController controller, PageController.CarouselPage page) {
        this.page = page;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float scale = (Float) animation.getAnimatedValue();
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
