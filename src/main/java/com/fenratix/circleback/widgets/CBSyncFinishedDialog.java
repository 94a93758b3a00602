package com.fenratix.circleback.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;

/**
 * Tells the user that the first contact sync has finished. It is shown once: the flag is cleared
 * when the dialog is shown and set again on logout (CBAccountManager), so the next account gets
 * it again.
 */
public class CBSyncFinishedDialog {

    public static void show(Activity activity) {
        // The sync observer may report after the user has left the settings screen.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!CBPreferences.getSyncDialogStatus()) {
            return;
        }
        CBPreferences.saveSyncDialogStatus(false);

        new AlertDialog.Builder(activity)
                .setTitle(CBFont.getMuseo700Font(R.string.sync_finished_title))
                .setMessage(CBFont.getMuseo300Font(R.string.sync_finished_message))
                .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
