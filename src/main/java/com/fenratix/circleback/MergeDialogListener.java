package com.fenratix.circleback;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;

import com.fenratix.circleback.util.CBFont;

/** The merge confirmation: the positive button merges the checked rows behind a progress dialog. */
class MergeDialogListener implements DialogInterface.OnClickListener {

    private final ContactListActivity activity;
    private final int length;
    private final SparseBooleanArray selected;

    MergeDialogListener(ContactListActivity activity, int length, SparseBooleanArray selected) {
        this.activity = activity;
        this.length = length;
        this.selected = selected;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.progressDialog = ProgressDialog.show(activity, "", CBFont.getMuseo300Font(
                    String.format(activity.getString(R.string.merging_message), length)), true, false);
            activity.mergeSelected(selected);
        }
    }
}
