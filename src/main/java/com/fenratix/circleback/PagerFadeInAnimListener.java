package com.fenratix.circleback;

import android.animation.ValueAnimator;

/** Fades the pager back in after a contact was removed. */
class PagerFadeInAnimListener implements ValueAnimator.AnimatorUpdateListener {

    private final SIQUpdatesCarouselActivity activity;

    PagerFadeInAnimListener(SIQUpdatesCarouselActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        activity.pager.setAlpha((Float) animation.getAnimatedValue());
    }
}
