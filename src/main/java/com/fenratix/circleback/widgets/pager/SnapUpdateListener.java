package com.fenratix.circleback.widgets.pager;

import android.animation.ValueAnimator;

/** The snap after a drag (1 to 0): the spread pages settle back. */
class SnapUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    private final PageController controller;

    SnapUpdateListener(PageController controller) {
        this.controller = controller;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        controller.scroller.fraction = (Float) animation.getAnimatedValue();
        controller.refreshPages();
    }
}
