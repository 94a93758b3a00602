package com.fenratix.circleback;

import android.content.Intent;
import android.view.View;

/**
 * The updates crouton's text: opens the updates under request 11, whose result refreshes the list
 * (or, when the updates screen returns 12, closes it; see onActivityResult).
 */
class CroutonTextClickListener implements View.OnClickListener {

    private final ContactListActivity activity;

    CroutonTextClickListener(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(activity, SIQUpdatesCardsActivity.class), 11);
    }
}
