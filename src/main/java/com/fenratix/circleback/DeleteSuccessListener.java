package com.fenratix.circleback;

import com.android.volley.Response;

import org.json.JSONObject;

/** The delete went through: the selection ends and the list is re-read. */
class DeleteSuccessListener implements Response.Listener<JSONObject> {

    private final ContactListActivity activity;

    DeleteSuccessListener(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        activity.dismissProgress();
        if (activity.actionMode != null) {
            activity.actionMode.finish();
        }
        activity.cursor = null;
        activity.refreshList();
    }
}
