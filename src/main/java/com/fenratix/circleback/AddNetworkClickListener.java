package com.fenratix.circleback;

import android.content.Intent;
import android.view.View;

/** The empty list's "add network" button: opens the networks screen. */
class AddNetworkClickListener implements View.OnClickListener {

    private final ContactListActivity activity;

    AddNetworkClickListener(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, ManageNetworkActivity.class));
    }
}
