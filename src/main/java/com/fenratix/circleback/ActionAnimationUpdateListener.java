package com.fenratix.circleback;

import android.animation.ValueAnimator;

/** Slides the selection bar: 0 shows it, 1 keeps it buttonBarOffset below. */
class ActionAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    private final ContactListActivity activity;

    ActionAnimationUpdateListener(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        activity.buttonBar.setTranslationY((Float) animation.getAnimatedValue() * activity.buttonBarOffset);
    }
}
