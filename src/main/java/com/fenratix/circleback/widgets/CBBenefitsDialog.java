package com.fenratix.circleback.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenratix.circleback.R;
import com.fenratix.circleback.SingleSignOnLoginActivity;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

/**
 * Shows a non-cancelable dialog that invites the logged-in user to connect a mail provider
 * account, with the user's email and the provider shown. Connect starts SingleSignOnLoginActivity
 * in "mxlookup existing" mode without waiting for a result. Remind later records a reminder
 * preference, and cancel records that the offer was skipped. The email is read from the stored
 * login user each time show runs, not passed in.
 */
public class CBBenefitsDialog {
    private final Activity context;
    private final int domainType;
    /**
     * This value is passed through unchanged as the context_type_value extra.
     */
    private final int contextType;

    public CBBenefitsDialog(final Activity context, final int domainType, final int contextType) {
        this.context = context;
        this.domainType = domainType;
        this.contextType = contextType;

    }

    public void show() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_esc_benefits);
        dialog.setCancelable(false);

        ImageView image = (ImageView)dialog.findViewById(R.id.connect_graphic_type);
        TextView email = (TextView) dialog.findViewById(R.id.connect_email);
        // The stored login email has its plus extension stripped before it is put into the message
        // template.
        email.setText(CBFont.getMuseo500Font(String.format(context.getString(R.string.connect_contact_saver_email_existing), CBUtil.emailWithStrippedPlusExtension(CBPreferences.getLoginUser()))));

        final Button connectDomain = (Button) dialog.findViewById(R.id.connect_domain);
        connectDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setConnectedNetwork(domainType);
            }
        });

        // The labels match the create-account dialog except for type 1, which reads "Google" here;
        // any other value leaves the label empty and the image unchanged.
        String domainTypeValue = "";
        switch (domainType) {
            case 3: {
                domainTypeValue = "Exchange";
                image.setImageResource(R.drawable.graphic_cb_plus_exchange_existing);
            }
            break;
            case 2: {
                domainTypeValue = "Microsoft";
                image.setImageResource(R.drawable.graphic_cb_plus_microsoft_existing);
            }
            break;
            case 1: {
                domainTypeValue = "Google";
                image.setImageResource(R.drawable.graphic_cb_plus_google_existing);
            }
            break;
        }
        connectDomain.setText(CBFont.getMuseo500Font(String.format(context.getString(R.string.connect_domain_type), domainTypeValue)));

        final TextView remindLaterMessage = (TextView) dialog.findViewById(R.id.connect_message);
        remindLaterMessage.setTypeface(CBFont.TYPEFACE.museoSans500());

        final Button remindLater = (Button) dialog.findViewById(R.id.remind_later);
        remindLater.setTypeface(CBFont.TYPEFACE.museoSans700());
        remindLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Remind later only saves a reminder, while cancel saves the skipped flag, so the
                // two choices leave different preferences behind.
                CBPreferences.saveBenefitsRemindLater();
            }
        });

        final Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setTypeface(CBFont.TYPEFACE.museoSans700());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CBPreferences.saveBenefitsSkipped(true);
            }
        });

        // The finishing check avoids showing on a dying activity, and any exception from show is
        // printed rather than thrown, so the dialog simply does not appear.
        try{
            if( !context.isFinishing( ) ){
                dialog.show();
            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }


    private void setConnectedNetwork(int domainType) {

        Intent intent = new Intent(context, SingleSignOnLoginActivity.class);
        intent.putExtra(context.getString(R.string.view_key), "mxlookup existing");
        intent.putExtra(context.getString(R.string.domain_type), domainType);
        intent.putExtra(context.getString(R.string.email), CBUtil.emailWithStrippedPlusExtension(CBPreferences.getLoginUser()));
        // The opt-in extra is always true here, whereas the create-account dialog passes on the
        // caller's value.
        intent.putExtra(context.getString(R.string.esc_opt_value), true);
        intent.putExtra(context.getString(R.string.context_type_value), contextType);

        // startActivity is used instead of startActivityForResult, so no result comes back to the
        // host.
        context.startActivity(intent);


    }

}
