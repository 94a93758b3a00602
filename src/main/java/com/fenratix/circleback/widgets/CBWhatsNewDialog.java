/*
 * Shows a title-less dialog built from the fragment_whats_new layout, giving its texts and buttons
 * one typeface. Which button appears depends on the host: from DashboardActivity only the sync
 * button is visible, and from any other activity only the close button. Both buttons just dismiss
 * the dialog.
 */
package com.fenratix.circleback.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenratix.circleback.DashboardActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.util.CBFont;

public class CBWhatsNewDialog {

    public static void show(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        // Android requires window features to be requested before setContentView adds content;
        // reversing these calls throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_whats_new);

        TextView titleTextView = (TextView)dialog.findViewById(R.id.whatsnew_title);
        titleTextView.setTypeface(CBFont.TYPEFACE.museoSans500());


        TextView syncTitleTextView = (TextView)dialog.findViewById(R.id.whatsnew_sync_title);
        syncTitleTextView.setTypeface(CBFont.TYPEFACE.museoSans500());

        TextView descriptionTextView = (TextView)dialog.findViewById(R.id.whatsnew_sync_description);
        descriptionTextView.setTypeface(CBFont.TYPEFACE.museoSans500());

        Button syncButton = (Button) dialog.findViewById(R.id.whatsnew_sync_button);
        syncButton.setTypeface(CBFont.TYPEFACE.museoSans500());
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing is the sync button's only action here.
                dialog.dismiss();
            }
        });

        if(!(activity instanceof DashboardActivity) ) {
            syncButton.setVisibility(View.GONE);
        }

        Button dialogButton = (Button) dialog.findViewById(R.id.whatsnew_close);
        dialogButton.setTypeface(CBFont.TYPEFACE.museoSans500());
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if(activity instanceof DashboardActivity) {
            dialogButton.setVisibility(View.GONE);
        }

        // Skips showing when the activity is finishing, since a dialog needs a live activity
        // window to attach to.
        if(!activity.isFinishing()) {
            dialog.show();
        }
    }
}
