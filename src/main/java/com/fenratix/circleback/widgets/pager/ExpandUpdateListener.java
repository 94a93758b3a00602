package com.fenratix.circleback.widgets.pager;

import android.animation.ValueAnimator;

/** Newly loaded pages grow in (0 to 1) while the pager fades back in. */
class ExpandUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    private final PageController controller;

    ExpandUpdateListener(PageController controller) {
        this.controller = controller;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        controller.loopRatio = (Float) animation.getAnimatedValue();
        controller.carousel.pager.setAlpha(controller.loopRatio);
        controller.refreshPages();
    }
}
