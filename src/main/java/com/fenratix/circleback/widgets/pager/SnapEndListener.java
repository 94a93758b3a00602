package com.fenratix.circleback.widgets.pager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** The snap ended: the pager shows the page the strip was dragged to, and touch works again. */
class SnapEndListener extends AnimatorListenerAdapter {

    private final PageController controller;
    private final int item;

    SnapEndListener(PageController controller, int item) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        controller.carousel.pager.setCurrentItem(item, false);
        controller.scroller.setOffset(-item * (controller.itemSize + controller.itemGap));
        controller.enabled = true;
    }
}
