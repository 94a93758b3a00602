/*
 * Runs a two-step password reset. submitEmail sends the address and the network country code to
 * request a verification code, and on success swaps the email container for the verification
 * container. restPassword then checks the code and the new password, sends code, email and
 * password together, and on success logs out and opens onboarding. Each step disables its own
 * button while its request is pending and re-enables it on an error or on a reply without a
 * "response" value. alert reports validation failures in a dialog whose only button just closes
 * it.
 */
package com.fenratix.circleback;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.core.CBAccountManager;
import com.fenratix.circleback.request.CBAccountRequests;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;
import com.fenratix.circleback.util.CBUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reset password
 */
public class ResetPasswordActivity extends Activity implements View.OnClickListener {

    /**
     * Read by both steps; the reset request takes its email from this field even after its
     * container is hidden.
     */
    private EditText txtEmail;
    private EditText txtCode;
    private EditText txtNewPass;
    private EditText txtConfirmPass;
    /**
     * After a successful email request only the verify container is shown; there is no path back
     * to the email step.
     */
    private RelativeLayout containerEmail;
    private RelativeLayout containerVerify;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setTitle(CBFont.forActionBar(R.string.reset_password));
        }

        Button submitEmail = (Button) findViewById(R.id.submitEmail);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        submitEmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        submitEmail.setOnClickListener(this);

        Button buttonReset = (Button) findViewById(R.id.reset);
        buttonReset.setTypeface(CBFont.TYPEFACE.museoSans300());
        buttonReset.setOnClickListener(this);

        containerEmail  = (RelativeLayout) findViewById(R.id.emailCon);
        containerVerify = (RelativeLayout) findViewById(R.id.verifyCon);

        txtEmail = (EditText) findViewById(R.id.email);

        txtCode = (EditText) findViewById(R.id.verificationCode);
        txtCode.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtNewPass = (EditText) findViewById(R.id.passNew);
        txtNewPass.setTypeface(CBFont.TYPEFACE.museoSans300());
        txtConfirmPass = (EditText) findViewById(R.id.passNewConfirm);
        txtConfirmPass.setTypeface(CBFont.TYPEFACE.museoSans300());

    }

    @Override
    public void onClick(View v) {
        // Routes the two buttons to their steps.
        switch (v.getId()) {
            case R.id.submitEmail:
                submitEmail();
                break;

            case R.id.reset:
                restPassword();
                break;
        }
    }

    private void submitEmail() {
        String email = txtEmail.getText().toString();

        // An empty or malformed address stops here with a dialog, before any request or button
        // change.
        if (CBUtil.isEmpty(email) || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            alert(R.string.email_invalid_title, R.string.email_invalid_message);

            return;
        }

        TelephonyManager mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The ISO country of the current network is upper-cased, for example "us" becomes "US".
        String countryCode = mTelephonyManager.getNetworkCountryIso().toUpperCase();
        // The button stays disabled after a successful request, because the email step is then
        // hidden. An error or an unsuccessful reply re-enables it.
        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.submitEmail).setEnabled(false);

        // Marked as migrated before the request is sent, whatever the outcome.
        CBPreferences.setMigrated(true);
        CBAccountRequests.putVerification(email, countryCode, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Success requires a non-null "response" key. Any other reply leaves the screen on
                // the email step and re-enables the button.
                if (!response.isNull("response") && response.has("response")) {
                    // Clear the saved login token
                    CBPreferences.saveLoginToken(null);
                    containerEmail.setVisibility(View.GONE);
                    containerVerify.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    findViewById(R.id.submitEmail).setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressBar.setVisibility(View.INVISIBLE);
                findViewById(R.id.submitEmail).setEnabled(true);
                // Shows Volley's own error message as the toast text.
                Toast.makeText(ResetPasswordActivity.this, volleyError.getMessage(), Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Checks run in order: a non-empty code, then both passwords present with the new one at least
     * 7 characters, then equality. Example: "secret1" and "secret2" both pass the length check but
     * fail the match check.
     */
    private void restPassword() {
        String code = txtCode.getText().toString();
        String newPass = txtNewPass.getText().toString();
        String confirmPass = txtConfirmPass.getText().toString();
        String email = txtEmail.getText().toString();

        if (CBUtil.isEmpty(code)) {
            alert(R.string.verification_code_invalid_title, R.string.verification_code_invalid_message);

            return;
        }

        if (CBUtil.isEmpty(newPass) || CBUtil.isEmpty(confirmPass) || newPass.length() < 7) {
            alert(R.string.new_password_blank_title, R.string.new_password_blank_message);

            return;
        }

        if (!newPass.equals(confirmPass)) {
            alert(R.string.password_mismatch_title, R.string.password_mismatch_message);

            return;
        }

        // Disabled to block a second submit; an error or an unsuccessful reply enables it again.
        findViewById(R.id.reset).setEnabled(false);
        // Builds the body sent to putResetPassword from the code, the email from step one and the
        // new password.
        JSONObject param = new JSONObject();
        try {
            param.put("code", code);
            param.put("email", email);
            param.put("password", newPass);
        } catch (Exception e) {
            Log.d("log.circleback", Log.getStackTraceString(e));
        }

        CBAccountRequests.putResetPassword(param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Uses the same success test as submitEmail; the server's "response" text becomes
                // the toast shown after onboarding starts.
                if (!response.isNull("response") && response.has("response")) {
                    try {
                        // Logs out with false, then starts onboarding without extra flags and
                        // finishes this screen.
                        CBAccountManager.doLogout(false);
                        Intent intent = new Intent(ResetPasswordActivity.this, OnboardingActivity.class);
                        startActivity(intent);
                        finish();
                        Toast.makeText(ResetPasswordActivity.this, response.getString("response"), Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    findViewById(R.id.reset).setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any error re-enables the button and blames the code, whatever the actual cause.
                findViewById(R.id.reset).setEnabled(true);
                Toast.makeText(ResetPasswordActivity.this, "Please check the code.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the given title and message resources in an AlertDialog whose OK button has an empty
     * handler, so the dialog only closes.
     */
    private void alert(final int title, final int message) {
        new AlertDialog.Builder(this)
            .setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .setTitle(CBFont.getMuseo700Font(title))
            .setMessage(CBFont.getMuseo300Font(message))
            .create()
            .show();
    }
}
