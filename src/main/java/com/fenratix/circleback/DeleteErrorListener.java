package com.fenratix.circleback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/** The delete failed: the progress closes, the selection stays for another try. */
class DeleteErrorListener implements Response.ErrorListener {

    private final ContactListActivity activity;

    DeleteErrorListener(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.dismissProgress();
        CBApplication.showToast(R.string.network_server_error);
    }
}
