package com.fenratix.circleback;

import android.view.View;

/** A tap on the shade behind the sort menu closes the menu. */
class SunscreenClickListener implements View.OnClickListener {

    private final SIQUpdatesCarouselActivity activity;

    SunscreenClickListener(SIQUpdatesCarouselActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideSortMenu();
    }
}
