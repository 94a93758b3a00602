package com.fenratix.circleback.widgets.pager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** The centered contact is done: its page leaves the strip and the contact leaves the carousel. */
class CollapseEndListener extends AnimatorListenerAdapter {

    private final PageController controller;
    private final PageController.CarouselPage page;

    CollapseEndListener(PageController controller, PageController.CarouselPage page) {
        this.controller = controller;
        this.page = page;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        PageController.removePage(controller, page);
        controller.restoreHeight();
        controller.enabled = true;
        controller.carousel.removeCurrentContact();
    }
}
