package com.fenratix.circleback;

import android.view.View;

/** The selection bar's first button (delete). */
class ButtonOneClickListener implements View.OnClickListener {

    private final ContactListActivity activity;

    ButtonOneClickListener(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showDeleteDialog();
    }
}
