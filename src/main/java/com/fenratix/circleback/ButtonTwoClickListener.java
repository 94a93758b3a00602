package com.fenratix.circleback;

import android.view.View;

/** The selection bar's second button (merge). */
class ButtonTwoClickListener implements View.OnClickListener {

    private final ContactListActivity activity;

    ButtonTwoClickListener(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showMergeDialog();
    }
}
