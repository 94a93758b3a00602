/*
 * Shows a non-cancelable dialog that offers account creation for a given email, either through a
 * mail provider's sign-in or by creating a password. domainType picks the provider label and
 * graphic. Connecting starts SingleSignOnLoginActivity with registration flags, and choosing a
 * password starts CreateAccountPasswordActivity. Both use request code 2, so the host activity
 * gets their results back. Each call to show inflates a new dialog.
 */
package com.fenratix.circleback.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenratix.circleback.CreateAccountPasswordActivity;
import com.fenratix.circleback.R;
import com.fenratix.circleback.SingleSignOnLoginActivity;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

public class CBBenefitsCreateAccountDialog {
    private final Activity context;
    /**
     * The values 1, 2 and 3 map to Gmail, Microsoft and Exchange; any other value leaves the label
     * empty and the layout's default image in place.
     */
    private final int domainType;
    private final String email;
    /**
     * This flag is passed unchanged to the sign-in activity as the esc_opt_value extra.
     */
    private final boolean optEsc;


    public CBBenefitsCreateAccountDialog(final Activity context,
                                         final int domainType,
                                         final String email,
                                         final boolean optEsc) {
        this.context = context;
        this.domainType = domainType;
        this.email = email;
        this.optEsc = optEsc;
    }

    public void show() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_benefits_create_account);
        // The dialog cannot be cancelled, so only the three buttons close it.
        dialog.setCancelable(false);

        ImageView image = (ImageView) dialog.findViewById(R.id.connect_graphic_type);
        final Button connectDomain = (Button) dialog.findViewById(R.id.connect_domain);
        connectDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the next activity starts, so it is not left
                // attached to the host.
                dialog.dismiss();
                setConnectedNetwork(domainType);
            }
        });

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
                domainTypeValue = "Gmail";
                image.setImageResource(R.drawable.graphic_cb_plus_google_existing);
            }
            break;
        }

        TextView title = (TextView) dialog.findViewById(R.id.connect_title);
        // The provider label is placed into the title template, and the same label goes into the
        // connect button's text below.
        title.setText(CBFont.getMuseo300Font(String.format(context.getString(R.string.sso_benefits_create_account_title), domainTypeValue)));
        TextView subTitle = (TextView) dialog.findViewById(R.id.connect_sub_title);
        subTitle.setTypeface(CBFont.TYPEFACE.museoSans300Italic());
        connectDomain.setText(CBFont.getMuseo500Font(String.format(context.getString(R.string.sso_benefits_create_account_domain), domainTypeValue)));

        final Button createPassword = (Button) dialog.findViewById(R.id.create_password);
        createPassword.setTypeface(CBFont.TYPEFACE.museoSans500());
        createPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The remind-later choice is saved before the password screen opens.
                CBPreferences.saveBenefitsRemindLater();
                final Intent intent = new Intent(context, CreateAccountPasswordActivity.class);
                // The email goes through as given here, whereas the sign-in path strips its plus
                // extension first.
                intent.putExtra(context.getString(R.string.email), email);
                context.startActivityForResult(intent, 2);
                context.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            }
        });

        final Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setTypeface(CBFont.TYPEFACE.museoSans500());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

            // Showing a dialog on a finishing activity can fail with a window-token error, so the
            // dialog is skipped in that case.
            if( !context.isFinishing( ) ){
                dialog.show();
             }



    }


    /**
     * The SSO sign-in flag is saved and the static registration flag is set before the activity
     * launches, so both are in place when it starts.
     */
    private void setConnectedNetwork(int domainType) {

        CBPreferences.saveSignedInWithSSO(true);
        SingleSignOnLoginActivity.isRegistrationProcess = true;
        Intent intent = new Intent(context, SingleSignOnLoginActivity.class);
        intent.putExtra(context.getString(R.string.view_key), "create account");
        intent.putExtra(context.getString(R.string.registration_key), true);
        intent.putExtra(context.getString(R.string.domain_type), domainType);
        // The plus extension is stripped from the email before it is handed to the sign-in screen.
        intent.putExtra(context.getString(R.string.email), CBUtil.emailWithStrippedPlusExtension(email));
        intent.putExtra(context.getString(R.string.esc_opt_value), optEsc);

        context.startActivityForResult(intent, 2);
    }

}
