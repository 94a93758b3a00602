package com.fenratix.circleback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** "broadcast_fetch_complete": the contacts were fetched again, so the list is re-read. */
class FetchCompleteReceiver extends BroadcastReceiver {

    private final ContactListActivity activity;

    FetchCompleteReceiver(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.cursor = null;
        activity.refreshList();
    }
}
