package com.fenratix.circleback.widgets.pager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** The new pages are in: back to normal sizes. */
class ExpandEndListener extends AnimatorListenerAdapter {

    private final PageController controller;

    ExpandEndListener(PageController controller) {
        this.controller = controller;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        controller.expanding = false;
        controller.refreshPages();
    }
}
