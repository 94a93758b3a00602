package com.fenratix.circleback;

import android.view.View;

/** The updates crouton's dismiss button. */
class CroutonDismissListener implements View.OnClickListener {

    private final ContactListActivity activity;

    CroutonDismissListener(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.removeCrouton();
    }
}
