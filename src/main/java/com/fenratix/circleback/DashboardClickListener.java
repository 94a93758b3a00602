package com.fenratix.circleback;

import android.content.Intent;
import android.view.View;

/** The "no updates" view's dashboard button. */
class DashboardClickListener implements View.OnClickListener {

    private final SIQUpdatesCarouselActivity activity;

    DashboardClickListener(SIQUpdatesCarouselActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, DashboardActivity.class));
        activity.finish();
    }
}
