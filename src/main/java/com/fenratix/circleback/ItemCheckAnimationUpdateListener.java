package com.fenratix.circleback;

import android.animation.ValueAnimator;
import android.view.View;

/** Fades a row's check marker in or out. */
class ItemCheckAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    private final View selectedView;

    ItemCheckAnimationUpdateListener(ContactListActivity.ContactMultiChoiceListener listener, View selectedView) {
        this.selectedView = selectedView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        selectedView.setAlpha((Float) animation.getAnimatedValue());
    }
}
