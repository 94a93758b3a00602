package com.fenratix.circleback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** Hides the sort menu's view once it has slid away. */
class SortMenuCloseListener extends AnimatorListenerAdapter {

    private final View sortAnimView;

    SortMenuCloseListener(SIQUpdatesCarouselActivity activity, View sortAnimView) {
        this.sortAnimView = sortAnimView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        sortAnimView.setVisibility(View.INVISIBLE);
    }
}
