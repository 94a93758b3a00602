package com.fenratix.circleback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.RelativeLayout;

/**
 * Once the selection bar is shown, the list gives up the bar's height so its last rows stay
 * reachable; hiding gives it back (setActionModeVisible).
 */
class ActionAnimationListener extends AnimatorListenerAdapter {

    private final ContactListActivity activity;

    ActionAnimationListener(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (activity.actionModeActive) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.listView.getLayoutParams();
            params.height = activity.getListHeight() - activity.buttonBarOffset;
            activity.listView.setLayoutParams(params);
        }
    }
}
