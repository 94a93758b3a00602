package com.fenratix.circleback.widgets.pager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** The centered page leaves the strip (the carousel has already dropped its contact). */
class RemoveEndListener extends AnimatorListenerAdapter {

    private final PageController controller;
    private final PageController.CarouselPage page;

    RemoveEndListener(PageController controller, PageController.CarouselPage page) {
        this.controller = controller;
        this.page = page;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        PageController.removePage(controller, page);
        controller.restoreHeight();
        controller.enabled = true;
    }
}
