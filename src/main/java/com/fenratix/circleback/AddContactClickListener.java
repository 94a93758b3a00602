package com.fenratix.circleback;

import android.content.Intent;
import android.view.View;

/** The empty list's "add contact" button: opens the add screen, as the menu's add item does. */
class AddContactClickListener implements View.OnClickListener {

    private final ContactListActivity activity;

    AddContactClickListener(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(activity, ContactAddActivity.class), 1);
    }
}
