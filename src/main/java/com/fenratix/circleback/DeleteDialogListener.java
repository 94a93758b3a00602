package com.fenratix.circleback;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;

import com.fenratix.circleback.util.CBFont;

/** The delete confirmation: the positive button deletes the checked rows behind a progress dialog. */
class DeleteDialogListener implements DialogInterface.OnClickListener {

    private final ContactListActivity activity;
    private final int length;
    private final SparseBooleanArray selected;

    DeleteDialogListener(ContactListActivity activity, int length, SparseBooleanArray selected) {
        this.activity = activity;
        this.length = length;
        this.selected = selected;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.progressDialog = ProgressDialog.show(activity, "", CBFont.getMuseo300Font(length > 1
                    ? String.format(activity.getString(R.string.deleting_message_multiple), length)
                    : activity.getString(R.string.deleting_message)), true, false);
            activity.deleteSelected(selected);
        }
    }
}
