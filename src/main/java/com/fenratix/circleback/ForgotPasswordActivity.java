/*
 * Asks for an account email, which may be prefilled from the "email" extra, and starts a password
 * reset for it. The submit button follows whether the text matches Patterns.EMAIL_ADDRESS.
 * Submitting disables the inputs and sends the email with the network country code through
 * CBAccountRequests.putVerification. A reply with a non-null "response" field opens
 * ForgotPasswordSuccessActivity with the email and closes this screen. Failures re-enable the
 * inputs and show either a user-not-found alert for a 404 server error or a network toast.
 */
package com.fenratix.circleback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBUtil;

import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity implements View.OnClickListener {

    private EditText txtForgot = null;
    private Button btnSubmit = null;
    private Button btnCancel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        txtForgot = (EditText)findViewById(R.id.forgot_email);
        txtForgot.setTypeface(CBFont.TYPEFACE.museoSans300());

        btnSubmit = (Button)findViewById(R.id.forgot_button_submit);
        btnSubmit.setTypeface(CBFont.TYPEFACE.museoSans300());
        btnSubmit.setOnClickListener(this);

        btnCancel = (Button)findViewById(R.id.forgot_button_cancel);
        btnCancel.setTypeface(CBFont.TYPEFACE.museoSans500());
        btnCancel.setOnClickListener(this);

        TextView header = (TextView) findViewById(R.id.forgot_title);
        header.setTypeface(CBFont.TYPEFACE.museoSans300());

        // The watcher rechecks the email after every edit. The setText call at the end of onCreate
        // also runs it, so submit starts out matching the prefilled value.
        txtForgot.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isEnabled = Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches();
                btnSubmit.setEnabled(isEnabled);
            }
        });

        txtForgot.setText(getIntent().getStringExtra("email"));
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.forgot_button_cancel:
                finish();
                break;

            case R.id.forgot_button_submit:

                // Inputs are disabled before the request so it cannot be sent twice. The
                // listeners turn them back on when the request does not succeed.
                enableUI(false);
                requestForgotPassword(txtForgot.getText().toString());

                break;

            default:
                break;
        }
    }

    private void requestForgotPassword(final String email) {

        // Returns before any request is sent when the email is empty or does not match the
        // pattern.
        if(CBUtil.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            alert(R.string.email_invalid_title, R.string.email_invalid_message);
            return;
        }

        // The ISO code of the current mobile network is upper-cased before sending, for example
        // "us" becomes "US".
        String countryCode = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toUpperCase();
        CBAccountRequests.putVerification(email, countryCode, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Success requires a non-null "response" field. Any other body re-enables the
                // inputs.
                if(!response.isNull("response") && response.has("response")){
                    Intent i = new Intent(ForgotPasswordActivity.this, ForgotPasswordSuccessActivity.class);
                    // The next screen needs the email, because it is part of the reset request.
                    i.putExtra("email", email);
                    startActivity(i);
                    finish();
                } else {
                    enableUI(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Inputs come back first, so the user can correct the email or retry after the
                // alert or toast.
                enableUI(true);

                // A 404 from the server is reported as an unknown user; every other failure,
                // including timeouts, gets the generic toast.
                if(error instanceof ServerError && error.networkResponse.statusCode == 404){
                    alert(R.string.email_invalid_title, R.string.user_not_found_message);
                } else {
                    Toast.makeText(ForgotPasswordActivity.this, "Network error", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Passing true turns submit on without rechecking the pattern; the watcher checks it again
     * only on the next edit.
     */
    private void enableUI(boolean enabled){
        txtForgot.setEnabled(enabled);
        btnCancel.setEnabled(enabled);
        btnSubmit.setEnabled(enabled);
    }

    /**
     * Shows a one-button dialog from string resources; the OK listener is empty, so pressing it
     * only dismisses the dialog.
     */
    private void alert(int title, int msg){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.setTitle(CBFont.getMuseo700Font(title));
        alert.setMessage(CBFont.getMuseo300Font(msg));
        alert.create().show();
    }
}
